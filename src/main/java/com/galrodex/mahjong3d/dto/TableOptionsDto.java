/*
 * Table settings written only through setters, with no getters: game type, time per move, player
 * and tile counts, and whether the local user plays or watches.
 */
package com.galrodex.mahjong3d.dto;

import com.galrodex.mahjong3d.Mahjong;

public class TableOptionsDto {
    /**
     * A plain String, not Mahjong.GameType, so any text the caller sets is carried unchanged.
     */
    private String gameType;
    private int timePerMove;
    private int maxPlayers;
    private int tilesCount;
    private Mahjong.GameMode gameMode;

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public void setTimePerMove(int timePerMove) {
        this.timePerMove = timePerMove;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public void setTilesCount(int tilesCount) {
        this.tilesCount = tilesCount;
    }

    public void setGameMode(Mahjong.GameMode gameMode) {
        this.gameMode = gameMode;
    }
}
