// SKELETON: compile-only placeholder, to be replaced by its owner
package org.libsdl.app;

import android.content.Context;
import com.syvavex.base.Game;

public abstract class SDLActivity extends Game {
	public SDLActivity() {}
	public static Context getContext() { return null; }
}
