// SKELETON: compile-only placeholder, to be replaced by its owner
package com.syvavex.base.game;

import com.syvavex.base.game.model.Color;
import com.syvavex.base.model.Player;

public abstract class BaseGameState {
	public boolean imPlaying() { return false; }
	public boolean isGameInProgress() { return false; }
	public Color getMyColor() { return null; }
	public Player getPlayer(Color p0) { return null; }
}
