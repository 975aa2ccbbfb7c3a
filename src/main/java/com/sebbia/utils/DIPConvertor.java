package com.sebbia.utils;

import android.content.res.Resources;

/**
 * Converts between dp and px with the system display density, so it works without a Context
 * (callers use it in static initializers).
 */
public class DIPConvertor {

	private static float density() {
		return Resources.getSystem().getDisplayMetrics().density;
	}

	public static int dptopx(int dp) {
		return Math.round(dp * density());
	}

	public static int pxtodp(int px) {
		return Math.round(px / density());
	}
}
