package com.galrodex.mahjong3d.dto;

/**
 * Screen width divided by height.
 */
public class GameAspectDto {
    private float aspectRatio;

    public GameAspectDto(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
