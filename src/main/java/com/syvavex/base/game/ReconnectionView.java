// SKELETON: compile-only placeholder, to be replaced by its owner
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ReconnectionView extends FrameLayout {
	public ReconnectionView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setState(BaseGameState p0) {}
}
