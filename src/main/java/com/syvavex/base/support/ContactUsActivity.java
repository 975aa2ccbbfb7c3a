package com.syvavex.base.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;

/**
 * A message field and a send button that hands the message to the mail app, addressed to the
 * support address (R.string.support_email). An empty message is refused.
 */
public class ContactUsActivity extends BaseActivity {
	private EditText messageEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us_layout);
		messageEdit = (EditText) findViewById(R.id.contactUsMessageEdit);
		findViewById(R.id.contactUsSendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		String message = messageEdit.getText().toString().trim();
		if (message.length() == 0) {
			messageEdit.setError(getString(R.string.contact_us_empty_message));
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_subject));
		intent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean isAuthorizationRequires() {
		return false;
	}
}
