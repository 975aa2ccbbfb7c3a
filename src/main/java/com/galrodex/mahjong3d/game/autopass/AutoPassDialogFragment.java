/*
 * Dialog for choosing autopass options. newInstance copies each option with its checked state and
 * stores the copies in the arguments. Row taps toggle the copies, and OK gives them to the hosting
 * activity through AutopassDialogInteractionListener. Cancel discards them.
 */
package com.galrodex.mahjong3d.game.autopass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrodex.mahjong3d.Mahjong;
import com.galrodex.mahjong3d.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the player check autopass options. The rows work on copies, so only OK hands the changed
 * list back; cancelling keeps the caller's list as it was.
 */
public class AutoPassDialogFragment extends DialogFragment {

    private static final String ARG_GAME_TYPE = "game_type";
    private static final String ARG_AUTOPASS_LIST = "autopass_list";

    private AutopassDialogInteractionListener listener;

    /**
     * New wrapper objects are made so toggling here never changes the caller's items; only the
     * wrappers are new, and each copy still refers to the same AutoPass value.
     */
    public static AutoPassDialogFragment newInstance(Mahjong.GameType gameType, List<AutoPassAdapter.CheckableAutopass> autopassList) {
        ArrayList<AutoPassAdapter.CheckableAutopass> copies = new ArrayList<>();
        for (AutoPassAdapter.CheckableAutopass autopass : autopassList) {
            AutoPassAdapter.CheckableAutopass copy = new AutoPassAdapter.CheckableAutopass(autopass.getAutoPass());
            copy.setChecked(autopass.isChecked());
            copies.add(copy);
        }
        Bundle args = new Bundle();
        args.putSerializable(ARG_GAME_TYPE, gameType);
        args.putSerializable(ARG_AUTOPASS_LIST, copies);
        AutoPassDialogFragment fragment = new AutoPassDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement AutopassDialogInteractionListener, or this cast
        // throws ClassCastException when the dialog is attached.
        listener = (AutopassDialogInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Mahjong.GameType gameType = (Mahjong.GameType) getArguments().getSerializable(ARG_GAME_TYPE);
        // The list stored under this key is always the ArrayList of copies built in newInstance,
        // which is what makes this unchecked cast hold.
        final List<AutoPassAdapter.CheckableAutopass> items = (List<AutoPassAdapter.CheckableAutopass>) getArguments().getSerializable(ARG_AUTOPASS_LIST);

        final AutoPassAdapter adapter = new AutoPassAdapter(getActivity(), gameType, items);
        ListView listView = (ListView) View.inflate(getActivity(), R.layout.dialog_autopass, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // items is the same list the adapter shows, so toggling it and calling
                // notifyDataSetChanged redraws the row with its new state.
                AutoPassAdapter.CheckableAutopass item = items.get(position);
                item.setChecked(!item.isChecked());
                adapter.notifyDataSetChanged();
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.autopass_dialog_title)
                .setView(listView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the toggled copies; the caller decides whether to replace its own
                        // list with them.
                        listener.onAutopassOptionsUpdated(items);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public interface AutopassDialogInteractionListener {
        void onAutopassOptionsUpdated(List<AutoPassAdapter.CheckableAutopass> autopassList);
    }
}
