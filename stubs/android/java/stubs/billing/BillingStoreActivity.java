// STAND-IN: the app store's purchase screen. It answers at once with BillingStore's answer
// (unpaid unless a test set it paid) and closes.
package stubs.billing;

import android.app.Activity;
import android.os.Bundle;

public class BillingStoreActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(BillingStore.isPaid() ? RESULT_OK : RESULT_CANCELED,
				BillingStore.answer(getIntent().getStringExtra(BillingStore.EXTRA_SKU)));
		finish();
	}
}
