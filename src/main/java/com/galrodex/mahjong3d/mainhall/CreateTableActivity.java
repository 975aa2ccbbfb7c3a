/*
 * Builds the Mahjong create-table screen on top of the base activity by seeding Mahjong defaults,
 * adding a bots toggle and a game-type selector, and replacing the time-per-move choices. Every
 * selector listener writes straight into the one MahjongTableOptions object returned by
 * getCurrentTableOptions(), so the screen edits that object in place. Picking a different game
 * type resets the type-specific option fields, detaches the other types' extra selectors and adds
 * the new type's selectors. currentGameType records which set of extra selectors is on screen. The
 * terms checkbox ties the fee, the rated flag and bots to a completed registration.
 */
package com.galrodex.mahjong3d.mainhall;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.createtable.BaseCreateTableActivity;
import com.syvavex.base.mainhall.createtable.BooleanValueSelectorView;
import com.syvavex.base.mainhall.createtable.IntegerValueSelectorView;
import com.syvavex.base.mainhall.createtable.NamedBoolean;
import com.syvavex.base.mainhall.createtable.NamedInteger;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.TableOptions;
import com.galrodex.mahjong3d.Mahjong;
import com.galrodex.mahjong3d.R;
import com.galrodex.mahjong3d.model.MahjongTableOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreateTableActivity extends BaseCreateTableActivity {

    /**
     * Kept as a field because the terms listener forces this toggle on and locks it while a fee is
     * set.
     */
    private BooleanValueSelectorView allowBotsView;
    /**
     * Game type whose extra selectors are currently shown; the listener compares against it to
     * skip resets when the same type is picked again, and it becomes null if fromVal finds no
     * type.
     */
    private Mahjong.GameType currentGameType;

    /**
     * Kept so the remove methods can detach them; minPointsView is shared by Hong Kong and Red,
     * and roundsNumberView by Hong Kong and Riichi, so each holds the view from the most recent
     * add call.
     */
    private View minPointsView;
    private View pointsNumberView;
    private View roundsNumberView;
    private View useFlowersAndSeasonsView;
    private View playersNumberView;
    private View redFlowersView;

    @Override
    public boolean isAuthorizationRequires() {
        return true;//нельзя запустить эту активити без авторизации
    }

    @Override
    protected TableOptions createNewTableOptions() {
        // Wraps the base options and sets Hong Kong defaults; the 7-second move time matches the
        // fallback entry at index 2 of the time list built in onCreate.
        TableOptions tableOptions = super.createNewTableOptions();
        MahjongTableOptions newOptions = new MahjongTableOptions(tableOptions);
        newOptions.gameTableOptions.setAllowBots(true);
        newOptions.gameTableOptions.setGameType(Mahjong.GameType.HONG_KONG_MAHJONG.name().toLowerCase(Locale.US));
        newOptions.minPoints = 1;
        newOptions.gameTableOptions.setRoundsNumber((byte) 1);
        newOptions.gameTableOptions.setUseFlowers(true);
        newOptions.timePerMove = 7;
        return newOptions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation; the listener below takes the entry at index 2, so the list needs
        // at least three options or get throws IndexOutOfBoundsException.
        final List<Player.PriceOption> priceOptions = TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider().getCurrentPlayer().getAvailablePriceOptions();
        termsReadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box only sticks for a confirmed email with completed registration:
                // the game is forced rated and locked, the fee comes from the third price option,
                // and bots are forced on and locked.
                if (isChecked) {
                    if (HTTPClient.getInstance().isEmailConfirmed() && HTTPClient.getInstance().isRegistrationComplete()) {
                        ratedGame.setValue(true);
                        ratedGame.setEnabled(false);
                        feeButton.setEnabled(true);
                        Player.PriceOption priceOption = priceOptions.get(2);
                        getCurrentTableOptions().cost = priceOption.price;
                        feeButton.setText(priceOption.description);
                        allowBotsView.setValue(true);
                        allowBotsView.setEnabled(false);
                    } else {
                        // Unchecking here changes the state again, so the listener re-enters with
                        // isChecked false and runs the unlock branch, resetting cost to 0.
                        termsReadCheckBox.setChecked(false);
                        showFullRegistrationRequaredDialog(getString(R.string.create_table_ticket_requares_reg));
                    }
                } else {
                    // The rated value is not turned back off, only made editable again.
                    ratedGame.setEnabled(true);
                    getCurrentTableOptions().cost = 0;
                    feeButton.setEnabled(false);
                    feeButton.setText("");
                    allowBotsView.setEnabled(true);
                }
            }
        });
        // The terms listener reads this field, so it must exist before the user can tick the box;
        // creating it within onCreate satisfies that.
        allowBotsView = addBooleanValueSelector(middleOptionsContainer, new NamedBoolean(((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.isAllowBots(), getString(R.string.create_table_allow_bots)), new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
            @Override
            public void onBooleanValueSelected(NamedBoolean value) {
                ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setAllowBots(value.getVal());
            }
        });
        // Order of this list is the order shown; capacity is the enum's size, though only three
        // types are added.
        List<NamedInteger> values = new ArrayList<NamedInteger>(Mahjong.GameType.values().length);
        values.add(new NamedInteger(Mahjong.GameType.HONG_KONG_MAHJONG.val, getString(Mahjong.GameType.HONG_KONG_MAHJONG.titleRes)));
        values.add(new NamedInteger(Mahjong.GameType.RIICHI_MAHJONG.val, getString(Mahjong.GameType.RIICHI_MAHJONG.titleRes)));
        values.add(new NamedInteger(Mahjong.GameType.RED_MAHJONG.val, getString(Mahjong.GameType.RED_MAHJONG.titleRes)));
        // Game type is stored as a lower-case enum name, so it is upper-cased for valueOf, which
        // throws IllegalArgumentException for a name that is not an enum constant.
        currentGameType = Mahjong.GameType.valueOf(((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.getGameType().toUpperCase(Locale.US));
        // Stays null when the current type is not in the list, so no entry is preselected.
        NamedInteger currentValueInteger = null;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getVal() == currentGameType.val) {
                currentValueInteger = values.get(i);
                break;
            }
        }
        addIntegerValueSelector(middleOptionsContainer, getString(R.string.create_table_game_type_title), values, currentValueInteger, new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
            @Override
            public void onIntegerValueSelected(NamedInteger value) {
                // Example: switching from Red (min 0, max 50, players 2) sets min 1, one round,
                // flowers on, max 0 and players null. The other types' views are removed before
                // adding, because add overwrites the shared view fields and removing afterwards
                // would detach the new views.
                if (value.getVal() == Mahjong.GameType.HONG_KONG_MAHJONG.val) {
                    if (currentGameType != Mahjong.GameType.HONG_KONG_MAHJONG) {
                        ((MahjongTableOptions)getCurrentTableOptions()).minPoints = 1;
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setRoundsNumber((byte) 1);
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setUseFlowers(true);
                        ((MahjongTableOptions)getCurrentTableOptions()).maxPoints = 0;
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setPlayersNumber(null);
                        removeRedAdditionalSettings();
                        removeRiichiAdditionalSettings();
                        addHongkongAdditionalSettings();
                    }
                } else if (value.getVal() == Mahjong.GameType.RED_MAHJONG.val) {
                    // These values match the first entries of Red's min-points and max-points
                    // lists, and valid entries in its players and flower-type lists, so those
                    // selectors open with them preselected.
                    if (currentGameType != Mahjong.GameType.RED_MAHJONG) {
                        ((MahjongTableOptions)getCurrentTableOptions()).minPoints = 0;
                        ((MahjongTableOptions)getCurrentTableOptions()).maxPoints = 50;
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setPlayersNumber((byte) 2);
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setFlowers((byte) 2);
                        removeHongkongAdditionalSettings();
                        removeRiichiAdditionalSettings();
                        addRedAdditionalSettings();
                    }
                } else if (value.getVal() == Mahjong.GameType.RIICHI_MAHJONG.val) {
                    // Riichi starts at two rounds; useFlowers and flowers are left as they were.
                    if (currentGameType != Mahjong.GameType.RIICHI_MAHJONG) {
                        ((MahjongTableOptions)getCurrentTableOptions()).minPoints = 1;
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setRoundsNumber((byte) 2);
                        ((MahjongTableOptions)getCurrentTableOptions()).maxPoints = 0;
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setPlayersNumber(null);
                        removeHongkongAdditionalSettings();
                        removeRedAdditionalSettings();
                        addRiichiAdditionalSettings();
                    }
                }

                // When fromVal returns null the stored gameType string is kept, but
                // currentGameType becomes null, so any later pick counts as a change.
                Mahjong.GameType valueType = Mahjong.GameType.fromVal(value.getVal());
                if (valueType != null) {
                    ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setGameType(valueType.name().toLowerCase(Locale.US));
                }
                currentGameType = valueType;
            }
        }, true);
        // Adds the extra selectors for the initial type once; later changes go through the
        // listener above.
        if (currentGameType == Mahjong.GameType.HONG_KONG_MAHJONG) {
            addHongkongAdditionalSettings();
        } else if (currentGameType == Mahjong.GameType.RIICHI_MAHJONG) {
            addRiichiAdditionalSettings();
        } else if (currentGameType == Mahjong.GameType.RED_MAHJONG) {
            addRedAdditionalSettings();
        }

        //время на ход переоопределяем для Mahjong-а
        String sec = getString(R.string.table_options_time_per_move_sec_postfix);
        String min = getString(R.string.min);
        // Values are seconds; 60 and 120 are labelled in minutes.
        List<NamedInteger> timeValues = new ArrayList<NamedInteger>();
        timeValues.add(new NamedInteger(3, "3 " + sec));
        timeValues.add(new NamedInteger(5, "5 " + sec));
        timeValues.add(new NamedInteger(7, "7 " + sec));
        timeValues.add(new NamedInteger(10, "10 " + sec));
        timeValues.add(new NamedInteger(15, "15 " + sec));
        timeValues.add(new NamedInteger(20, "20 " + sec));
        timeValues.add(new NamedInteger(30, "30 " + sec));
        timeValues.add(new NamedInteger(60, "1 " + min));
        timeValues.add(new NamedInteger(120, "2 " + min));
        // Falls back to 7 seconds; otherwise picks the entry equal to timePerMove, e.g. 15 shows
        // "15 sec", while an unlisted value such as 8 shows the 7-second entry.
        NamedInteger def = timeValues.get(2);
        for (NamedInteger integer : timeValues) {
            if (integer.getVal() == getCurrentTableOptions().timePerMove) {
                def = integer;
                break;
            }
        }
        // Values are replaced first so the chosen default is one of the listed entries.
        timePerMoveView.setPossibleValues(timeValues);
        timePerMoveView.setSelectedValue(def);
    }

    /**
     * Adds three Hong Kong selectors (minimum points, rounds, flowers and seasons), each
     * preselecting the entry equal to the current option, or nothing if no entry matches.
     */
    private void addHongkongAdditionalSettings() {
        {
            List<NamedInteger> values = new ArrayList<NamedInteger>();
            // Powers of two from 1 to 64.
            int valuesInt[] = new int[]{1, 2, 4, 8, 16, 32, 64};
            NamedInteger currentValueInteger = null;
            for (int i : valuesInt) {
                NamedInteger namedInteger = new NamedInteger(i, String.valueOf(i));
                values.add(namedInteger);
                if (i == ((MahjongTableOptions) getCurrentTableOptions()).minPoints) {
                    currentValueInteger = namedInteger;
                }
            }
            minPointsView = addIntegerValueSelector(middleOptionsContainer, getString(R.string.create_table_game_type_hongkong_min_points_mahjong_title), values, currentValueInteger, new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                @Override
                public void onIntegerValueSelected(NamedInteger value) {
                    ((MahjongTableOptions) getCurrentTableOptions()).minPoints = value.getVal();
                }
            });
        }

        {
            List<NamedInteger> values = new ArrayList<NamedInteger>();
            int valuesInt[] = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
            NamedInteger currentValueInteger = null;
            for (int i : valuesInt) {
                NamedInteger namedInteger;
                if (i != 0) {
                    // Rounds 1 to 10 use the plural resource with the count as both quantity and
                    // format argument; 0 gets the one-deal label instead.
                    namedInteger = new NamedInteger(i, getResources().getQuantityString(R.plurals.create_table_rounds_plural, i, i));
                    values.add(namedInteger);
                } else {
                    namedInteger = new NamedInteger(i, getString(R.string.create_table_one_deal));
                    values.add(namedInteger);
                }
                // The byte from getRoundsNumber widens to int for the compare, so a 2 stored by
                // the Riichi switch selects the "2 rounds" entry.
                if (i == ((MahjongTableOptions) getCurrentTableOptions()).gameTableOptions.getRoundsNumber()) {
                    currentValueInteger = namedInteger;
                }
            }
            roundsNumberView = addIntegerValueSelector(middleOptionsContainer, getString(R.string.create_table_rounds_title), values, currentValueInteger, new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                @Override
                public void onIntegerValueSelected(NamedInteger value) {
                    ((MahjongTableOptions) getCurrentTableOptions()).gameTableOptions.setRoundsNumber((byte) value.getVal());
                }
            });
        }

        useFlowersAndSeasonsView = addBooleanValueSelector(middleOptionsContainer, new NamedBoolean(((MahjongTableOptions) getCurrentTableOptions()).gameTableOptions.isUseFlowers(), getString(R.string.create_table_game_type_hongkong_use_flowers_title)), new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
            @Override
            public void onBooleanValueSelected(NamedBoolean value) {
                ((MahjongTableOptions) getCurrentTableOptions()).gameTableOptions.setUseFlowers(value.getVal());
            }
        });
    }

    /**
     * Must run before the next add call, since that call overwrites these shared view fields.
     */
    private void removeHongkongAdditionalSettings() {
        middleOptionsContainer.removeView(minPointsView);
        middleOptionsContainer.removeView(roundsNumberView);
        middleOptionsContainer.removeView(useFlowersAndSeasonsView);
    }

    /**
     * Riichi has only a rounds selector, built from the same 0 to 10 list as Hong Kong.
     */
    private void addRiichiAdditionalSettings() {
        List<NamedInteger> values = new ArrayList<NamedInteger>();
        int valuesInt[] = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        NamedInteger currentValueInteger = null;
        for (int i : valuesInt) {
            NamedInteger namedInteger;
            if (i != 0) {
                namedInteger = new NamedInteger(i, getResources().getQuantityString(R.plurals.create_table_rounds_plural, i, i));
                values.add(namedInteger);
            } else {
                namedInteger = new NamedInteger(i, getString(R.string.create_table_one_deal));
                values.add(namedInteger);
            }
            if (i == ((MahjongTableOptions) getCurrentTableOptions()).gameTableOptions.getRoundsNumber()) {
                currentValueInteger = namedInteger;
            }
        }
        roundsNumberView = addIntegerValueSelector(middleOptionsContainer, getString(R.string.create_table_rounds_title), values, currentValueInteger, new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
            @Override
            public void onIntegerValueSelected(NamedInteger value) {
                ((MahjongTableOptions) getCurrentTableOptions()).gameTableOptions.setRoundsNumber((byte) value.getVal());
            }
        });
    }

    /**
     * Both fields are shared with other game types, so this must run before the new type's add
     * call replaces them.
     */
    private void removeRiichiAdditionalSettings() {
        middleOptionsContainer.removeView(minPointsView);
        middleOptionsContainer.removeView(roundsNumberView);
    }

    /**
     * Adds four Red selectors: minimum points, maximum points, player count and flower type.
     */
    private void addRedAdditionalSettings() {
        {
            List<NamedInteger> values = new ArrayList<NamedInteger>();
            // Starts at 0, the minimum the Red switch sets, so that entry is preselected after a
            // switch.
            int valuesInt[] = new int[]{0, 3, 6, 9, 12, 24, 32, 64};
            NamedInteger currentValueInteger = null;
            for (int i : valuesInt) {
                NamedInteger namedInteger = new NamedInteger(i, String.valueOf(i));
                values.add(namedInteger);
                if (i == ((MahjongTableOptions) getCurrentTableOptions()).minPoints) {
                    currentValueInteger = namedInteger;
                }
            }
            minPointsView = addIntegerValueSelector(middleOptionsContainer, getString(R.string.create_table_game_type_hongkong_min_points_mahjong_title), values, currentValueInteger, new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                @Override
                public void onIntegerValueSelected(NamedInteger value) {
                    ((MahjongTableOptions) getCurrentTableOptions()).minPoints = value.getVal();
                }
            });
        }

        {
            List<NamedInteger> values = new ArrayList<NamedInteger>();
            // Starts at 50, the maximum the Red switch sets.
            int valuesInt[] = new int[]{50, 100, 150, 200, 250, 300};
            NamedInteger currentValueInteger = null;
            for (int points : valuesInt) {
                NamedInteger namedInteger = new NamedInteger(points, getResources().getQuantityString(R.plurals.create_table_points_plural, points, points));
                values.add(namedInteger);
                if (points == ((MahjongTableOptions) getCurrentTableOptions()).maxPoints) {
                    currentValueInteger = namedInteger;
                }
            }
            pointsNumberView = addIntegerValueSelector(middleOptionsContainer, getString(R.string.create_table_points_title), values, currentValueInteger, new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                @Override
                public void onIntegerValueSelected(NamedInteger value) {
                    ((MahjongTableOptions) getCurrentTableOptions()).maxPoints = value.getVal();
                }
            });
        }

        {
            List<NamedInteger> values = new ArrayList<NamedInteger>();
            int valuesInt[] = new int[]{2, 4};
            NamedInteger currentValueInteger = null;
            for (int i : valuesInt) {
                NamedInteger namedInteger = new NamedInteger(i, String.valueOf(i));
                values.add(namedInteger);
                // Compares an int with the Byte from getPlayersNumber, which unboxes it, so
                // playersNumber must be non-null here; the Red switch sets it to 2 first.
                if (i == ((MahjongTableOptions) getCurrentTableOptions()).gameTableOptions.getPlayersNumber()) {
                    currentValueInteger = namedInteger;
                }
            }
            playersNumberView = addIntegerValueSelector(middleOptionsContainer, getString(R.string.create_table_game_type_red_mahjong_players_title), values, currentValueInteger, new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                @Override
                public void onIntegerValueSelected(NamedInteger value) {
                    ((MahjongTableOptions) getCurrentTableOptions()).gameTableOptions.setPlayersNumber((byte) value.getVal());
                }
            });
        }

        {
            List<NamedInteger> values = new ArrayList<NamedInteger>();
            int valuesInt[] = new int[]{0, 1, 2};
            NamedInteger currentValueInteger = null;
            for (int i : valuesInt) {
                // Every value in the array hits one switch case, so each entry is non-null once
                // added.
                NamedInteger namedInteger = null;
                switch (i) {
                    case 0:
                        namedInteger = new NamedInteger(i, getString(R.string.create_table_game_type_red_mahjong_flowers_type_zero));
                        values.add(namedInteger);
                        break;
                    case 1:
                        namedInteger = new NamedInteger(i, getString(R.string.create_table_game_type_red_mahjong_flowers_type_one));
                        values.add(namedInteger);
                        break;
                    case 2:
                        namedInteger = new NamedInteger(i, getString(R.string.create_table_game_type_red_mahjong_flowers_type_two));
                        values.add(namedInteger);
                        break;
                }
                // Unboxes the Byte from getFlowers, so flowers must be non-null here; the Red
                // switch sets it to 2.
                if (i == ((MahjongTableOptions) getCurrentTableOptions()).gameTableOptions.getFlowers()) {
                    currentValueInteger = namedInteger;
                }
            }
            redFlowersView = addIntegerValueSelector(middleOptionsContainer, getString(R.string.create_table_game_type_red_mahjong_flowers_type_title), values, currentValueInteger, new IntegerValueSelectorView.OnIntegerValueSelectedListener() {

                @Override
                public void onIntegerValueSelected(NamedInteger value) {
                    ((MahjongTableOptions) getCurrentTableOptions()).gameTableOptions.setFlowers((byte) value.getVal());
                }
            });
        }
    }

    /**
     * Detaches all four Red views; minPointsView is shared with Hong Kong, so this runs before any
     * add call overwrites it.
     */
    private void removeRedAdditionalSettings() {
        middleOptionsContainer.removeView(pointsNumberView);
        middleOptionsContainer.removeView(minPointsView);
        middleOptionsContainer.removeView(playersNumberView);
        middleOptionsContainer.removeView(redFlowersView);
    }
}
