package com.galrodex.mahjong3d.dto;

/**
 * Dora indicator tiles, as HandView tile codes.
 */
public class GameDoraChangedDto {
    private String[] tiles;

    public String[] getTiles() {
        return tiles;
    }
}
