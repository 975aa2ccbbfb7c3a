package com.syvavex.base.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syvavex.base.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The standard avatars: cells of one sheet (R.drawable.avatars), cut out and scaled to the size
 * asked for.
 */
public class Avatar {
	public static final int COUNT = 31;
	private static final int COLUMNS = 8;
	private static final int SMALL_DP = 24;
	private static final int MEDIUM_DP = 64;

	private static Bitmap sheet;
	private static float density;
	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	/**
	 * Loads the sheet once; getAvatar answers null until this has run.
	 */
	public static void initAvatars(Context context) {
		if (sheet == null) {
			density = context.getResources().getDisplayMetrics().density;
			sheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatars);
		}
	}

	/**
	 * @param id 0-based number of the standard avatar
	 * @return the avatar, or null for an unknown id or before initAvatars
	 */
	public static Bitmap getAvatar(Player.AvatarSize size, int id) {
		if (sheet == null || id < 0 || id >= COUNT) {
			return null;
		}
		String key = size + "/" + id;
		Bitmap avatar = cache.get(key);
		if (avatar == null) {
			int cell = sheet.getWidth() / COLUMNS;
			Bitmap cut = Bitmap.createBitmap(sheet, (id % COLUMNS) * cell, (id / COLUMNS) * cell, cell, cell);
			int px = Math.round((size == Player.AvatarSize.SMALL ? SMALL_DP : MEDIUM_DP) * density);
			avatar = Bitmap.createScaledBitmap(cut, px, px, true);
			cache.put(key, avatar);
		}
		return avatar;
	}
}
