package com.galrodex.mahjong3d.game;

import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.OnTableChangedListener;

/**
 * Told on the UI thread when the server changes the table of the game.
 */
public interface OnGameMahjongTableChangedListener extends OnTableChangedListener {
    @Override
    void onChatMessageReceived(ChatLine chatLine);
}
