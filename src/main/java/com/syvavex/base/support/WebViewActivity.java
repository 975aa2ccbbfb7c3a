package com.syvavex.base.support;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;

/**
 * Shows a web page. The page address is the NAME of the intent's boolean extra (value true); a
 * "%s" in it is replaced by the app's locale (R.string.locale).
 */
public class WebViewActivity extends BaseActivity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		Bundle extras = getIntent().getExtras();
		if (extras == null) return;
		for (String key : extras.keySet()) {
			if (Boolean.TRUE.equals(extras.get(key))) {
				webView.loadUrl(String.format(key, getString(R.string.locale)));
				break;
			}
		}
	}

	@Override
	public boolean isAuthorizationRequires() {
		return false;
	}
}
