package com.syvavex.base.model;

/**
 * Told on the UI thread when the server changes a table.
 */
public interface OnTableChangedListener {
	void onPlayersChanged();

	void onOptionsChanged();

	void onPlayersSwap();

	void onChatMessageReceived(ChatLine chatLine);
}
