package com.galrodex.mahjong3d.dto;

/**
 * Graphic settings: the tile set (the "tile_set" preference) and the projection.
 */
public class GameSettingsDto {
    private String set;
    private GameProjection gameProjection;

    public void setSet(String set) {
        this.set = set;
    }

    public void setGameProjection(GameProjection gameProjection) {
        this.gameProjection = gameProjection;
    }

    public enum GameProjection {
        PROJECTION_2D,
        PROJECTION_3D
    }
}
