/*
 * Starts GoSignInActivity and finishes the crossroads screen, which drops it from the back stack
 * so back from sign-in leaves it.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.view.View;

/** Sign in: the existing account's phone number. */
final class GoCrossroadsSignInClickListener implements View.OnClickListener {
	private final GoCrossroadsActivity activity;

	GoCrossroadsSignInClickListener(GoCrossroadsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), GoSignInActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
