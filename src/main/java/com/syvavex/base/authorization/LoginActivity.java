// SKELETON: compile-only placeholder, to be replaced by its owner
package com.syvavex.base.authorization;

import android.app.Activity;

public class LoginActivity extends Activity {
}
