package com.syvavex.base.authorization;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.sebbia.utils.MessageBox;
import com.sebbia.utils.SafeProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs in on the web API, then connects the TCP client to the game server with the new session.
 * On success the next screen (the main hall unless told otherwise) opens and the calling screen
 * closes; a failure shows the server's descr or a message and the screen stays.
 */
public class LoginTask extends AsyncTask<Void, Void, String> {
	private final Activity activity;
	private final int tcpClientId;
	private final String user;
	private final String password;
	private final String session;
	private final Class<? extends Activity> nextActivity;
	private boolean showsProgressDialog;
	private ProgressDialog progressDialog;

	/**
	 * @param session the session to send with the login request, may be null
	 * @param nextActivity the screen to open after the login, null for the main hall
	 */
	public LoginTask(Activity activity, int tcpClientId, String user, String password, String session,
			Class<? extends Activity> nextActivity) {
		this.activity = activity;
		this.tcpClientId = tcpClientId;
		this.user = user;
		this.password = password;
		this.session = session;
		this.nextActivity = nextActivity;
	}

	public void setShowsProgressDialog() {
		showsProgressDialog = true;
	}

	@Override
	protected void onPreExecute() {
		if (showsProgressDialog) {
			progressDialog = SafeProgressDialog.show(activity, activity.getString(R.string.wait), null);
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		return logIn(tcpClientId, user, password, session);
	}

	@Override
	protected void onPostExecute(String error) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (error != null) {
			MessageBox.show(activity, R.string.error, error);
			return;
		}
		Intent intent = new Intent(activity, nextActivity != null ? nextActivity : MainHallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * The task's work, blocking: the web login (HTTPClient keeps user, password, session and the
	 * account flags; Mode is set), then the game server login of the client with that id.
	 *
	 * @return null on success, else the text to show
	 */
	public static String logIn(int tcpClientId, String user, String password, String session) {
		HTTPClient http = HTTPClient.getInstance();
		http.setUser(user);
		http.setPassword(password);
		http.setSession(session);
		List<Player.PriceOption> priceOptions = new ArrayList<Player.PriceOption>();
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("login", user);
			params.put("password", password);
			Map<String, String> answer = ApiWrapper.requestAction("login", params);
			if (!"0".equals(answer.get("code"))) {
				return answer.get("descr");
			}
			http.setSession(answer.get("session"));
			http.setEmailConfirmed("Y".equals(answer.get("email_verified")));
			http.setRegistrationComplete("Y".equals(answer.get("registration_complete")));
			Mode.setCurrentMode(answer.get("mode"));
			JSONArray options = new JSONArray(answer.get("price_options"));
			for (int i = 0; i < options.length(); i++) {
				JSONObject option = options.getJSONObject(i);
				priceOptions.add(new Player.PriceOption(option.getInt("price"), option.getString("description")));
			}
		} catch (Exception e) {
			return BaseApplication.getInstance().getString(R.string.login_web_unreachable);
		}

		TCPClient client = TCPClientHolder.getTCPClient(tcpClientId);
		client.getDataProvider().setPriceOptions(priceOptions);
		try {
			client.connect(http.getSession());
		} catch (Exception e) {
			return BaseApplication.getInstance().getString(R.string.login_game_unreachable, e.getMessage());
		}
		return null;
	}
}
