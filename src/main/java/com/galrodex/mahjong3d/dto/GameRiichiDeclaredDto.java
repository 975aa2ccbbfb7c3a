package com.galrodex.mahjong3d.dto;

import com.galrodex.mahjong3d.game.GameActivity;

/**
 * Screen sides of every player who has declared riichi.
 */
public class GameRiichiDeclaredDto {
    private GameActivity.GameSeat[] positions;

    public GameActivity.GameSeat[] getPositions() {
        return positions;
    }
}
