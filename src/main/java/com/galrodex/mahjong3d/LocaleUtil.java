// SKELETON: compile-only placeholder, to be replaced by its owner
package com.galrodex.mahjong3d;

import android.content.Context;

public class LocaleUtil {
	public static String getLocalizedStringByStringIdentifier(Context p0, String p1) { return null; }
}
