package com.syvavex.base.mainhall;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syvavex.base.R;

/**
 * Shows R.xml.preferences; changes go to the default shared preferences, where the game screen
 * reads them.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
