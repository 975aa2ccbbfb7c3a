package com.syvavex.base.game.model;

/**
 * The seat colours of a table, in seat order: WHITE is seat 1, BLACK 2, BLUE 3 and RED 4 (see
 * BaseTable.getWhitePlayer ... getRedPlayer).
 */
public enum Color {
	WHITE,
	BLACK,
	BLUE,
	RED
}
