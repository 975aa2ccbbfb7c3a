/*
 * Keeps the client's mahjong game state for one table and turns each server callback into a
 * listener event. Every onServer method first lets BaseGameState handle the callback, then builds
 * an Event and passes it to fire. fire either delivers the event at once or, while IS_NEED_CACHE
 * is true, queues it in cachedEvents until loadEventsState replays the queue. deliver maps each
 * event type to one listener callback. Per-seat points are cleared whenever a game starts.
 */
package com.galrodex.mahjong3d.game;

import com.syvavex.base.game.BaseGameState;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mahjong game state of a table. It follows the server (through the BaseGameState feed) and
 * passes the game's events on to its OnGameMahjongStateChangedListeners.
 */
public class GameState extends BaseGameState {
    /**
     * While true, the events for the listeners are kept instead of passed on; loadEventsState
     * replays them in order.
     */
    public static boolean IS_NEED_CACHE = false;

    /**
     * These codes are used only inside this class, to pick a callback in deliver; each must stay
     * distinct or two events would reach the same callback.
     */
    private static final int EVENT_GAME_STARTED = 1;
    private static final int EVENT_GAME_FINISHED = 2;
    private static final int EVENT_MOVE = 3;
    private static final int EVENT_LOAD_GAME = 4;
    private static final int EVENT_OPPONENT_LOST_CONNECTION = 5;
    private static final int EVENT_OPPONENT_RECONNECTED = 6;
    private static final int EVENT_GAME_DELAY = 7;
    private static final int EVENT_REJECT = 8;
    private static final int EVENT_START_BUTTON_VISIBILITY = 9;

    /**
     * Immutable record of one event: data carries the move or the moves array, and flag carries
     * the delay state or the start-button visibility; other types leave them null and false.
     */
    private static class Event {
        final int type;
        final String data;
        final boolean flag;

        Event(int type, String data, boolean flag) {
            this.type = type;
            this.data = data;
            this.flag = flag;
        }
    }

    /**
     * The same listener can be added twice; it is then called twice for each event.
     */
    private final List<OnGameMahjongStateChangedListener> listeners = new ArrayList<>();
    /**
     * Filled only while IS_NEED_CACHE is true, and emptied by loadEventsState.
     */
    private final List<Event> cachedEvents = new ArrayList<>();
    /**
     * Points of each seat as the engine last showed them.
     */
    private final Map<Integer, Integer> pointsForSeat = new HashMap<>();

    public GameState(BaseTable table) {
        super(table);
    }

    /**
     * Anyone who is not playing at the table counts as watching.
     */
    public boolean imWatching() {
        return !imPlaying();
    }

    /**
     * A later call for the same seat replaces the earlier value.
     */
    public void setPointsForSeat(int seat, int points) {
        pointsForSeat.put(seat, points);
    }

    public void addOnGameStateChangedListener(OnGameMahjongStateChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first occurrence of a listener that was added more than once.
     */
    public void removeOnGameStateChangedListener(OnGameMahjongStateChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Replays the events kept while IS_NEED_CACHE was set, in order. Before a game it then tells
     * the listeners whether the start button shows: for the table owner only.
     */
    public void loadEventsState() {
        // The queue is copied and cleared before any callback runs, so a listener that triggers
        // new events cannot change the list being iterated.
        List<Event> events = new ArrayList<>(cachedEvents);
        cachedEvents.clear();
        for (Event event : events) {
            deliver(event);
        }
        // This event goes straight to deliver, so it is not queued even while IS_NEED_CACHE is
        // still true; with no known player the flag is false.
        if (!isGameInProgress()) {
            Player me = getMe();
            deliver(new Event(EVENT_START_BUTTON_VISIBILITY, null, me != null && table.getOwner() == me.getPid()));
        }
    }

    /**
     * super runs first in each override, so listeners act after the base class has handled the
     * server callback.
     */
    @Override
    public void onServerGameStarted() {
        super.onServerGameStarted();
        // Points from the previous game are dropped before listeners hear of the new game.
        pointsForSeat.clear();
        fire(new Event(EVENT_GAME_STARTED, null, false));
        // A running game hides the start button for every listener, owner or not.
        fire(new Event(EVENT_START_BUTTON_VISIBILITY, null, false));
    }

    @Override
    public void onServerGameFinished() {
        super.onServerGameFinished();
        fire(new Event(EVENT_GAME_FINISHED, null, false));
    }

    @Override
    public void onServerMove(int pid, String move) {
        super.onServerMove(pid, move);
        fire(new Event(EVENT_MOVE, move, false));
    }

    @Override
    public void onServerProgress(String movesJsonArray) {
        super.onServerProgress(movesJsonArray);
        fire(new Event(EVENT_LOAD_GAME, movesJsonArray, false));
    }

    @Override
    public void onServerPlayerConnection(int pid, boolean connected) {
        super.onServerPlayerConnection(pid, connected);
        // A single callback covers both directions: connected true maps to reconnected, false maps
        // to lost connection.
        fire(new Event(connected ? EVENT_OPPONENT_RECONNECTED : EVENT_OPPONENT_LOST_CONNECTION, null, false));
    }

    @Override
    public void onServerDelay(boolean on) {
        super.onServerDelay(on);
        fire(new Event(EVENT_GAME_DELAY, null, on));
    }

    @Override
    public void onServerReject() {
        super.onServerReject();
        fire(new Event(EVENT_REJECT, null, false));
    }

    private void fire(Event event) {
        if (IS_NEED_CACHE) {
            cachedEvents.add(event);
        } else {
            deliver(event);
        }
    }

    /**
     * Iterates over a copy so a listener may add or remove listeners during its callback; a type
     * matching no case calls nothing.
     */
    private void deliver(Event event) {
        for (OnGameMahjongStateChangedListener l : new ArrayList<>(listeners)) {
            switch (event.type) {
                case EVENT_GAME_STARTED:
                    l.onGameStarted();
                    break;
                case EVENT_GAME_FINISHED:
                    l.onGameFinished();
                    break;
                case EVENT_MOVE:
                    l.onMoveReceived(event.data);
                    break;
                case EVENT_LOAD_GAME:
                    l.onLoadGameReceived(event.data);
                    break;
                case EVENT_OPPONENT_LOST_CONNECTION:
                    l.onOpponentLostConnection();
                    break;
                case EVENT_OPPONENT_RECONNECTED:
                    l.onOpponentReconnected();
                    break;
                case EVENT_GAME_DELAY:
                    l.onGameDelayReceived(event.flag);
                    break;
                case EVENT_REJECT:
                    l.onReject();
                    break;
                case EVENT_START_BUTTON_VISIBILITY:
                    l.onStartButtonVisibility(event.flag);
                    break;
            }
        }
    }
}
