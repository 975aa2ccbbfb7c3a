package com.galrodex.mahjong3d.dto;

/**
 * STATUS_MESSAGE: a string resource name or raw text; [ACTION] tokens become buttons.
 */
public class ChangeHudShowMessageDto extends ChangeHudDto {
    private String message;

    public String getMessage() {
        return message;
    }
}
