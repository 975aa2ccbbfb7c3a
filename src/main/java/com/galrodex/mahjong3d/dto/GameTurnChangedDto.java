/*
 * The GAME_TURN_CHANGED payload: the screen side that now has the turn.
 */
package com.galrodex.mahjong3d.dto;

import com.galrodex.mahjong3d.game.GameActivity;

public class GameTurnChangedDto {
    private GameActivity.GameSeat position;

    public GameActivity.GameSeat getPosition() {
        return position;
    }
}
