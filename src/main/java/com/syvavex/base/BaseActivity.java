/*
 * Base for the app's activities. It tracks the resumed activity in a static field and tells
 * registered listeners when it appears or goes away. It carries a TCP client id from screen to
 * screen by adding it to every intent it starts. It sends the user to login when that client is
 * absent or disconnected, or reports a server issue while the subclass requires authorization.
 * onCreate picks or creates the client, onResume checks the intent's id and registers the error
 * listener, and onPause unregisters it, so these calls stay paired. Static helpers send analytics
 * events to both Firebase and Amplitude.
 */
package com.syvavex.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.amplitude.api.Amplitude;
import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.listeners.OnServerIssuesListener;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * All activities of app should inherit form this base class. 
 */
public abstract class BaseActivity extends Activity {
	/**
	 * Intent extra holding the id of the current TCP client.
	 */
	public static final String CUR_TCP_CLIENT_ID = "com.syvavex.base.cur_tcp_client_id";
	/**
	 * Indicates that activity should to shows disconnect information
	 */
	protected final static String IS_NEEDED_TO_SHOW_DISCONNECT_INFO = "is_needed_to_show_disconnect_info"; 

	/**
	 * Callback for changes of the resumed activity, fired from setCurrentActivity.
	 */
	public static interface OnCurrentActivityChangedListener {
		void onActivityDidAppear(Activity activity);

		void onActivityDidDisappear();
	};
	
	/**
	 * Static, so it outlives any single activity; an entry stays until
	 * removeOnCurrentActivityChangedListener is called with it.
	 */
	private static List<OnCurrentActivityChangedListener> listeners = new LinkedList<BaseActivity.OnCurrentActivityChangedListener>(); 

	/**
	 * Set in onResume and cleared in onPause only if it still points at the pausing activity, so
	 * pausing one activity never clears another that is already current.
	 */
	private static BaseActivity currentActivity;
	
	/**
	 * Replaced on every onCreate; the static log helpers use it, so they need at least one
	 * activity to have been created first.
	 */
	private static FirebaseAnalytics mFirebaseAnalytics;
	
	/**
	 * A non-null activity fires onActivityDidAppear on each listener, while null fires
	 * onActivityDidDisappear.
	 */
	private static void setCurrentActivity(BaseActivity activity) {
		BaseActivity.currentActivity = activity;
		if (BaseActivity.currentActivity != null) {
			for (OnCurrentActivityChangedListener listener : listeners) {
				listener.onActivityDidAppear(activity);
			}
		} else {
			for (OnCurrentActivityChangedListener listener : listeners) {
				listener.onActivityDidDisappear();
			}
		}
	}

	public static BaseActivity getCurrentActivity() {
		return currentActivity;
	}

	public static void addOnCurrentActivityChangedListener(
			OnCurrentActivityChangedListener listener) {
		listeners.add(listener);
	}

