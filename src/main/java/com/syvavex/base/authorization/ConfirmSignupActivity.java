/*
 * Collects the mailed code, plus a new password typed twice when the account has none, and passes
 * them to request as the "confirm_email" action. onAnswer then records on HTTPClient that the
 * email is confirmed and, if a password was set, the new password.
 */
package com.syvavex.base.authorization;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.manageaccount.AccountRequestActivity;
import com.sebbia.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

/**
 * Confirms the account's email with the code the server mailed. An account without a password
 * ("noPass" extra "Y") sets one here as well.
 */
public class ConfirmSignupActivity extends AccountRequestActivity {
	EditText codeEdit, newPasswordEdit, confirmPasswordEdit;
	boolean noPass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_signup_layout);
		codeEdit = (EditText) findViewById(R.id.codeEdit);
		newPasswordEdit = (EditText) findViewById(R.id.newPasswordEdit);
		confirmPasswordEdit = (EditText) findViewById(R.id.confirmPasswordEdit);
		// Only the exact string "Y" counts. A missing extra or any other value hides the password
		// fields.
		noPass = "Y".equals(getIntent().getStringExtra("noPass"));
		if (!noPass)
			findViewById(R.id.passwordFrame).setVisibility(View.GONE);
	}

	public void submitClick(View v) {
		// The password fields are checked only when noPass holds. The || stops at the first check
		// that returns true, and in that case nothing is sent.
		if (refuseEmpty(codeEdit) || (noPass && refuseEmpty(newPasswordEdit, confirmPasswordEdit))) return;
		Map<String, String> params = new HashMap<String, String>();
		params.put("code", text(codeEdit));
		if (noPass) {
			// A mismatch shows an error and sends nothing.
			if (!text(newPasswordEdit).equals(text(confirmPasswordEdit))) {
				MessageBox.show(this, R.string.error, R.string.account_passwords_differ);
				return;
			}
			params.put("password", text(newPasswordEdit));
		}
		request("confirm_email", params);
	}

	@Override
	protected void onAnswer(String action, Map<String, String> result) {
		HTTPClient.getInstance().setEmailConfirmed(true);
		// The password is read from the field when the answer arrives; the two fields were found
		// equal on submit.
		if (noPass) HTTPClient.getInstance().setPassword(text(newPasswordEdit));
		super.onAnswer(action, result);
	}
}
