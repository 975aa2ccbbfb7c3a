/*
 * Exercises the complete-registration form against the local web server. open logs a fresh user
 * in, lets the test edit that account's map before the activity is built, and waits until the
 * country button has text, which marks the form as loaded. The tests then fill the form through
 * its pickers with fillUS, submit, and wait for dialog messages with awaitMessage, which matches
 * the latest dialog against a string resource. They cover prefilling and the country rules, local
 * validation order, a full registration with email confirmation, server refusals, and the terms
 * page.
 */
package com.syvavex.base.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.CountriesManager;
import com.syvavex.base.support.WebViewActivity;
import com.sebbia.utils.CenteredListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import testsupport.TestSupport;

/** J21: the complete-registration form against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VipSignupActivityTest {
	/**
	 * Counter that gives every test a new login; web accounts persist after reset, which clears
	 * only clients, the game server and the HTTP session.
	 */
	static int users;

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	/** Logs a new user in, lets the test set up its account, and opens the loaded form. */
	private VipSignupActivity open(String login, Consumer<Map<String, Object>> setUp) {
		// Logging in creates the account, so the map passed to setUp is never null here.
		int client = TestSupport.login(login, "pw");
		// Changes are made before the activity is built, so the form's first account request
		// already sees them.
		setUp.accept(TestSupport.web.account(login));
		final VipSignupActivity a = Robolectric.buildActivity(VipSignupActivity.class,
				new Intent().putExtra(BaseActivity.CUR_TCP_CLIENT_ID, client)).setup().get();
		// The country button stays empty until the account answer has been applied.
		TestSupport.await(() -> a.countryButton.getText().length() > 0);
		return a;
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown yet; String.valueOf turns the CharSequence
		// message into a comparable string.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private static void awaitMessage(VipSignupActivity a, int res) {
		// The resource text is resolved once, and each poll compares it with the newest dialog.
		final String text = a.getString(res);
		TestSupport.await(() -> text.equals(message()));
	}

	/** Taps the dialog's OK; the dialog answers through the main looper. */
	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's answer is posted to the main looper, so it is idled to let the form update
		// before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills a US form through its pickers: male, Alabama, the second question. */
	private static void fillUS(VipSignupActivity a, String email, String zip) {
		a.firstNameEdit.setText("Ann");
		a.lastNameEdit.setText("Lee");
		a.genderButton.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		a.stateButton.performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		a.secretQuestionButton.performClick();
		// The second question is stored on the server as "3", as the registration test checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		a.answerEdit.setText("Rex");
		a.cityEdit.setText("Mobile");
		a.addressEdit.setText("1 Bay St");
		a.postalCodeEdit.setText(zip);
		a.emailEdit.setText(email);
		a.emailConfirmEdit.setText(email);
		// The terms box is the last rule checked, so the validation test clears it to reach the
		// third message.
		a.termsCheckBox.setChecked(true);
	}

	@Test
	public void formOpensPrefilledAndTheCountryPickerSwitchesTheRules() {
		// The prefix operator increments first, so the first login is "vip1".
		String login = "vip" + (++users);
		VipSignupActivity a = open(login, acc -> {
			// A verified email hides the email frame and the confirm button; country CA preselects
			// Canada and shows provinces in place of states.
			acc.put("email_verified", "Y");
			acc.put("geo", Collections.singletonMap("country", "CA"));
		});
		assertEquals("Canada", a.countryButton.getText().toString());
		assertEquals(View.VISIBLE, a.provinceFrame.getVisibility());
		assertEquals(View.GONE, a.stateFrame.getVisibility());
		assertEquals(View.GONE, a.emailFrame.getVisibility());
		assertEquals(login + "@example.com", a.emailEdit.getText().toString());
		assertEquals(View.GONE, a.confirmButton.getVisibility());

		// OK on the preselected country keeps it
		a.countryButton.performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Canada", a.countryButton.getText().toString());

		// a tap on "USA" in the picker centres it; OK takes it
		a.countryButton.performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		CenteredListView list = (CenteredListView) picker.findViewById(R.id.yearPicker);
		int usa = CountriesManager.countryList().indexOf("USA");
		// A click at the USA position in the picker's list selects that country.
		list.performItemClick(null, usa, usa);
		ok(picker);
		assertEquals("USA", a.countryButton.getText().toString());
		assertEquals(View.VISIBLE, a.stateFrame.getVisibility());
		assertEquals(View.GONE, a.provinceFrame.getVisibility());

		// An untouched account yields the defaults: USA, an empty email field and a visible
		// confirm button.
		VipSignupActivity b = open("vip" + (++users), acc -> { });
		assertEquals("USA", b.countryButton.getText().toString());
		assertEquals("", b.emailEdit.getText().toString());
		assertEquals(View.VISIBLE, b.confirmButton.getVisibility());

		// an account answer without data (the session has expired) leaves the form at its defaults
		VipSignupActivity c = open("vip" + (++users), acc -> HTTPClient.getInstance().setSession("expired"));
		assertEquals("USA", c.countryButton.getText().toString());
	}

	@Test
	public void validationShowsTheFirstFailingRuleWithoutARequestAndCancelCloses() {
		VipSignupActivity a = open("vip" + (++users), acc -> { });
		// Validation happens locally: each failing rule shows its message and the request count
		// must stay the same.
		int requests = TestSupport.web.requests();
		a.findViewById(R.id.submitButton).performClick();
		// With every field empty the first message is the general one; a mismatched confirmation
		// gives the second and unchecked terms give the third.
		assertEquals(a.getString(R.string.vip_signup_validation), message());
		fillUS(a, "ann@example.org", "35004");
		a.emailConfirmEdit.setText("ann@example.net");
		a.findViewById(R.id.submitButton).performClick();
		assertEquals(a.getString(R.string.vip_signup_validation2), message());
		a.emailConfirmEdit.setText("ann@example.org");
		a.termsCheckBox.setChecked(false);
		a.findViewById(R.id.submitButton).performClick();
		assertEquals(a.getString(R.string.vip_signup_validation3), message());
		assertEquals(requests, TestSupport.web.requests());
		a.findViewById(R.id.cancelButton).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void goodRegistrationCompletesTheAccountAndLogsInAgain() {
		String login = "vip" + (++users);
		final VipSignupActivity a = open(login, acc -> { });
		// The counter inside the email keeps the address unused on the web server.
		fillUS(a, "ann" + users + "@example.org", "35004");
		a.findViewById(R.id.submitButton).performClick();
		awaitMessage(a, R.string.vip_signup_congratulations);
		// The congratulation dialog is kept aside so it can be confirmed after the code screen.
		AlertDialog congratulation = ShadowAlertDialog.getLatestAlertDialog();
		Map<String, Object> acc = TestSupport.web.account(login);
		assertEquals("Y", acc.get("registration_complete"));
		assertEquals("3", ((Map<?, ?>) acc.get("question")).get("question"));
		assertEquals("Alabama", ((Map<?, ?>) acc.get("address")).get("state"));

		// the code button opens the confirmation with the code the stand-in mailed
		a.confirmButton.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ConfirmSignupActivity.class.getName(), i.getComponent().getClassName());
		ConfirmSignupActivity c = Robolectric.buildActivity(ConfirmSignupActivity.class, i).setup().get();
		// The code is read from the account map that the web server wrote during registration.
		c.codeEdit.setText((String) acc.get("email_code"));
		c.findViewById(R.id.submitButton).performClick();
		TestSupport.await(c::isFinishing);
		assertEquals("Y", acc.get("email_verified"));

		// Confirming the congratulation finishes the form and starts the main hall.
		ok(congratulation);
		TestSupport.await(a::isFinishing);
		assertEquals(MainHallActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverRefusalsShowTheirMessageAndAZipWarningSendsTheNextSubmitStraightToRegistration() {
		// An existing account already owns the login-based address the form submits, so the server
		// refuses it as a bad email.
		String taken = "vip" + (++users);
		TestSupport.web.addUser(taken, "pw");
		String login = "vip" + (++users);
		VipSignupActivity a = open(login, acc -> { });
		fillUS(a, taken + "@example.com", "35004");
		a.findViewById(R.id.submitButton).performClick();
		awaitMessage(a, R.string.vip_signup_failed_bad_email);

		a.emailEdit.setText("zip" + users + "@example.org");
		a.emailConfirmEdit.setText("zip" + users + "@example.org");
		// This postal code does not fit the chosen state, so the server answers with the zip
		// warning and leaves registration incomplete.
		a.postalCodeEdit.setText("90210");
		a.findViewById(R.id.submitButton).performClick();
		awaitMessage(a, R.string.vip_signup_failed_bad_zip);
		assertEquals("N", TestSupport.web.account(login).get("registration_complete"));

		a.postalCodeEdit.setText("36104");
		int requests = TestSupport.web.requests();
		a.findViewById(R.id.submitButton).performClick();
		awaitMessage(a, R.string.vip_signup_congratulations);
		// After a zip warning exactly one request follows, for example count 7 before and 8 after,
		// because the submit goes straight to registration.
		assertEquals("warned: vip_register alone", requests + 1, TestSupport.web.requests());
		assertEquals("Y", TestSupport.web.account(login).get("registration_complete"));
	}

	@Test
	public void termsButtonOpensTheTermsInTheWebView() {
		VipSignupActivity a = open("vip" + (++users), acc -> { });
		a.termsButton.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
		WebView view = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
		// The terms page URL carries the app language, which is English here.
		assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/terms.html?lang=en"));
	}
}
