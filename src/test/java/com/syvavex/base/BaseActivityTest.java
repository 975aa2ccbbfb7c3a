/*
 * Tests check how BaseActivity screens react to an invalid client id, a server error or a dropped
 * connection. In each case the main hall must finish and open the login screen showing the
 * disconnect text. After a server problem the HTTP session and user must also be cleared, while a
 * login screen on the same client stays open. A last test checks when a screen takes a client id
 * from a new intent and when it goes to login instead. setUp starts the servers and then resets
 * the shared state.
 */
package com.syvavex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TCPClientHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	@Before
	public void setUp() {
		TestSupport.startServers();
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	private static Intent withClient(Class<?> screen, int id) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(BaseActivity.CUR_TCP_CLIENT_ID, id);
	}

	/** The screen closed and opened the login screen, which tells that the connection was lost. */
	private static void assertSentToLogin(BaseActivity screen) {
		// The screen must be finishing and its next intent must open LoginActivity; that activity
		// is built to check its info text.
		assertTrue(screen.isFinishing());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		TextView info = (TextView) login.findViewById(R.id.login_info_text);
		assertEquals(login.getString(R.string.login_disconnect_info), info.getText().toString());
	}

	private void serverIssueSendsOnlyMainHallToLogin(boolean dropConnection) {
		int id = TestSupport.login("bob", "pw");
		MainHallActivity authorised = Robolectric.buildActivity(MainHallActivity.class, withClient(MainHallActivity.class, id)).setup().get();
		// A login screen on the same client, built to check that it is not sent away.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, withClient(LoginActivity.class, id)).setup().get();

		if (dropConnection) {
			TestSupport.game.dropConnection(TCPClientHolder.getTCPClient(id).getDataProvider().getCurrentPlayer().getPid());
		} else {
			// The other case sends a move that the test expects the server to answer with an
			// error.
			TCPClientHolder.getTCPClient(id).sendMove("{}", 999, 0);
		}
		// The reaction arrives from the network, so the test waits for the hall to finish.
		TestSupport.await(authorised::isFinishing);

		assertSentToLogin(authorised);
		assertNull(HTTPClient.getInstance().getSession());
		assertNull(HTTPClient.getInstance().getUser());
		assertFalse(login.isFinishing());
	}

	@Test
	public void serverErrorSendsMainHallToLogin() {
		serverIssueSendsOnlyMainHallToLogin(false);
	}

	@Test
	public void droppedConnectionSendsMainHallToLogin() {
		serverIssueSendsOnlyMainHallToLogin(true);
	}

	@Test
	public void inheritedIdOfAFreshProcessSendsToLogin() {
		// No client with id 7 was logged in during this test, so the hall goes straight to login.
		MainHallActivity screen = Robolectric.buildActivity(MainHallActivity.class, withClient(MainHallActivity.class, 7)).setup().get();
		assertSentToLogin(screen);
	}

	@Test
	public void largerIdFromIntentIsTakenOnlyWhileConnected() {
		int first = TestSupport.login("carol", "pw");
		ActivityController<MainHallActivity> controller = Robolectric.buildActivity(MainHallActivity.class, withClient(MainHallActivity.class, first)).setup();
		int second = TestSupport.login("dave", "pw");

		// A new intent with a later, connected client's id is taken and the hall stays open.
		controller.pause().newIntent(withClient(MainHallActivity.class, second)).resume();
		assertEquals(second, controller.get().getCurrentTcpClient());
		assertFalse(controller.get().isFinishing());

		// A freshly generated client has a larger id but no connection, so the screen sends the
		// user to login.
		controller.pause().newIntent(withClient(MainHallActivity.class, TCPClientHolder.generateTCPClient().getId())).resume();
		assertSentToLogin(controller.get());
	}
}
