package com.galrodex.mahjong3d.dto;

/**
 * Common part of every HUD event from the engine: action is an EventManager.HUDAction value.
 */
public class ChangeHudDto {
    private int action;

    public int getAction() {
        return action;
    }
}
