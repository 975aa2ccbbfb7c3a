// Stand-in for the SDL glue class org.libsdl.app.SDLActivity (the engine's Android side is not rebuilt).
// It loads the stand-in engine library, shows a plain SurfaceView inside a RelativeLayout as the
// content view (where the engine would draw) and hands out the current game activity.
package org.libsdl.app;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.syvavex.base.Game;

public abstract class SDLActivity extends Game {
    static {
        System.loadLibrary("mahjong_engine");
    }

    private static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(new SurfaceView(this));
        setContentView(layout);
    }

    /**
     * @return the game activity created last
     */
    public static Context getContext() {
        return mSingleton;
    }
}
