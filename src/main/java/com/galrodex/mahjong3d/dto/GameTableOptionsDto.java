/*
 * Wraps one TableOptionsDto in the field tableOptions, reached through Dto-suffixed accessors.
 */
package com.galrodex.mahjong3d.dto;

public class GameTableOptionsDto {
    private TableOptionsDto tableOptions;

    public TableOptionsDto getTableOptionsDto() {
        return tableOptions;
    }

    public void setTableOptionsDto(TableOptionsDto tableOptions) {
        this.tableOptions = tableOptions;
    }
}
