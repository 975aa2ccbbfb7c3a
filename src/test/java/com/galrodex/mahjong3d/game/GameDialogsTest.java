/*
 * Drives GameActivity under Robolectric by feeding it engine events through
 * GameScreen.engineSends. It then checks the dialogs, fragments, HUD views and chat that result,
 * and reads what the screen sent back with engineGot or what the server recorded through
 * TestSupport. Each test seats one or more logged-in clients at a fresh table and opens the screen
 * with GameScreen.open, which clears the engine log and waits for the players event. The
 * controller is kept in screen so tearDown can close it. Because engineSends idles the main
 * looper, assertions right after it see the handled event; clicks are followed by idle() for the
 * same reason.
 */
package com.galrodex.mahjong3d.game;

import static com.galrodex.mahjong3d.game.GameScreen.data;
import static com.galrodex.mahjong3d.game.GameScreen.engineGot;
import static com.galrodex.mahjong3d.game.GameScreen.engineSends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrodex.mahjong3d.R;
import com.galrodex.mahjong3d.game.EventManager.GameEvent;
import com.galrodex.mahjong3d.game.GameActivity.ServerEvent;
import com.galrodex.mahjong3d.model.MahjongTableOptions;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.TableOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.TestSupport;

/** The game screen's dialogs, results and chat, driven by engine events as the engine sends them. */
@RunWith(RobolectricTestRunner.class)
public class GameDialogsTest {
    /**
     * A CHANGE_HUD payload with display true and two variants, the tiles B1, B2 and B3 and then
     * three C4. The meld test expects one row per variant, so the second row stands for the C4
     * object, which must come back to the engine character for character.
     */
    private static final String MELDS = "{\"action\":6,\"display\":true,\"type\":\"SELECT_MELD\",\"title\":\"select_meld_title\",\"variants\":["
            + "{\"tiles\":[{\"tile\":\"B1\"},{\"tile\":\"B2\"},{\"tile\":\"B3\"}]},{\"tiles\":[{\"tile\":\"C4\"},{\"tile\":\"C4\"},{\"tile\":\"C4\"}]}]}";
    /**
     * Places seat 1 at the DOWN position with a score of 25000. The round info test sends it so
     * that seat 1 in later stats resolves to the south name view.
     */
    private static final String SOUTH_PANEL = "{\"action\":4,\"seat\":1,\"score\":25000,\"position\":\"DOWN\"}";

    /**
     * Set by each test that opens the screen; tearDown only tears an activity down when this is
     * non-null, so a test that fails before opening does not add a second error there.
     */
    private ActivityController<GameActivity> screen;

