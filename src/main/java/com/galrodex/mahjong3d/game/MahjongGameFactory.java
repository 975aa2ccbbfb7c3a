/*
 * Factory hook that makes the base game framework create this game's GameState for each table.
 */
package com.galrodex.mahjong3d.game;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.BaseGameState;
import com.syvavex.base.model.BaseTable;

public class MahjongGameFactory extends AbstractGameFactory {
    @Override
    public BaseGameState createGameState(BaseTable table) {
        return new GameState(table);
    }
}
