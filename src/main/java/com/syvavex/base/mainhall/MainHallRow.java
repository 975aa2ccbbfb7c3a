/*
 * Fills one table row from a BaseTable: its number, its match and ticket strings, and the names of
 * the seated players joined with commas. refresh then hides the tickets column in the ONLY_FREE
 * mode.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

/**
 * Plain main hall row of one table: number, match, tickets and the seated players' names.
 */
public class MainHallRow extends LinearLayout {

	private TextView tableIdLabel;
	private TextView matchLabel;
	private TextView ticketsLabel;
	private TextView playersLabel;

	public MainHallRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These child ids must be in the row's layout, or the labels stay null and setRowItem
		// fails.
		tableIdLabel = (TextView) findViewById(R.id.table_id);
		matchLabel = (TextView) findViewById(R.id.row_match);
		ticketsLabel = (TextView) findViewById(R.id.row_tickets);
		playersLabel = (TextView) findViewById(R.id.players_container);
	}

	public void setRowItem(BaseTable item) {
		tableIdLabel.setText(item.getTableNumber());
		matchLabel.setText(item.getMatchString());
		ticketsLabel.setText(item.getTicketString());
		StringBuilder players = new StringBuilder();
		// Seats are read in colour order and empty seats are skipped, so white "A" and blue "C"
		// with no other players give "A, C".
		for (Player player : new Player[] {item.getWhitePlayer(), item.getBlackPlayer(), item.getBluePlayer(), item.getRedPlayer()}) {
			if (player != null) {
				players.append(players.length() == 0 ? "" : ", ").append(player.getName());
			}
		}
		playersLabel.setText(players);
	}

	public void refresh() {
		ticketsLabel.setVisibility(Mode.getCurrentMode() == Mode.ONLY_FREE ? View.GONE : View.VISIBLE);
	}
}
