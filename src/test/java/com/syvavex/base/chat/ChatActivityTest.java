/*
 * Checks the chat screen's player list and the invitation it sends through the game server. Two
 * clients log in as separate users in the same JVM; the host creates a table and waits until its
 * data provider sees both players. The chat activity is then opened for the host with extras for
 * the table, the invite button and the players-only mode, and the invite tap is followed until the
 * guest's client shows its dialog. reset runs before and after so client ids and server tables
 * start from zero.
 */
package com.syvavex.base.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrodex.mahjong3d.model.MahjongTableOptions;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.TableOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static DataProvider data(int client) {
        return TCPClientHolder.getTCPClient(client).getDataProvider();
    }

    @Test
    public void playersOnlyListsTheUnseatedAndInvitesThroughTheServer() {
        int host = TestSupport.login("inviter", "secret");
        // The options wrapper carries the game type the server uses when it creates the table.
        MahjongTableOptions options = new MahjongTableOptions(new TableOptions());
        options.gameTableOptions.setGameType("hong_kong_mahjong");
        TCPClientHolder.getTCPClient(host).sendCreateTable(options);
        // Table creation answers asynchronously, so the test waits until the host's data provider
        // holds its table.
        TestSupport.await(() -> data(host).getMyTable() != null);
        int guest = TestSupport.login("guest", "secret");
        // Two players means the host's list now includes the guest who just logged in.
        TestSupport.await(() -> data(host).getPlayers().size() == 2);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra(BaseActivity.CUR_TCP_CLIENT_ID, host);
        intent.putExtra("intent_extra_table_id", data(host).getMyTable().getTid());
        intent.putExtra("intent_extra_allow_invites_button", true);
        intent.putExtra("intent_extra_players_only", true);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Players-only mode hides the chat lines.
        assertEquals(View.GONE, chat.findViewById(R.id.list_chat_lines).getVisibility());

        ListView players = (ListView) chat.findViewById(R.id.list_chat_players);
        // Only one row: the host, seated at its own table, is left out and the unseated guest
        // remains.
        assertEquals(1, players.getAdapter().getCount());
        View row = players.getAdapter().getView(0, null, players);
        assertEquals("guest", ((TextView) row.findViewById(R.id.text_chat_player_name)).getText().toString());
        row.findViewById(R.id.button_chat_invite).performClick();

        // the guest's client asks its user on the screen in front
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog invitation = ShadowAlertDialog.getLatestAlertDialog();
        // The invitation names the inviting player.
        assertTrue(shadowOf(invitation).getMessage().toString().contains(data(host).getCurrentPlayer().getName()));
        // The looper is idled again so callbacks posted by the dialog run before reset closes the
        // clients.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
