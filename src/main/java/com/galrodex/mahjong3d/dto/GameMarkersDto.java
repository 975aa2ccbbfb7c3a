/*
 * The GAME_MARKERS payload: the list of named scene points.
 */
package com.galrodex.mahjong3d.dto;

import java.util.List;

public class GameMarkersDto {
    private List<GameMarkerDto> markers;

    public List<GameMarkerDto> getGameMarkerDtoList() {
        return markers;
    }
}
