package com.sebbia.utils;

import com.syvavex.base.BaseApplication;

/**
 * Logging front for android.util.Log with a default tag; silent when the application turns logging off.
 */
public class Log {
	private static final String TAG = "Mahjong";

	private static boolean isEnabled() {
		BaseApplication application = BaseApplication.getInstance();
		return application == null || application.isLogEnabled();
	}

	public static void d(String message) {
		d(TAG, message);
	}

	public static void d(String tag, String message) {
		if (isEnabled()) {
			android.util.Log.d(tag, message);
		}
	}

	public static void e(String message, Throwable throwable) {
		if (isEnabled()) {
			android.util.Log.e(TAG, message, throwable);
		}
	}
}
