package com.galrodex.mahjong3d.dto;

/**
 * HIDE_ALL: hide (true) or show again (false) the player panels.
 */
public class ChangeHudHideAllDto extends ChangeHudDto {
    private boolean hide;

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isHide() {
        return hide;
    }
}
