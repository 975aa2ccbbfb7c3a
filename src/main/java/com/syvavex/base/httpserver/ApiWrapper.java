package com.syvavex.base.httpserver;

import com.syvavex.base.BaseApplication;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Calls of the web API: one POST per action, answered by a JSON object.
 */
public class ApiWrapper {

	/**
	 * Posts the action with its parameters and the session HTTPClient holds, and blocks until
	 * the answer comes.
	 *
	 * @param params may be null
	 * @return the answer's fields as strings ("code" "0" is success, "descr" tells why not);
	 *         nested objects and arrays as their JSON text. The map may be changed.
	 */
	public static Map<String, String> requestAction(String action, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		body.append("action=").append(URLEncoder.encode(action, "UTF-8"));
		String session = HTTPClient.getInstance().getSession();
		body.append("&session=").append(session == null ? "" : URLEncoder.encode(session, "UTF-8"));
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				body.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(e.getValue() == null ? "" : URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}

		URL url = new URL("http://" + BaseApplication.getInstance().getWebHost() + "/api");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				answer.write(buf, 0, n);
			}
			in.close();

			JSONObject json = new JSONObject(answer.toString("UTF-8"));
			Map<String, String> result = new HashMap<String, String>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				result.put(key, String.valueOf(json.get(key)));
			}
			return result;
		} finally {
			connection.disconnect();
		}
	}
}
