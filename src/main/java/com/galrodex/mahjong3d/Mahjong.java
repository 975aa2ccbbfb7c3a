/*
 * Groups the game's enums: game types with numeric codes and title resources, tile styles with the
 * strings stored for them, the two table modes, and the claims the engine can pass on by itself.
 * AutoPass ties each claim to the game types that offer it and picks Riichi wording for titles
 * when the game is Riichi. AutoPass.convert turns the checked rows of the autopass adapter into
 * the DTO of option names sent to the engine.
 */
package com.galrodex.mahjong3d;

import android.content.Context;

import com.galrodex.mahjong3d.dto.AutoPassOptionsDto;
import com.galrodex.mahjong3d.game.autopass.AutoPassAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Mahjong {

    /**
     * val is the numeric code fromVal looks up; titleRes is the string resource for the type's
     * name.
     */
    public enum GameType {
        HONG_KONG_MAHJONG(1, R.string.game_type_hong_kong),
        RIICHI_MAHJONG(2, R.string.game_type_riichi),
        RED_MAHJONG(3, R.string.game_type_red);

        public final int val;
        public final int titleRes;

        GameType(int val, int titleRes) {
            this.val = val;
            this.titleRes = titleRes;
        }

        /**
         * Linear scan over the three constants. A code that matches none of them, such as 4,
         * returns null, so callers must check.
         */
        public static GameType fromVal(int val) {
            for (GameType gameType : values()) {
                if (gameType.val == val) {
                    return gameType;
                }
            }
            return null;
        }
    }

    /**
     * val is the string kept for the style, the same value the application stores as the default
     * tile set.
     */
    public enum TileStyle {
        MODERN("modern"),
        CLASSIC("classic"),
        CLASSIC_HINT("classic_hint");

        public final String val;

        TileStyle(String val) {
            this.val = val;
        }
    }

    public enum GameMode {
        GAME,
        WATCHER
    }

    /**
     * Claims the engine passes on by itself. Riichi games name the melds chi, pon and kan; the
     * two-player red game has no chow.
     */
    public enum AutoPass {
        CHOW(R.string.autopass_chow, R.string.autopass_chow_riichi, R.string.autopass_chow_button, R.string.autopass_chow_button_riichi,
                GameType.HONG_KONG_MAHJONG, GameType.RIICHI_MAHJONG),
        PUNG(R.string.autopass_pung, R.string.autopass_pung_riichi, R.string.autopass_pung_button, R.string.autopass_pung_button_riichi,
                GameType.HONG_KONG_MAHJONG, GameType.RIICHI_MAHJONG, GameType.RED_MAHJONG),
        KONG(R.string.autopass_kong, R.string.autopass_kong_riichi, R.string.autopass_kong_button, R.string.autopass_kong_button_riichi,
                GameType.HONG_KONG_MAHJONG, GameType.RIICHI_MAHJONG, GameType.RED_MAHJONG),
        /**
         * ALL passes the same resources twice because its wording does not change for Riichi.
         */
        ALL(R.string.autopass_all, R.string.autopass_all, R.string.autopass_all_button, R.string.autopass_all_button,
                GameType.HONG_KONG_MAHJONG, GameType.RIICHI_MAHJONG, GameType.RED_MAHJONG);

        private final int titleRes;
        private final int titleResRiichi;
        private final int buttonTitleRes;
        private final int buttonTitleResRiichi;
        /**
         * A fixed-size list backed by the constructor's varargs, used only for membership checks.
         */
        private final List<GameType> gameTypes;

        AutoPass(int titleRes, int titleResRiichi, int buttonTitleRes, int buttonTitleResRiichi, GameType... gameTypes) {
            this.titleRes = titleRes;
            this.titleResRiichi = titleResRiichi;
            this.buttonTitleRes = buttonTitleRes;
            this.buttonTitleResRiichi = buttonTitleResRiichi;
            this.gameTypes = Arrays.asList(gameTypes);
        }

        /**
         * Keeps declaration order. HONG_KONG_MAHJONG gives CHOW, PUNG, KONG, ALL, while
         * RED_MAHJONG gives PUNG, KONG, ALL. A null game type matches no list and gives an empty
         * result.
         */
        public static List<AutoPass> getListAutoPassBy(GameType gameType) {
            List<AutoPass> result = new ArrayList<>();
            for (AutoPass autoPass : values()) {
                if (autoPass.gameTypes.contains(gameType)) {
                    result.add(autoPass);
                }
            }
            return result;
        }

        /**
         * Only the checked options go to the engine, by name.
         */
        public static AutoPassOptionsDto convert(List<AutoPassAdapter.CheckableAutopass> checkableAutopasses) {
            // Unchecked rows are skipped, so an empty or all-unchecked input yields an empty
            // options list, never null. Entries are enum constant names such as "PUNG".
            List<String> options = new ArrayList<>();
            for (AutoPassAdapter.CheckableAutopass checkableAutopass : checkableAutopasses) {
                if (checkableAutopass.isChecked()) {
                    options.add(checkableAutopass.getAutoPass().name());
                }
            }
            AutoPassOptionsDto autoPassOptionsDto = new AutoPassOptionsDto();
            autoPassOptionsDto.setOptions(options);
            return autoPassOptionsDto;
        }

        /**
         * Only RIICHI_MAHJONG selects the Riichi resource. Hong Kong, red and a null type all use
         * titleRes.
         */
        public String getTitle(Context context, GameType gameType) {
            return context.getString(gameType == GameType.RIICHI_MAHJONG ? titleResRiichi : titleRes);
        }

        /**
         * Same choice as getTitle, but for the shorter button captions.
         */
        public String getButtonTitle(Context context, GameType gameType) {
            return context.getString(gameType == GameType.RIICHI_MAHJONG ? buttonTitleResRiichi : buttonTitleRes);
        }
    }
}
