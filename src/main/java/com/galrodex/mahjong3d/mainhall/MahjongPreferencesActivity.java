/*
 * Preferences screen that adds nothing to the base onCreate, plus static helpers for the tile
 * style. The default style depends on the localized "locale" string resource, and getTileStyle
 * reads the "tile_set" preference, falling back to that default's val, then maps the upper-cased
 * string to a HandView.TileStyle.
 */
package com.galrodex.mahjong3d.mainhall;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.syvavex.base.mainhall.PreferencesActivity;
import com.galrodex.mahjong3d.Mahjong;
import com.galrodex.mahjong3d.MahjongApplication;
import com.galrodex.mahjong3d.R;
import com.galrodex.mahjong3d.view.HandView;

import java.util.Locale;

public class MahjongPreferencesActivity extends PreferencesActivity {

    public static final String KEY_TILE_SET = "tile_set";

    public static final String KEY_FLOAT_CHAT_MESSAGES = "disallowFloatingChatMessagesPref";

    public static final Mahjong.TileStyle DEFAULT_TILE_STYLE = Mahjong.TileStyle.CLASSIC_HINT;
    public static final Mahjong.TileStyle DEFAULT_TILE_STYLE_ASIA = Mahjong.TileStyle.CLASSIC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns CLASSIC only for the "ja" and "zh-CN" locale strings; any other value, including an
     * empty one, gives CLASSIC_HINT.
     */
    public static Mahjong.TileStyle getDefaultTileStyle() {
        String locale = MahjongApplication.getInstance().getString(R.string.locale);
        if (!TextUtils.isEmpty(locale)) {
            if (locale.equals("ja") || locale.equals("zh-CN")) {
                return DEFAULT_TILE_STYLE_ASIA;
            }
        }
        return DEFAULT_TILE_STYLE;
    }

    /**
     * The HandView style of the "tile_set" preference, or of the default tile style.
     */
    public static HandView.TileStyle getTileStyle(Context context) {
        // Locale.ENGLISH keeps the upper-casing independent of the device locale; valueOf throws
        // IllegalArgumentException if the stored or default string is not a HandView.TileStyle
        // name.
        return HandView.TileStyle.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_TILE_SET, getDefaultTileStyle().val).toUpperCase(Locale.ENGLISH));
    }
}
