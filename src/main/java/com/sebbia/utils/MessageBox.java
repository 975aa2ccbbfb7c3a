/*
 * Shows a dialog with a title, a message and an OK button; the overloads resolve string resource
 * ids first.
 */
package com.sebbia.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A simple dialog with a title, a message and an OK button.
 */
public class MessageBox {

	public static void show(Context context, String title, String message) {
		// A null click listener means OK simply dismisses the dialog.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Both ids must be valid string resources, otherwise getString throws.
	 */
	public static void show(Context context, int titleRes, int messageRes) {
		show(context, context.getString(titleRes), context.getString(messageRes));
	}

	public static void show(Context context, int titleRes, String message) {
		show(context, context.getString(titleRes), message);
	}
}
