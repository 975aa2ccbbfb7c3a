package com.syvavex.base.manageaccount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.sebbia.utils.MessageBox;
import com.sebbia.utils.SafeProgressDialog;

import java.util.Map;

/**
 * Common part of the account screens: sends a web API action and hands an answer with code 0 to
 * onAnswer. Another code shows the server's descr and keeps the screen open. By default an
 * answered change returns RESULT_OK asking the account screen to refresh.
 */
public abstract class AccountRequestActivity extends BaseActivity {

	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}

	protected void request(final String action, final Map<String, String> params) {
		new AsyncTask<Void, Void, Map<String, String>>() {
			ProgressDialog pD;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pD = SafeProgressDialog.show(AccountRequestActivity.this, getString(R.string.wait), null);
			}

			@Override
			protected Map<String, String> doInBackground(Void... v) {
				try {
					return ApiWrapper.requestAction(action, params);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				pD.dismiss();
				if (result == null)
					MessageBox.show(AccountRequestActivity.this, R.string.error, R.string.try_again);
				else if (Integer.parseInt(result.get("code")) == 0)
					onAnswer(action, result);
				else
					MessageBox.show(AccountRequestActivity.this, R.string.error, result.get("descr"));
			}
		}.execute();
	}

	protected void onAnswer(String action, Map<String, String> result) {
		finishWithRefresh(new Intent());
	}

	protected void finishWithRefresh(Intent data) {
		data.putExtra(ManageAccountActivity.EXTRA_ACTIVITY_REFRESH, true);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Shows the fill-in message when one of the fields is empty.
	 */
	protected boolean refuseEmpty(TextView... fields) {
		for (TextView field : fields) {
			if (field.getText().toString().trim().length() == 0) {
				MessageBox.show(this, R.string.error, R.string.vip_signup_validation);
				return true;
			}
		}
		return false;
	}

	protected static String text(TextView field) {
		return field.getText().toString().trim();
	}

	public void cancelClick(View v) {
		finish();
	}
}
