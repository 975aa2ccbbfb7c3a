/*
 * Drives the login screen through Robolectric against the local web and game servers that
 * TestSupport starts. setUp starts the servers, clears client and session state, makes sure the
 * test account exists and builds the activity. Each test fills both fields and taps submit through
 * logIn, waits with TestSupport.await, which idles the main looper until its condition holds, and
 * then checks the outcome. One test covers a correct password handing off to the main hall, and
 * the other covers a rejected password and an empty field.
 */
package com.syvavex.base.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TCPClientHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private LoginActivity activity;

	@Before
	public void setUp() {
		// startServers returns early once the servers exist, so every test in the JVM shares them;
		// calling it before reset lets reset also clear the game server, which reset skips while
		// it is still null.
		TestSupport.startServers();
		TestSupport.reset();
		// Accounts on the web server survive reset, so the user is added only when missing.
		if (TestSupport.web.account("alice") == null) {
			TestSupport.web.addUser("alice", "secret");
		}
		// setup() takes the activity through create, start and resume, so its views exist before
		// logIn looks them up.
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	private void logIn(String user, String password) {
		((EditText) activity.findViewById(R.id.login_user_edit)).setText(user);
		((EditText) activity.findViewById(R.id.login_password_edit)).setText(password);
		// The click's outcome arrives asynchronously, which is why the tests poll with
		// TestSupport.await instead of asserting right away.
		activity.findViewById(R.id.login_submit_button).performClick();
	}

	@Test
	public void rightPasswordOpensMainHallWithCurrentPlayer() {
		logIn("alice", "secret");
		// peek leaves the intent queued, so getNextStartedActivity below can still take it.
		TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainHallActivity.class.getName(), next.getComponent().getClassName());
		// The extra is a TCPClientHolder id; looking it up reaches the client that holds the
		// logged-in player's data.
		int id = next.getIntExtra(BaseActivity.CUR_TCP_CLIENT_ID, 0);
		assertEquals("alice", TCPClientHolder.getTCPClient(id).getDataProvider().getCurrentPlayer().getName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPasswordShowsErrorAndEmptyFieldSendsNothing() {
		logIn("alice", "wrong");
		// The progress dialog is also an AlertDialog, so the condition skips it and waits for the
		// error dialog that replaces it.
		TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wrong login or password", shadowOf(error).getMessage().toString());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		error.dismiss();
		// The request count taken here must be unchanged after the empty-password attempt, which
		// proves the check ran locally without contacting the server.
		int requests = TestSupport.web.requests();
		logIn("alice", "");
		TextView info = (TextView) activity.findViewById(R.id.login_info_text);
		assertEquals(activity.getString(R.string.login_empty_fields), info.getText().toString());
		assertEquals(requests, TestSupport.web.requests());
		// The latest dialog is still the dismissed error, so the empty field showed no new dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == error);
	}
}
