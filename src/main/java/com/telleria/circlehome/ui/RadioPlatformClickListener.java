/*
 * Maps the tapped radio button's id to a uxType string and stores it in CacheDatabase. A tap on
 * rbRouterBasic stores "basic", and any id other than the virtual, router basic or router premium
 * buttons falls through to "retail".
 */
package com.telleria.circlehome.ui;

import android.view.View;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;

/** Test option: the UX type ("uxType") the app runs as: retail, virtual, router basic or premium. */
final class RadioPlatformClickListener implements View.OnClickListener {
	private static final String TAG = RadioPlatformClickListener.class.getCanonicalName();
	private final TestOptionsActivity activity;

	RadioPlatformClickListener(TestOptionsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		String type;
		int id = view.getId();
		if (id == R.id.rbVirtual) {
			type = "virtual";
		} else if (id == R.id.rbRouterBasic) {
			type = "basic";
		} else if (id == R.id.rbRouterPremium) {
			type = "premium";
		} else {
			type = "retail";
		}
		Logger.logDebug(TAG, "uxType=" + type);
		CacheDatabase.storeValue(activity.getApplicationContext(), "uxType", type);
	}
}
