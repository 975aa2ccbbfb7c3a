package com.galrodex.mahjong3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.syvavex.base.authorization.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void manifestCreatesTheApplicationAndOpensTheLoginScreen() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		assertTrue(application instanceof MahjongApplication);
		// the start applied the preference defaults, the tile set's from the locale
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
		assertTrue(preferences.getBoolean("soundOnYourMovePref", false));
		assertEquals(Mahjong.TileStyle.CLASSIC_HINT.val, preferences.getString("tile_set", null));

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
		ActivityInfo info = application.getPackageManager().resolveActivity(launcher, 0).activityInfo;
		assertEquals(LoginActivity.class.getName(), info.name);
		launcher.setClassName(info.packageName, info.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher).setup().get();
		assertFalse(activity.isFinishing());
		assertTrue(activity.getWindow().getDecorView().isShown());
	}
}
