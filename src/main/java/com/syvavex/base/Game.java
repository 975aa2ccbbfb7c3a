// SKELETON: compile-only placeholder, to be replaced by its owner
package com.syvavex.base;

import android.view.View;
import com.syvavex.base.game.BaseGameState;
import com.syvavex.base.game.GameMenu;
import com.syvavex.base.game.ReconnectionView;
import com.syvavex.base.model.BaseTable;

public abstract class Game extends BaseActivity {
	protected BaseTable table;
	protected BaseGameState state;
	protected GameMenu menu;
	protected ReconnectionView reconnectionView;
	protected BaseGameState getState() { return null; }
	protected BaseTable getTable() { return null; }
	protected int getLayout() { return 0; }
	protected int getMenuColumnsCount() { return 0; }
	protected void onCreateMenu() {}
	protected void onUpdateMenu() {}
	public void onMenuItemClick(int p0) {}
	protected View getLayoutRootElement() { return null; }
	public void showMenu() {}
	public void showExitDialog() {}
	public void reconnect() {}
	public void onChatButtonClick(View p0) {}
}
