/*
 * One seated player inside PlayersChangedDto: the seat number and a gender string.
 */
package com.galrodex.mahjong3d.dto;

public class PlayerChangedDto {
    private int seat;
    private String gender;

    public void setSeat(int seat) {
        this.seat = seat;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
