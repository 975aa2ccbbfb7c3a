package com.galrodex.mahjong3d.dto;

/**
 * The seat the engine looks from; 0 for a watcher.
 */
public class FocusPlayerChangedDto {
    private int seat;

    public void setSeat(int seat) {
        this.seat = seat;
    }
}
