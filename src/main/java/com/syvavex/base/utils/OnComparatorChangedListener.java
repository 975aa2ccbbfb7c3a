package com.syvavex.base.utils;

/**
 * Notified when the user picks another sort order for the main hall tables.
 */
public interface OnComparatorChangedListener {
	void onComparatorChanged();
}
