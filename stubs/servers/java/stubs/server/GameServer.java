// STAND-IN for the game's TCP game server (not the real one), built for the tests and the start
// host only. It listens on 127.0.0.1 and speaks the client's smallest protocol: one JSON object a
// line, its type in "t". It logs a client in with the session of the web login (WebApiServer),
// keeps players and tables, sends every client the players and tables lists after each change,
// seats, bars, starts and finishes games, relays moves, chat and invitations, answers the
// progress of a game with its stored moves, and tells a table when a seated player's connection
// closes or comes back.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GameServer {
	private static final int MAX_SEATS = 4;

	private final WebApiServer web;
	private ServerSocket serverSocket;
	private final Map<Integer, Conn> conns = new HashMap<Integer, Conn>();
	private final Map<Integer, P> players = new LinkedHashMap<Integer, P>();
	private final Map<Integer, T> tables = new TreeMap<Integer, T>();
	private int nextTid = 1;
	private int nextBotPid = 100001;

	private static class Conn {
		Socket socket;
		PrintWriter out;
		int pid;
	}

	private static class P {
		int pid;
		Map<String, Object> account;
		String botName;
		boolean phantom;
	}

	private static class T {
		int tid;
		int owner;
		String opt;
		int[] seats;
		Set<Integer> barred = new HashSet<Integer>();
		boolean inProgress;
		List<String> moves = new ArrayList<String>();
	}

	public GameServer(WebApiServer web) {
		this.web = web;
	}

	public int start() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					final Socket s;
					try {
						s = serverSocket.accept();
					} catch (IOException e) {
						return;
					}
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							serve(s);
						}
					}, "game-server-conn");
					t.setDaemon(true);
					t.start();
				}
			}
		}, "game-server");
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// closed
		}
		synchronized (this) {
			for (Conn c : new ArrayList<Conn>(conns.values())) {
				close(c);
			}
		}
	}

	// ---- queries and hooks for tests ----

	public synchronized List<Integer> tableIds() {
		return new ArrayList<Integer>(tables.keySet());
	}

	/** The table's options as the client sent them (Gson JSON), null for no such table. */
	public synchronized String tableOptionsJson(int tid) {
		T t = tables.get(tid);
		return t == null ? null : t.opt;
	}

	/** Seated pids by seat (index 0 is seat 1), 0 for an empty seat. */
	public synchronized int[] seats(int tid) {
		T t = tables.get(tid);
		return t == null ? null : t.seats.clone();
	}

	public synchronized boolean isBarred(int tid, int pid) {
		T t = tables.get(tid);
		return t != null && t.barred.contains(pid);
	}

	public synchronized boolean gameInProgress(int tid) {
		T t = tables.get(tid);
		return t != null && t.inProgress;
	}

	public synchronized List<String> moves(int tid) {
		T t = tables.get(tid);
		return t == null ? null : new ArrayList<String>(t.moves);
	}

	/** Seats a bot in the table's first empty seat; returns its pid, or 0 if no seat is free. */
	public synchronized int addBot(int tid, boolean phantom) {
		T t = tables.get(tid);
		int seat = t == null ? -1 : emptySeat(t);
		if (seat < 0) {
			return 0;
		}
		P bot = new P();
		bot.pid = nextBotPid++;
		bot.botName = "Bot " + bot.pid;
		bot.phantom = phantom;
		players.put(bot.pid, bot);
		t.seats[seat] = bot.pid;
		broadcastLists();
		return bot.pid;
	}

	/** Tells the players at the table that the server delays the game (or no longer does). */
	public synchronized void sendDelay(int tid, boolean on) {
		T t = tables.get(tid);
		if (t != null) {
			JsonObject m = message("delay", tid);
			m.addProperty("on", on);
			sendToTable(t, m, 0);
		}
	}

	/** Closes the player's connection as a network failure would. */
	public synchronized void dropConnection(int pid) {
		Conn c = conns.get(pid);
		if (c != null) {
			close(c);
		}
	}

	/** Closes every connection and forgets players and tables. */
	public synchronized void reset() {
		for (Conn c : new ArrayList<Conn>(conns.values())) {
			close(c);
		}
		conns.clear();
		players.clear();
		tables.clear();
	}

	// ---- protocol ----

	private void serve(Socket s) {
		Conn c = new Conn();
		c.socket = s;
		try {
			c.out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				JsonObject m = JsonParser.parseString(line).getAsJsonObject();
				synchronized (this) {
					handle(c, m);
				}
			}
		} catch (IOException e) {
			// the connection closed
		} finally {
			synchronized (this) {
				closed(c);
			}
		}
	}

	private void handle(Conn c, JsonObject m) {
		String type = m.get("t").getAsString();
		if ("login".equals(type)) {
			login(c, m.get("session").isJsonNull() ? null : m.get("session").getAsString());
			return;
		}
		if (c.pid == 0) {
			error(c, "Not logged in");
			return;
		}
		if ("create".equals(type)) {
			leaveAll(c.pid);
			T t = new T();
			t.tid = nextTid++;
			t.owner = c.pid;
			t.opt = m.get("opt").getAsString();
			t.seats = new int[maxPlayers(t.opt)];
			t.seats[0] = c.pid;
			tables.put(t.tid, t);
			broadcastLists();
			return;
		}
		if ("invite".equals(type)) {
			Conn to = conns.get(m.get("pid").getAsInt());
			if (to != null) {
				JsonObject inv = message("invite", m.get("tid").getAsInt());
				inv.addProperty("pid", c.pid);
				inv.addProperty("name", name(players.get(c.pid)));
				send(to, inv);
			}
			return;
		}
		T t = m.has("tid") ? tables.get(m.get("tid").getAsInt()) : null;
		if ("join".equals(type)) {
			int seat = t == null ? -1 : emptySeat(t);
			if (seat < 0 || t.inProgress || t.barred.contains(c.pid)) {
				send(c, message("reject", m.get("tid").getAsInt()));
				return;
			}
			leaveAll(c.pid);
			t.seats[seat] = c.pid;
			broadcastLists();
			return;
		}
		if ("leave".equals(type)) {
			// leaving a table that is already gone is no fault
			if (t != null) {
				unseat(t, c.pid);
				broadcastLists();
			}
			return;
		}
		if (t == null) {
			error(c, "No such table");
			return;
		}
		if ("tableop".equals(type)) {
			if (t.owner != c.pid) {
				error(c, "Only the table's owner may do that");
				return;
			}
			int pid = m.get("pid").getAsInt();
			unseat(t, pid);
			t.barred.add(pid);
			broadcastLists();
			return;
		}
		if (seatOf(t, c.pid) < 0) {
			error(c, "Not at this table");
			return;
		}
		if ("table".equals(type)) {
			t.opt = m.get("opt").getAsString();
			int[] seats = new int[maxPlayers(t.opt)];
			System.arraycopy(t.seats, 0, seats, 0, Math.min(seats.length, t.seats.length));
			t.seats = seats;
			broadcastLists();
		} else if ("play".equals(type)) {
			boolean start = "START".equals(m.get("cmd").getAsString());
			if (start == t.inProgress) {
				send(c, message("reject", t.tid));
				return;
			}
			t.inProgress = start;
			if (start) {
				t.moves.clear();
			}
			broadcastLists();
			JsonObject played = message(start ? "started" : "finished", t.tid);
			played.addProperty("cmd", m.get("cmd").getAsString());
			played.addProperty("pid", c.pid);
			sendToTable(t, played, 0);
		} else if ("move".equals(type)) {
			String move = m.get("move").getAsString();
			t.moves.add(move);
			JsonObject relayed = message("move", t.tid);
			relayed.addProperty("pid", c.pid);
			relayed.addProperty("move", move);
			sendToTable(t, relayed, c.pid);
		} else if ("progress".equals(type)) {
			JsonArray moves = new JsonArray();
			for (String move : t.moves) {
				try {
					moves.add(JsonParser.parseString(move));
				} catch (RuntimeException e) {
					moves.add(new JsonPrimitive(move));
				}
			}
			JsonObject progress = message("progress", t.tid);
			progress.add("moves", moves);
			send(c, progress);
		} else if ("chat".equals(type)) {
			JsonObject chat = message("chat", t.tid);
			chat.addProperty("pid", c.pid);
			chat.addProperty("name", name(players.get(c.pid)));
			chat.addProperty("text", m.get("text").getAsString());
			sendToTable(t, chat, 0);
		} else {
			error(c, "Unknown request " + type);
		}
	}

	private void login(Conn c, String session) {
		Map<String, Object> account = web.accountBySession(session);
		if (account == null) {
			error(c, "Not logged in on the web");
			close(c);
			return;
		}
		c.pid = (Integer) account.get("pid");
		Conn old = conns.put(c.pid, c);
		if (old != null && old != c) {
			old.pid = 0;
			close(old);
		}
		P p = new P();
		p.pid = c.pid;
		p.account = account;
		players.put(p.pid, p);
		JsonObject ok = new JsonObject();
		ok.addProperty("t", "loggedin");
		ok.addProperty("pid", c.pid);
		send(c, ok);
		broadcastLists();
		for (T t : tables.values()) {
			if (seatOf(t, c.pid) >= 0) {
				sendConnection(t, c.pid, true);
			}
		}
	}

	private void closed(Conn c) {
		close(c);
		if (c.pid == 0 || conns.get(c.pid) != c) {
			return;
		}
		conns.remove(c.pid);
		for (T t : tables.values()) {
			if (seatOf(t, c.pid) >= 0) {
				sendConnection(t, c.pid, false);
			}
		}
		broadcastLists();
	}

	private void sendConnection(T t, int pid, boolean on) {
		JsonObject m = message("conn", t.tid);
		m.addProperty("pid", pid);
		m.addProperty("on", on);
		sendToTable(t, m, pid);
	}

	/** Takes the player off the seat; a table without people goes, a leaving owner hands it on. */
	private void unseat(T t, int pid) {
		int seat = seatOf(t, pid);
		if (seat >= 0) {
			t.seats[seat] = 0;
		}
		int firstPerson = 0;
		for (int seated : t.seats) {
			if (seated != 0 && players.get(seated).account != null && firstPerson == 0) {
				firstPerson = seated;
			}
		}
		if (firstPerson == 0) {
			tables.remove(t.tid);
		} else if (t.owner == pid) {
			t.owner = firstPerson;
		}
	}

	private void leaveAll(int pid) {
		for (T t : new ArrayList<T>(tables.values())) {
			if (seatOf(t, pid) >= 0) {
				unseat(t, pid);
			}
		}
	}

	private static int seatOf(T t, int pid) {
		for (int i = 0; i < t.seats.length; i++) {
			if (t.seats[i] == pid) {
				return i;
			}
		}
		return -1;
	}

	private static int emptySeat(T t) {
		return seatOf(t, 0);
	}

	/** gameTableOptions.playersNumber of the options the client sent, else 4. */
	private static int maxPlayers(String opt) {
		JsonObject o = JsonParser.parseString(opt).getAsJsonObject();
		JsonElement gto = o.get("gameTableOptions");
		if (gto != null && gto.isJsonObject()) {
			JsonElement n = gto.getAsJsonObject().get("playersNumber");
			if (n != null && !n.isJsonNull()) {
				return Math.max(1, Math.min(MAX_SEATS, n.getAsInt()));
			}
		}
		return MAX_SEATS;
	}

	private static String name(P p) {
		return p.account != null ? String.valueOf(p.account.get("login_name")) : p.botName;
	}

	private boolean seatedAnywhere(int pid) {
		for (T t : tables.values()) {
			if (seatOf(t, pid) >= 0) {
				return true;
			}
		}
		return false;
	}

	private void broadcastLists() {
		JsonArray playerList = new JsonArray();
		for (P p : new ArrayList<P>(players.values())) {
			if (!conns.containsKey(p.pid) && !seatedAnywhere(p.pid)) {
				players.remove(p.pid);
				continue;
			}
			JsonObject o = new JsonObject();
			o.addProperty("pid", p.pid);
			o.addProperty("name", name(p));
			if (p.account != null) {
				o.addProperty("rating", ((Number) p.account.get("rating")).intValue());
				o.addProperty("gender", String.valueOf(p.account.get("gender")));
				o.addProperty("avatar", Integer.parseInt(String.valueOf(p.account.get("avatar_id"))));
				o.addProperty("money", "paid".equals(p.account.get("mode")));
			} else {
				o.addProperty("rating", 1200);
				o.addProperty("gender", "M");
				o.addProperty("avatar", 0);
				o.addProperty("money", false);
			}
			o.addProperty("bot", p.account == null);
			o.addProperty("phantom", p.phantom);
			playerList.add(o);
		}
		JsonArray tableList = new JsonArray();
		for (T t : tables.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("tid", t.tid);
			o.addProperty("owner", t.owner);
			o.addProperty("opt", t.opt);
			JsonArray seats = new JsonArray();
			for (int seated : t.seats) {
				seats.add(seated);
			}
			o.add("seats", seats);
			o.addProperty("inProgress", t.inProgress);
			o.addProperty("ladder", false);
			tableList.add(o);
		}
		JsonObject pm = new JsonObject();
		pm.addProperty("t", "players");
		pm.add("list", playerList);
		JsonObject tm = new JsonObject();
		tm.addProperty("t", "tables");
		tm.add("list", tableList);
		for (Conn c : conns.values()) {
			send(c, pm);
			send(c, tm);
		}
	}

	private void sendToTable(T t, JsonObject m, int exceptPid) {
		for (int seated : t.seats) {
			Conn c = conns.get(seated);
			if (seated != exceptPid && c != null) {
				send(c, m);
			}
		}
	}

	private static JsonObject message(String type, int tid) {
		JsonObject m = new JsonObject();
		m.addProperty("t", type);
		m.addProperty("tid", tid);
		return m;
	}

	private static void error(Conn c, String descr) {
		JsonObject m = new JsonObject();
		m.addProperty("t", "error");
		m.addProperty("descr", descr);
		send(c, m);
	}

	private static void send(Conn c, JsonObject m) {
		if (c.out != null) {
			c.out.println(m.toString());
		}
	}

	private static void close(Conn c) {
		try {
			c.socket.close();
		} catch (IOException e) {
			// closed
		}
	}
}
