/*
 * List adapter that draws each autopass option as a checkbox row. Each row takes its title from
 * the option together with the game type given to the adapter, and its checked state from the
 * wrapper item. The adapter only reads the checked state; code that owns the list changes it and
 * then calls notifyDataSetChanged.
 */
package com.galrodex.mahjong3d.game.autopass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.galrodex.mahjong3d.Mahjong;
import com.galrodex.mahjong3d.R;

import java.io.Serializable;
import java.util.List;

/**
 * One checkable row per autopass option, titled as the game type names it.
 */
public class AutoPassAdapter extends ArrayAdapter<AutoPassAdapter.CheckableAutopass> {

    private final Mahjong.GameType gameType;

    public AutoPassAdapter(Context context, Mahjong.GameType gameType, List<CheckableAutopass> items) {
        super(context, R.layout.autopass_item, items);
        this.gameType = gameType;
    }

    /**
     * Recycled rows keep the old row's text and check state, so both are set on every call, not
     * only when a row is inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.autopass_item, parent, false);
        }
        CheckableAutopass item = getItem(position);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_autopass);
        checkBox.setText(item.getAutoPass().getTitle(getContext(), gameType));
        checkBox.setChecked(item.isChecked());
        return convertView;
    }

    /**
     * Serializable so a list of these can be stored in fragment arguments; checked starts as
     * false.
     */
    public static class CheckableAutopass implements Serializable {
        private final Mahjong.AutoPass autoPass;
        private boolean checked;

        public CheckableAutopass(Mahjong.AutoPass autoPass) {
            this.autoPass = autoPass;
        }

        public Mahjong.AutoPass getAutoPass() {
            return autoPass;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
