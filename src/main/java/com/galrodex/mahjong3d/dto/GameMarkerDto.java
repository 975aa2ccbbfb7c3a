package com.galrodex.mahjong3d.dto;

/**
 * A named point of the 3D scene; x and y are fractions of the screen width and height.
 */
public class GameMarkerDto {
    private String marker;
    private float x;
    private float y;

    public String getMarker() {
        return marker;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
