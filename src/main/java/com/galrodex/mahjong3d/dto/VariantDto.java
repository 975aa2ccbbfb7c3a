package com.galrodex.mahjong3d.dto;

import java.util.List;

/**
 * One meld the player may choose; sent back unchanged as MELD_CHOOSED.
 */
public class VariantDto {
    private List<TileDto> tiles;

    public List<TileDto> getTiles() {
        return tiles;
    }
}
