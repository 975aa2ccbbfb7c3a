package com.galrodex.mahjong3d.dto;

/**
 * Whether the engine shows its start control, and whether the local player owns the table.
 */
public class NeedStartReceivedDto {
    private boolean show;
    private boolean owner;

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }
}
