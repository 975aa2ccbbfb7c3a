/*
 * Keeps one TCP client's picture of the server from the JSON messages passed to handle. It holds
 * the logged-in pid, the players and tables lists, and routes chat and game events to a table.
 * Full "players" and "tables" lists replace the maps, but existing Player and BaseTable objects
 * are reused by id, so references held by screens stay valid. After a tables update it works out
 * which table seats the current player and notifies table listeners first, then its own.
 */
package com.syvavex.base.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A TCP client's view of the server: the players, the tables and who the current player is.
 * Everything here runs on the UI thread.
 */
public class DataProvider {
	public interface OnDataChangedListener {
		void onPlayersChanged();

		void onTablesChanged();

		/**
		 * The current player got seated at a table (or at another one) or left it.
		 */
		void onMyTableChanged(BaseTable myTableOrNull);
	}

	private final TCPClient client;
	private final Gson gson = new Gson();
	/**
	 * Linked maps keep the order of the last server list, which getPlayers and getTables return.
	 */
	private final Map<Integer, Player> players = new LinkedHashMap<Integer, Player>();
	private final Map<Integer, BaseTable> tables = new LinkedHashMap<Integer, BaseTable>();
	/**
	 * Raw options JSON per tid, kept so an unchanged string is not parsed again or reported as a
	 * change.
	 */
	private final Map<Integer, String> tableOptionsJson = new HashMap<Integer, String>();
	/**
	 * Called through copies of the list, so a listener may unregister during its callback.
	 */
	private final List<OnDataChangedListener> listeners = new ArrayList<OnDataChangedListener>();
	/**
	 * -1 until a "loggedin" message arrives, and getCurrentPlayer gives null until then.
	 */
	private int currentPid = -1;
	private BaseTable myTable;
	/**
	 * Empty until setPriceOptions is called; the current player gets this list on every players
	 * update.
	 */
	private List<Player.PriceOption> priceOptions = new ArrayList<Player.PriceOption>();

	DataProvider(TCPClient client) {
		this.client = client;
	}

	public Player getCurrentPlayer() {
		return players.get(currentPid);
	}

	public Player getPlayer(int pid) {
		return players.get(pid);
	}

	public List<Player> getPlayers() {
		// A fresh copy, so callers may change it without touching the provider's map.
		return new ArrayList<Player>(players.values());
	}

	public List<BaseTable> getTables() {
		return new ArrayList<BaseTable>(tables.values());
	}

	public BaseTable getTable(int tid) {
		return tables.get(tid);
	}

	/**
	 * @return the table where the current player is seated, else null
	 */
	public BaseTable getMyTable() {
		return myTable;
	}

	/**
	 * Keeps the account's ticket prices from the web login; the current player gets them with
	 * the next players list, which follows the game server login.
	 */
	public void setPriceOptions(List<Player.PriceOption> priceOptions) {
		this.priceOptions = priceOptions;
	}

	/**
	 * Asks the server for a seat; once it seats the player, onMyTableChanged tells the screens.
	 */
	public void joinTable(Context context, int tid, TCPClient.JoinMode mode, boolean unused) {
		client.sendJoin(tid, mode);
	}

	/**
	 * Takes a player off a seat of this client's table list (the server is not told).
	 *
	 * @param notify whether the table's and this provider's listeners hear of it
	 */
	public void tablePlayerLeft(int tid, int pid, int seat, boolean notify) {
		BaseTable table = tables.get(tid);
		// An unknown tid is ignored.
		if (table == null) {
			return;
		}
		// Changes only the local seat array; the next tables update from the server replaces it.
		table.removeFromSeat(pid, seat);
		if (notify) {
			table.firePlayersChanged();
			for (OnDataChangedListener l : new ArrayList<OnDataChangedListener>(listeners)) {
				l.onTablesChanged();
			}
		}
	}

	public void addOnDataChangedListener(OnDataChangedListener listener) {
		listeners.add(listener);
	}

	public void removeOnDataChangedListener(OnDataChangedListener listener) {
		listeners.remove(listener);
	}

	void handle(JsonObject m) {
		// Each message carries its type in "t". Types other than the four list-level ones are
		// table events and need a "tid".
		String type = m.get("t").getAsString();
		if ("loggedin".equals(type)) {
			// Only the pid is stored; the Player object comes with the next players list.
			currentPid = m.get("pid").getAsInt();
		} else if ("players".equals(type)) {
			updatePlayers(m.getAsJsonArray("list"));
		} else if ("tables".equals(type)) {
			updateTables(m.getAsJsonArray("list"));
		} else if ("invite".equals(type)) {
			showInvitation(m.get("tid").getAsInt(), m.get("name").getAsString());
		} else {
			BaseTable table = tables.get(m.get("tid").getAsInt());
			// Table events for a tid missing from the current tables list are dropped.
			if (table == null) {
				return;
			}
			// A known tid with an unlisted type falls through every branch and is ignored.
			if ("chat".equals(type)) {
				table.addChatLine(new ChatLine(m.get("pid").getAsInt(), m.get("name").getAsString(), m.get("text").getAsString()));
			} else if ("started".equals(type)) {
				// getGameState creates the state on first use, so a "started" message may be what
				// creates it.
				table.getGameState().onServerGameStarted();
			} else if ("finished".equals(type)) {
				table.getGameState().onServerGameFinished();
			} else if ("move".equals(type)) {
				table.getGameState().onServerMove(m.get("pid").getAsInt(), m.get("move").getAsString());
			} else if ("progress".equals(type)) {
				// Passes the raw JSON text of "moves" instead of a parsed value.
				table.getGameState().onServerProgress(m.get("moves").toString());
			} else if ("conn".equals(type)) {
				table.getGameState().onServerPlayerConnection(m.get("pid").getAsInt(), m.get("on").getAsBoolean());
			} else if ("delay".equals(type)) {
				table.getGameState().onServerDelay(m.get("on").getAsBoolean());
			} else if ("reject".equals(type)) {
				table.getGameState().onServerReject();
			}
		}
	}

