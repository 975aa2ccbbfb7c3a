// SKELETON: compile-only placeholder, to be replaced by its owner
package com.galrodex.mahjong3d.game;

import android.app.DialogFragment;

public class GameDelayDialogFragment extends DialogFragment {
	public static GameDelayDialogFragment newInstance() { return null; }
}
