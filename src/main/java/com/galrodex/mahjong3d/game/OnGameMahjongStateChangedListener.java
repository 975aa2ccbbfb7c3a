// SKELETON: compile-only placeholder, to be replaced by its owner
package com.galrodex.mahjong3d.game;

import com.syvavex.base.game.model.Color;

public interface OnGameMahjongStateChangedListener {
	void onRoundStarted();
	void onRoundFinished();
	void onGameStarted();
	void onGameFinished();
	void onTurnChanged(Color p0);
	void onPhaseChanged();
	void onScoreChanged();
	void onOpponentLostConnection();
	void onOpponentReconnected();
	void onConnectionProblemsStart();
	void onConnectionProblemsEnd();
	void onReject();
	void onGameDelayReceived(boolean p0);
	void onStartButtonVisibility(boolean p0);
	void onMoveReceived(String p0);
	void onLoadGameReceived(String p0);
}
