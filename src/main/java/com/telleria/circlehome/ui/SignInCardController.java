/*
 * Runs the registration for the shared AdminAccountInfo behind the given fragment and reports the
 * outcome to GoSignInActivity.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheMediator;

/** Registers the signed-in phone (a passcode is texted to it), then asks for that passcode. */
final class SignInCardController extends AdmRegisterTask {
	private final GoSignInActivity activity;

	SignInCardController(GoSignInActivity activity, Fragment fragment, Context context) {
		super(context, fragment, CacheMediator.getInstance().sAdminAccountInfo);
		this.activity = activity;
	}

	@Override
	protected void onDone(boolean succeeded, String reply) {
		if (succeeded) {
			activity.openPasscodeScreen();
		} else {
			// On failure a connection toast is shown and the sign-in inputs come back, so the same
			// number can be sent again.
			Toast.makeText(context, R.string.checkinternetconnection, Toast.LENGTH_SHORT).show();
			activity.setInputEnabled(true);
		}
	}
}
