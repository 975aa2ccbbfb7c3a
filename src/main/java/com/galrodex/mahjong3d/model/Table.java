/*
 * A table of the mahjong server list. It adds a check for paid tables and a multi-line summary of
 * the table's rules, built from its MahjongTableOptions and localized with the application
 * context. Which lines appear depends on the game type.
 */
package com.galrodex.mahjong3d.model;

import android.content.Context;

import com.galrodex.mahjong3d.Mahjong;
import com.galrodex.mahjong3d.R;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.BaseTable;

/**
 * A mahjong table of the main hall and of the game screen. Its options are MahjongTableOptions.
 */
public class Table extends BaseTable {

    public Table(int tid, int tcpConnection) {
        super(tid, tcpConnection);
    }

    /** A ticket (paid) table costs something to join. */
    public boolean isTicketGame() {
        // Any cost above zero marks a paid table; zero or less does not.
        return getOpt().cost > 0;
    }

    /**
     * The table's rules, one per line: game type, players, rounds or points, minimum points,
     * flowers and time per move.
     */
    public String getMatchStringLong() {
        // Uses the application context, so the summary can be built without an Activity.
        Context context = BaseApplication.getInstance();
        // The options must be MahjongTableOptions; any other TableOptions subclass makes this cast
        // throw.
        MahjongTableOptions opt = (MahjongTableOptions) getOpt();
        Mahjong.GameType gameType = opt.getGameType();

        StringBuilder sb = new StringBuilder(context.getString(gameType.titleRes));
        sb.append('\n').append(context.getString(R.string.create_table_game_type_red_mahjong_players_title)).append(": ").append(opt.getPlayersNumber());
        // Red mahjong is summarized by its maximum points, and the plural form follows the number,
        // for example 1 versus 5 points.
        if (gameType == Mahjong.GameType.RED_MAHJONG) {
            sb.append('\n').append(context.getString(R.string.create_table_points_title)).append(": ")
                    .append(context.getResources().getQuantityString(R.plurals.create_table_points_plural, opt.maxPoints, opt.maxPoints));
        } else {
            int rounds = opt.gameTableOptions.getRoundsNumber();
            // A rounds value of 0 prints the one-deal text instead of "0 rounds"; for example, 2
            // prints the plural form with 2.
            sb.append('\n').append(context.getString(R.string.create_table_rounds_title)).append(": ")
                    .append(rounds == 0 ? context.getString(R.string.create_table_one_deal) : context.getResources().getQuantityString(R.plurals.create_table_rounds_plural, rounds, rounds));
        }
        // Riichi games get no minimum-points line.
        if (gameType != Mahjong.GameType.RIICHI_MAHJONG) {
            sb.append('\n').append(context.getString(R.string.create_table_game_type_hongkong_min_points_mahjong_title)).append(": ").append(opt.minPoints);
        }
        if (gameType == Mahjong.GameType.HONG_KONG_MAHJONG) {
            // Only an explicit false prints "no"; a null setting prints "yes", which matches the
            // 144-tile count MahjongTableOptions gives.
            sb.append('\n').append(context.getString(R.string.create_table_game_type_hongkong_use_flowers_title)).append(": ")
                    .append(context.getString(Boolean.FALSE.equals(opt.gameTableOptions.isUseFlowers()) ? R.string.no : R.string.yes));
        }
        // The time per move is printed as stored, followed by the seconds postfix.
        sb.append('\n').append(context.getString(R.string.create_table_time_per_move_title)).append(": ")
                .append(opt.timePerMove).append(' ').append(context.getString(R.string.table_options_time_per_move_sec_postfix));
        return sb.toString();
    }
}
