package com.galrodex.mahjong3d.dto;

/**
 * A status-message button the user clicked, sent to the engine as BUTTONS_CLICKED.
 */
public class ButtonClickedDto {
    private String action;

    public void setAction(String action) {
        this.action = action;
    }
}
