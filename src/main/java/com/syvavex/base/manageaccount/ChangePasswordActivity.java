package com.syvavex.base.manageaccount;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.sebbia.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the old password unless the "noPass" extra is "Y" (the account has none yet), and for
 * the new one twice.
 */
public class ChangePasswordActivity extends AccountRequestActivity {
	EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
	boolean noPass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_layout);
		oldPasswordEdit = (EditText) findViewById(R.id.oldPasswordEdit);
		newPasswordEdit = (EditText) findViewById(R.id.newPasswordEdit);
		confirmPasswordEdit = (EditText) findViewById(R.id.confirmPasswordEdit);
		noPass = "Y".equals(getIntent().getStringExtra("noPass"));
		if (noPass)
			findViewById(R.id.oldPasswordFrame).setVisibility(View.GONE);
	}

	public void submitClick(View v) {
		if (refuseEmpty(newPasswordEdit, confirmPasswordEdit) || (!noPass && refuseEmpty(oldPasswordEdit))) return;
		if (!text(newPasswordEdit).equals(text(confirmPasswordEdit))) {
			MessageBox.show(this, R.string.error, R.string.account_passwords_differ);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		if (!noPass) params.put("old_password", text(oldPasswordEdit));
		params.put("new_password", text(newPasswordEdit));
		request("change_password", params);
	}

	@Override
	protected void onAnswer(String action, Map<String, String> result) {
		// later logins of this session (e.g. after the VIP signup) use the new password
		HTTPClient.getInstance().setPassword(text(newPasswordEdit));
		super.onAnswer(action, result);
	}
}
