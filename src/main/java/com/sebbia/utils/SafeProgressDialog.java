package com.sebbia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Creates a ProgressDialog that is shown only while its activity is not finishing, so showing it
 * late (from a background task) cannot leak a window. The dialog is returned either way, so
 * callers may dismiss it.
 */
public class SafeProgressDialog {

	public static ProgressDialog show(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
			dialog.show();
		}
		return dialog;
	}
}
