package com.galrodex.mahjong3d.dto;

import java.util.List;

/**
 * Autopass choices sent to the engine (AUTOPASS): the names of the checked Mahjong.AutoPass options.
 */
public class AutoPassOptionsDto {
    private List<String> options;

    public void setOptions(List<String> options) {
        this.options = options;
    }
}
