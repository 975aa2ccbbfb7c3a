package com.galrodex.mahjong3d.game;

import static com.galrodex.mahjong3d.game.GameScreen.data;
import static com.galrodex.mahjong3d.game.GameScreen.engineGot;
import static com.galrodex.mahjong3d.game.GameScreen.engineSends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private ActivityController<GameActivity> screen;

	@After
	public void tearDown() {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		TestSupport.reset();
	}

	@Test
	public void tileSetAndFloatingMessagesChangedOnThePreferencesScreenReachTheGame() {
		TestSupport.reset();
		int client = GameScreen.seatAtNewTable("j8owner");
		screen = GameScreen.open(client);
		GameActivity game = screen.get();
		game.onPreferencesClicked(null);
		MahjongPreferencesActivity preferences = Robolectric.buildActivity(MahjongPreferencesActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = preferences.getListView();
		rows.performItemClick(null, 0, 0);
		AlertDialog tileSets = (AlertDialog) ShadowDialog.getLatestDialog();
		tileSets.getListView().performItemClick(null, 0, 0);
		// the preference dismisses its dialog through a decor-view post that Robolectric's unattached dialog never runs
		tileSets.dismiss();
		rows.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		game.findViewById(R.id.button_game_projection).performClick();
		assertTrue(engineGot(ServerEvent.GRAPHIC_SETTINGS).contains("\"set\":\"" + Mahjong.TileStyle.MODERN.val + "\""));
		Player me = data(client).getCurrentPlayer();
		engineSends(GameEvent.CHANGE_HUD, "{\"action\":4,\"seat\":" + me.getSeat(data(client).getMyTable()) + ",\"score\":25000,\"position\":\"DOWN\"}");
		game.onChatMessageReceived(new ChatLine(me.getPid(), me.getName(), "hello"));
		assertEquals("", ((TextView) game.findViewById(R.id.message_bubble_south_side)).getText().toString());
		assertEquals("1", ((TextView) game.findViewById(R.id.message_indicator)).getText().toString());
	}

	@Test
	public void defaultTileStyleIsClassicOnlyForJapaneseAndChinese() {
		assertEquals(Mahjong.TileStyle.CLASSIC_HINT, MahjongPreferencesActivity.getDefaultTileStyle());
		assertEquals(Mahjong.TileStyle.CLASSIC, withLocale("ja"));
		assertEquals(Mahjong.TileStyle.CLASSIC, withLocale("zh-CN"));
	}

	/** getDefaultTileStyle() while the app's R.string.locale reads as the given value. */
	private static Mahjong.TileStyle withLocale(final String locale) {
		Application application = RuntimeEnvironment.getApplication();
		final Context base = application.getBaseContext();
		Resources resources = base.getResources();
		final Resources localized = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.locale ? locale : super.getString(id);
			}
		};
		ReflectionHelpers.setField(ContextWrapper.class, application, "mBase", new ContextWrapper(base) {
			@Override
			public Resources getResources() {
				return localized;
			}
		});
		try {
			return MahjongPreferencesActivity.getDefaultTileStyle();
		} finally {
			ReflectionHelpers.setField(ContextWrapper.class, application, "mBase", base);
		}
	}
}
