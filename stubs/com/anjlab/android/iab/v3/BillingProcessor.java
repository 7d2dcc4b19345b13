/*
 * Stand-in for the billing library's BillingProcessor. The store's billing service is not here,
 * so this answers as a store would for a user who has paid nothing: no product is owned, and every
 * purchase ends in onBillingError. Only what BillingActivity calls is here.
 */
package com.anjlab.android.iab.v3;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {

	public interface IBillingHandler {
		void onProductPurchased(String productId);

		void onPurchaseHistoryRestored();

		void onBillingError(int errorCode, Throwable error);

		void onBillingInitialized();
	}

	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private final IBillingHandler handler;

	public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
		this.handler = handler;
		// Reported after the constructor returns, as the service connection would be.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				BillingProcessor.this.handler.onBillingInitialized();
			}
		});
	}

	public boolean purchase(String productId) {
		handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
		return false;
	}

	public boolean loadOwnedPurchasesFromGoogle() {
		handler.onPurchaseHistoryRestored();
		return true;
	}

	public List<String> listOwnedProducts() {
		return new ArrayList<String>();
	}

	/**
	 * Always returns false here, so no activity result is treated as handled, whereas the library
	 * returns true for the request code of its own purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void release() {
	}
}
