/*
 * Feeds the main hall list with table rows first, then a single divider, then player rows.
 * getItemViewType picks the row kind for each position from the size of tables. getView builds or
 * reuses the matching view and binds the getItem result to it, using the mahjong layout with
 * per-seat views for tables. getViewTypeCount reports one more kind than the base adapter, so the
 * added table row kind gets its own recycling pool.
 */
package com.galrodex.mahjong3d.mainhall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.syvavex.base.chat.PlayerTableRow;
import com.syvavex.base.mainhall.MainHallAdapter;
import com.syvavex.base.mainhall.MainHallRow;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.galrodex.mahjong3d.R;
import com.sebbia.utils.DIPConvertor;

import java.util.Comparator;
import java.util.List;

public class MainHallAdpaterExtended extends MainHallAdapter {

    /**
     * View type id that getItemViewType returns for every position before the divider.
     */
    protected static final int CELL_TYPE_TABLE_EXTENDED = 2;
    private static final int MAHJONG_DEFAULT_PLAYERS_NUMBER = 4;

    public MainHallAdpaterExtended(List<BaseTable> tables, List<Player> players, Comparator<BaseTable> comparator, Comparator<Player> playerComparator) {
        super(tables, players, comparator, playerComparator);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        int type = getItemViewType(position);

        // -1: delimiter, 0: plain table row, 1: player row
        if (type == AdapterView.ITEM_VIEW_TYPE_IGNORE) {
            // The divider is built once, cached in delimeter and handed out for its position: a 2
            // dp gray strip spanning the list width.
            if (delimeter == null) {
                delimeter = new View(parent.getContext());
                delimeter.setBackgroundColor(0xFFAFAFAF);
                delimeter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, DIPConvertor.dptopx(2)));
            }

            return delimeter;
        }else if (type == 0) {
            MainHallRow mainHallRow;
            if (convertView != null) {
                mainHallRow = (MainHallRow) convertView;
            } else {
                inflater = LayoutInflater.from(parent.getContext());
                mainHallRow = (MainHallRow) inflater.inflate(R.layout.mainhall_row, parent, false);
            }

            mainHallRow.setRowItem((BaseTable) getItem(position));
            mainHallRow.refresh();
            row = mainHallRow;
        } else if(type == CELL_TYPE_TABLE_EXTENDED){

            MainHallRowMahjong mainHallRowMahjong;
            if (convertView != null) {
                // The list only passes back views of the same type, so convertView here is a
                // mahjong row. setRowItem then rebinds all its seats, and refresh updates the
                // tickets column.
                mainHallRowMahjong = (MainHallRowMahjong) convertView;
            } else {
                inflater = LayoutInflater.from(parent.getContext());
                mainHallRowMahjong = (MainHallRowMahjong) inflater.inflate(R.layout.mainhall_row_mahjong, parent, false);
            }

            mainHallRowMahjong.setRowItem((BaseTable) getItem(position));
            mainHallRowMahjong.refresh();
            row = mainHallRowMahjong;
        } else if (type == 1) {
            PlayerTableRow playerRow;
            if (convertView != null) {
                playerRow = (PlayerTableRow) convertView;
            } else {
                inflater = LayoutInflater.from(parent.getContext());
                playerRow = (PlayerTableRow) inflater.inflate(R.layout.chat_players_table_row_2, parent, false);
            }

            playerRow.setItem((Player) getItem(position));
            row = playerRow;
        } else {
            throw new RuntimeException("Unknown cell type: " + type);
        }
        return row;
    }

    /**
     * With 3 tables, positions 0 to 2 are mahjong table rows, 3 is the divider and 4 onward are
     * player rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == tables.size()) {
            // The ignored view type keeps the shared delimiter view out of the recycler.
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        } else if (position < tables.size()) {
            return CELL_TYPE_TABLE_EXTENDED;
        } else {
            return 1;
        }
    }

    /**
     * Adds the mahjong table type to the base adapter's count; every type getItemViewType returns,
     * except the ignored one, has to fit below this count.
     */
    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

}
