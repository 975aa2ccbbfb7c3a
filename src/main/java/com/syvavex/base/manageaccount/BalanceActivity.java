/*
 * Shows the account balance and a list of past operations: onCreate sets up the views and issues a
 * "balance" request. onAnswer fills the label from the "balance" result field and turns the
 * "operations" field, a JSON array, into one text line per entry.
 */
package com.syvavex.base.manageaccount;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's balance and its last operations ("balance" action).
 */
public class BalanceActivity extends AccountRequestActivity {
	TextView balanceLabel;
	ListView operationsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_layout);
		balanceLabel = (TextView) findViewById(R.id.balanceLabel);
		operationsList = (ListView) findViewById(R.id.operationsList);
		request("balance", null);
	}

	@Override
	protected void onAnswer(String action, Map<String, String> result) {
		balanceLabel.setText(getString(R.string.account_balance, result.get("balance")));
		List<String> lines = new ArrayList<String>();
		try {
			// The result map holds the operations as a JSON string. If it is malformed, or an
			// entry lacks date, descr or amount, the JSONException ends the loop and the lines
			// built so far are kept.
			JSONArray operations = new JSONArray(result.get("operations"));
			for (int i = 0; i < operations.length(); i++) {
				JSONObject op = operations.getJSONObject(i);
				lines.add(op.getString("date") + "  " + op.getString("descr") + "  " + op.getString("amount"));
			}
		} catch (JSONException e) {
			// no operations to show
		}
		// Runs after the try block, so a parse failure still shows whatever lines were built,
		// possibly none.
		operationsList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
	}
}
