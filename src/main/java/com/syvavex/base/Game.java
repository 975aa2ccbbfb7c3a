package com.syvavex.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.game.BaseGameState;
import com.syvavex.base.game.GameMenu;
import com.syvavex.base.game.ReconnectionView;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;

/**
 * The base game screen. It holds the table where the current player of this screen's TCP client
 * is seated and the game state of that table (the subclass takes both when it resumes), and offers
 * the in-game menu, leaving the table, reconnecting and the table's chat.
 */
public abstract class Game extends BaseActivity {
	protected BaseTable table;
	protected BaseGameState state;
	protected GameMenu menu;
	/**
	 * Set by the subclass from its layout; it shows itself while a player is disconnected.
	 */
	protected ReconnectionView reconnectionView;

	/**
	 * @return the layout set as content view, or 0 if the subclass sets its own
	 */
	protected abstract int getLayout();

	protected abstract int getMenuColumnsCount();

	protected abstract View getLayoutRootElement();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getLayout() != 0) {
			setContentView(getLayout());
		}
		onCreateMenu();
	}

	protected BaseGameState getState() {
		return state;
	}

	protected BaseTable getTable() {
		return table;
	}

	/**
	 * Creates the menu; subclasses add their buttons after calling super.
	 */
	protected void onCreateMenu() {
		menu = new GameMenu(this, new GameMenu.OnItemClickListener() {
			@Override
			public void onItemClick(int id) {
				onMenuItemClick(id);
			}
		});
	}

	/**
	 * Called each time before the menu shows; subclasses set the visibility of their buttons.
	 */
	protected void onUpdateMenu() {
	}

	/**
	 * A menu button was clicked (the menu is already closed). The base menu has no buttons of its
	 * own.
	 */
	public void onMenuItemClick(int itemId) {
	}

	/**
	 * The Menu key shows the in-game menu.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showMenu() {
		onUpdateMenu();
		menu.show(getMenuColumnsCount());
	}

	/**
	 * Asks whether to leave; on yes the player leaves the table on the server and the main hall
	 * shows.
	 */
	public void showExitDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.game_exit_question)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (table != null) {
							TCPClientHolder.getTCPClient(currentTcpClient).sendLeaveTable(table.getTid());
						}
						Intent intent = new Intent(Game.this, MainHallActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						finish();
					}
				})
				.create().show();
	}

	/**
	 * Reconnects the TCP client; once the server has sent the tables again, the table is taken
	 * anew and the progress of a running game is asked for.
	 */
	public void reconnect() {
		final TCPClient client = TCPClientHolder.getTCPClient(currentTcpClient);
		client.getDataProvider().addOnDataChangedListener(new DataProvider.OnDataChangedListener() {
			@Override
			public void onPlayersChanged() {
			}

			@Override
			public void onTablesChanged() {
				client.getDataProvider().removeOnDataChangedListener(this);
				table = client.getDataProvider().getMyTable();
				if (table != null && table.isGameInProgress()) {
					client.sendGetGameProgress(table.getTid());
				}
			}

			@Override
			public void onMyTableChanged(BaseTable myTableOrNull) {
			}
		});
		client.reconnect();
	}

	/**
	 * Opens the chat of the table.
	 */
	public void onChatButtonClick(View view) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("intent_extra_table_id", table.getTid());
		intent.putExtra("intent_extra_allow_invites_button", false);
		intent.putExtra("intent_extra_players_only", false);
		startActivity(intent);
	}
}
