package com.galrodex.mahjong3d.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.galrodex.mahjong3d.R;

/**
 * Shown while the server delays the game; the game screen dismisses it when the game goes on or
 * ends.
 */
public class GameDelayDialogFragment extends DialogFragment {

    public static GameDelayDialogFragment newInstance() {
        GameDelayDialogFragment fragment = new GameDelayDialogFragment();
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.game_delay_message)
                .create();
    }
}
