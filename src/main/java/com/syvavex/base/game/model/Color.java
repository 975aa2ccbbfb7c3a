// SKELETON: compile-only placeholder, to be replaced by its owner
package com.syvavex.base.game.model;


public enum Color {
	;
}
