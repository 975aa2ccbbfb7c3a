/*
 * Edits the first and last name, prefilled from the ManageAccountActivity extras, and sends both
 * with "change_name". The answer is left to the base class's onAnswer, which this class does not
 * override.
 */
package com.syvavex.base.manageaccount;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.R;

import java.util.HashMap;
import java.util.Map;

public class ChangeNameActivity extends AccountRequestActivity {
	EditText firstNameEdit, lastNameEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_name_layout);
		firstNameEdit = (EditText) findViewById(R.id.firstNameEdit);
		lastNameEdit = (EditText) findViewById(R.id.lastNameEdit);
		firstNameEdit.setText(getIntent().getStringExtra(ManageAccountActivity.EXTRA_FIRSTNAME));
		lastNameEdit.setText(getIntent().getStringExtra(ManageAccountActivity.EXTRA_LASTNAME));
	}

	public void submitClick(View v) {
		// Both names are required; nothing is sent if either one is empty.
		if (refuseEmpty(firstNameEdit, lastNameEdit)) return;
		Map<String, String> params = new HashMap<String, String>();
		params.put("first_name", text(firstNameEdit));
		params.put("last_name", text(lastNameEdit));
		request("change_name", params);
	}
}
