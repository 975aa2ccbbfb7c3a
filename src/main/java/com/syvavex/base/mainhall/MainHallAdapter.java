/*
 * Backs the main hall ListView with two sorted copies, tables then players, with a single
 * delimiter position between them. setItems and setComparator refill or reorder the copies and
 * notify the list. getItem, getItemViewType and getView map each position to a table, the
 * delimiter or a player by comparing it with the table count.
 */
package com.syvavex.base.mainhall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.sebbia.utils.DIPConvertor;
import com.syvavex.base.R;
import com.syvavex.base.chat.PlayerTableRow;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The main hall list: the tables in the header's order, one delimiter, then the players.
 * View types: -1 delimiter, 0 table row, 1 player row.
 */
public class MainHallAdapter extends BaseAdapter {

	protected List<BaseTable> tables = new ArrayList<BaseTable>();
	protected List<Player> players = new ArrayList<Player>();
	protected Comparator<BaseTable> comparator;
	protected Comparator<Player> playerComparator;
	/** The one delimiter view, built on first use. */
	protected View delimeter;
	protected LayoutInflater inflater;

	public MainHallAdapter(List<BaseTable> tables, List<Player> players, Comparator<BaseTable> comparator, Comparator<Player> playerComparator) {
		this.comparator = comparator;
		this.playerComparator = playerComparator;
		setItems(tables, players);
	}

	/** Takes the server's current lists and sorts them. */
	public void setItems(List<BaseTable> tables, List<Player> players) {
		// Copies the lists so that sorting reorders only these copies and not the caller's lists.
		this.tables.clear();
		this.tables.addAll(tables);
		this.players.clear();
		this.players.addAll(players);
		sort();
	}

	/** Sorts the tables in a new order. */
	public void setComparator(Comparator<BaseTable> comparator) {
		this.comparator = comparator;
		sort();
	}

	private void sort() {
		if (comparator != null) {
			Collections.sort(tables, comparator);
		}
		if (playerComparator != null) {
			Collections.sort(players, playerComparator);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Adds one position for the delimiter, so empty lists still give a count of 1.
		return tables.size() + 1 + players.size();
	}

	/** A table, null for the delimiter, or a player. */
	@Override
	public Object getItem(int position) {
		if (position < tables.size()) {
			return tables.get(position);
		} else if (position == tables.size()) {
			return null;
		}
		// Example with 3 tables and 2 players: positions 0 to 2 are tables and 3 is the delimiter,
		// so position 5 maps to players.get(5 - 3 - 1), the second player.
		return players.get(position - tables.size() - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == tables.size()) {
			// ITEM_VIEW_TYPE_IGNORE keeps the ListView from recycling the delimiter, so the one
			// shared view can be returned every time; getViewTypeCount counts only the two row
			// types.
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
		return position < tables.size() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == AdapterView.ITEM_VIEW_TYPE_IGNORE) {
			if (delimeter == null) {
				delimeter = new View(parent.getContext());
				delimeter.setBackgroundColor(0xFFAFAFAF);
				delimeter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(2)));
			}
			return delimeter;
		}
		inflater = LayoutInflater.from(parent.getContext());
		if (type == 0) {
			// A non-null convertView was recycled from a view of the same type, so the cast
			// matches the row kind.
			MainHallRow row = convertView != null ? (MainHallRow) convertView : (MainHallRow) inflater.inflate(R.layout.mainhall_row, parent, false);
			row.setRowItem((BaseTable) getItem(position));
			// Applies the current mode to the row's tickets label.
			row.refresh();
			return row;
		}
		PlayerTableRow playerRow = convertView != null ? (PlayerTableRow) convertView : (PlayerTableRow) inflater.inflate(R.layout.chat_players_table_row_2, parent, false);
		playerRow.setItem((Player) getItem(position));
		return playerRow;
	}
}
