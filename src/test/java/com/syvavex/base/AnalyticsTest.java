/*
 * Checks that BaseActivity.logEvent sends events to both Firebase Analytics and Amplitude, and
 * that an event whose parameters hold a Date reaches neither. The Amplitude key comes from a
 * system property. resetAnalytics clears that property and Amplitude's static client map before
 * and after each test. Amplitude is set offline, so its events stay in its local database, which
 * the test reads through reflection.
 */
package com.syvavex.base;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.Pair;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvavex.base.support.ContactUsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/**
	 * Runs on both sides of each test, so neither a cached client nor the key property carries
	 * over to another test.
	 */
	@Before
	@After
	public void resetAnalytics() {
		// Amplitude keeps its clients in a static map that outlives the test's application
		ReflectionHelpers.<Map<?, ?>>getStaticField(Amplitude.class, "instances").clear();
		System.clearProperty("mahjong.amplitudeKey");
	}

	@Test
	public void eventsReachFirebaseAndAmplitudeButNotTheEventWithAnUnmappableValue() throws Exception {
		System.setProperty("mahjong.amplitudeKey", "test-key");
		// The activity is created after the key is set and before either client is fetched.
		Robolectric.buildActivity(ContactUsActivity.class).create();
		// Offline, so the events stay in Amplitude's local database to be read below.
		AmplitudeClient amplitude = Amplitude.getInstance().setOffline(true);
		List<Pair<String, Bundle>> firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
		// Cleared, so only the events logged below are counted.
		firebase.clear();

		HashMap<String, Object> bad = new HashMap<>();
		// A valid int sits next to a Date, and the whole event, not just the Date, is expected to
		// be dropped.
		bad.put("players", 4);
		bad.put("started", new Date());
		BaseActivity.logEvent("bad_event", bad);
		BaseActivity.logEvent("table_created");
		HashMap<String, Object> params = new HashMap<>();
		params.put("players", 4);
		params.put("game", "riichi");
		BaseActivity.logEvent("game_started", params);

		assertEquals(2, firebase.size());
		assertEquals("table_created", firebase.get(0).first);
		assertEquals("game_started", firebase.get(1).first);
		assertEquals(4, firebase.get(1).second.getInt("players"));
		List<JSONObject> sent = new ArrayList<>();
		// Firebase's list is checked directly, while Amplitude's stored events are polled until at
		// least two appear.
		TestSupport.await(() -> {
			sent.clear();
			// Refills the list on each poll by calling getEvents(-1, -1) on Amplitude's private
			// dbHelper.
			sent.addAll(ReflectionHelpers.<List<JSONObject>>callInstanceMethod(ReflectionHelpers.getField(amplitude, "dbHelper"), "getEvents",
					ClassParameter.from(long.class, -1L), ClassParameter.from(long.class, -1L)));
			return sent.size() >= 2;
		});
		// Exactly two means the bad event was not stored after the wait either.
		assertEquals(2, sent.size());
		assertEquals("table_created", sent.get(0).getString("event_type"));
		assertEquals("game_started", sent.get(1).getString("event_type"));
		assertEquals("riichi", sent.get(1).getJSONObject("event_properties").getString("game"));
	}
}
