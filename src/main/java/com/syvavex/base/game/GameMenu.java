// SKELETON: compile-only placeholder, to be replaced by its owner
package com.syvavex.base.game;


public class GameMenu {
	public void addButton(int p0, int p1, int p2) {}
	public void setVisibility(int p0, boolean p1) {}
	public GameMenu.Item getItemById(int p0) { return null; }
	public static class Item {
		public void setImageRes(int p0) {}
	}
}
