package com.syvavex.base.model;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.listeners.OnServerIssuesListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * One connection to the game server. The protocol is one JSON object a line, its type in "t".
 * A background thread reads; what it reads is handled on the UI thread by the DataProvider.
 * Sends go out in order on a sender thread.
 */
public class TCPClient {
	public static enum JoinMode {
		PLAY
	}

	public static enum PlayCommand {
		START, RESIGN, ABORT
	}

	public static enum TableOpMode {
		BAR
	}

	/** Used when the application names no game server port. */
	public static final int DEFAULT_GAME_PORT = 7001;
	private static final int TIMEOUT_MS = 15000;

	private final int id;
	private final DataProvider dataProvider;
	private final List<OnServerIssuesListener> listeners = new CopyOnWriteArrayList<OnServerIssuesListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private final Gson gson = new Gson();

	private volatile Socket socket;
	private volatile PrintWriter out;
	private volatile boolean connected;
	private String session;

	TCPClient(int id) {
		this.id = id;
		this.dataProvider = new DataProvider(this);
	}

	public int getId() {
		return id;
	}

	public boolean isConnected() {
		return connected;
	}

	public DataProvider getDataProvider() {
		return dataProvider;
	}

	public void registerOnErrorListener(OnServerIssuesListener listener) {
		listeners.add(listener);
	}

	public void unregisterOnErrorListener(OnServerIssuesListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Connects (dropping an earlier connection) and logs in with the web session. Blocks until
	 * the server has answered and sent its lists; call it off the UI thread.
	 *
	 * @throws IOException when the server can't be reached or refuses the session (its descr)
	 */
	public void connect(String session) throws IOException {
		disconnect();
		this.session = session;
		BaseApplication app = BaseApplication.getInstance();
		String host = app.getTestGameHost();
		if (host == null || host.length() == 0) {
			host = app.getWebHost().split(":")[0];
		}
		int port = app.getTestGamePort() != 0 ? app.getTestGamePort() : DEFAULT_GAME_PORT;

		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
		final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		PrintWriter w = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
		socket = s;
		out = w;

		final CountDownLatch answered = new CountDownLatch(1);
		final String[] error = new String[1];
		final Socket mine = s;
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				read(mine, in, answered, error);
			}
		}, "tcp-client-" + id);
		reader.setDaemon(true);
		reader.start();

		JsonObject login = new JsonObject();
		login.addProperty("t", "login");
		login.addProperty("session", session);
		w.println(login.toString());
		w.flush();

		boolean done;
		try {
			done = answered.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			done = false;
		}
		if (!done || error[0] != null) {
			disconnect();
			throw new IOException(done ? error[0] : "No answer from the game server");
		}
	}

	/**
	 * Connects again in the background and logs in with the same session; the lists are sent
	 * anew. If that fails the listeners hear onConnectionLost.
	 */
	public void reconnect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					connect(session);
				} catch (IOException e) {
					tellListeners(true);
				}
			}
		}).start();
	}

	/**
	 * Closes the connection on purpose: the listeners are not told.
	 */
	public void disconnect() {
		Socket s = socket;
		socket = null;
		out = null;
		connected = false;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void read(Socket mine, BufferedReader in, CountDownLatch answered, String[] error) {
		boolean loggedIn = false;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				final JsonObject m = JsonParser.parseString(line).getAsJsonObject();
				String type = m.get("t").getAsString();
				if ("error".equals(type)) {
					if (!loggedIn) {
						error[0] = m.get("descr").getAsString();
						answered.countDown();
						continue;
					}
					tellListeners(false);
					continue;
				}
				if ("loggedin".equals(type)) {
					loggedIn = true;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						dataProvider.handle(m);
					}
				});
				// The server sends the tables list last after a login.
				if (loggedIn && "tables".equals(type) && answered.getCount() > 0) {
					connected = true;
					answered.countDown();
				}
			}
		} catch (IOException e) {
			// the connection closed
		}
		if (answered.getCount() > 0) {
			error[0] = "The game server closed the connection";
			answered.countDown();
		}
		if (socket == mine) {
			connected = false;
			tellListeners(true);
		}
	}

	/** Tells the listeners on the UI thread that the connection was lost or the server reported an error. */
	private void tellListeners(final boolean connectionLost) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (OnServerIssuesListener l : listeners) {
					if (connectionLost) {
						l.onConnectionLost();
					} else {
						l.onErrorOccurred();
					}
				}
			}
		});
	}

	private void send(final JsonObject message) {
		final String line = message.toString();
		sender.execute(new Runnable() {
			@Override
			public void run() {
				PrintWriter w = out;
				if (w != null) {
					w.println(line);
					w.flush();
				}
			}
		});
	}

	private JsonObject message(String type, int tid) {
		JsonObject m = new JsonObject();
		m.addProperty("t", type);
		m.addProperty("tid", tid);
		return m;
	}

	public void sendPlay(PlayCommand command, int pid, int tid) {
		JsonObject m = message("play", tid);
		m.addProperty("cmd", command.name());
		m.addProperty("pid", pid);
		send(m);
	}

	/**
	 * @param json the move as the engine wrote it
	 */
	public void sendMove(String json, int tid, int unused) {
		JsonObject m = message("move", tid);
		m.addProperty("move", json);
		send(m);
	}

	/**
	 * Changes the table's options.
	 */
	public void sendTable(int tid, TableOptions options) {
		JsonObject m = message("table", tid);
		m.addProperty("opt", gson.toJson(options));
		send(m);
	}

	public void sendTableOp(int pid, int tid, TableOpMode mode) {
		JsonObject m = message("tableop", tid);
		m.addProperty("pid", pid);
		m.addProperty("mode", mode.name());
		send(m);
	}

	/**
	 * Asks for the moves of the table's game so far.
	 */
	public void sendGetGameProgress(int tid) {
		send(message("progress", tid));
	}

	/**
	 * The server makes the table and seats the current player at seat 1.
	 */
	public void sendCreateTable(TableOptions options) {
		JsonObject m = new JsonObject();
		m.addProperty("t", "create");
		m.addProperty("opt", gson.toJson(options));
		send(m);
	}

	public void sendLeaveTable(int tid) {
		send(message("leave", tid));
	}

	public void sendChat(int tid, String text) {
		JsonObject m = message("chat", tid);
		m.addProperty("text", text);
		send(m);
	}

	public void sendInvite(int pid, int tid) {
		JsonObject m = message("invite", tid);
		m.addProperty("pid", pid);
		send(m);
	}

	void sendJoin(int tid, JoinMode mode) {
		JsonObject m = message("join", tid);
		m.addProperty("mode", mode.name());
		send(m);
	}
}
