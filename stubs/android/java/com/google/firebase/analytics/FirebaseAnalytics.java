// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase is not served from Maven Central).
// It keeps the events and the user id it is given, in memory, and sends nothing anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;

	private final List<Pair<String, Bundle>> events = new ArrayList<>();
	private String userId;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		events.add(new Pair<>(name, params));
	}

	public void setUserId(String id) {
		userId = id;
	}

	/** The events given so far, oldest first (name and parameters); the list may be cleared. */
	public List<Pair<String, Bundle>> getLoggedEvents() {
		return events;
	}

	public String getUserId() {
		return userId;
	}
}
