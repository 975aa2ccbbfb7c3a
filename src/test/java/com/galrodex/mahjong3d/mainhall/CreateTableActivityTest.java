/*
 * Tests for the create-table screen run against test servers started through TestSupport. Each
 * test logs in a new user, opens CreateTableActivity with that client's id in the intent and
 * drives the selectors as a user would. It then reads either the screen's current table options or
 * the options the server stored for the new table. The tests cover confirming a table and opening
 * the game, how switching game types swaps selectors, the ticket fee with and without a complete
 * registration, and opening with preset riichi options.
 */
package com.galrodex.mahjong3d.mainhall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galrodex.mahjong3d.Mahjong;
import com.galrodex.mahjong3d.R;
import com.galrodex.mahjong3d.game.GameActivity;
import com.galrodex.mahjong3d.model.MahjongTableOptions;
import com.google.gson.Gson;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.authorization.VipSignupActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.createtable.BooleanValueSelectorView;
import com.syvavex.base.mainhall.createtable.IntegerValueSelectorView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import testsupport.TestSupport;

/** J7: the create-table screen (its round trip from the game menu is in GameMenuTest). */
@RunWith(RobolectricTestRunner.class)
public class CreateTableActivityTest {
	/**
	 * Static counter, so each login name in a run ("create1", "create2", ...) differs from the
	 * others.
	 */
	static int users;
	/**
	 * Id of the logged-in TCP client, set by login and put into every intent the test opens.
	 */
	int client;

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	/**
	 * The flag sets both email_verified and registration_complete to "Y" or "N" on the account
	 * before logging in; the ticket tests depend on it.
	 */
	private void login(boolean registrationComplete) {
		// The servers must run before the web server can take the new user.
		TestSupport.startServers();
		String login = "create" + (++users);
		Map<String, Object> account = TestSupport.web.addUser(login, "pw");
		account.put("email_verified", registrationComplete ? "Y" : "N");
		account.put("registration_complete", registrationComplete ? "Y" : "N");
		client = TestSupport.login(login, "pw");
	}

	/**
	 * Adds the client id to the given intent itself and runs the activity through setup.
	 */
	private CreateTableActivity open(Intent intent) {
		return Robolectric.buildActivity(CreateTableActivity.class, intent.putExtra(BaseActivity.CUR_TCP_CLIENT_ID, client)).setup().get();
	}

	/**
	 * The middle container holds the selectors that depend on the game type.
	 */
	private static ViewGroup middle(Activity activity) {
		return (ViewGroup) activity.findViewById(R.id.create_table_middle_options);
	}

	/** The labels of the game's own selectors, in order. */
	private static List<String> labels(Activity activity) {
		List<String> labels = new ArrayList<String>();
		ViewGroup middle = middle(activity);
		for (int i = 0; i < middle.getChildCount(); i++) {
			View child = middle.getChildAt(i);
			// Boolean selectors carry their label on the check box and integer selectors on a
			// title view, so the id is chosen by the child's type.
			int id = child instanceof BooleanValueSelectorView ? R.id.value_selector_check : R.id.value_selector_title;
			labels.add(((TextView) child.findViewById(id)).getText().toString());
		}
		return labels;
	}

