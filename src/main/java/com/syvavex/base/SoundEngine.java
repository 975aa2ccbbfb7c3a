package com.syvavex.base;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds the music switch, kept in the default shared preferences so it lasts across starts, and
 * whether the game table is visible. The app has no sound files, so it plays nothing itself; the
 * game engine gets the switch as its mute flag.
 */
public class SoundEngine {
	private static final String KEY_MUSIC_ON = "musicOnPref";

	private static SoundEngine instance;

	private boolean gameTableVisible;

	private SoundEngine() {
	}

	public static synchronized SoundEngine getInstance() {
		if (instance == null) {
			instance = new SoundEngine();
		}
		return instance;
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
	}

	public boolean isMusicOn() {
		return getPreferences().getBoolean(KEY_MUSIC_ON, true);
	}

	public void setIsMusicOn(boolean musicOn) {
		getPreferences().edit().putBoolean(KEY_MUSIC_ON, musicOn).apply();
	}

	public void setGameTableVisible(boolean visible) {
		gameTableVisible = visible;
	}
}
