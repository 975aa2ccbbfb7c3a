/*
 * Tests GameActivity's game menu: each test seats clients through GameScreen, opens the screen,
 * presses menu entries by their shown titles, and checks the next started activity, confirmation
 * answers and what the server or engine records. The helpers build on one another: openMenu clicks
 * the menu button and returns the grid from the latest dialog; titles reads each entry's title
 * through the adapter; click joins the two to press an entry by string resource; answer presses a
 * button on the latest AlertDialog. Which entries appear depends on whether the player is alone
 * and whether a game is running.
 */
package com.galrodex.mahjong3d.game;

import static com.galrodex.mahjong3d.game.GameScreen.data;
import static com.galrodex.mahjong3d.game.GameScreen.engineGot;
import static com.galrodex.mahjong3d.game.GameScreen.engineSends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrodex.mahjong3d.R;
import com.galrodex.mahjong3d.game.EventManager.GameEvent;
import com.galrodex.mahjong3d.game.GameActivity.ServerEvent;
import com.galrodex.mahjong3d.mainhall.CreateTableActivity;
import com.galrodex.mahjong3d.mainhall.MahjongPreferencesActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.support.ContactUsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
    /**
     * Held so tearDown can close the activity whenever a test opened one.
     */
    private ActivityController<GameActivity> screen;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        TestSupport.reset();
    }

    /**
     * Relies on the grid being inside the dialog shown last, which the menu button's click has
     * just opened.
     */
    private static GridView openMenu(Activity activity) {
        activity.findViewById(R.id.button_menu).performClick();
        return (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.game_menu_grid);
    }

    /**
     * Each cell is built through the adapter with no recycled view, so the titles come back in
     * adapter order whether or not the grid was laid out.
     */
    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.game_menu_item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Finds the entry by the index of the localized title. A missing title gives -1, so the entry
     * must be listed. The click passes a null view and id 0, and only the position identifies the
     * item.
     */
    private static void click(Activity activity, int titleRes) {
        GridView grid = openMenu(activity);
        grid.performItemClick(null, titles(grid).indexOf(activity.getString(titleRes)), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the given button on the most recent AlertDialog, which is the question opened just
     * before.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started intent off the shadow's queue, so successive calls read successive
     * launches.
     */
    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Only a player alone before any game sees Options, and the Menu key opens the same grid as
     * the button.
     */
    @Test
    public void menuItemsOfAPlayerAloneBeforeTheGame() {
        int client = GameScreen.seatAtNewTable("j16alone");
        int tid = data(client).getMyTable().getTid();
        screen = GameScreen.open(client);
        GameActivity activity = screen.get();

        // the Menu key shows the menu too
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        GridView menu = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.game_menu_grid);
        assertEquals(Arrays.asList("Options", "Preferences", "Help", "Reconnect", "Close table", "Sound", "Contact us"), titles(menu));
        ShadowDialog.getLatestDialog().dismiss();

        // Options starts CreateTableActivity for a result. Its intent is replayed into a real
        // CreateTableActivity, and that result is handed back to GameActivity through
        // receiveResult.
        click(activity, R.string.menu_options);
        Intent options = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CreateTableActivity.class.getName(), options.getComponent().getClassName());
        // The server's options JSON before the change, used to prove that only timePerMove differs
        // afterwards, 30 becoming 15.
        String before = TestSupport.game.tableOptionsJson(tid);
        CreateTableActivity create = Robolectric.buildActivity(CreateTableActivity.class, options).setup().get();
        ViewGroup common = (ViewGroup) create.findViewById(R.id.create_table_common_options);
        // The first common option's selector opens a list, and the "15 sec" item is picked by its
        // index in that list.
        common.getChildAt(0).findViewById(R.id.value_selector_button).performClick();
        ShadowAlertDialog times = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        times.clickOnItem(Arrays.asList(times.getItems()).indexOf("15 sec"));
        create.findViewById(R.id.create_table_confirm).performClick();
        shadowOf(activity).receiveResult(options, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        // the table's own options come back with only the time per move changed
        TestSupport.await(() -> TestSupport.game.tableOptionsJson(tid).equals(before.replace("\"timePerMove\":30", "\"timePerMove\":15")));

        // Preferences, Help and Contact us each start their own screen; Help also carries a true
        // boolean extra keyed by the help page path.
        click(activity, R.string.menu_preferences);
        assertEquals(MahjongPreferencesActivity.class.getName(), nextScreen(activity));
        click(activity, R.string.menu_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseApplication.getInstance().getHelpActivityClass().getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("file:///android_asset/help/{lang}/help.html", false));
        click(activity, R.string.menu_contact_us);
        assertEquals(ContactUsActivity.class.getName(), nextScreen(activity));

        // Sound flips the music flag and tells the engine, with mute equal to the old flag. For
        // example, if music was on, mute is sent as true and the icon becomes img_sound_off.
        boolean musicOn = SoundEngine.getInstance().isMusicOn();
        click(activity, R.string.MB_SOUND);
        assertEquals(!musicOn, SoundEngine.getInstance().isMusicOn());
        assertTrue(engineGot(ServerEvent.PREFERENCES).contains("\"mute\":" + musicOn));
        GridView grid = openMenu(activity);
        ImageView soundIcon = (ImageView) grid.getAdapter().getView(titles(grid).indexOf("Sound"), null, grid).findViewById(R.id.game_menu_item_icon);
        assertEquals(musicOn ? R.drawable.img_sound_off : R.drawable.img_sound_on, shadowOf(soundIcon.getDrawable()).getCreatedFromResId());
        ShadowDialog.getLatestDialog().dismiss();

        // Close table asks first. Yes returns to MainHallActivity, finishes this screen, and frees
        // seat 0 on the server or removes the table.
        click(activity, R.string.menu_close_table);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainHallActivity.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
        TestSupport.await(() -> TestSupport.game.seats(tid) == null || TestSupport.game.seats(tid)[0] == 0);
    }

    /**
     * With a second player the Options entry is gone, and Resign and Abort are listed only once a
     * game is in progress.
     */
    @Test
    public void resignAndAbortAskThenEndTheGameAndReconnectReloadsIt() {
        int a = GameScreen.seatAtNewTable("j16a");
        int tid = data(a).getMyTable().getTid();
        GameScreen.join("j16b", tid);
        screen = GameScreen.open(a);
        GameActivity activity = screen.get();
        // not alone: no options; no game: no resign, no abort
        assertEquals(Arrays.asList("Preferences", "Help", "Reconnect", "Close table", "Sound", "Contact us"), titles(openMenu(activity)));
        ShadowDialog.getLatestDialog().dismiss();

        // An engine PLAY event starts a game, which the client's table then reports as in
        // progress.
        engineSends(GameEvent.PLAY, "");
        TestSupport.await(() -> data(a).getMyTable().isGameInProgress());
        assertTrue(titles(openMenu(activity)).containsAll(Arrays.asList("Resign", "Abort")));
        ShadowDialog.getLatestDialog().dismiss();

        // Clearing the log first means that a GAME_PROGRESS entry can only have come from
        // Reconnect.
        GameScreen.clearEngine();
        click(activity, R.string.menu_reconnect);
        TestSupport.await(() -> engineGot(ServerEvent.GAME_PROGRESS) != null);

        // Resign is answered no once and then yes; only after the yes is the game awaited to end
        // on the server.
        click(activity, R.string.MB_RESIGN);
        answer(DialogInterface.BUTTON_NEGATIVE);
        click(activity, R.string.MB_RESIGN);
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> !TestSupport.game.gameInProgress(tid));

        // A new game is started so that Abort, which also asks for confirmation, has a game to
        // end.
        engineSends(GameEvent.PLAY, "");
        TestSupport.await(() -> data(a).getMyTable().isGameInProgress());
        click(activity, R.string.MB_ABORT);
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> !TestSupport.game.gameInProgress(tid));
    }

    /**
     * The owner's ban asks before barring a human player, while banning the bot removes it at once
     * with no question.
     */
    @Test
    public void ownerBarsAPlayerAfterYesAndTakesAPhantomBotOffAtOnce() {
        int owner = GameScreen.seatAtNewTable("j17owner");
        int tid = data(owner).getMyTable().getTid();
        int guest = data(GameScreen.join("j17guest", tid)).getCurrentPlayer().getPid();
        // Adds a bot and waits until the owner's table lists three players: owner, guest and bot.
        TestSupport.game.addBot(tid, true);
        TestSupport.await(() -> data(owner).getMyTable().getPlayersList().size() == 3);
        screen = GameScreen.open(owner);
        GameActivity activity = screen.get();

        // The event's seat 2 shows at UP, with the north ban button visible to the owner. After
        // the ban, index 1 of seats(tid) reads 0, so event seats count from 1 while that array
        // counts from 0.
        engineSends(GameEvent.CHANGE_HUD, "{\"action\":4,\"seat\":2,\"score\":0,\"position\":\"UP\"}");
        View ban = activity.findViewById(R.id.button_north_ban);
        assertEquals(View.VISIBLE, ban.getVisibility());
        ban.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> data(owner).getMyTable().getPlayerByPid(guest) == null);
        assertTrue(TestSupport.game.isBarred(tid, guest));
        assertEquals(0, TestSupport.game.seats(tid)[1]);

        // Seat 3 is placed at LEFT and banned through the west button. The latest dialog is still
        // the one recorded before the click, so no question was asked, and seat 3 is empty with no
        // wait.
        engineSends(GameEvent.CHANGE_HUD, "{\"action\":4,\"seat\":3,\"score\":0,\"position\":\"LEFT\"}");
        Dialog barQuestion = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.button_west_ban).performClick();
        assertNull(data(owner).getMyTable().getPlayer(3));
        assertEquals(barQuestion, ShadowDialog.getLatestDialog());
    }

    /**
     * A guest who does not own the table never sees the ban button, even for a placed seat.
     */
    @Test
    public void aPlayerWhoDoesNotOwnTheTableSeesNoBanButton() {
        int owner = GameScreen.seatAtNewTable("j17owner2");
        int guest = GameScreen.join("j17guest2", data(owner).getMyTable().getTid());
        screen = GameScreen.open(guest);

        engineSends(GameEvent.CHANGE_HUD, "{\"action\":4,\"seat\":1,\"score\":0,\"position\":\"UP\"}");
        assertEquals(View.GONE, screen.get().findViewById(R.id.button_north_ban).getVisibility());
    }
}