	private void updatePlayers(JsonArray list) {
		// Snapshot of the previous players, so surviving pids keep their Player object while the
		// map is rebuilt in the new order; pids missing from the list are dropped.
		Map<Integer, Player> old = new HashMap<Integer, Player>(players);
		players.clear();
		for (JsonElement e : list) {
			JsonObject o = e.getAsJsonObject();
			int pid = o.get("pid").getAsInt();
			Player p = old.get(pid);
			if (p == null) {
				p = new Player(pid);
			}
			// Every field is overwritten on each update, for reused and new players alike.
			p.update(o.get("name").getAsString(), o.get("rating").getAsInt(), o.get("gender").getAsString(),
					o.get("avatar").getAsInt(), o.get("bot").getAsBoolean(), o.get("phantom").getAsBoolean(),
					o.get("money").getAsBoolean());
			players.put(pid, p);
		}
		// Price options are set after the rebuild, because the current player may only now appear
		// in the map.
		Player me = getCurrentPlayer();
		if (me != null) {
			me.setAvailablePriceOptions(priceOptions);
		}
		for (OnDataChangedListener l : new ArrayList<OnDataChangedListener>(listeners)) {
			l.onPlayersChanged();
		}
	}

	private void updateTables(JsonArray list) {
		Map<Integer, BaseTable> old = new HashMap<Integer, BaseTable>(tables);
		tables.clear();
		// Collected during the loop and fired only after all tables and myTable are updated, so
		// listeners see a consistent state.
		List<BaseTable> seatsChanged = new ArrayList<BaseTable>();
		List<BaseTable> optionsChanged = new ArrayList<BaseTable>();
		for (JsonElement e : list) {
			JsonObject o = e.getAsJsonObject();
			int tid = o.get("tid").getAsInt();
			BaseTable table = old.get(tid);
			if (table == null) {
				table = createTable(tid);
			}
			String optJson = o.get("opt").getAsString();
			// Only a new or changed JSON string is parsed with the application's options class and
			// counts as an options change. A new tid always counts, because tableOptionsJson holds
			// nothing for it.
			if (!optJson.equals(tableOptionsJson.get(tid))) {
				tableOptionsJson.put(tid, optJson);
				table.setOpt(gson.fromJson(optJson, BaseApplication.getInstance().getTableOptionsClass()));
				optionsChanged.add(table);
			}
			JsonArray seatList = o.getAsJsonArray("seats");
			int[] seats = new int[seatList.size()];
			for (int i = 0; i < seats.length; i++) {
				seats[i] = seatList.get(i).getAsInt();
			}
			// Also true for a new table that has at least one seat, since a new table starts with
			// an empty array.
			if (table.setSeats(seats)) {
				seatsChanged.add(table);
			}
			table.setState(o.get("owner").getAsInt(), o.get("inProgress").getAsBoolean(), o.get("ladder").getAsBoolean());
			tables.put(tid, table);
		}
		// Drops the JSON kept for tables that are gone, so a table that comes back is parsed
		// again.
		tableOptionsJson.keySet().retainAll(tables.keySet());

		BaseTable oldMyTable = myTable;
		myTable = null;
		// If several tables seat the current pid, the last one in list order wins.
		for (BaseTable table : tables.values()) {
			if (table.hasSeated(currentPid)) {
				myTable = table;
			}
		}

		for (BaseTable table : optionsChanged) {
			table.fireOptionsChanged();
		}
		for (BaseTable table : seatsChanged) {
			table.firePlayersChanged();
		}
		for (OnDataChangedListener l : new ArrayList<OnDataChangedListener>(listeners)) {
			l.onTablesChanged();
		}
		// Compared by identity; a reused BaseTable for the same tid is no change, so only joining,
		// leaving or moving to another table fires onMyTableChanged.
		if (myTable != oldMyTable) {
			for (OnDataChangedListener l : new ArrayList<OnDataChangedListener>(listeners)) {
				l.onMyTableChanged(myTable);
			}
		}
	}

	private BaseTable createTable(int tid) {
		try {
			// The table gets this client's id, which BaseTable uses to reach this provider's
			// players; a factory without an accessible no-argument constructor becomes a
			// RuntimeException.
			return BaseApplication.getInstance().getModelFactoryClass().newInstance().createTable(tid, client.getId());
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Asks the user on the screen in front whether to join the table a player invites to.
	 */
	private void showInvitation(final int tid, String name) {
		BaseActivity activity = BaseActivity.getCurrentActivity();
		// With no activity in front, the invitation is dropped and nothing is sent.
		if (activity == null) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.invitation_message, name, tid))
				.setPositiveButton(R.string.invitation_join, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Accepting joins in PLAY mode; declining sends nothing to the server.
						client.sendJoin(tid, TCPClient.JoinMode.PLAY);
					}
				})
				.setNegativeButton(R.string.invitation_decline, null)
				.create().show();
	}
}
