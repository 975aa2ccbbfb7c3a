package com.galrodex.mahjong3d.model;

import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.BaseTable;

/**
 * Creates the mahjong tables of the server's table list.
 */
public class MahjongModelFactory extends AbstractModelFactory {

    @Override
    public BaseTable createTable(int tid, int tcpConnection) {
        return new Table(tid, tcpConnection);
    }
}
