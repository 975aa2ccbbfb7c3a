// SKELETON: compile-only placeholder, to be replaced by its owner
package com.galrodex.mahjong3d.game;

import com.galrodex.mahjong3d.dto.ChangeHudDto;
import com.galrodex.mahjong3d.dto.GameDoraChangedDto;
import com.galrodex.mahjong3d.dto.GameEndDto;
import com.galrodex.mahjong3d.dto.GameMarkersDto;
import com.galrodex.mahjong3d.dto.GameRiichiDeclaredDto;
import com.galrodex.mahjong3d.dto.GameStatsDto;
import com.galrodex.mahjong3d.dto.GameTurnChangedDto;

public class EventManager {
	public static EventManager getInstance() { return null; }
	public void addListener(EventManager.EventManagerListener p0) {}
	public void removeListener(EventManager.EventManagerListener p0) {}
	public static interface EventManagerListener {
		void onPlayEventReceived(String p0);
		void onMoveEventReceived(String p0);
		void onChangeHUDEventReceived(ChangeHudDto p0, String p1);
		void onGameMarkersEventReceived(GameMarkersDto p0);
		void onResetAutopassEventReceived();
		void onShowStatsEventReceived();
		void onGameStatsChangedEventReceived(GameStatsDto p0);
		void onGameEndedEventReceived(GameEndDto p0);
		void onGameTurnChangedEventReceived(GameTurnChangedDto p0);
		void onGameDoraTilesChangedEventReceived(GameDoraChangedDto p0);
		void onGameRiichiDeclaredEventReceived(GameRiichiDeclaredDto p0);
	}
	public static enum HUDAction {
		HIDE_LOADING, HIDE_PANELS, HIDE_ALL, SHOW_PANEL, STATUS_MESSAGE, SHOW_DIALOG;
		public int value;
	}
}