    @Before
    public void setUp() {
        // TestSupport is reset before each test as well as after it, so every test starts from the
        // state reset leaves however the previous one ended.
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // Walks the activity through pause, stop and destroy in lifecycle order before the
            // shared state is reset.
            screen.pause().stop().destroy();
        }
        TestSupport.reset();
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, so posted click handlers, fragment
        // transactions and dismissals have happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast throws if the id names a view that is not a TextView, and a missing id fails with a
     * NullPointerException, so a wrong id stops the test at once.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Same lookup, starting from the decor view so that any view in the activity's window can be
     * found.
     */
    private static String text(GameActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Tapping a variant sends it and closes the chooser; a later display false event closes a
     * chooser with no tap at all.
     */
    @Test
    public void meldChoiceSendsTheTappedVariantAndClosesWhenTheEngineSaysSo() {
        screen = GameScreen.open(GameScreen.seatAtNewTable("j11"));
        engineSends(GameEvent.CHANGE_HUD, MELDS);
        // The latest dialog is the meld chooser opened by the CHANGE_HUD event just sent.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup melds = (ViewGroup) dialog.findViewById(R.id.container_melds);
        List<View> rows = new ArrayList<>();
        // Only RelativeLayout children count as variant rows; other children of container_melds
        // are skipped, and the two variants in MELDS must give exactly two rows.
        for (int i = 0; i < melds.getChildCount(); i++) {
            if (melds.getChildAt(i) instanceof RelativeLayout) {
                rows.add(melds.getChildAt(i));
            }
        }
        assertEquals(2, rows.size());

        // Clicking the hand view of the second row must send that variant's JSON under
        // MELD_CHOOSED and dismiss the dialog.
        rows.get(1).findViewById(R.id.hand).performClick();
        idle();
        assertEquals("{\"tiles\":[{\"tile\":\"C4\"},{\"tile\":\"C4\"},{\"tile\":\"C4\"}]}", engineGot(ServerEvent.MELD_CHOOSED));
        assertFalse(dialog.isShowing());

        // The same payload again opens a fresh dialog, which the following display false event
        // must close.
        engineSends(GameEvent.CHANGE_HUD, MELDS);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        engineSends(GameEvent.CHANGE_HUD, "{\"action\":6,\"display\":false}");
        assertFalse(second.isShowing());
    }

    @Test
    public void roundInfoRiichiWandsAndTurnFollowTheEngine() {
        // Builds a riichi table by hand, because seatAtNewTable always makes a Hong Kong table.
        // Setting two rounds is what lets the round info read "Round 2 of 2" once the stats give
        // roundNumber 2.
        int client = TestSupport.login("j12", "secret");
        MahjongTableOptions options = new MahjongTableOptions(new TableOptions());
        options.gameTableOptions.setGameType("riichi_mahjong");
        options.gameTableOptions.setRoundsNumber((byte) 2);
        options.minPoints = 1;
        options.timePerMove = 30;
        TCPClientHolder.getTCPClient(client).sendCreateTable(options);
        TestSupport.await(() -> data(client).getMyTable() != null);
        screen = GameScreen.open(client);
        GameActivity activity = screen.get();
        // The stats name seat 1 as both dealer and first dealer, and the assertions expect this
        // player's name for both.
        String name = data(client).getCurrentPlayer().getName();

        // stats naming a first dealer whose seat no panel has placed yet underline nobody
        engineSends(GameEvent.GAME_STATS_CHANGED, "{\"wind\":\"EAST\",\"firstDealerSeat\":1}");
        // Only the underline bit is compared, since other paint flags on the name view may be set.
        TextView south = (TextView) activity.findViewById(R.id.text_view_south_player_name);
        assertEquals(0, south.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);

        // With seat 1 now placed at DOWN, the next stats resolve the dealer to the south view, so
        // the underline appears. The dora event is sent first so the round info has tiles to show.
        engineSends(GameEvent.CHANGE_HUD, SOUTH_PANEL);
        engineSends(GameEvent.GAME_DORA_CHANGED, "{\"tiles\":[\"D5\",\"W1\"]}");
        engineSends(GameEvent.GAME_STATS_CHANGED,
                "{\"wind\":\"SOUTH\",\"dealerSeat\":1,\"firstDealerSeat\":1,\"roundNumber\":2,\"dealsCount\":3,\"riichi\":1,\"counter\":4}");
        assertEquals("S", text(activity, R.id.button_round_info));
        assertTrue((south.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        // Opening round info adds a DialogFragment under DIALOG_FRAGMENT_GAME_ROUND_INFO. Its
        // texts come from the last stats event and the table's options; for example, two rounds on
        // the table and roundNumber 2 give "Round 2 of 2".
        activity.findViewById(R.id.button_round_info).performClick();
        idle();
        DialogFragment info = (DialogFragment) activity.getFragmentManager().findFragmentByTag(GameActivity.DIALOG_FRAGMENT_GAME_ROUND_INFO);
        View view = info.getView();
        assertEquals("Wind: South", text(view, R.id.text_round_info_wind));
        assertEquals("Dealer: " + name, text(view, R.id.text_round_info_dealer));
        assertEquals("First dealer: " + name, text(view, R.id.text_round_info_first_dealer));
        assertEquals("Round 2 of 2", text(view, R.id.text_round_info_round));
        assertEquals("Riichi sticks: 1", text(view, R.id.text_round_info_riichi));
        assertEquals("Counter: 4", text(view, R.id.text_round_info_counter));
        assertEquals(activity.getTable().getMatchStringLong(), text(view, R.id.text_round_info_match));
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_round_info_dora).getVisibility());
        // A click on the dialog's root view dismisses it, so after idle the fragment is no longer
        // added.
        view.performClick();
        idle();
        assertFalse(info.isAdded());

        // Each riichi event carries the full positions list: listing DOWN shows the south wand,
        // and an empty list hides it again.
        engineSends(GameEvent.GAME_RIICHI_DECLARED, "{\"positions\":[\"DOWN\"]}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_riichi_wand_south).getVisibility());
        engineSends(GameEvent.GAME_RIICHI_DECLARED, "{\"positions\":[]}");
        assertEquals(View.GONE, activity.findViewById(R.id.image_riichi_wand_south).getVisibility());

        // The turn lights the background of the south name view's parent; either rounded-corner
        // light drawable is accepted.
        engineSends(GameEvent.GAME_TURN_CHANGED, "{\"position\":\"DOWN\"}");
        int lit = shadowOf(((View) south.getParent()).getBackground()).getCreatedFromResId();
        assertTrue(lit == R.drawable.background_with_half_rounded_corners_player_light
                || lit == R.drawable.background_with_full_rounded_corners_player_light);
    }

    /**
     * On a Hong Kong table the same dialog hides the riichi, counter and dora views; with no stats
     * sent at all, the wind reads East.
     */
    @Test
    public void roundInfoOfAHongKongGameHidesRiichiCounterAndDora() {
        screen = GameScreen.open(GameScreen.seatAtNewTable("j12hk"));
        screen.get().findViewById(R.id.button_round_info).performClick();
        idle();
        View view = ((DialogFragment) screen.get().getFragmentManager().findFragmentByTag(GameActivity.DIALOG_FRAGMENT_GAME_ROUND_INFO)).getView();
        assertEquals("Wind: East", text(view, R.id.text_round_info_wind));
        assertEquals(View.GONE, view.findViewById(R.id.text_round_info_riichi).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.text_round_info_counter).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.layout_round_info_dora).getVisibility());
    }

