package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Covers the game screen while a player of the table is disconnected. Its layout holds the
 * R.id.disclaimer text that the game screen fills in.
 */
public class ReconnectionView extends FrameLayout implements BaseGameState.OnConnectionsChangedListener {
	private BaseGameState state;

	public ReconnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Follows the connections of this state from now on (and no longer those of an earlier one).
	 */
	public void setState(BaseGameState state) {
		if (this.state != null) {
			this.state.removeOnConnectionsChangedListener(this);
		}
		this.state = state;
		state.addOnConnectionsChangedListener(this);
		onConnectionsChanged(state);
	}

	@Override
	public void onConnectionsChanged(BaseGameState state) {
		setVisibility(state.isSomeoneDisconnected() ? VISIBLE : GONE);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (state != null) {
			state.removeOnConnectionsChangedListener(this);
			state = null;
		}
	}
}
