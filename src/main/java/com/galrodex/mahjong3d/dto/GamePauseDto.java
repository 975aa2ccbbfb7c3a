/*
 * Holds one pause flag, set only through the constructor.
 */
package com.galrodex.mahjong3d.dto;

public class GamePauseDto {
    private boolean pause;

    public GamePauseDto(boolean pause) {
        this.pause = pause;
    }
}
