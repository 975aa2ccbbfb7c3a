/*
 * Robolectric tests of GameActivity that drive the screen from the engine side with engineSends.
 * Each checks what the engine was sent, through engineGot and engineCodes, and what the overlay
 * shows. Clients come from GameScreen, seated at tables on TestSupport's game server; server
 * effects arrive asynchronously and are waited for with TestSupport.await. TestSupport is reset
 * before and after each test, and tearDown first takes an opened screen through pause, stop and
 * destroy.
 */
package com.galrodex.mahjong3d.game;

import static com.galrodex.mahjong3d.game.GameScreen.data;
import static com.galrodex.mahjong3d.game.GameScreen.engineCodes;
import static com.galrodex.mahjong3d.game.GameScreen.engineGot;
import static com.galrodex.mahjong3d.game.GameScreen.engineSends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrodex.mahjong3d.R;
import com.galrodex.mahjong3d.game.EventManager.GameEvent;
import com.galrodex.mahjong3d.game.GameActivity.ServerEvent;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The screen opened by the current test; tests must store it here so tearDown can destroy it.
     */
    private ActivityController<GameActivity> screen;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        // Stays null when a test fails before opening a screen.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        TestSupport.reset();
    }

    private static String text(GameActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the status message row, buttons in brackets. */
    private static List<String> messageRow(GameActivity activity) {
        // The row is rebuilt for each status message, with one child per text piece and one per
        // button.
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.container_messages);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            String text = ((TextView) child).getText().toString();
            // For "Your turn [DISCARD]" this gives "Your turn" and "[Discard]", the button label
            // being the word in normal case.
            texts.add(child instanceof Button ? "[" + text + "]" : text);
        }
        return texts;
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs what the click posted before the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seatedPlayerOpensTheGameScreenAndTheLoadedEngineIsSetUp() {
        // seatAtNewTable returns the id of a client seated as owner of a new table; open builds
        // the screen for that client.
        screen = GameScreen.open(GameScreen.seatAtNewTable("j9owner"));
        GameActivity activity = screen.get();

        // With only the owner seated, both the north and the south name fields wait for an
        // opponent.
        assertEquals(activity.getString(R.string.game_overlay_wait_opponent), text(activity, R.id.text_view_north_player_name));
        assertEquals(activity.getString(R.string.game_overlay_wait_opponent), text(activity, R.id.text_view_south_player_name));
        // The setup events must reach the engine first and in exactly this order.
        assertEquals(Arrays.asList(ServerEvent.GRAPHIC_SETTINGS.value, ServerEvent.ASPECT_RATIO.value, ServerEvent.PREFERENCES.value,
                ServerEvent.LOCALIZABLE.value, ServerEvent.OPTIONS_CHANGED.value, ServerEvent.RECALC_MARKERS.value,
                ServerEvent.FOCUS_PLAYER_CHANGED.value, ServerEvent.PLAYERS_CHANGED.value), engineCodes().subList(0, 8));
        assertTrue(engineGot(ServerEvent.OPTIONS_CHANGED).contains("\"gameMode\":\"GAME\""));
        // The focus goes to seat 1, where the creator of the table sits.
        assertEquals("{\"seat\":1}", engineGot(ServerEvent.FOCUS_PLAYER_CHANGED));
        // before the game the owner is offered the start button
        assertEquals("{\"show\":true,\"owner\":true}", engineGot(ServerEvent.NEED_START_RECEIVED));
    }

    @Test
    public void engineHudEventsDriveTheOverlay() {
        int client = GameScreen.seatAtNewTable("j10owner");
        screen = GameScreen.open(client);
        GameActivity activity = screen.get();

        // Action 4 fills the player panel named by position; DOWN is the south panel, which gets
        // the seat 1 player's name and the score 25000.
        engineSends(GameEvent.CHANGE_HUD, "{\"action\":4,\"seat\":1,\"score\":25000,\"position\":\"DOWN\"}");
        assertEquals(data(client).getCurrentPlayer().getName(), text(activity, R.id.text_view_south_player_name));
        assertEquals("25000", text(activity, R.id.text_view_south_player_points));

        // Action 5 splits the message into bracketed tokens, which become buttons, and the plain
        // text between them, which becomes text views.
        engineSends(GameEvent.CHANGE_HUD, "{\"action\":5,\"message\":\"Your turn [DISCARD] or [PASS]\"}");
        assertEquals(Arrays.asList("Your turn", "[Discard]", "or", "[Pass]"), messageRow(activity));
        ((ViewGroup) activity.findViewById(R.id.container_messages)).getChildAt(1).performClick();
        assertEquals("{\"action\":\"DISCARD\"}", engineGot(ServerEvent.BUTTONS_CLICKED));

        // Emptying the record makes the null check below prove that the negative answer sent
        // nothing.
        GameScreen.clearEngine();
        engineSends(GameEvent.CHANGE_HUD, "{\"action\":5,\"message\":\"[RIICHI]\"}");
        View riichi = ((ViewGroup) activity.findViewById(R.id.container_messages)).getChildAt(0);
        // RIICHI asks for confirmation first: the negative answer sends nothing, and the positive
        // one sends the action.
        riichi.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(engineGot(ServerEvent.BUTTONS_CLICKED));
        riichi.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("{\"action\":\"RIICHI\"}", engineGot(ServerEvent.BUTTONS_CLICKED));

        engineSends(GameEvent.CHANGE_HUD, "{\"action\":5,\"message\":\"[INVITE]\"}");
        ((ViewGroup) activity.findViewById(R.id.container_messages)).getChildAt(0).performClick();
        // The INVITE button starts ChatActivity; this test asserts no engine event for it.
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        engineSends(GameEvent.CHANGE_HUD, "{\"action\":3,\"hide\":true}");
        // Action 3 with hide true makes the south panel invisible, keeping its place in the
        // layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.player_container_south).getVisibility());
    }

    @Test
    public void statusMessagesOpeningWithAButtonOrWithButtonsInARow() {
        screen = GameScreen.open(GameScreen.seatAtNewTable("parser"));
        GameActivity activity = screen.get();

        // A message that opens with a token starts the row with its button.
        engineSends(GameEvent.CHANGE_HUD, "{\"action\":5,\"message\":\"[PASS] now\"}");
        assertEquals(Arrays.asList("[Pass]", "now"), messageRow(activity));
        engineSends(GameEvent.CHANGE_HUD, "{\"action\":5,\"message\":\"Claim [CHOW][PUNG]\"}");
        // Adjacent tokens give adjacent buttons with no text view between them.
        assertEquals(Arrays.asList("Claim", "[Chow]", "[Pung]"), messageRow(activity));
    }

    @Test
    public void movesProgressConnectionAndDelayBetweenServerAndEngine() throws Exception {
        // Client a owns the table and client b joins it, so the game has two seated players.
        int a = GameScreen.seatAtNewTable("j18a");
        int tid = data(a).getMyTable().getTid();
        int b = GameScreen.join("j18b", tid);
        screen = GameScreen.open(a);
        // PLAY from a's engine starts the game; await waits until the server reports it in
        // progress and the engine got GAME_STARTED.
        engineSends(GameEvent.PLAY, "");
        TestSupport.await(() -> TestSupport.game.gameInProgress(tid) && engineGot(ServerEvent.GAME_STARTED) != null);
        // the other client's game state is told the engine's move (no screen of b is open yet)
        List<String> bGot = new ArrayList<>();
        ((GameState) data(b).getMyTable().getGameState()).addOnGameStateChangedListener((OnGameMahjongStateChangedListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{OnGameMahjongStateChangedListener.class}, (proxy, method, args) -> {
                    // The proxy records only the moves; other listener calls do nothing.
                    if (method.getName().equals("onMoveReceived")) {
                        bGot.add((String) args[0]);
                    }
                    return null;
                }));
        // The engine's move goes to the server, which keeps it and passes it to b's game state.
        engineSends(GameEvent.MOVE, "{\"tile\":\"B1\"}");
        TestSupport.await(() -> TestSupport.game.moves(tid).size() == 1 && bGot.contains("{\"tile\":\"B1\"}"));
        screen.pause().stop().destroy();

        // the other client's screen opens during the game: a move that reaches its game state
        // before the engine has loaded (given here as the server's feed would) is not passed on,
        // the progress (with the first move) is
        GameScreen.clearEngine();
        screen = Robolectric.buildActivity(GameActivity.class, GameScreen.intent(b)).create().start().resume();
        data(b).getMyTable().getGameState().onServerMove(data(a).getCurrentPlayer().getPid(), "{\"tile\":\"X\"}");
        TestSupport.await(() -> engineGot(ServerEvent.GAME_PROGRESS) != null);
        assertEquals("[{\"tile\":\"B1\"}]", engineGot(ServerEvent.GAME_PROGRESS));
        // Progress holds only B1 because the X move was handed to b's game state directly and
        // never went through the server.
        assertNull(engineGot(ServerEvent.RECEIVE_MOVE));

        // once the engine has loaded the progress, the next move reaches it
        TCPClientHolder.getTCPClient(a).sendMove("{\"tile\":\"C2\"}", tid, 0);
        // The move sent from a's client goes through the server to b, whose engine now has the
        // progress loaded and gets it as RECEIVE_MOVE.
        TestSupport.await(() -> "{\"tile\":\"C2\"}".equals(engineGot(ServerEvent.RECEIVE_MOVE)));

        // returning to the screen reloads the progress
        screen.pause().stop();
        GameScreen.clearEngine();
        screen.restart().start().resume();
        TestSupport.await(() -> engineGot(ServerEvent.GAME_PROGRESS) != null);
        // After the restart, the progress is sent again and now holds both server moves in order.
        assertEquals("[{\"tile\":\"B1\"},{\"tile\":\"C2\"}]", engineGot(ServerEvent.GAME_PROGRESS));

        GameActivity activity = screen.get();
        // When a's connection drops, b's screen pauses the engine and shows the reconnection
        // dialog with the opponent-connection text.
        TestSupport.game.dropConnection(data(a).getCurrentPlayer().getPid());
        TestSupport.await(() -> engineGot(ServerEvent.PAUSE) != null);
        assertEquals("{\"pause\":true}", engineGot(ServerEvent.PAUSE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reconnectionDialog).getVisibility());
        assertEquals(activity.getString(R.string.VARI_RC_OPPCONN), text(activity, R.id.disclaimer));

        TestSupport.game.sendDelay(tid, true);
        // The delay dialog comes from a server message, so the test waits for its fragment to
        // appear.
        TestSupport.await(() -> activity.getFragmentManager().findFragmentByTag(GameActivity.DIALOG_FRAGMENT_GAME_DELAY) != null);
        DialogFragment delay = (DialogFragment) activity.getFragmentManager().findFragmentByTag(GameActivity.DIALOG_FRAGMENT_GAME_DELAY);
        assertTrue(delay.getDialog().isShowing());
        // b resigns, so the game ends, the delay dialog fragment is removed and the server no
        // longer reports a game in progress.
        TCPClientHolder.getTCPClient(b).sendPlay(TCPClient.PlayCommand.RESIGN, data(b).getCurrentPlayer().getPid(), tid);
        TestSupport.await(() -> activity.getFragmentManager().findFragmentByTag(GameActivity.DIALOG_FRAGMENT_GAME_DELAY) == null);
        assertFalse(TestSupport.game.gameInProgress(tid));
    }

    @Test
    public void projectionButtonSwitchesAndStoresTheProjection() {
        screen = GameScreen.open(GameScreen.seatAtNewTable("j19owner"));
        GameActivity activity = screen.get();
        Button projection = (Button) activity.findViewById(R.id.button_game_projection);
        // The button names the projection a click switches to.
        assertEquals("2D", projection.getText().toString());

        // Emptying the record makes the checks below see only what the click sent.
        GameScreen.clearEngine();
        projection.performClick();
        assertEquals("3D", projection.getText().toString());
        // The click stores the new projection and sends it to the engine in the graphic settings.
        assertEquals("PROJECTION_2D", PreferenceManager.getDefaultSharedPreferences(activity).getString("PREFERENCE_KEY_GAME_PROJECTION", null));
        assertTrue(engineGot(ServerEvent.GRAPHIC_SETTINGS).contains("\"gameProjection\":\"PROJECTION_2D\""));
        // The last event the engine gets after a projection change is RECALC_MARKERS.
        assertEquals(ServerEvent.RECALC_MARKERS.value, (int) engineCodes().get(engineCodes().size() - 1));
    }
}
