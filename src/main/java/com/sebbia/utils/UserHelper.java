package com.sebbia.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.syvavex.base.R;

/**
 * Helpers for showing users.
 */
public class UserHelper {

	/** Lowest rating of each band, from the highest band down. */
	private static final int[] RATING_BAND_MINIMUMS = {2100, 1800, 1500, 1200, Integer.MIN_VALUE};
	/** The mark of each band: red, orange, blue, green, grey. */
	private static final int[] RATING_BAND_DRAWABLES = {R.drawable.rating_mark_master, R.drawable.rating_mark_expert,
			R.drawable.rating_mark_advanced, R.drawable.rating_mark_intermediate, R.drawable.rating_mark_beginner};

	/**
	 * The rating mark of a player: a small dot whose colour tells the rating band.
	 */
	public static Drawable getRatingDrawableByRatingPoint(Context context, int rating) {
		int band = 0;
		while (rating < RATING_BAND_MINIMUMS[band]) {
			band++;
		}
		return context.getResources().getDrawable(RATING_BAND_DRAWABLES[band]);
	}
}
