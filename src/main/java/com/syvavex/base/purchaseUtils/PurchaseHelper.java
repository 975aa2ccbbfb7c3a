/*
 * Connecting in the constructor either shows the picker of ticket products or an error box, so no
 * dialog appears when the store can't be reached. Picking a row launches the store's buy intent
 * for a result. The activity must hand every result to onBaseActivityResult, which checks it and
 * sends the purchase data and signature to the web API's "purchase" action on a background task.
 * The answer is shown as a message box: success when the returned code is 0, else the returned
 * descr, or "try again" when the request failed.
 */
package com.syvavex.base.purchaseUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.sebbia.utils.MessageBox;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.billing.BillingStore;

/**
 * Buys tickets: connects to the store, offers the ticket products and starts the purchase for
 * request code 10001; the activity passes the answer to onBaseActivityResult. A paid purchase is
 * sent to the web API, which adds the tickets to the account.
 */
public class PurchaseHelper {
	public static final int PURCHASE_REQUEST_CODE = 10001;
	/**
	 * Product ids asked of the store; the picker lists what the store returns for them.
	 */
	static final List<String> TICKET_PRODUCTS = Arrays.asList("tickets_10", "tickets_50", "tickets_100");

	private final Context context;
	private final Activity activity;

	public PurchaseHelper(Context context, Activity activity, String billingApiKey) {
		this.context = context;
		this.activity = activity;
		if (BillingStore.connect(context, billingApiKey))
			offerTickets();
		else
			MessageBox.show(context, R.string.error, R.string.account_store_unavailable);
	}

	private void offerTickets() {
		final List<BillingStore.Product> products = BillingStore.getProducts(TICKET_PRODUCTS);
		// Row i is built from products.get(i), so the clicked index "which" picks the same product
		// in the listener.
		String[] items = new String[products.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = products.get(i).title + " - " + products.get(i).price;
		new AlertDialog.Builder(context).setTitle(R.string.account_buy_tickets).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The store's answer comes back to the activity's onActivityResult with this
				// request code, and the activity must pass it on.
				activity.startActivityForResult(BillingStore.getBuyIntent(activity, products.get(which).sku), PURCHASE_REQUEST_CODE);
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	public void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of other requests are ignored, so the activity can forward all of them here.
		if (requestCode != PURCHASE_REQUEST_CODE) return;
		// A cancel, a missing intent or any store response code other than OK counts as not
		// completed; a missing code reads as -1 and fails too.
		if (resultCode != Activity.RESULT_OK || data == null
				|| data.getIntExtra(BillingStore.RESPONSE_CODE, -1) != BillingStore.BILLING_RESPONSE_RESULT_OK) {
			MessageBox.show(context, R.string.error, R.string.account_purchase_not_completed);
			return;
		}
		final Map<String, String> params = new HashMap<String, String>();
		params.put("purchase_data", data.getStringExtra(BillingStore.PURCHASE_DATA));
		params.put("signature", data.getStringExtra(BillingStore.DATA_SIGNATURE));
		new AsyncTask<Void, Void, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(Void... v) {
				try {
					// Any exception, from the network or the answer, becomes null and the user is
					// asked to try again.
					return ApiWrapper.requestAction("purchase", params);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				if (result == null)
					MessageBox.show(context, R.string.error, R.string.try_again);
				else if (Integer.parseInt(result.get("code")) == 0)
					MessageBox.show(context, R.string.success, R.string.account_purchase_done);
				else
					MessageBox.show(context, R.string.error, result.get("descr"));
			}
		}.execute();
	}
}
