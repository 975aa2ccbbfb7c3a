/*
 * Builds the results screen from a GameEndDto and a TCP client id passed as arguments. newInstance
 * writes the DTO as JSON into the bundle; onCreateView parses it back and looks up the client's
 * current table for names. It then fills the winner title, one row per seat and the winning hand.
 * Button clicks and a failed load go to the host activity, which must implement
 * OnGameResultsFragmentInteractionListener because onAttach casts it.
 */
package com.galrodex.mahjong3d.game;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrodex.mahjong3d.R;
import com.galrodex.mahjong3d.dto.GameEndDto;
import com.galrodex.mahjong3d.mainhall.MahjongPreferencesActivity;
import com.galrodex.mahjong3d.view.HandView;
import com.google.gson.Gson;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;


/**
 * Shows the end of a game: who won, each seat's points and the winning hand. Names come from the
 * table the current player sits at on the given TCP client.
 */
public class GameResultsFragment extends Fragment {

    private static final String ARG_GAME_END = "game_end";
    private static final String ARG_TCP_CLIENT = "tcp_client";

    private OnGameResultsFragmentInteractionListener listener;

    public static GameResultsFragment newInstance(GameEndDto gameEndDto, int tcpClientId) {
        Bundle args = new Bundle();
        // GameEndDto is neither Parcelable nor Serializable, so it travels in the bundle as a JSON
        // string.
        args.putString(ARG_GAME_END, new Gson().toJson(gameEndDto));
        // Only the id is stored; onCreateView fetches the client from TCPClientHolder each time
        // the view is built.
        args.putInt(ARG_TCP_CLIENT, tcpClientId);
        GameResultsFragment fragment = new GameResultsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the activity does not implement the listener interface.
        listener = (OnGameResultsFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_results, container, false);

        view.findViewById(R.id.button_results_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContinueGameButtonClicked();
            }
        });
        view.findViewById(R.id.button_results_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuButtonClicked();
            }
        });

        // Gson returns null for a null string, so a missing argument reaches the null check below
        // as a null DTO.
        GameEndDto gameEndDto = new Gson().fromJson(getArguments().getString(ARG_GAME_END), GameEndDto.class);
        TCPClient tcpClient = TCPClientHolder.getTCPClient(getArguments().getInt(ARG_TCP_CLIENT));
        // An unknown client id gives a null client and therefore a null table, which takes the
        // error path.
        BaseTable table = tcpClient != null ? tcpClient.getDataProvider().getMyTable() : null;
        // Without the players or the table their names come from there is nothing to show.
        if (gameEndDto == null || gameEndDto.getPlayers() == null || table == null) {
            // The error path still returns the inflated view; the host decides what to do with it.
            listener.onErrorLoadResults();
            return view;
        }

        TextView title = (TextView) view.findViewById(R.id.text_results_title);
        // A null winner seat is a draw. A winner seat with nobody seated there also shows the draw
        // title, for example winnerSeat 2 at a table with no player at seat 2.
        Player winner = gameEndDto.getWinnerSeat() != null ? table.getPlayer(gameEndDto.getWinnerSeat()) : null;
        if (winner != null) {
            title.setText(getString(R.string.game_results_winner, winner.getName()));
        } else {
            title.setText(R.string.game_results_draw);
        }

        LinearLayout playersContainer = (LinearLayout) view.findViewById(R.id.container_results_players);
        // Rows follow the DTO's order. A seat with no player still gets a row with an empty name
        // and its points.
        for (GameEndDto.PlayerResult result : gameEndDto.getPlayers()) {
            Player player = table.getPlayer(result.getSeat());
            TextView row = (TextView) inflater.inflate(R.layout.game_results_player_item, playersContainer, false);
            row.setText(getString(R.string.game_results_player, player != null ? player.getName() : "", result.getPoints()));
            playersContainer.addView(row);
        }

        HandView handView = (HandView) view.findViewById(R.id.hand_results);
        // A null or empty hand hides both the winning-hand label and the HandView. Otherwise the
        // preferred tile style is applied before the tiles are set.
        if (gameEndDto.getHand() != null && gameEndDto.getHand().length > 0) {
            handView.setTileStyle(MahjongPreferencesActivity.getTileStyle(getActivity()));
            handView.setHand(gameEndDto.getHand());
        } else {
            view.findViewById(R.id.text_results_winning_hand).setVisibility(View.GONE);
            handView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Implemented by the host activity: continue the game, go to the menu, or handle results that
     * could not be loaded.
     */
    public interface OnGameResultsFragmentInteractionListener {
        void onContinueGameButtonClicked();

        void onMenuButtonClicked();

        void onErrorLoadResults();
    }
}
