package com.galrodex.mahjong3d.game;

import com.syvavex.base.game.model.Color;

/**
 * Told by GameState (on the UI thread) what happens in the game of the table.
 */
public interface OnGameMahjongStateChangedListener {
    void onRoundStarted();

    void onRoundFinished();

    void onGameStarted();

    void onGameFinished();

    void onTurnChanged(Color currentColor);

    void onPhaseChanged();

    void onScoreChanged();

    void onOpponentLostConnection();

    void onOpponentReconnected();

    void onConnectionProblemsStart();

    void onConnectionProblemsEnd();

    void onReject();

    /**
     * @param on true while the server delays the game
     */
    void onGameDelayReceived(boolean on);

    /**
     * Whether the start button shows (before a game).
     */
    void onStartButtonVisibility(boolean visibility);

    /**
     * A move of another player, as the server relays it.
     */
    void onMoveReceived(String data);

    /**
     * The moves of the game so far (JSON array), the answer to a progress request.
     */
    void onLoadGameReceived(String data);
}
