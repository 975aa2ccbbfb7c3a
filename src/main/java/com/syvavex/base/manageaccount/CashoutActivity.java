/*
 * Lets the user cash out part of the balance. onCreate asks for the "balance", onAnswer stores it,
 * and submitClick checks the typed amount against that stored value before sending "cashout".
 * onAnswer is given the action name, so one override tells the balance reply from the cashout
 * reply; the latter shows a toast and finishes with a refresh result.
 */
package com.syvavex.base.manageaccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavex.base.R;
import com.sebbia.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests a cash-out; an amount above the balance is refused before any request.
 */
public class CashoutActivity extends AccountRequestActivity {
	TextView balanceLabel;
	EditText amountEdit;
	/**
	 * Stays 0 until the balance answer arrives, so every amount is refused before then.
	 */
	double balance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cashout_layout);
		balanceLabel = (TextView) findViewById(R.id.balanceLabel);
		amountEdit = (EditText) findViewById(R.id.amountEdit);
		request("balance", null);
	}

	public void submitClick(View v) {
		if (refuseEmpty(amountEdit)) return;
		double amount;
		try {
			amount = Double.parseDouble(text(amountEdit));
		} catch (NumberFormatException e) {
			// An unparsable amount becomes -1, so the range check below refuses it like a
			// non-positive one.
			amount = -1;
		}
		// Example: with a balance of 50, "50" passes, while "50.01" and "0" are refused.
		if (amount <= 0 || amount > balance) {
			MessageBox.show(this, R.string.error, R.string.account_cashout_refused);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// Sends the typed text rather than the parsed double, so "12.50" goes out as "12.50".
		params.put("amount", text(amountEdit));
		request("cashout", params);
	}

	@Override
	protected void onAnswer(String action, Map<String, String> result) {
		// Any action other than "balance" is taken as the cashout reply.
		if (action.equals("balance")) {
			balance = Double.parseDouble(result.get("balance"));
			balanceLabel.setText(getString(R.string.account_balance, result.get("balance")));
		} else {
			Toast.makeText(this, R.string.account_cashout_done, Toast.LENGTH_LONG).show();
			finishWithRefresh(new Intent());
		}
	}
}
