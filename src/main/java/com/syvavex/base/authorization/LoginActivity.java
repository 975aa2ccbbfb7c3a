/*
 * Reads the login and password and refuses empty ones with a message in the info text. Otherwise
 * it runs LoginTask with a progress dialog for this screen's TCP client, passing no session and no
 * next screen, so the main hall opens on success. onResume shows the lost-connection note when the
 * intent carries the flag.
 */
package com.syvavex.base.authorization;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

/**
 * The launcher: login and password, then LoginTask. Shows that the connection was lost when
 * BaseActivity sent the user here for it.
 */
public class LoginActivity extends BaseActivity {
	private EditText userEdit;
	private EditText passwordEdit;
	private TextView infoText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		((ImageView) findViewById(R.id.login_logo)).setImageResource(BaseApplication.getInstance().getLoginLogoDrawable());
		userEdit = (EditText) findViewById(R.id.login_user_edit);
		passwordEdit = (EditText) findViewById(R.id.login_password_edit);
		infoText = (TextView) findViewById(R.id.login_info_text);
		((Button) findViewById(R.id.login_submit_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume. The text is only set here and never hidden, so once shown it
		// stays until logIn replaces it.
		if (getIntent().getBooleanExtra(IS_NEEDED_TO_SHOW_DISCONNECT_INFO, false)) {
			infoText.setText(R.string.login_disconnect_info);
			infoText.setVisibility(View.VISIBLE);
		}
	}

	private void logIn() {
		// Only the login is trimmed. Spaces in the password are kept, so a password of only spaces
		// passes the empty check.
		String user = userEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString();
		if (user.length() == 0 || password.length() == 0) {
			infoText.setText(R.string.login_empty_fields);
			infoText.setVisibility(View.VISIBLE);
			return;
		}
		LoginTask loginTask = new LoginTask(this, currentTcpClient, user, password, null, null);
		loginTask.setShowsProgressDialog();
		loginTask.execute();
	}

	@Override
	public boolean isAuthorizationRequires() {
		return false;
	}
}