	public static void removeOnCurrentActivityChangedListener(
			OnCurrentActivityChangedListener listener) {
		listeners.remove(listener);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		//needed for better image quality
        getWindow().setFormat(PixelFormat.RGBA_8888);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Amplitude.getInstance().initialize(this, BaseApplication.getInstance().getAmplitudeKey()).enableForegroundTracking(getApplication());


		// The field keeps its default of 0 unless the intent carries an id.
		Intent intent = getIntent();
            if (intent.hasExtra(CUR_TCP_CLIENT_ID))
                currentTcpClient = intent.getIntExtra(CUR_TCP_CLIENT_ID, 0);

		boolean isInitialized = TCPClientHolder.isInitialized();
		TCPClient cl = TCPClientHolder.getTCPClient(currentTcpClient);
		// When the holder is not initialized or has no client with this id, a new client is
		// generated and its id adopted.
		if (!isInitialized || cl == null) currentTcpClient = TCPClientHolder.generateTCPClient().getId();
		// An activity opened with an id while the holder was not initialized goes straight to
		// login and closes.
		if (!isInitialized && intent.hasExtra(CUR_TCP_CLIENT_ID))
		{
			switchToLogin();
			finish();
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		setCurrentActivity(this);
		
		// Carries out a login switch requested by switchToLoginScreen while no activity was
		// current.
		if (switchToLoginPending) {
			switchToLogin();
		}

		Intent intent = getIntent();
		if (intent.hasExtra(CUR_TCP_CLIENT_ID))
		{
			int tcpClientId = intent.getIntExtra(CUR_TCP_CLIENT_ID, 0);
			// Only a larger id is adopted, and only if that client exists and is connected; for
			// example, with current 3 and intent id 5 whose client is disconnected, the user is
			// sent to login.
			if (currentTcpClient < tcpClientId )
			{
				TCPClient cl = TCPClientHolder.getTCPClient(tcpClientId);
				if (cl == null || !cl.isConnected()) {
					switchToLogin();
					return;
				}
				else currentTcpClient = tcpClientId;
			}
		}
		// Paired with the unregister call in onPause so the listener reaches only the resumed
		// activity.
		TCPClientHolder.getTCPClient(currentTcpClient).registerOnErrorListener(onServerErrorlistener);
	}
	
	@Override
	protected void onPause() {
		if (currentActivity == this) {
			setCurrentActivity(null);
		}
		TCPClientHolder.getTCPClient(currentTcpClient).unregisterOnErrorListener(onServerErrorlistener);
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Once the device turns to landscape, the orientation is locked there; a portrait change
		// does nothing.
		if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	/**
	 * Static so a request made while no activity is resumed survives until the next onResume.
	 */
	private static boolean switchToLoginPending = false;
	
	public static void switchToLoginScreen() {
		switchToLoginPending = true;
		if (BaseActivity.getCurrentActivity() != null) {
			BaseActivity.getCurrentActivity().switchToLogin();
		}
	}

	/**
	 * Clears the pending flag and the HTTP session and user, then opens login with flags that
	 * clear activities above it and reuse a running login instance, asking it to show disconnect
	 * info. The startActivity override also attaches the current client id.
	 */
	private void switchToLogin() {
		switchToLoginPending = false;
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(IS_NEEDED_TO_SHOW_DISCONNECT_INFO, true);
		HTTPClient.getInstance().setSession(null);				
		HTTPClient.getInstance().setUser(null);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Both callbacks act only when the subclass's isAuthorizationRequires returns true.
	 */
	private OnServerIssuesListener onServerErrorlistener = new OnServerIssuesListener() {
		@Override
		public void onErrorOccurred() {
			if (isAuthorizationRequires()) {
				switchToLogin();
			}
		};

		@Override
		public void onConnectionLost() {
			if (isAuthorizationRequires()) {
				switchToLogin();
			}
		};
	};

	@Override
	public void startActivity(Intent intent) {
		// All three start overrides add the current client id so the next activity keeps using the
		// same client.
		intent.putExtra(CUR_TCP_CLIENT_ID, currentTcpClient);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra(CUR_TCP_CLIENT_ID, currentTcpClient);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode,
			Bundle options) {
		intent.putExtra(CUR_TCP_CLIENT_ID, currentTcpClient);
		super.startActivityForResult(intent, requestCode, options);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume read the id from the newest intent.
		setIntent(intent);
	}
	
	/**
	 * Holds 0 until onCreate takes an id from the intent or generates a client.
	 */
	protected int currentTcpClient;

	/**
	 * 
	 * @return true if the activity should switch to the login screen when a server error occurs or the connection is lost.
	 */
	public abstract boolean isAuthorizationRequires(); 
	
	public int getCurrentTcpClient() {
		return currentTcpClient;
	}
	

	private static void logFirebaseEvent(@NonNull String eventName){
		mFirebaseAnalytics.logEvent(eventName, new Bundle());
	}
	
	private static void logFirebaseEvent(@NonNull String eventName, @NonNull Bundle bundle){
		mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	private static void logAmplitudeEvent(@NonNull String eventName){
		Amplitude.getInstance().logEvent(eventName);
	}

	private static void logAmplitudeEvent(@NonNull String eventName, @NonNull JSONObject eventProperties){
		Amplitude.getInstance().logEvent(eventName, eventProperties);
	}	

	public static void logEvent(@NonNull String eventName){
		BaseActivity.logFirebaseEvent(eventName);
		BaseActivity.logAmplitudeEvent(eventName);
	}

	/**
	 * Each value must be a String, Integer, Float or Boolean and is copied into a Bundle for
	 * Firebase and a JSONObject for Amplitude. Any other type, null included, throws and is caught
	 * below, so the event reaches neither service. An empty map logs the event with no parameters.
	 */
	public static void logEvent(@NonNull String eventName, @NonNull HashMap<String, Object> params){
		try {
			JSONObject jsonParams = new JSONObject();
			Bundle bundle = new Bundle();

			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Object value = params.get(key);
				if (value instanceof String) {
					bundle.putString(key, (String) value);
					jsonParams.put(key, value);
				}
				else if (value instanceof Integer) {
					bundle.putInt(key, (int) value);
					jsonParams.put(key, (int) value);
				}
				else if (value instanceof Float) {
					bundle.putFloat(key, (float) value);
					jsonParams.put(key, (float) value);
				}
				else if (value instanceof Boolean) {
					bundle.putBoolean(key, (boolean) value);
					jsonParams.put(key, (boolean) value);
				}
				else throw new Exception("Can't map property for key " + key);
			}

			logFirebaseEvent(eventName, bundle);
			logAmplitudeEvent(eventName, jsonParams);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the user id for Firebase only; Amplitude is not touched here.
	 */
	public void setUserIdFirebase(@NonNull String userId){
		mFirebaseAnalytics.setUserId(userId);
	}

}
