/*
 * Carries four sound flags: mute, sound on the local player's move, sound on others' moves, and
 * discard voice. Each stays false until its setter runs.
 */
package com.galrodex.mahjong3d.dto;

public class ChangePreferencesDto {
    private boolean mute;
    private boolean soundOnMyMove;
    private boolean soundOnOthersMove;
    private boolean discardVoice;

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setSoundOnMyMove(boolean soundOnMyMove) {
        this.soundOnMyMove = soundOnMyMove;
    }

    public void setSoundOnOthersMove(boolean soundOnOthersMove) {
        this.soundOnOthersMove = soundOnOthersMove;
    }

    public void setDiscardVoice(boolean discardVoice) {
        this.discardVoice = discardVoice;
    }
}
