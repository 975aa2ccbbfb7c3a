package com.galrodex.mahjong3d.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galrodex.mahjong3d.model.MahjongTableOptions;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.TableOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import testsupport.TestSupport;

/**
 * Shared setup of the game screen tests: players seated through the app's client, the game
 * screen, and what the stand-in engine received (it appends each event to the mahjong.engineLog
 * file as "code json").
 */
final class GameScreen {
    private static final File ENGINE_LOG;

    static {
        try {
            ENGINE_LOG = File.createTempFile("engine", ".log");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ENGINE_LOG.deleteOnExit();
        System.setProperty("mahjong.engineLog", ENGINE_LOG.getPath());
    }

    private GameScreen() {
    }

    static DataProvider data(int client) {
        return TCPClientHolder.getTCPClient(client).getDataProvider();
    }

    /** Logs the user in and seats them at a new 4-seat Hong Kong table; returns the client id. */
    static int seatAtNewTable(String login) {
        int client = TestSupport.login(login, "secret");
        MahjongTableOptions options = new MahjongTableOptions(new TableOptions());
        options.gameTableOptions.setGameType("hong_kong_mahjong");
        options.gameTableOptions.setUseFlowers(true);
        options.timePerMove = 30;
        TCPClientHolder.getTCPClient(client).sendCreateTable(options);
        TestSupport.await(() -> data(client).getMyTable() != null);
        return client;
    }

    /** Logs the user in and seats them at the table; returns the client id. */
    static int join(String login, int tid) {
        int client = TestSupport.login(login, "secret");
        data(client).joinTable(RuntimeEnvironment.getApplication(), tid, TCPClient.JoinMode.PLAY, false);
        TestSupport.await(() -> data(client).getMyTable() != null);
        return client;
    }

    /** Opens the game screen of the client and waits until the loaded engine got the players. */
    static Intent intent(int client) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        intent.putExtra(BaseActivity.CUR_TCP_CLIENT_ID, client);
        return intent;
    }

    static ActivityController<GameActivity> open(int client) {
        clearEngine();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent(client)).setup();
        TestSupport.await(() -> engineCodes().contains(GameActivity.ServerEvent.PLAYERS_CHANGED.value));
        return controller;
    }

    /** The engine's one entry point, as the engine calls it; the event is then delivered. */
    static void engineSends(EventManager.GameEvent event, String json) {
        EventManager.onGameEvent(event.value, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> engineEvents() {
        if (!ENGINE_LOG.exists()) {
            return new ArrayList<>();
        }
        try {
            return Files.readAllLines(ENGINE_LOG.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static List<Integer> engineCodes() {
        List<Integer> codes = new ArrayList<>();
        for (String line : engineEvents()) {
            codes.add(Integer.parseInt(line.substring(0, line.indexOf(' '))));
        }
        return codes;
    }

    /** The JSON of the last event with that code the engine received, or null. */
    static String engineGot(GameActivity.ServerEvent event) {
        String json = null;
        for (String line : engineEvents()) {
            if (line.startsWith(event.value + " ")) {
                json = line.substring(line.indexOf(' ') + 1);
            }
        }
        return json;
    }

    static void clearEngine() {
        ENGINE_LOG.delete();
    }
}
