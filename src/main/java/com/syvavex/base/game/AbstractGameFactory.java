// SKELETON: compile-only placeholder, to be replaced by its owner
package com.syvavex.base.game;


public abstract class AbstractGameFactory {
}
