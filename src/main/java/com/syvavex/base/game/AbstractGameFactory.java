package com.syvavex.base.game;

import com.syvavex.base.model.BaseTable;

/**
 * Makes the game state of a table. The application names its factory with
 * BaseApplication.getGameFactoryClass(); BaseTable.getGameState() creates it once per table.
 */
public abstract class AbstractGameFactory {
	public abstract BaseGameState createGameState(BaseTable table);
}
