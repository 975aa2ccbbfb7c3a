// STAND-IN: the app store's billing service (in-app products and their purchase), not a real store.
// It offers the ticket products and answers every purchase unpaid (nothing bought) unless a test
// calls setPaid(true); a paid answer carries purchase data like the store's.
package stubs.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class BillingStore {
	/** Answer keys and response codes of the store's purchase intent. */
	public static final String RESPONSE_CODE = "RESPONSE_CODE", PURCHASE_DATA = "INAPP_PURCHASE_DATA",
			DATA_SIGNATURE = "INAPP_DATA_SIGNATURE", EXTRA_SKU = "sku";
	public static final int BILLING_RESPONSE_RESULT_OK = 0, BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	public static final class Product {
		public final String sku, title, price;

		Product(String sku, String title, String price) {
			this.sku = sku;
			this.title = title;
			this.price = price;
		}
	}

	private static final Product[] CATALOG = {
		new Product("tickets_10", "10 tickets", "$0.99"),
		new Product("tickets_50", "50 tickets", "$3.99"),
		new Product("tickets_100", "100 tickets", "$6.99"),
	};

	private static boolean paid;
	private static int purchases;

	private BillingStore() {
	}

	/** For tests: whether the next purchases are paid. */
	public static void setPaid(boolean paid) {
		BillingStore.paid = paid;
	}

	/** @return whether the store is reachable: the stand-in always is, whatever the key */
	public static boolean connect(Context context, String publicKey) {
		return true;
	}

	/** The store's details of the asked products it sells, in the asked order. */
	public static List<Product> getProducts(List<String> skus) {
		List<Product> result = new ArrayList<Product>();
		for (String sku : skus)
			for (Product p : CATALOG)
				if (p.sku.equals(sku)) result.add(p);
		return result;
	}

	/** The store screen that buys one product; start it for a result. */
	public static Intent getBuyIntent(Context context, String sku) {
		return new Intent(context, BillingStoreActivity.class).putExtra(EXTRA_SKU, sku);
	}

	static Intent answer(String sku) {
		Intent data = new Intent();
		if (!paid) {
			data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
			return data;
		}
		data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		data.putExtra(PURCHASE_DATA, "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"stand-in-" + (++purchases) + "\"}");
		data.putExtra(DATA_SIGNATURE, "stand-in");
		return data;
	}

	static boolean isPaid() {
		return paid;
	}
}
