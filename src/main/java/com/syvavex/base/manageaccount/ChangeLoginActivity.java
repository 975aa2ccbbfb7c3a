/*
 * Edits the login name, prefilled from EXTRA_LOGIN, and sends it with "change_login". When the
 * answer comes, the new name is stored in the shared HTTPClient before the base class handles the
 * answer.
 */
package com.syvavex.base.manageaccount;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;

import java.util.HashMap;
import java.util.Map;

public class ChangeLoginActivity extends AccountRequestActivity {
	EditText loginEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_login_layout);
		loginEdit = (EditText) findViewById(R.id.loginEdit);
		loginEdit.setText(getIntent().getStringExtra(ManageAccountActivity.EXTRA_LOGIN));
	}

	public void submitClick(View v) {
		if (refuseEmpty(loginEdit)) return;
		Map<String, String> params = new HashMap<String, String>();
		params.put("login", text(loginEdit));
		request("change_login", params);
	}

	@Override
	protected void onAnswer(String action, Map<String, String> result) {
		// later logins of this session (e.g. after the VIP signup) use the new name
		HTTPClient.getInstance().setUser(text(loginEdit));
		// Called after setUser, so the stored name is already updated when the base handling runs.
		super.onAnswer(action, result);
	}
}
