package com.galrodex.mahjong3d.dto;

import com.galrodex.mahjong3d.Mahjong;
import java.util.List;

/**
 * End of a game or deal: whether to show the results, the winner's seat (null for a draw), each seat's points and the winning hand.
 */
public class GameEndDto {
    private boolean display;
    private Mahjong.GameType gameType;
    private Integer winnerSeat;
    private List<PlayerResult> players;
    private String[][] hand;

    public boolean isDisplay() {
        return display;
    }

    public void setGameType(Mahjong.GameType gameType) {
        this.gameType = gameType;
    }

    public Mahjong.GameType getGameType() {
        return gameType;
    }

    public Integer getWinnerSeat() {
        return winnerSeat;
    }

    public List<PlayerResult> getPlayers() {
        return players;
    }

    public String[][] getHand() {
        return hand;
    }

    public static class PlayerResult {
        private int seat;
        private int points;

        public int getSeat() {
            return seat;
        }

        public int getPoints() {
            return points;
        }
    }
}
