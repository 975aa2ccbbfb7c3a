package com.galrodex.mahjong3d.dto;

/**
 * One tile of a meld variant, as a HandView tile code such as "B4".
 */
public class TileDto {
    private String tile;

    public String getTile() {
        return tile;
    }
}
