// SKELETON: compile-only placeholder, to be replaced by its owner
package com.syvavex.base.mainhall;

import android.app.Activity;

public class MainHallActivity extends Activity {
}
