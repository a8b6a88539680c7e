/*
 * Keeps the activity-result entry point for callers but owns no request codes. Every result is
 * logged and declined, so the caller has to handle it or drop it; nothing is granted or stored
 * here.
 */
package com.telleria.circlehome.billing;

import android.content.Intent;

import app.support.Logger;

/**
 * The old activity-result purchase helper. Purchases now go through Play Billing
 * (PremiumBilling), which does not answer through onActivityResult, so no result is ever
 * this helper's: it declines them all and grants nothing.
 */
public class BillingHelper {
	private static final String TAG = BillingHelper.class.getCanonicalName();

	/** Returns true only if the result belonged to a purchase flow this helper started. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logDebug(TAG, "handleActivityResult requestCode=" + requestCode + " not ours");
		return false;
	}
}
