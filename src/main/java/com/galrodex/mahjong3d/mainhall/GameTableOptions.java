/*
 * Serializable holder of per-game table settings with plain getters and setters. The boxed fields
 * useFlowers, playersNumber and flowers can hold null, which CreateTableActivity stores as
 * playersNumber for Hong Kong and Riichi; the primitive fields default to false and 0.
 */
package com.galrodex.mahjong3d.mainhall;

import java.io.Serializable;

public class GameTableOptions implements Serializable {
    /**
     * Lower-case enum name of the game type as stored by CreateTableActivity.
     */
    private String gameType;
    private boolean allowBots;
    private byte roundsNumber;
    private Boolean useFlowers;
    /**
     * Boxed so null can be stored; callers that compare it with an int unbox it and need a
     * non-null value.
     */
    private Byte playersNumber;
    private Byte flowers;

    public String getGameType() {
        return gameType;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public boolean isAllowBots() {
        return allowBots;
    }

    public void setAllowBots(boolean allowBots) {
        this.allowBots = allowBots;
    }

    public byte getRoundsNumber() {
        return roundsNumber;
    }

    public void setRoundsNumber(byte roundsNumber) {
        this.roundsNumber = roundsNumber;
    }

    public Boolean isUseFlowers() {
        return useFlowers;
    }

    public void setUseFlowers(Boolean useFlowers) {
        this.useFlowers = useFlowers;
    }

    public Byte getPlayersNumber() {
        return playersNumber;
    }

    public void setPlayersNumber(Byte playersNumber) {
        this.playersNumber = playersNumber;
    }

    public Byte getFlowers() {
        return flowers;
    }

    public void setFlowers(Byte flowers) {
        this.flowers = flowers;
    }

    @Override
    public String toString() {
        // Lists every field, with gameType in quotes and boxed fields printed as "null" when
        // unset.
        return "GameTableOptions{" +
                "gameType='" + gameType + '\'' +
                ", allowBots=" + allowBots +
                ", roundsNumber=" + roundsNumber +
                ", useFlowers=" + useFlowers +
                ", playersNumber=" + playersNumber +
                ", flowers=" + flowers +
                '}';
    }
}
