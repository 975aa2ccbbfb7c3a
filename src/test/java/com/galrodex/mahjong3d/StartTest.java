/*
 * Checks under Robolectric that the manifest makes MahjongApplication and that starting it already
 * wrote the preference defaults. The launcher activity must be the login screen, shown and not
 * finishing.
 */
package com.galrodex.mahjong3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvavex.base.authorization.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void manifestCreatesTheApplicationAndOpensTheLoginScreen() {
		Application application = RuntimeEnvironment.getApplication();
		assertTrue(application instanceof MahjongApplication);
		// the start applied the preference defaults, the tile set's from the locale
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
		// Reading with default false means the test passes only if the default true was really
		// stored.
		assertTrue(preferences.getBoolean("soundOnYourMovePref", false));
		// A null default here fails the test unless a tile set value was written.
		assertEquals(Mahjong.TileStyle.CLASSIC_HINT.val, preferences.getString("tile_set", null));

		Activity activity = TestSupport.openLauncher();
		assertEquals(LoginActivity.class, activity.getClass());
		assertFalse(activity.isFinishing());
		assertTrue(activity.getWindow().getDecorView().isShown());
	}
}
