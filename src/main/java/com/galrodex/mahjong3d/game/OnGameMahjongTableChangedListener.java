// SKELETON: compile-only placeholder, to be replaced by its owner
package com.galrodex.mahjong3d.game;

import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.OnTableChangedListener;

public interface OnGameMahjongTableChangedListener extends OnTableChangedListener {
	void onChatMessageReceived(ChatLine p0);
}
