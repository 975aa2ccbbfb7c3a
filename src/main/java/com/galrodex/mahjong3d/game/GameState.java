// SKELETON: compile-only placeholder, to be replaced by its owner
package com.galrodex.mahjong3d.game;

import com.syvavex.base.game.BaseGameState;

public class GameState extends BaseGameState {
	public static boolean IS_NEED_CACHE;
	public void setPointsForSeat(int p0, int p1) {}
	public void loadEventsState() {}
	public boolean imWatching() { return false; }
	public void addOnGameStateChangedListener(OnGameMahjongStateChangedListener p0) {}
	public void removeOnGameStateChangedListener(OnGameMahjongStateChangedListener p0) {}
}
