package com.syvavex.base.game;

import com.syvavex.base.game.model.Color;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The game state of one table. DataProvider calls the onServer* methods on the UI thread when
 * the server reports them for this table; a game subclass passes them on to its screen.
 */
public abstract class BaseGameState {
	/**
	 * Told when a player of the table loses the connection or comes back.
	 */
	public interface OnConnectionsChangedListener {
		void onConnectionsChanged(BaseGameState state);
	}

	protected final BaseTable table;
	private final Set<Integer> disconnectedPids = new HashSet<Integer>();
	private final List<OnConnectionsChangedListener> connectionsListeners = new ArrayList<OnConnectionsChangedListener>();

	public BaseGameState(BaseTable table) {
		this.table = table;
	}

	/**
	 * @return the current player of the table's TCP client
	 */
	protected Player getMe() {
		return TCPClientHolder.getTCPClient(table.getTcpConnection()).getDataProvider().getCurrentPlayer();
	}

	/**
	 * @return true if the current player has a seat at the table, false if only watching
	 */
	public boolean imPlaying() {
		Player me = getMe();
		return me != null && me.isPlaying(table);
	}

	public boolean isGameInProgress() {
		return table.isGameInProgress();
	}

	/**
	 * @return the colour of the current player's seat, or null when watching
	 */
	public Color getMyColor() {
		Player me = getMe();
		int seat = me != null ? me.getSeat(table) : -1;
		return seat < 1 ? null : Color.values()[seat - 1];
	}

	/**
	 * @return the player on the seat of that colour, or null for an empty seat or a null colour
	 */
	public Player getPlayer(Color color) {
		return color == null ? null : table.getPlayer(color.ordinal() + 1);
	}

	/**
	 * @return true while some player of the table has lost the connection
	 */
	public boolean isSomeoneDisconnected() {
		return !disconnectedPids.isEmpty();
	}

	public void addOnConnectionsChangedListener(OnConnectionsChangedListener listener) {
		connectionsListeners.add(listener);
	}

	public void removeOnConnectionsChangedListener(OnConnectionsChangedListener listener) {
		connectionsListeners.remove(listener);
	}

	public void onServerGameStarted() {
	}

	public void onServerGameFinished() {
		disconnectedPids.clear();
		fireConnectionsChanged();
	}

	public void onServerMove(int pid, String move) {
	}

	/**
	 * @param movesJsonArray the moves of the game so far, the answer to TCPClient.sendGetGameProgress
	 */
	public void onServerProgress(String movesJsonArray) {
	}

	public void onServerPlayerConnection(int pid, boolean connected) {
		if (connected) {
			disconnectedPids.remove(pid);
		} else {
			disconnectedPids.add(pid);
		}
		fireConnectionsChanged();
	}

	/**
	 * @param on true when the server delays the game, false when it goes on
	 */
	public void onServerDelay(boolean on) {
	}

	public void onServerReject() {
	}

	private void fireConnectionsChanged() {
		for (OnConnectionsChangedListener l : new ArrayList<OnConnectionsChangedListener>(connectionsListeners)) {
			l.onConnectionsChanged(this);
		}
	}
}
