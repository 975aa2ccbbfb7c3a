package com.galrodex.mahjong3d.dto;

import java.util.List;

/**
 * SHOW_DIALOG: opens (display) or closes a dialog; title is a string resource name.
 */
public class ChangeHudShowDialogDto extends ChangeHudDto {
    private boolean display;
    private DialogType type;
    private List<VariantDto> variants;
    private String title;

    public boolean isDisplay() {
        return display;
    }

    public DialogType getType() {
        return type;
    }

    public List<VariantDto> getVariants() {
        return variants;
    }

    public String getTitle() {
        return title;
    }

    public enum DialogType {
        SELECT_MELD
    }
}
