/*
 * Tests the account screen and the screens it opens against the local web server. setUp logs a new
 * user in per test and keeps the account map, so a test can change what the server answers and
 * read back what requests stored. openAccount reaches the screen through the main hall's button;
 * child taps a button and builds the activity that tap started; returnTo waits for that child to
 * finish and feeds its result back, as Android would. The tests cover showing the account, each
 * change screen, password rules, email verification, cash-out with the balance view, and ticket
 * purchase.
 */
package com.syvavex.base.manageaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Player;
import com.syvavex.base.purchaseUtils.PurchaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import testsupport.TestSupport;

/** J22: the account screen, its change screens, verification, cash-out, balance and tickets. */
@RunWith(RobolectricTestRunner.class)
public class ManageAccountActivityTest {
	/**
	 * Static counter for unique logins, since web accounts survive reset.
	 */
	static int users;
	String login;
	/**
	 * The account map is the server's own record, which is why assertions can read stored values
	 * straight from it.
	 */
	Map<String, Object> account;
	int client;

	@Before
	public void setUp() {
		login = "acc" + (++users);
		client = TestSupport.login(login, "pw");
		account = TestSupport.web.account(login);
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	/** Opens the account screen from the main hall's Account button. */
	private ManageAccountActivity openAccount() {
		Intent i = new Intent().putExtra(BaseActivity.CUR_TCP_CLIENT_ID, client);
		Activity hall = Robolectric.buildActivity(MainHallActivity.class, i).setup().get();
		final ManageAccountActivity a = (ManageAccountActivity) child(hall, hall.findViewById(R.id.main_hall_account));
		// The login label is filled only after the account answer arrives, so it marks the screen
		// as loaded.
		TestSupport.await(() -> login.equals(a.loginLabel.getText().toString()));
		return a;
	}

	/** Taps the button and opens the screen it started, as the system would. */
	private static Activity child(Activity a, View button) {
		button.performClick();
		// peek leaves the intent queued; returnTo takes it later as the intent the result answers.
		Intent i = shadowOf(a).peekNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the child screen closes and hands its result to the account screen. */
	private static void returnTo(Activity a, Activity child) {
		TestSupport.await(child::isFinishing);
		// receiveResult hands the child's result code and data to the parent as a result for the
		// intent it started.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void awaitMessage(String text) {
		TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	private static Map<String, Object> map(String... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Arguments are read as key, value pairs; map("a", "1", "b", "2") gives two entries, and
		// an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void showsTheStandInsAccount() {
		account.put("real_name", map("first_name", "Ann", "last_name", "Lee"));
		account.put("address", map("street", "1 Main St", "city", "Springfield"));
		account.put("question", map("question", "3", "answer", "Rex"));
		// The server's avatar ids start at 1, so "5" is shown as avatar 4.
		account.put("avatar_id", "5");
		ManageAccountActivity a = openAccount();
		assertEquals(login + "@example.com", a.emailLabel.getText().toString());
		// Server question "3" corresponds to entry 1 of the question list.
		assertEquals(ManageAccountActivity.secretQuestionsList[1], a.questionLabel.getText().toString());
		assertEquals("Ann Lee", a.nameLabel.getText().toString());
		// The address label joins the street and the city with a comma.
		assertEquals("1 Main St, Springfield", a.addressLabel.getText().toString());
		assertSame(Avatar.getAvatar(Player.AvatarSize.MEDIUM, 4), ((BitmapDrawable) a.userIcon.getDrawable()).getBitmap());
	}

	@Test
	public void eachChangeShowsAfterTheRefresh() {
		// A verified email makes the change below wait for confirmation before the label changes.
		account.put("email_verified", "Y");
		final ManageAccountActivity a = openAccount();

		Activity c = child(a, a.nameButton);
		type(c, R.id.firstNameEdit, "Bob");
		type(c, R.id.lastNameEdit, "Stone");
		c.findViewById(R.id.submitButton).performClick();
		returnTo(a, c);
		// Each change request is followed by a refresh, so the labels update asynchronously.
		TestSupport.await(() -> a.nameLabel.getText().toString().equals("Bob Stone"));

		c = child(a, a.loginButton);
		type(c, R.id.loginEdit, login + "x");
		c.findViewById(R.id.submitButton).performClick();
		returnTo(a, c);
		TestSupport.await(() -> a.loginLabel.getText().toString().equals(login + "x"));

		c = child(a, a.questionButton);
		((ChangeQuestionActivity) c).questionSpinner.setSelection(3);
		type(c, R.id.answerEdit, "Paris");
		c.findViewById(R.id.submitButton).performClick();
		returnTo(a, c);
		TestSupport.await(() -> a.questionLabel.getText().toString().equals(ManageAccountActivity.secretQuestionsList[3]));
		assertEquals("5", ((Map<?, ?>) account.get("question")).get("question"));

		c = child(a, a.addressButton);
		((ChangeAddressActivity) c).countryButton.performClick();
		// Country item 0 gives the US state list, where California is then looked up by its
		// position.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((ChangeAddressActivity) c).stateButton.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(CountriesManager.USAStates().indexOf("California"));
		type(c, R.id.cityEdit, "Fresno");
		type(c, R.id.addressEdit, "2 Oak Rd");
		type(c, R.id.postalCodeEdit, "93650");
		c.findViewById(R.id.submitButton).performClick();
		returnTo(a, c);
		TestSupport.await(() -> a.addressLabel.getText().toString().equals("2 Oak Rd, Fresno"));

		c = child(a, a.emailButton);
		type(c, R.id.emailEdit, "new@example.org");
		type(c, R.id.emailConfirmEdit, "new@example.org");
		c.findViewById(R.id.submitButton).performClick();
		returnTo(a, c);
		// a verified address stays until the new one is confirmed
		TestSupport.await(() -> a.verifyLabel.getText().toString().equals("new@example.org"));
		assertEquals(View.VISIBLE, a.verifyButton.getVisibility());
		c = child(a, a.verifyButton);
		// The web server writes the new verification code into the account map.
		type(c, R.id.codeEdit, (String) account.get("email_code"));
		c.findViewById(R.id.submitButton).performClick();
		returnTo(a, c);
		TestSupport.await(() -> a.verifyButton.getVisibility() == View.GONE && a.emailLabel.getText().toString().equals("new@example.org"));

		c = child(a, a.iconButton);
		assertEquals(0, c.getIntent().getIntExtra("avatar_id", -1)); // server "1", 0-based
		((ChangeIconActivity) c).avatarGrid.performItemClick(null, 6, 6);
		returnTo(a, c);
		TestSupport.await(() -> ((BitmapDrawable) a.userIcon.getDrawable()).getBitmap() == Avatar.getAvatar(Player.AvatarSize.MEDIUM, 6));
		assertEquals("7", account.get("avatar_id"));

		c = child(a, a.passwdButton);
		type(c, R.id.oldPasswordEdit, "pw");
		type(c, R.id.newPasswordEdit, "secret");
		type(c, R.id.confirmPasswordEdit, "secret");
		c.findViewById(R.id.submitButton).performClick();
		// The password screen is not followed by returnTo, because the account screen shows
		// nothing that depends on its result.
		TestSupport.await(c::isFinishing);
		assertEquals("secret", account.get("password"));
	}

	@Test
	public void passwordScreenRefusesMismatchBeforeAnyRequestAndSkipsTheOldOneWithoutPassword() {
		account.put("nopass", "Y");
		ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class,
				new Intent().putExtra("noPass", "Y").putExtra(BaseActivity.CUR_TCP_CLIENT_ID, client)).setup().get();
		assertEquals(View.GONE, c.findViewById(R.id.oldPasswordFrame).getVisibility());
		type(c, R.id.newPasswordEdit, "one");
		type(c, R.id.confirmPasswordEdit, "two");
		int requests = TestSupport.web.requests();
		c.findViewById(R.id.submitButton).performClick();
		awaitMessage(c.getString(R.string.account_passwords_differ));
		// The mismatch is caught locally: no request is sent.
		assertEquals(requests, TestSupport.web.requests());

		type(c, R.id.confirmPasswordEdit, "one");
		c.findViewById(R.id.submitButton).performClick();
		TestSupport.await(c::isFinishing);
		assertEquals("one", account.get("password"));
		// Setting a password clears the account's no-password flag.
		assertEquals("N", account.get("nopass"));
	}

	@Test
	public void unverifiedEmailShowsTheVerifyRowUntilTheRightCode() {
		account.put("email_code", "424242"); // as mailed at signup
		final ManageAccountActivity a = openAccount();
		assertEquals(View.VISIBLE, a.verifyButton.getVisibility());
		assertEquals(login + "@example.com", a.verifyLabel.getText().toString());

		ConfirmSignupActivity c = (ConfirmSignupActivity) child(a, a.verifyButton);
		// Verifying from the account screen hides the password field.
		assertEquals(View.GONE, c.findViewById(R.id.passwordFrame).getVisibility());
		type(c, R.id.codeEdit, "111111");
		c.findViewById(R.id.submitButton).performClick();
		awaitMessage("Wrong confirmation code");
		// A wrong code keeps the screen open so the user can try again.
		assertFalse(c.isFinishing());

		type(c, R.id.codeEdit, "424242");
		c.findViewById(R.id.submitButton).performClick();
		returnTo(a, c);
		TestSupport.await(() -> a.verifyButton.getVisibility() == View.GONE && a.verifyLabel.getVisibility() == View.GONE);
		assertEquals("Y", account.get("email_verified"));
	}

	@Test
	public void cashOutAboveTheBalanceIsRefusedAndTheBalanceShowsTheCashOut() {
		account.put("balance", "10");
		final ManageAccountActivity a = openAccount();
		final CashoutActivity c = (CashoutActivity) child(a, a.cashoutButton);
		// The label shows the balance through a formatted string resource, here with "10".
		TestSupport.await(() -> c.balanceLabel.getText().toString().equals(c.getString(R.string.account_balance, "10")));
		type(c, R.id.amountEdit, "25");
		int requests = TestSupport.web.requests();
		c.findViewById(R.id.submitButton).performClick();
		awaitMessage(c.getString(R.string.account_cashout_refused));
		// 25 is above the balance of 10, so the amount is refused locally.
		assertEquals(requests, TestSupport.web.requests());

		type(c, R.id.amountEdit, "4");
		c.findViewById(R.id.submitButton).performClick();
		TestSupport.await(c::isFinishing);
		// The stored balance drops from 10 to 6 after cashing out 4.
		assertEquals("6", account.get("balance"));

		// The cash-out intent is still queued because that child was never returned to, so it is
		// drained first; otherwise child would build the cash-out screen again.
		shadowOf(a).getNextStartedActivity();
		final BalanceActivity b = (BalanceActivity) child(a, a.viewAccButton);
		TestSupport.await(() -> b.operationsList.getCount() == 1);
		assertEquals(b.getString(R.string.account_balance, "6"), b.balanceLabel.getText().toString());
		// The single row ends with the operation name and the negative amount.
		assertTrue(((TextView) b.operationsList.getAdapter().getView(0, null, b.operationsList)).getText().toString().endsWith("Cash-out  -4"));
	}

	@Test
	public void buyingTicketsAnswersUnpaidAndTheBalanceStays() throws Exception {
		account.put("balance", "3");
		ManageAccountActivity a = openAccount();
		a.buyTicketsButton.performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The offer dialog lists three ticket choices.
		assertEquals(3, offer.getListView().getCount());
		shadowOf(offer).clickOnItem(0);
		Intent buy = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(PurchaseHelper.PURCHASE_REQUEST_CODE, shadowOf(a).peekNextStartedActivityForResult().requestCode);
		// The purchase screen is built and its result passed back unchanged, producing the unpaid
		// outcome the account screen reports.
		Activity store = Robolectric.buildActivity(Class.forName(buy.getComponent().getClassName()).asSubclass(Activity.class), buy).setup().get();
		shadowOf(a).receiveResult(buy, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		awaitMessage(a.getString(R.string.account_purchase_not_completed));
		// With no completed purchase the balance stays at 3.
		assertEquals("3", account.get("balance"));
	}
}
