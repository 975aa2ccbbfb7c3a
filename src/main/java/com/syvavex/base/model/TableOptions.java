package com.syvavex.base.model;

import java.io.Serializable;

/**
 * A table's options. They travel to the game server as their Gson JSON and come back the same
 * way, read into the class BaseApplication.getTableOptionsClass() names.
 */
public class TableOptions implements Serializable {
	/** Tickets a seat costs; 0 is a free table. */
	public int cost;
	public boolean inviteOnly;
	/** Seconds per move. */
	public int timePerMove;
	public int minPoints;
	public int maxPoints;
	/** Whether the game counts for the rating. */
	public boolean rated;
}
