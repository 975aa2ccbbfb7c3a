package com.syvavex.base.listeners;

/**
 * Told on the UI thread when the game server reports an error or the connection to it closes.
 */
public interface OnServerIssuesListener {
	void onErrorOccurred();

	void onConnectionLost();
}
