package com.galrodex.mahjong3d.game;

import android.os.Handler;
import android.os.Looper;

import com.galrodex.mahjong3d.dto.ChangeHudDto;
import com.galrodex.mahjong3d.dto.GameDoraChangedDto;
import com.galrodex.mahjong3d.dto.GameEndDto;
import com.galrodex.mahjong3d.dto.GameMarkersDto;
import com.galrodex.mahjong3d.dto.GameRiichiDeclaredDto;
import com.galrodex.mahjong3d.dto.GameStatsDto;
import com.galrodex.mahjong3d.dto.GameTurnChangedDto;
import com.google.gson.Gson;
import com.sebbia.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the engine's events (engine -> client) through its one entry point onGameEvent, turns
 * their JSON into DTOs and tells the listeners on the UI thread. GameActivity.ServerEvent holds
 * the codes of the other direction.
 */
public class EventManager {

    /**
     * The codes the engine reports its events with.
     */
    public enum GameEvent {
        PLAY(1),
        MOVE(2),
        CHANGE_HUD(3),
        GAME_MARKERS(4),
        RESET_AUTOPASS(5),
        SHOW_STATS(6),
        GAME_STATS_CHANGED(7),
        GAME_ENDED(8),
        GAME_TURN_CHANGED(9),
        GAME_DORA_CHANGED(10),
        GAME_RIICHI_DECLARED(11);

        GameEvent(int value) {
            this.value = value;
        }

        public final int value;

        /**
         * @return the event with that code, or null
         */
        public static GameEvent fromVal(int val) {
            for (GameEvent e : GameEvent.values()) {
                if (e.value == val) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * The "action" of a CHANGE_HUD event.
     */
    public enum HUDAction {
        HIDE_LOADING(1),
        HIDE_PANELS(2),
        HIDE_ALL(3),
        SHOW_PANEL(4),
        STATUS_MESSAGE(5),
        SHOW_DIALOG(6);

        HUDAction(int value) {
            this.value = value;
        }

        public final int value;
    }

    public interface EventManagerListener {
        /**
         * The user pressed the engine's start control.
         */
        void onPlayEventReceived(String data);

        /**
         * A move of the local player, to be sent to the server as it is.
         */
        void onMoveEventReceived(String data);

        /**
         * @param data the whole JSON, for the DTO that changeHudDto.getAction() selects
         */
        void onChangeHUDEventReceived(ChangeHudDto changeHudDto, String data);

        void onGameMarkersEventReceived(GameMarkersDto gameMarkersDto);

        void onResetAutopassEventReceived();

        void onShowStatsEventReceived();

        void onGameStatsChangedEventReceived(GameStatsDto gameStatsDto);

        void onGameEndedEventReceived(GameEndDto gameEndDto);

        void onGameTurnChangedEventReceived(GameTurnChangedDto gameTurnChangedDto);

        void onGameDoraTilesChangedEventReceived(GameDoraChangedDto gameDoraChangedDto);

        void onGameRiichiDeclaredEventReceived(GameRiichiDeclaredDto gameRiichiDeclaredDto);
    }

    private static EventManager instance;

    private final List<EventManagerListener> listeners = new ArrayList<>();
    private final Gson gson = new Gson();

    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public void addListener(EventManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * The entry point the engine calls (through JNI, from any thread) with an event code of
     * GameEvent and its JSON. Unknown codes are logged and dropped.
     */
    public static void onGameEvent(final int code, final String json) {
        Log.d("[EventManager] Game[Urho] -> Client Received event " + GameEvent.fromVal(code) + "(" + code + "), params=" + json);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getInstance().dispatch(code, json);
            }
        });
    }

    /**
     * Each listener gets its own DTO, parsed with Gson.
     */
    private void dispatch(int code, String json) {
        GameEvent event = GameEvent.fromVal(code);
        if (event == null) {
            return;
        }
        for (EventManagerListener listener : new ArrayList<>(listeners)) {
            switch (event) {
                case PLAY:
                    listener.onPlayEventReceived(json);
                    break;
                case MOVE:
                    listener.onMoveEventReceived(json);
                    break;
                case CHANGE_HUD:
                    listener.onChangeHUDEventReceived(gson.fromJson(json, ChangeHudDto.class), json);
                    break;
                case GAME_MARKERS:
                    listener.onGameMarkersEventReceived(gson.fromJson(json, GameMarkersDto.class));
                    break;
                case RESET_AUTOPASS:
                    listener.onResetAutopassEventReceived();
                    break;
                case SHOW_STATS:
                    listener.onShowStatsEventReceived();
                    break;
                case GAME_STATS_CHANGED:
                    listener.onGameStatsChangedEventReceived(gson.fromJson(json, GameStatsDto.class));
                    break;
                case GAME_ENDED:
                    listener.onGameEndedEventReceived(gson.fromJson(json, GameEndDto.class));
                    break;
                case GAME_TURN_CHANGED:
                    listener.onGameTurnChangedEventReceived(gson.fromJson(json, GameTurnChangedDto.class));
                    break;
                case GAME_DORA_CHANGED:
                    listener.onGameDoraTilesChangedEventReceived(gson.fromJson(json, GameDoraChangedDto.class));
                    break;
                case GAME_RIICHI_DECLARED:
                    listener.onGameRiichiDeclaredEventReceived(gson.fromJson(json, GameRiichiDeclaredDto.class));
                    break;
            }
        }
    }
}
