// STAND-IN for the game's web API server (not the real one): an HTTP server on 127.0.0.1 that
// keeps accounts in memory and answers the actions the app's screens send. Built for the tests
// and the start host only. POST /api, form-encoded: action, session and the action's params;
// the answer is one JSON object with "code" ("0" is success) and "descr".
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WebApiServer {
	public interface Action {
		Map<String, Object> run(Map<String, Object> account, Map<String, String> params);
	}

	private final Map<String, Map<String, Object>> accounts = new ConcurrentHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();
	private final Map<String, Action> actions = new ConcurrentHashMap<String, Action>();
	private final Gson gson = new Gson();
	private HttpServer server;
	private int nextPid = 1;
	private volatile int requests;

	public WebApiServer() {
		addAction("login", new Action() {
			@Override
			public Map<String, Object> run(Map<String, Object> account, Map<String, String> params) {
				Map<String, Object> acc = account(params.get("login"));
				if (acc == null || !String.valueOf(acc.get("password")).equals(params.get("password"))) {
					return answer("1", "Wrong login or password");
				}
				String session = UUID.randomUUID().toString();
				sessions.put(session, acc);
				Map<String, Object> a = answer("0", "OK");
				a.put("session", session);
				a.put("email_verified", acc.get("email_verified"));
				a.put("registration_complete", acc.get("registration_complete"));
				a.put("mode", acc.get("mode"));
				List<Map<String, Object>> prices = new ArrayList<Map<String, Object>>();
				for (int price : new int[] { 1, 5, 10 }) {
					Map<String, Object> option = new LinkedHashMap<String, Object>();
					option.put("price", price);
					option.put("description", price + (price == 1 ? " ticket" : " tickets"));
					prices.add(option);
				}
				a.put("price_options", prices);
				return a;
			}
		});
		AccountActions.register(this);
	}

	/** An answer map with code and descr, for the actions to fill. */
	public static Map<String, Object> answer(String code, String descr) {
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		a.put("code", code);
		a.put("descr", descr);
		return a;
	}

	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Creates an account with defaults for every field and returns its live map.
	 */
	public synchronized Map<String, Object> addUser(String login, String password) {
		Map<String, Object> acc = new ConcurrentHashMap<String, Object>();
		acc.put("login_name", login);
		acc.put("password", password);
		acc.put("pid", nextPid++);
		acc.put("email", login + "@example.com");
		acc.put("email_verified", "N");
		acc.put("nopass", "N");
		acc.put("avatar_id", "1");
		acc.put("registration_complete", "N");
		acc.put("mode", "free");
		acc.put("balance", "0");
		acc.put("rating", 1200);
		acc.put("gender", "M");
		accounts.put(login, acc);
		return acc;
	}

	/** Finds an account by its login (an account's login may change, so the map is searched). */
	public Map<String, Object> account(String login) {
		if (login == null) {
			return null;
		}
		for (Map<String, Object> acc : accounts.values()) {
			if (login.equals(acc.get("login_name"))) {
				return acc;
			}
		}
		return null;
	}

	/** Every account's live map. */
	public Collection<Map<String, Object>> accounts() {
		return accounts.values();
	}

	public Map<String, Object> accountBySession(String session) {
		return session == null ? null : sessions.get(session);
	}

	public void addAction(String name, Action action) {
		actions.put(name, action);
	}

	/** How many requests the server has answered, for tests that check none was sent. */
	public int requests() {
		return requests;
	}

	private void serve(HttpExchange exchange) throws IOException {
		requests++;
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			body.write(buf, 0, n);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		Action action = actions.get(params.get("action"));
		Map<String, Object> result;
		if (action == null) {
			result = answer("2", "Unknown action");
		} else {
			try {
				result = action.run(accountBySession(params.get("session")), params);
			} catch (RuntimeException e) {
				result = answer("3", "Server error: " + e);
			}
		}
		byte[] out = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}
}
