package com.galrodex.mahjong3d.model;

import com.galrodex.mahjong3d.Mahjong;
import com.galrodex.mahjong3d.mainhall.GameTableOptions;
import com.syvavex.base.model.TableOptions;

import java.util.Locale;

/**
 * Table options of a mahjong table: the base options plus the mahjong game options. Travels to
 * the server as Gson JSON and as a Serializable intent extra.
 */
public class MahjongTableOptions extends TableOptions {

    private static final int DEFAULT_PLAYERS_NUMBER = 4;
    /** Red mahjong is played by two unless set otherwise (the create-table screen's default). */
    private static final int RED_DEFAULT_PLAYERS_NUMBER = 2;

    public GameTableOptions gameTableOptions = new GameTableOptions();

    /** For Gson. */
    public MahjongTableOptions() {
    }

    /** Copies the base options. */
    public MahjongTableOptions(TableOptions tableOptions) {
        cost = tableOptions.cost;
        inviteOnly = tableOptions.inviteOnly;
        timePerMove = tableOptions.timePerMove;
        minPoints = tableOptions.minPoints;
        maxPoints = tableOptions.maxPoints;
        rated = tableOptions.rated;
    }

    Mahjong.GameType getGameType() {
        return Mahjong.GameType.valueOf(gameTableOptions.getGameType().toUpperCase(Locale.US));
    }

    /**
     * Seat count of the table: the game options' players number when set, else the game type's
     * (4 for Hong Kong and Riichi, 2 for Red).
     */
    public int getPlayersNumber() {
        if (gameTableOptions.getPlayersNumber() != null) {
            return gameTableOptions.getPlayersNumber();
        }
        return getGameType() == Mahjong.GameType.RED_MAHJONG ? RED_DEFAULT_PLAYERS_NUMBER : DEFAULT_PLAYERS_NUMBER;
    }

    /**
     * Tiles in the wall at the start. Chosen plain standard counts: 136 tiles (suits, winds,
     * dragons); Hong Kong adds 8 flowers and seasons (144) unless flowers are off; Riichi has
     * none (136); Red adds one set of 4 flowers per flowers setting (0, 1 or 2 sets: 136, 140, 144).
     */
    public int getGameTilesCount() {
        switch (getGameType()) {
            case HONG_KONG_MAHJONG:
                return Boolean.FALSE.equals(gameTableOptions.isUseFlowers()) ? 136 : 144;
            case RED_MAHJONG:
                return 136 + 4 * (gameTableOptions.getFlowers() == null ? 0 : gameTableOptions.getFlowers());
            default:
                return 136;
        }
    }
}
