package com.syvavex.base.support;

import android.os.Bundle;
import android.webkit.WebView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;

/**
 * Shows a help page in a WebView. The page URL is the name of the intent extra whose value is
 * true; "{lang}" in it becomes the app's locale (R.string.locale).
 */
public class HelpAcitivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getPageUrl().replace("{lang}", getString(R.string.locale)));
	}

	private String getPageUrl() {
		Bundle extras = getIntent().getExtras();
		for (String key : extras.keySet()) {
			if (Boolean.TRUE.equals(extras.get(key))) {
				return key;
			}
		}
		return null;
	}

	@Override
	public boolean isAuthorizationRequires() {
		return false;
	}
}
