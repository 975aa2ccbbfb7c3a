// STAND-IN for the account part of the game's web API (not the real server): the "account" answer,
// the complete registration (vip_register, checkzip), the account changes, the email confirmation,
// the balance, cash-out and ticket purchases. Confirmation codes are "mailed" by printing them to
// the log and keeping them in the account's "email_code" for the tests. US zip codes follow the
// stand-in's own plain rule: five digits whose first digit is the state's (ZIP_FIRST_DIGIT).
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountActions {
	static final String[] ADDRESS_KEYS = {"country", "city", "street", "state", "province", "zip"};
	static final String[] NAME_KEYS = {"first_name", "last_name"};
	static final String[] QUESTION_KEYS = {"question", "answer"};
	static final String[] ZIP_FIRST_DIGIT = {
		"Connecticut,Maine,Massachusetts,New Hampshire,New Jersey,Rhode Island,Vermont",
		"Delaware,New York,Pennsylvania",
		"District of Columbia,Maryland,North Carolina,South Carolina,Virginia,West Virginia",
		"Alabama,Florida,Georgia,Mississippi,Tennessee",
		"Indiana,Kentucky,Michigan,Ohio",
		"Iowa,Minnesota,Montana,North Dakota,South Dakota,Wisconsin",
		"Illinois,Kansas,Missouri,Nebraska",
		"Arkansas,Louisiana,Oklahoma,Texas",
		"Arizona,Colorado,Idaho,Nevada,New Mexico,Utah,Wyoming",
		"Alaska,California,Hawaii,Oregon,Washington"};

	private static final Gson NULLS_KEPT = new GsonBuilder().serializeNulls().create();
	private static final Random RANDOM = new Random();

	/** An account action: runs only for a logged-in session. */
	interface AccountAction {
		Map<String, Object> run(Map<String, Object> account, Map<String, String> params);
	}

	public static void register(final WebApiServer s) {
		final Set<String> usedPurchaseTokens = new HashSet<String>();

		add(s, "account", (acc, p) -> {
			Map<String, Object> a = WebApiServer.answer("0", "OK");
			for (String key : new String[] {"login_name", "email", "email_verified", "email_new", "nopass", "avatar_id"})
				if (acc.containsKey(key)) a.put(key, acc.get(key));
			// nested objects go out with their unset fields as JSON null, as the real server sends them
			a.put("address", NULLS_KEPT.toJson(nested(acc, "address", ADDRESS_KEYS)));
			a.put("real_name", NULLS_KEPT.toJson(nested(acc, "real_name", NAME_KEYS)));
			a.put("question", NULLS_KEPT.toJson(nested(acc, "question", QUESTION_KEYS)));
			Object geo = acc.get("geo");
			a.put("geo", geo != null ? geo : map("country", "US"));
			return a;
		});
		add(s, "checkzip", (acc, p) -> zipValid(p.get("zip"), p.get("state")) ? WebApiServer.answer("0", "OK")
				: WebApiServer.answer("38", "The zip code does not match the state"));
		add(s, "vip_register", (acc, p) -> {
			if (!"1".equals(p.get("terms")) || empty(p, "first_name", "last_name", "gender", "country", "city", "address", "email", "answer"))
				return WebApiServer.answer("10", "Please fill in all fields");
			if (emailTaken(s, acc, p.get("email")))
				return WebApiServer.answer("33", "This e-mail address is already in use");
			if ("US".equals(p.get("country")) && !zipValid(p.get("zip"), p.get("state")))
				return WebApiServer.answer("38", "The zip code does not match the state");
			acc.put("real_name", map("first_name", p.get("first_name"), "last_name", p.get("last_name")));
			acc.put("gender", p.get("gender"));
			storeAddress(acc, p);
			acc.put("question", map("question", p.get("question"), "answer", p.get("answer")));
			if (!p.get("email").equals(acc.get("email")) || !"Y".equals(acc.get("email_verified"))) {
				acc.put("email", p.get("email"));
				acc.put("email_verified", "N");
				mail(acc, p.get("email"));
			}
			acc.put("registration_complete", "Y");
			return WebApiServer.answer("0", "OK");
		});
		add(s, "change_login", (acc, p) -> {
			if (empty(p, "login")) return WebApiServer.answer("10", "Please fill in all fields");
			Map<String, Object> other = s.account(p.get("login"));
			if (other != null && other != acc) return WebApiServer.answer("30", "This login is already taken");
			acc.put("login_name", p.get("login"));
			return WebApiServer.answer("0", "OK");
		});
		add(s, "change_password", (acc, p) -> {
			if (empty(p, "new_password")) return WebApiServer.answer("10", "Please fill in all fields");
			if (!"Y".equals(acc.get("nopass")) && !String.valueOf(acc.get("password")).equals(p.get("old_password")))
				return WebApiServer.answer("31", "Wrong password");
			acc.put("password", p.get("new_password"));
			acc.put("nopass", "N");
			return WebApiServer.answer("0", "OK");
		});
		add(s, "change_question", (acc, p) -> {
			if (empty(p, "question", "answer")) return WebApiServer.answer("10", "Please fill in all fields");
			acc.put("question", map("question", p.get("question"), "answer", p.get("answer")));
			return WebApiServer.answer("0", "OK");
		});
		add(s, "change_name", (acc, p) -> {
			if (empty(p, "first_name", "last_name")) return WebApiServer.answer("10", "Please fill in all fields");
			acc.put("real_name", map("first_name", p.get("first_name"), "last_name", p.get("last_name")));
			return WebApiServer.answer("0", "OK");
		});
		add(s, "change_address", (acc, p) -> {
			if (empty(p, "country", "city", "address")) return WebApiServer.answer("10", "Please fill in all fields");
			if ("US".equals(p.get("country")) && !zipValid(p.get("zip"), p.get("state")))
				return WebApiServer.answer("38", "The zip code does not match the state");
			storeAddress(acc, p);
			return WebApiServer.answer("0", "OK");
		});
		add(s, "change_avatar", (acc, p) -> {
			int id;
			try {
				id = Integer.parseInt(p.get("avatar_id"));
			} catch (NumberFormatException e) {
				id = 0;
			}
			if (id < 1 || id > 31) return WebApiServer.answer("10", "Unknown avatar");
			acc.put("avatar_id", Integer.toString(id));
			return WebApiServer.answer("0", "OK");
		});
		add(s, "change_email", (acc, p) -> {
			if (empty(p, "email")) return WebApiServer.answer("10", "Please fill in all fields");
			if (emailTaken(s, acc, p.get("email")))
				return WebApiServer.answer("33", "This e-mail address is already in use");
			// a verified address stays until the new one is confirmed
			if ("Y".equals(acc.get("email_verified"))) acc.put("email_new", p.get("email"));
			else acc.put("email", p.get("email"));
			mail(acc, p.get("email"));
			return WebApiServer.answer("0", "OK");
		});
		add(s, "confirm_email", (acc, p) -> {
			if (acc.get("email_code") == null || !acc.get("email_code").equals(p.get("code")))
				return WebApiServer.answer("32", "Wrong confirmation code");
			Object newEmail = acc.remove("email_new");
			if (newEmail != null) acc.put("email", newEmail);
			acc.remove("email_code");
			acc.put("email_verified", "Y");
			if (!empty(p, "password")) {
				acc.put("password", p.get("password"));
				acc.put("nopass", "N");
			}
			return WebApiServer.answer("0", "OK");
		});
		add(s, "balance", (acc, p) -> {
			Map<String, Object> a = WebApiServer.answer("0", "OK");
			a.put("balance", acc.get("balance"));
			a.put("operations", operations(acc));
			return a;
		});
		add(s, "cashout", (acc, p) -> {
			BigDecimal amount;
			try {
				amount = new BigDecimal(p.get("amount"));
			} catch (RuntimeException e) {
				amount = BigDecimal.ZERO;
			}
			BigDecimal balance = new BigDecimal(String.valueOf(acc.get("balance")));
			if (amount.signum() <= 0 || amount.compareTo(balance) > 0)
				return WebApiServer.answer("40", "The amount must be above zero and not above the balance");
			addOperation(acc, "Cash-out", amount.negate());
			return WebApiServer.answer("0", "OK");
		});
		// a store purchase: the store's purchase data and signature; the product's tickets go to the balance
		add(s, "purchase", (acc, p) -> {
			JsonObject data;
			try {
				data = JsonParser.parseString(p.get("purchase_data")).getAsJsonObject();
			} catch (RuntimeException e) {
				return WebApiServer.answer("41", "Unreadable purchase");
			}
			String product = data.has("productId") ? data.get("productId").getAsString() : "";
			String token = data.has("purchaseToken") ? data.get("purchaseToken").getAsString() : "";
			// the billing stand-in signs with "stand-in"
			if (!"stand-in".equals(p.get("signature")) || !product.matches("tickets_\\d+") || !usedPurchaseTokens.add(token))
				return WebApiServer.answer("41", "The purchase could not be verified");
			addOperation(acc, "Tickets bought", new BigDecimal(product.substring("tickets_".length())));
			return WebApiServer.answer("0", "OK");
		});
	}

	private static void add(WebApiServer s, String name, final AccountAction action) {
		s.addAction(name, (account, params) -> {
			if (account == null) return WebApiServer.answer("4", "Not logged in");
			return action.run(account, params);
		});
	}

	static boolean zipValid(String zip, String state) {
		if (zip == null || state == null || !zip.matches("\\d{5}")) return false;
		return ("," + ZIP_FIRST_DIGIT[zip.charAt(0) - '0'] + ",").contains("," + state + ",");
	}

	/** Another account has it, as its email or as the new one it waits to confirm. */
	static boolean emailTaken(WebApiServer s, Map<String, Object> me, String email) {
		for (Map<String, Object> acc : s.accounts())
			if (acc != me && (email.equals(acc.get("email")) || email.equals(acc.get("email_new")))) return true;
		return false;
	}

	private static void mail(Map<String, Object> acc, String email) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		acc.put("email_code", code);
		System.out.println("[web API stand-in] mail to " + email + ": your confirmation code is " + code);
	}

	private static void storeAddress(Map<String, Object> acc, Map<String, String> p) {
		acc.put("address", map("country", p.get("country"), "city", p.get("city"), "street", p.get("address"),
				"state", p.get("state"), "province", p.get("province"), "zip", p.get("zip")));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> operations(Map<String, Object> acc) {
		List<Map<String, Object>> ops = (List<Map<String, Object>>) acc.get("operations");
		if (ops == null) {
			ops = new CopyOnWriteArrayList<Map<String, Object>>();
			acc.put("operations", ops);
		}
		return ops;
	}

	/** Changes the balance by amount and puts the operation first in the history. */
	private static synchronized void addOperation(Map<String, Object> acc, String descr, BigDecimal amount) {
		BigDecimal balance = new BigDecimal(String.valueOf(acc.get("balance"))).add(amount);
		acc.put("balance", balance.toPlainString());
		operations(acc).add(0, map("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "descr", descr,
				"amount", amount.toPlainString()));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> nested(Map<String, Object> acc, String key, String[] keys) {
		Map<String, Object> stored = (Map<String, Object>) acc.get(key);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : keys) m.put(k, stored == null ? null : stored.get(k));
		return m;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static boolean empty(Map<String, String> p, String... keys) {
		for (String key : keys)
			if (p.get(key) == null || p.get(key).trim().length() == 0) return true;
		return false;
	}
}
