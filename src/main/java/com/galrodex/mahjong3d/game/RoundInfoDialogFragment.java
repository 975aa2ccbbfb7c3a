/*
 * Dialog that shows the state of the current round from values passed to newInstance. The values
 * are stored as fragment arguments, which the framework keeps when it recreates the fragment, and
 * onCreateView reads them back to fill the layout. The wind is resolved to a localized name,
 * riichi-only rows are hidden in other game types, and the dora row is hidden when there are no
 * dora tiles. Tapping the root view dismisses the dialog.
 */
package com.galrodex.mahjong3d.game;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrodex.mahjong3d.LocaleUtil;
import com.galrodex.mahjong3d.Mahjong;
import com.galrodex.mahjong3d.R;
import com.galrodex.mahjong3d.mainhall.MahjongPreferencesActivity;
import com.galrodex.mahjong3d.view.HandView;

import java.util.Locale;

/**
 * The state of the current round. Riichi sticks and the counter belong to riichi games only; the
 * dora row shows when there are dora tiles. A tap anywhere closes it.
 */
public class RoundInfoDialogFragment extends DialogFragment {

    /**
     * Bundle keys; each is written in newInstance and read in onCreateView, so a key changed in
     * one place must be changed in the other.
     */
    private static final String ARG_WIND = "wind";
    private static final String ARG_DEALER = "dealer";
    private static final String ARG_FIRST_DEALER = "first_dealer";
    private static final String ARG_MIN_POINTS = "min_points";
    private static final String ARG_ROUND_NUMBER = "round_number";
    private static final String ARG_ROUNDS_NUMBER = "rounds_number";
    private static final String ARG_DORA_TILES = "dora_tiles";
    private static final String ARG_DEALS_COUNT = "deals_count";
    private static final String ARG_MAX_POINTS = "max_points";
    private static final String ARG_GAME_TYPE = "game_type";
    private static final String ARG_RIICHI = "riichi";
    private static final String ARG_COUNTER = "counter";
    private static final String ARG_MATCH_STRING = "match_string";

    /**
     * Arguments are put in a Bundle rather than in fields, so the dialog keeps its content when
     * Android recreates it, for example after a rotation.
     */
    public static RoundInfoDialogFragment newInstance(String wind, String dealerName, String firstDealerName, int minPoints,
                                                      int roundNumber, int roundsNumber, String[] doraTiles, int dealsCount,
                                                      int maxPoints, Mahjong.GameType gameType, int riichi, int counter,
                                                      String matchStringLong) {
        Bundle args = new Bundle();
        args.putString(ARG_WIND, wind);
        args.putString(ARG_DEALER, dealerName);
        args.putString(ARG_FIRST_DEALER, firstDealerName);
        args.putInt(ARG_MIN_POINTS, minPoints);
        args.putInt(ARG_ROUND_NUMBER, roundNumber);
        args.putInt(ARG_ROUNDS_NUMBER, roundsNumber);
        args.putStringArray(ARG_DORA_TILES, doraTiles);
        args.putInt(ARG_DEALS_COUNT, dealsCount);
        args.putInt(ARG_MAX_POINTS, maxPoints);
        args.putSerializable(ARG_GAME_TYPE, gameType);
        args.putInt(ARG_RIICHI, riichi);
        args.putInt(ARG_COUNTER, counter);
        args.putString(ARG_MATCH_STRING, matchStringLong);
        RoundInfoDialogFragment fragment = new RoundInfoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default dialog theme; only the title bar is removed.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.dialog_round_info, container, false);

        String wind = args.getString(ARG_WIND);
        // The resource name is built from the wind, for example "EAST" gives "wind_east";
        // Locale.US keeps lowercasing independent of the device language. A null wind leaves the
        // label's value empty.
        setText(view, R.id.text_round_info_wind, getString(R.string.round_info_wind,
                wind != null ? LocaleUtil.getLocalizedStringByStringIdentifier(getActivity(), "wind_" + wind.toLowerCase(Locale.US)) : ""));
        setText(view, R.id.text_round_info_dealer, getString(R.string.round_info_dealer, args.getString(ARG_DEALER)));
        setText(view, R.id.text_round_info_first_dealer, getString(R.string.round_info_first_dealer, args.getString(ARG_FIRST_DEALER)));
        setText(view, R.id.text_round_info_min_points, getString(R.string.round_info_min_points, args.getInt(ARG_MIN_POINTS)));
        // Shows the round as two numbers, the current round and the number of rounds.
        setText(view, R.id.text_round_info_round, getString(R.string.round_info_round, args.getInt(ARG_ROUND_NUMBER), args.getInt(ARG_ROUNDS_NUMBER)));
        setText(view, R.id.text_round_info_deals, getString(R.string.round_info_deals, args.getInt(ARG_DEALS_COUNT)));
        setText(view, R.id.text_round_info_max_points, getString(R.string.round_info_max_points, args.getInt(ARG_MAX_POINTS)));
        setText(view, R.id.text_round_info_match, args.getString(ARG_MATCH_STRING));

        // Enum constants keep their identity through serialization, so == is valid here; a missing
        // game type yields false and hides both riichi rows.
        boolean riichiGame = args.getSerializable(ARG_GAME_TYPE) == Mahjong.GameType.RIICHI_MAHJONG;
        // Both texts are always filled and are then only hidden outside riichi, so the layout must
        // contain these views in every game type.
        setText(view, R.id.text_round_info_riichi, getString(R.string.round_info_riichi, args.getInt(ARG_RIICHI)));
        setText(view, R.id.text_round_info_counter, getString(R.string.round_info_counter, args.getInt(ARG_COUNTER)));
        view.findViewById(R.id.text_round_info_riichi).setVisibility(riichiGame ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.text_round_info_counter).setVisibility(riichiGame ? View.VISIBLE : View.GONE);

        // A null array and an empty array are handled the same way: the whole dora layout is
        // hidden, not just the tile view.
        String[] doraTiles = args.getStringArray(ARG_DORA_TILES);
        if (doraTiles != null && doraTiles.length > 0) {
            HandView doraView = (HandView) view.findViewById(R.id.hand_round_info_dora);
            // The tile style is set before the tiles so the tiles are drawn with the player's
            // preferred style.
            doraView.setTileStyle(MahjongPreferencesActivity.getTileStyle(getActivity()));
            doraView.setTileSet(doraTiles);
        } else {
            view.findViewById(R.id.layout_round_info_dora).setVisibility(View.GONE);
        }

        // The listener is on the root view, so a tap anywhere on the content closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Expects the id to exist in the layout and to be a TextView; otherwise it throws.
     */
    private static void setText(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }
}
