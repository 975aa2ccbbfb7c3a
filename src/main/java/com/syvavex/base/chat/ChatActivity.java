/*
 * Opens for the table id given in the intent and fills a list adapter with the table's chat lines
 * so far. It then listens to the table for new lines and sends typed text through this screen's
 * TCP client. When invites are allowed, a second adapter holds the other players and is refilled
 * whenever the table's or the data provider's players change. Both listeners are added only after
 * the table is found, and onDestroy removes them.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.OnTableChangedListener;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;

import java.util.ArrayList;

/**
 * The chat of one table: the lines the server relays for it and a field to write to it. With
 * EXTRA_ALLOW_INVITES it also lists the players who are not seated there, each with a button that
 * invites them; EXTRA_PLAYERS_ONLY shows just that list.
 */
public class ChatActivity extends BaseActivity {
	public static final String EXTRA_TABLE_ID = "intent_extra_table_id";
	public static final String EXTRA_ALLOW_INVITES = "intent_extra_allow_invites_button";
	public static final String EXTRA_PLAYERS_ONLY = "intent_extra_players_only";

	private int tid;
	private BaseTable table;
	private DataProvider dataProvider;
	private ArrayAdapter<String> linesAdapter;
	private PlayersAdapter playersAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);

		// A missing id gives -1, and getTable is asked for that. If getTable gives null, the check
		// below ends the screen.
		tid = getIntent().getIntExtra(EXTRA_TABLE_ID, -1);
		boolean allowInvites = getIntent().getBooleanExtra(EXTRA_ALLOW_INVITES, false);
		boolean playersOnly = getIntent().getBooleanExtra(EXTRA_PLAYERS_ONLY, false);

		dataProvider = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();
		table = dataProvider.getTable(tid);
		// The table is gone (or this client never saw it), so there is no chat to show.
		if (table == null) {
			finish();
			return;
		}

		linesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		// The lines the table already holds are copied first, and the listener is added after.
		// Lines arriving later reach the adapter through onChatMessageReceived.
		for (ChatLine line : table.getChatLines()) {
			linesAdapter.add(format(line));
		}
		((ListView) findViewById(R.id.list_chat_lines)).setAdapter(linesAdapter);
		table.addOnTableChangedListener(tableListener);

		findViewById(R.id.button_chat_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edit = (EditText) findViewById(R.id.edit_chat_message);
				// Text that is empty after trimming is not sent, and the field keeps what was
				// typed.
				String text = edit.getText().toString().trim();
				if (text.length() > 0) {
					TCPClientHolder.getTCPClient(currentTcpClient).sendChat(tid, text);
					edit.setText("");
				}
			}
		});

		// playersOnly hides the lines and the input but not the player list, which depends only on
		// allowInvites. With playersOnly and no invites, both lists are hidden.
		if (playersOnly) {
			findViewById(R.id.list_chat_lines).setVisibility(View.GONE);
			findViewById(R.id.layout_chat_input).setVisibility(View.GONE);
		}
		if (allowInvites) {
			playersAdapter = new PlayersAdapter(this);
			((ListView) findViewById(R.id.list_chat_players)).setAdapter(playersAdapter);
			refreshPlayers();
			dataProvider.addOnDataChangedListener(dataListener);
		} else {
			findViewById(R.id.list_chat_players).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// table is null only when onCreate ended early, and then neither listener was added. The
		// data listener is removed whether or not allowInvites added it.
		if (table != null) {
			table.removeOnTableChangedListener(tableListener);
			dataProvider.removeOnDataChangedListener(dataListener);
		}
		super.onDestroy();
	}

	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}

	/**
	 * A sender name "x" with text "hi" gives "x: hi". A pid of 0 still counts as a sender.
	 */
	private static String format(ChatLine line) {
		// Lines that no player sent (negative pid) have no sender to show.
		return line.getSenderPid() >= 0 ? line.getSenderName() + ": " + line.getText() : line.getText();
	}

	/**
	 * Everybody but the current player and those already seated at the table.
	 */
	private void refreshPlayers() {
		Player me = dataProvider.getCurrentPlayer();
		playersAdapter.clear();
		for (Player player : dataProvider.getPlayers()) {
			// Players are compared with the current player by identity. Bots and anyone whose
			// getSeat for this table is not -1 are left out. The adapter is cleared first, so each
			// call rebuilds the whole list.
			if (player != me && !player.isBotPlayer() && player.getSeat(table) == -1) {
				playersAdapter.add(player);
			}
		}
	}

	private final OnTableChangedListener tableListener = new OnTableChangedListener() {
		@Override
		public void onPlayersChanged() {
			// The player list exists only with allowInvites, so player changes at the table are
			// ignored otherwise.
			if (playersAdapter != null) {
				refreshPlayers();
			}
		}

		@Override
		public void onOptionsChanged() {
		}

		@Override
		public void onPlayersSwap() {
		}

		@Override
		public void onChatMessageReceived(ChatLine chatLine) {
			linesAdapter.add(format(chatLine));
		}
	};

	private final DataProvider.OnDataChangedListener dataListener = new DataProvider.OnDataChangedListener() {
		@Override
		public void onPlayersChanged() {
			refreshPlayers();
		}

		@Override
		public void onTablesChanged() {
		}

		@Override
		public void onMyTableChanged(BaseTable myTableOrNull) {
		}
	};

	private class PlayersAdapter extends ArrayAdapter<Player> {
		PlayersAdapter(Context context) {
			super(context, R.layout.chat_invite_item, new ArrayList<Player>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_invite_item, parent, false);
			}
			// Views are reused, so the click listener is set again on each bind. It invites the
			// player now shown in the row, not the one the view first showed.
			final Player player = getItem(position);
			((TextView) convertView.findViewById(R.id.text_chat_player_name)).setText(player.getName());
			convertView.findViewById(R.id.button_chat_invite).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The invite carries the player's pid and this table's id. The toast only
					// reports that the invite was sent.
					TCPClientHolder.getTCPClient(currentTcpClient).sendInvite(player.getPid(), tid);
					Toast.makeText(ChatActivity.this, getString(R.string.chat_invite_sent, player.getName()), Toast.LENGTH_SHORT).show();
				}
			});
			return convertView;
		}
	}
}
