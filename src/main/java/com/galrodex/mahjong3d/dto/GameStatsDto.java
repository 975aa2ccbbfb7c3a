/*
 * EventManager fills this with Gson from GAME_STATS_CHANGED events; the setters also let code
 * build one directly.
 */
package com.galrodex.mahjong3d.dto;

/**
 * Round information: prevailing wind, dealer seats (null when unknown), round, deals, riichi sticks and counter.
 */
public class GameStatsDto {
    private String wind;
    /**
     * Integer rather than int, so a dealer seat missing from the JSON stays null instead of
     * reading as seat 0.
     */
    private Integer dealerSeat;
    private Integer firstDealerSeat;
    private int roundNumber;
    private int dealsCount;
    /**
     * Has a getter but no setter, so it keeps the parsed value, or 0 when built directly.
     */
    private int riichi;
    private int counter;

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getWind() {
        return wind;
    }

    public void setDealerSeat(Integer dealerSeat) {
        this.dealerSeat = dealerSeat;
    }

    public Integer getDealerSeat() {
        return dealerSeat;
    }

    public void setFirstDealerSeat(Integer firstDealerSeat) {
        this.firstDealerSeat = firstDealerSeat;
    }

    public Integer getFirstDealerSeat() {
        return firstDealerSeat;
    }

    public void setRoundNumber(int roundNumber) {
        this.roundNumber = roundNumber;
    }

    public int getRoundNumber() {
        return roundNumber;
    }

    public void setDealsCount(int dealsCount) {
        this.dealsCount = dealsCount;
    }

    public int getDealsCount() {
        return dealsCount;
    }

    public int getRiichi() {
        return riichi;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public int getCounter() {
        return counter;
    }
}
