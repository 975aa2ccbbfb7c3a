/*
 * Robolectric tests check two things: that choices made on the preferences screen opened from a
 * game reach that game, and that a device set to Japanese starts with the classic tile set and has
 * a help page for its locale. The first test seats a client at a new table through the GameScreen
 * helpers and opens the game. It then builds the preferences activity from the intent the game
 * started, picks the first tile set and clicks the second row. Finally it checks what the game
 * sends to the engine and how it shows an incoming chat line.
 */
package com.galrodex.mahjong3d.game;

import static com.galrodex.mahjong3d.game.GameScreen.data;
import static com.galrodex.mahjong3d.game.GameScreen.engineGot;
import static com.galrodex.mahjong3d.game.GameScreen.engineSends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodex.mahjong3d.Mahjong;
import com.galrodex.mahjong3d.R;
import com.galrodex.mahjong3d.game.EventManager.GameEvent;
import com.galrodex.mahjong3d.game.GameActivity.ServerEvent;
import com.galrodex.mahjong3d.mainhall.MahjongPreferencesActivity;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Controller of the opened game; it stays null when a test never opens one, so tearDown drives
	 * the lifecycle down only when it is set.
	 */
	private ActivityController<GameActivity> screen;

	@After
	public void tearDown() {
		if (screen != null) {
			// Pauses, stops and destroys in lifecycle order, so the shared reset below runs with
			// the game already destroyed.
			screen.pause().stop().destroy();
		}
		TestSupport.reset();
	}

	@Test
	public void tileSetAndFloatingMessagesChangedOnThePreferencesScreenReachTheGame() {
		// Resets at the start as well, so state left by an earlier test in the same run does not
		// reach this one.
		TestSupport.reset();
		int client = GameScreen.seatAtNewTable("j8owner");
		screen = GameScreen.open(client);
		GameActivity game = screen.get();
		game.onPreferencesClicked(null);
		// The click only records the intent and Robolectric does not start it, so the preferences
		// activity is built from the next started intent.
		MahjongPreferencesActivity preferences = Robolectric.buildActivity(MahjongPreferencesActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		// Runs whatever the preferences screen posted while starting, before its rows are clicked.
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = preferences.getListView();
		// Row 0 opens the tile set choices in an AlertDialog; its item 0 is expected to store the
		// modern set, as the graphics-settings assertion below checks.
		rows.performItemClick(null, 0, 0);
		AlertDialog tileSets = (AlertDialog) ShadowDialog.getLatestDialog();
		tileSets.getListView().performItemClick(null, 0, 0);
		// the preference dismisses its dialog through a decor-view post that Robolectric's unattached dialog never runs
		tileSets.dismiss();
		// Row 1 is clicked once; the final assertions expect the chat line to be counted on the
		// indicator instead of shown in a bubble.
		rows.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// Pressing the projection button makes the game send GRAPHIC_SETTINGS, whose JSON must
		// carry the tile set picked above.
		game.findViewById(R.id.button_game_projection).performClick();
		assertTrue(engineGot(ServerEvent.GRAPHIC_SETTINGS).contains("\"set\":\"" + Mahjong.TileStyle.MODERN.val + "\""));
		Player me = data(client).getCurrentPlayer();
		// Feeds the game a CHANGE_HUD event for the current player's own seat before the chat line
		// arrives.
		engineSends(GameEvent.CHANGE_HUD, "{\"action\":4,\"seat\":" + me.getSeat(data(client).getMyTable()) + ",\"score\":25000,\"position\":\"DOWN\"}");
		game.onChatMessageReceived(new ChatLine(me.getPid(), me.getName(), "hello"));
		// An empty south bubble and an indicator of "1" mean the message was counted rather than
		// floated.
		assertEquals("", ((TextView) game.findViewById(R.id.message_bubble_south_side)).getText().toString());
		assertEquals("1", ((TextView) game.findViewById(R.id.message_indicator)).getText().toString());
	}

	@Test
	@Config(qualifiers = "ja")
	public void aJapaneseDeviceStartsWithTheClassicTileSetAndHasItsHelpPage() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Under the ja qualifier the default shared preferences already hold the classic tile set,
		// without any screen having been opened.
		assertEquals(Mahjong.TileStyle.CLASSIC.val, PreferenceManager.getDefaultSharedPreferences(application).getString("tile_set", null));
		// open throws an IOException if no help page exists under the folder named by the locale
		// string, and that fails the test.
		application.getAssets().open("help/" + application.getString(R.string.locale) + "/help.html").close();
	}
}
