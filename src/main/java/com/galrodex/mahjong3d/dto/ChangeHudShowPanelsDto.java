package com.galrodex.mahjong3d.dto;

import com.galrodex.mahjong3d.game.GameActivity;

/**
 * SHOW_PANEL: the server seat, its points and the screen side it is drawn on.
 */
public class ChangeHudShowPanelsDto extends ChangeHudDto {
    private int seat;
    private int score;
    private GameActivity.GameSeat position;

    public int getSeat() {
        return seat;
    }

    public int getScore() {
        return score;
    }

    public GameActivity.GameSeat getPosition() {
        return position;
    }
}
