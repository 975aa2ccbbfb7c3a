// SKELETON: compile-only placeholder, to be replaced by its owner
package com.syvavex.base.purchaseUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class PurchaseHelper {
	public PurchaseHelper(Context p0, Activity p1, String p2) {}
	public void onBaseActivityResult(int p0, int p1, Intent p2) {}
}
