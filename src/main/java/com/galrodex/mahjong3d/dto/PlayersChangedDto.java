/*
 * Filled only through setters. The player list can also be read back and stays null until
 * setPlayers runs.
 */
package com.galrodex.mahjong3d.dto;

import java.util.List;

/**
 * The seated players of the table, sent to the engine as PLAYERS_CHANGED.
 */
public class PlayersChangedDto {
    private boolean pay;
    private int maxPlayers;
    private boolean botsAllowed;
    private List<PlayerChangedDto> players;

    public void setPay(boolean pay) {
        this.pay = pay;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public void setBotsAllowed(boolean botsAllowed) {
        this.botsAllowed = botsAllowed;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes by the caller show through.
     */
    public void setPlayers(List<PlayerChangedDto> players) {
        this.players = players;
    }

    public List<PlayerChangedDto> getPlayers() {
        return players;
    }
}
