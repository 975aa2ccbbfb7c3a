/*
 * Collects a new email address twice and sends it with "change_email" only when both fields are
 * filled and equal. The current address from the EXTRA_EMAIL extra is shown for reference.
 */
package com.syvavex.base.manageaccount;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.R;
import com.sebbia.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

/**
 * The new address waits for its confirmation code (ConfirmSignupActivity).
 */
public class ChangeEmailActivity extends AccountRequestActivity {
	EditText emailEdit, emailConfirmEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_email_layout);
		((TextView) findViewById(R.id.emailLabel)).setText(getIntent().getStringExtra(ManageAccountActivity.EXTRA_EMAIL));
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		emailConfirmEdit = (EditText) findViewById(R.id.emailConfirmEdit);
	}

	public void submitClick(View v) {
		if (refuseEmpty(emailEdit, emailConfirmEdit)) return;
		if (!text(emailEdit).equals(text(emailConfirmEdit))) {
			MessageBox.show(this, R.string.error, R.string.vip_signup_validation2);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", text(emailEdit));
		request("change_email", params);
	}
}