    /**
     * Opens the chooser from the autopass button, clicks the list row at the given index and
     * confirms with the positive button. The chooser is found under
     * DIALOG_FRAGMENT_GAME_ROUND_INFO, the same tag the round info dialog uses. The row view is
     * built from the adapter so that performItemClick has a view to report.
     */
    private static void chooseAutopass(GameActivity activity, int row) {
        activity.findViewById(R.id.button_auto_pass).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(GameActivity.DIALOG_FRAGMENT_GAME_ROUND_INFO)).getDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list_autopass);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void autopassButtonShowsTheChoiceAndTheEngineGetsIt() {
        screen = GameScreen.open(GameScreen.seatAtNewTable("j13"));
        GameActivity activity = screen.get();
        engineSends(GameEvent.GAME_MARKERS, "{\"markers\":[{\"marker\":\"topPlayer\",\"x\":0.5,\"y\":0.1}]}");
        // Before any choice is made, the button shows the default label "options".
        assertEquals("options", text(activity, R.id.button_auto_pass));

        // Row 0 alone sends CHOW, and the button then names that single choice, "no chow".
        chooseAutopass(activity, 0);
        assertEquals("{\"options\":[\"CHOW\"]}", engineGot(ServerEvent.AUTOPASS));
        assertEquals("no chow", text(activity, R.id.button_auto_pass));

        // Row 2 results in CHOW and KONG together, which labels the button "custom" instead of a
        // single option's name.
        chooseAutopass(activity, 2);
        assertEquals("{\"options\":[\"CHOW\",\"KONG\"]}", engineGot(ServerEvent.AUTOPASS));
        assertEquals("custom", text(activity, R.id.button_auto_pass));

        // RESET_AUTOPASS with an empty payload brings the default label back.
        engineSends(GameEvent.RESET_AUTOPASS, "");
        assertEquals("options", text(activity, R.id.button_auto_pass));
    }

    /**
     * A 1024 by 600 dp landscape window gives a known, fairly short height for the button
     * placement check below.
     */
    @Test
    @Config(qualifiers = "w1024dp-h600dp-land")
    public void resultsShowTheEndAndContinueGoesToTheServer() {
        int client = GameScreen.seatAtNewTable("j14");
        // The table id is kept so the server's recorded moves can be read after Continue.
        int tid = data(client).getMyTable().getTid();
        screen = GameScreen.open(client);
        GameActivity activity = screen.get();
        String name = data(client).getCurrentPlayer().getName();

        // Winner seat 1 with a single result for seat 1 of 32 points. The hand has six groups,
        // 3+4+3+3+3+2 = 18 tiles, the size the button check below refers to.
        engineSends(GameEvent.GAME_ENDED, "{\"display\":true,\"winnerSeat\":1,\"players\":[{\"seat\":1,\"points\":32}],\"hand\":[[\"B1\",\"B2\",\"B3\"],[\"C4\",\"C4\",\"C4\",\"C4\"],[\"D1\",\"D2\",\"D3\"],[\"B5\",\"B6\",\"B7\"],[\"C7\",\"C8\",\"C9\"],[\"D5\",\"D5\"]]}");
        Fragment results = activity.getFragmentManager().findFragmentByTag(GameActivity.FRAGMENT_TAG_GAME_RESULTS);
        View view = results.getView();
        assertEquals(name + " wins", text(view, R.id.text_results_title));
        // Each player's result is a child TextView of container_results_players, in the form
        // "name: points".
        assertEquals(name + ": 32", ((TextView) ((ViewGroup) view.findViewById(R.id.container_results_players)).getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.hand_results).getVisibility());
        // below an 18-tile hand both buttons lie whole inside the window
        idle();
        // A button passes only when it has a height and both its top and its bottom edge lie
        // within the decor view's height.
        for (int id : new int[]{R.id.button_results_menu, R.id.button_results_continue}) {
            View button = view.findViewById(id);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            assertTrue(button.getHeight() > 0 && at[1] >= 0 && at[1] + button.getHeight() <= activity.getWindow().getDecorView().getHeight());
        }

        // Continue removes the results fragment and must reach the server as a CONTINUE move for
        // this table.
        view.findViewById(R.id.button_results_continue).performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(GameActivity.FRAGMENT_TAG_GAME_RESULTS));
        TestSupport.await(() -> TestSupport.game.moves(tid).contains("{\"actionName\":\"CONTINUE\"}"));

        // an end without the players' results cannot be shown, so no results stay
        engineSends(GameEvent.GAME_ENDED, "{\"display\":true}");
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(GameActivity.FRAGMENT_TAG_GAME_RESULTS));
    }

    @Test
    public void chatLinesShowAsBubblesAndTheChatReachesTheOtherClient() {
        // Two clients sit at one table: a is the screen under test, and b sends and receives chat
        // over its own connection.
        int a = GameScreen.seatAtNewTable("j15a");
        int tid = data(a).getMyTable().getTid();
        int b = GameScreen.join("j15b", tid);
        screen = GameScreen.open(a);
        GameActivity activity = screen.get();
        int seatB = data(b).getCurrentPlayer().getSeat(data(b).getMyTable());
        // Seat b's seat is read from its own data and placed at LEFT, which ties its chat to the
        // west bubble.
        engineSends(GameEvent.CHANGE_HUD, "{\"action\":4,\"seat\":" + seatB + ",\"score\":25000,\"position\":\"LEFT\"}");

        TCPClientHolder.getTCPClient(b).sendChat(tid, "hello");
        // Awaited because the line arrives over the network; once it is shown, the indicator
        // counts one unread line.
        TestSupport.await(() -> "hello".equals(text(activity, R.id.message_bubble_west_side)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_bubble_west_side).getVisibility());
        assertEquals("1", text(activity, R.id.message_indicator));
        // Advancing the looper three seconds lets the bubble's delayed hide run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, activity.findViewById(R.id.message_bubble_west_side).getVisibility());

        // commit writes the preference synchronously, so the next line sees it. With floating
        // messages disallowed, a new line only raises the count to 2 and shows no bubble.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("disallowFloatingChatMessagesPref", true).commit();
        TCPClientHolder.getTCPClient(b).sendChat(tid, "again");
        TestSupport.await(() -> "2".equals(text(activity, R.id.message_indicator)));
        assertEquals(View.GONE, activity.findViewById(R.id.message_bubble_west_side).getVisibility());

        // Opening chat clears the indicator and starts ChatActivity; that intent is reused to
        // build the chat screen itself.
        activity.findViewById(R.id.button_chat).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.message_indicator).getVisibility());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ListView lines = (ListView) chat.findViewById(R.id.list_chat_lines);
        // The chat screen lists both received lines. A sent "hi back" must then arrive last in b's
        // lines for the table and show as a third row here.
        assertEquals(2, lines.getAdapter().getCount());
        ((EditText) chat.findViewById(R.id.edit_chat_message)).setText("hi back");
        chat.findViewById(R.id.button_chat_send).performClick();
        TestSupport.await(() -> {
            List<ChatLine> got = data(b).getTable(tid).getChatLines();
            return !got.isEmpty() && "hi back".equals(got.get(got.size() - 1).getText());
        });
        TestSupport.await(() -> lines.getAdapter().getCount() == 3);
    }
}
