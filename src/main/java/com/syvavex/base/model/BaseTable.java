/*
 * Holds one server table's state for a TCP client: options, owner, flags, seat array, chat and
 * listeners. Seats store pids only, and getPlayer resolves them through the client's DataProvider
 * on each call, so the players returned follow the latest players list. DataProvider drives the
 * package-private setters and fire methods when a tables update or chat line arrives. Listeners
 * are called through a copy of the list, so one may unregister during its callback.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.BaseGameState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table of the game server as one TCP client sees it. Seats are 1-based: 1 white, 2 black,
 * 3 blue, 4 red; seats hold pids that the client's DataProvider resolves.
 */
public class BaseTable {
	public static final int MAX_SEATS = 4;

	private final int tid;
	private final int tcpConnection;
	private TableOptions opt;
	private int owner;
	/**
	 * Starts empty, so the seat getters give null and the lists are empty before the first tables
	 * update; a 0 entry is an empty seat.
	 */
	private int[] seats = new int[0];
	private boolean gameInProgress;
	private boolean ladderGame;
	private final List<ChatLine> chatLines = new ArrayList<ChatLine>();
	private final List<OnTableChangedListener> listeners = new ArrayList<OnTableChangedListener>();
	private BaseGameState gameState;

	public BaseTable(int tid, int tcpConnection) {
		this.tid = tid;
		this.tcpConnection = tcpConnection;
	}

	public int getTid() {
		return tid;
	}

	public String getTableNumber() {
		return String.valueOf(tid);
	}

	/**
	 * @return the TCP client id this table belongs to
	 */
	public int getTcpConnection() {
		return tcpConnection;
	}

	public TableOptions getOpt() {
		return opt;
	}

	public void setOpt(TableOptions opt) {
		this.opt = opt;
	}

	public int getOwner() {
		return owner;
	}

	public boolean isLadderGame() {
		return ladderGame;
	}

	public boolean isGameInProgress() {
		return gameInProgress;
	}

	public String getMatchString() {
		// A maxPoints of 0 selects the format without a maximum.
		if (opt.maxPoints == 0) {
			return BaseApplication.getInstance().getString(R.string.table_match_no_max, opt.minPoints, opt.timePerMove);
		}
		return BaseApplication.getInstance().getString(R.string.table_match, opt.minPoints, opt.maxPoints, opt.timePerMove);
	}

	public String getTicketString() {
		// A cost of 0 shows the free-ticket text instead of a price.
		if (opt.cost == 0) {
			return BaseApplication.getInstance().getString(R.string.table_ticket_free);
		}
		return BaseApplication.getInstance().getString(R.string.table_ticket_cost, opt.cost);
	}

	/**
	 * @param seat 1..4
	 * @return the seated player or null for an empty or missing seat
	 */
	public Player getPlayer(int seat) {
		// Seats beyond the array length count as empty, so getBluePlayer on a two-seat table gives
		// null.
		if (seat < 1 || seat > seats.length || seats[seat - 1] == 0) {
			return null;
		}
		// Can still be null when the pid is missing from the provider's latest players list.
		return TCPClientHolder.getTCPClient(tcpConnection).getDataProvider().getPlayer(seats[seat - 1]);
	}

	public Player getWhitePlayer() {
		return getPlayer(1);
	}

	public Player getBlackPlayer() {
		return getPlayer(2);
	}

	public Player getBluePlayer() {
		return getPlayer(3);
	}

	public Player getRedPlayer() {
		return getPlayer(4);
	}

	public Player getPlayerByPid(int pid) {
		// Only seated players are searched, so a pid that holds no seat gives null.
		for (Player p : getPlayersList()) {
			if (p.getPid() == pid) {
				return p;
			}
		}
		return null;
	}

	/**
	 * @return the seated players in seat order
	 */
	public List<Player> getPlayersList() {
		List<Player> list = new ArrayList<Player>();
		for (int seat = 1; seat <= seats.length; seat++) {
			Player p = getPlayer(seat);
			if (p != null) {
				list.add(p);
			}
		}
		return list;
	}

	public boolean imAloneOnTable(int pid) {
		List<Player> list = getPlayersList();
		// False for an empty table, and false when the lone player is someone else.
		return list.size() == 1 && list.get(0).getPid() == pid;
	}

	/**
	 * A table whose seated players are all phantom bots.
	 */
	public boolean isPhantomTable() {
		List<Player> list = getPlayersList();
		for (Player p : list) {
			if (!p.isPhantomBot()) {
				return false;
			}
		}
		// An empty table is not a phantom table, even though the loop above finds no other player
		// on it.
		return !list.isEmpty();
	}

	public List<ChatLine> getChatLines() {
		return chatLines;
	}

	/**
	 * Made once per table by the game factory the application names.
	 */
	public BaseGameState getGameState() {
		if (gameState == null) {
			try {
				// Reflection makes a new factory instance here; a factory class without an
				// accessible no-argument constructor turns into a RuntimeException.
				gameState = BaseApplication.getInstance().getGameFactoryClass().newInstance().createGameState(this);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return gameState;
	}

	public void addOnTableChangedListener(OnTableChangedListener listener) {
		listeners.add(listener);
	}

	public void removeOnTableChangedListener(OnTableChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return true if the seats changed
	 */
	boolean setSeats(int[] seats) {
		// Compares contents, so an equal array from a later update reports no change.
		boolean changed = !Arrays.equals(this.seats, seats);
		this.seats = seats;
		return changed;
	}

	boolean hasSeated(int pid) {
		// 0 marks an empty seat, so hasSeated(0) is true for any table with an empty seat;
		// DataProvider asks with the current pid, which starts at -1.
		for (int seated : seats) {
			if (seated == pid) {
				return true;
			}
		}
		return false;
	}

	void removeFromSeat(int pid, int seat) {
		// Clears the seat only if that pid still holds it; a stale or out-of-range seat is
		// ignored.
		if (seat >= 1 && seat <= seats.length && seats[seat - 1] == pid) {
			// Copies before writing, so an array handed in through setSeats is never modified.
			seats = seats.clone();
			seats[seat - 1] = 0;
		}
	}

	void setState(int owner, boolean gameInProgress, boolean ladderGame) {
		this.owner = owner;
		this.gameInProgress = gameInProgress;
		this.ladderGame = ladderGame;
	}

	void firePlayersChanged() {
		for (OnTableChangedListener l : new ArrayList<OnTableChangedListener>(listeners)) {
			l.onPlayersChanged();
		}
	}

	void fireOptionsChanged() {
		for (OnTableChangedListener l : new ArrayList<OnTableChangedListener>(listeners)) {
			l.onOptionsChanged();
		}
	}

	void addChatLine(ChatLine line) {
		// The line is stored before listeners hear of it, so a listener reading getChatLines
		// already sees it.
		chatLines.add(line);
		for (OnTableChangedListener l : new ArrayList<OnTableChangedListener>(listeners)) {
			l.onChatMessageReceived(line);
		}
	}
}