	/** Opens the selector with the given label and picks the named value, as the user does. */
	private static void choose(ViewGroup container, String label, String value) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			// Only integer selectors are matched; their button opens an AlertDialog listing the
			// values.
			if (child instanceof IntegerValueSelectorView && label.equals(((TextView) child.findViewById(R.id.value_selector_title)).getText().toString())) {
				child.findViewById(R.id.value_selector_button).performClick();
				ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
				// The item is found by its displayed text, so value must match the dialog label
				// exactly, e.g. "3 rounds" rather than 3.
				dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(value));
				return;
			}
		}
		// Reached when no integer selector has the label, including when the label belongs to a
		// boolean selector.
		throw new AssertionError("no selector " + label);
	}

	@Test
	public void createsTheHongKongTableOnTheServerAndTheGameOpens() {
		login(false);
		// Starts from the main hall to check that its create button launches CreateTableActivity,
		// then reuses that same intent.
		MainHallActivity hall = Robolectric.buildActivity(MainHallActivity.class, new Intent().putExtra(BaseActivity.CUR_TCP_CLIENT_ID, client)).setup().get();
		hall.findViewById(R.id.main_hall_create_table).performClick();
		Intent intent = shadowOf(hall).getNextStartedActivity();
		assertEquals(CreateTableActivity.class.getName(), intent.getComponent().getClassName());
		CreateTableActivity create = open(intent);

		choose(middle(create), "Minimum points for mahjong", "2");
		choose(middle(create), "Rounds", "3 rounds");
		create.findViewById(R.id.create_table_confirm).performClick();

		// The screen finishes on confirm, but the hall opens the game only after the server
		// answers, hence the wait.
		assertTrue(create.isFinishing());
		TestSupport.await(() -> shadowOf(hall).peekNextStartedActivity() != null);
		assertEquals(GameActivity.class.getName(), shadowOf(hall).getNextStartedActivity().getComponent().getClassName());
		// The last table id is taken as the table just created.
		List<Integer> tids = TestSupport.game.tableIds();
		// Reads the options back from the server's JSON: "2" becomes minPoints 2, "3 rounds"
		// becomes a round count of 3, and timePerMove 7 is the value sent without being chosen.
		MahjongTableOptions opt = new Gson().fromJson(TestSupport.game.tableOptionsJson(tids.get(tids.size() - 1)), MahjongTableOptions.class);
		assertEquals("hong_kong_mahjong", opt.gameTableOptions.getGameType());
		assertEquals(2, opt.minPoints);
		assertEquals(3, opt.gameTableOptions.getRoundsNumber());
		assertEquals(7, opt.timePerMove);
	}

	@Test
	public void switchingGameTypesSwapsTheirSelectors() {
		login(false);
		CreateTableActivity create = open(new Intent());
		// These are the labels the screen opens with, so Hong Kong is its starting game type.
		List<String> hongKong = Arrays.asList("Allow bots", "Game type", "Minimum points for mahjong", "Rounds", "Use flowers");
		assertEquals(hongKong, labels(create));

		choose(middle(create), "Game type", "Red mahjong");
		// Red mahjong drops Rounds and Use flowers and adds Points, Players and Flowers.
		assertEquals(Arrays.asList("Allow bots", "Game type", "Minimum points for mahjong", "Points", "Players", "Flowers"), labels(create));
		choose(middle(create), "Players", "4");
		// This same object is checked again after switching back, so the screen keeps editing this
		// instance.
		MahjongTableOptions opt = (MahjongTableOptions) create.getCurrentTableOptions();
		assertEquals(4, opt.getPlayersNumber());
		assertEquals("red_mahjong", opt.gameTableOptions.getGameType());

		choose(middle(create), "Game type", "Hong Kong mahjong");
		assertEquals(hongKong, labels(create));
		assertEquals("hong_kong_mahjong", opt.gameTableOptions.getGameType());
		// Red's seat count and points do not stay on the Hong Kong table
		assertNull(opt.gameTableOptions.getPlayersNumber());
		assertEquals(0, opt.maxPoints);
	}

	@Test
	public void ticketWithCompleteRegistrationTakesTheThirdPriceAndLocksRatedAndBots() {
		login(true);
		CreateTableActivity create = open(new Intent());
		// The first middle child is Allow bots, which starts ticked; one click clears it.
		BooleanValueSelectorView allowBots = (BooleanValueSelectorView) middle(create).getChildAt(0);
		allowBots.findViewById(R.id.value_selector_check).performClick();
		assertFalse(((MahjongTableOptions) create.getCurrentTableOptions()).gameTableOptions.isAllowBots());

		// With a complete registration, ticking the terms makes this a ticket table.
		create.findViewById(R.id.create_table_terms_read).performClick();

		MahjongTableOptions opt = (MahjongTableOptions) create.getCurrentTableOptions();
		assertEquals(10, opt.cost);
		assertEquals("10 tickets", ((TextView) create.findViewById(R.id.create_table_fee_button)).getText().toString());
		// A ticket table forces rated and bots on and disables both check boxes; rated is the
		// second child of the common options.
		assertTrue(opt.rated);
		assertTrue(opt.gameTableOptions.isAllowBots());
		assertFalse(allowBots.findViewById(R.id.value_selector_check).isEnabled());
		View rated = ((ViewGroup) create.findViewById(R.id.create_table_common_options)).getChildAt(1);
		assertFalse(rated.findViewById(R.id.value_selector_check).isEnabled());
	}

	@Test
	public void ticketWithoutRegistrationUnticksAndOffersTheRegistration() {
		login(false);
		CreateTableActivity create = open(new Intent());
		// Without registration the tick is undone, the cost stays 0 and a dialog explains that a
		// ticket needs registration.
		create.findViewById(R.id.create_table_terms_read).performClick();

		assertFalse(((CheckBox) create.findViewById(R.id.create_table_terms_read)).isChecked());
		assertEquals(0, create.getCurrentTableOptions().cost);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(create.getString(R.string.create_table_ticket_requares_reg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(VipSignupActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRiichiTablesOptionsOpenWithTheRiichiSelectors() {
		login(false);
		// Reuses MainHallTest's builder: riichi, no seat count, minimum 1 point and free, then two
		// rounds, passed in as DEFAULT_OPTIONS.
		MahjongTableOptions current = MainHallTest.options(Mahjong.GameType.RIICHI_MAHJONG, null, 1, 0);
		current.gameTableOptions.setRoundsNumber((byte) 2);
		CreateTableActivity create = open(new Intent().putExtra("DEFAULT_OPTIONS", current));
		// A riichi table shows neither a minimum points nor a flowers selector.
		assertEquals(Arrays.asList("Allow bots", "Game type", "Rounds"), labels(create));
	}
}
