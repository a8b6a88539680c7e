/*
 * Validates the account form when its button is clicked. It then writes the trimmed name and email
 * into the shared AdminAccountInfo and moves on to GoSetupPhoneActivity, finishing this screen.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.AdminAccountInfo;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.utils.Validation;

/** Checks the name and email, keeps them for the account, and goes on to the phone number. */
final class SetupAccountNewAccountClickListener implements View.OnClickListener {
	private final GoSetupAccountActivity activity;

	SetupAccountNewAccountClickListener(GoSetupAccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		String name = activity.nameField.getText().toString().trim();
		String email = activity.emailField.getText().toString().trim();
		// Only empty and too-long names stop here; any other result of isValidName lets the name
		// through.
		Validation.Error nameError = Validation.isValidName(name);
		if (nameError == Validation.Error.NULL_EMPTY) {
			Toast.makeText(activity, R.string.toast_entervalidname, Toast.LENGTH_SHORT).show();
			return;
		}
		if (nameError == Validation.Error.TOO_LONG) {
			Toast.makeText(activity, R.string.toast_nametoolong, Toast.LENGTH_SHORT).show();
			return;
		}
		// Checks stop at the first problem, so at most one toast is shown per click.
		if (!Validation.isValidEmail(email)) {
			Toast.makeText(activity, R.string.toast_entervalidemail, Toast.LENGTH_SHORT).show();
			return;
		}
		// The same shared object that SignInCardController registers with; it is only written
		// after both checks pass.
		AdminAccountInfo info = CacheMediator.getInstance().sAdminAccountInfo;
		info.name = name;
		info.email = email;
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), GoSetupPhoneActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
