/*
 * Starts the admin setup when Continue is pressed on the agreement card. It reads the contact
 * details cached earlier and creates an AdminSetupTask. It then registers that task and a new
 * loading overlay with the pager activity, swaps the overlay in over the content, disables the
 * card's controls and runs the task. The task re-enables the controls itself when it ends without
 * success.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.SyncLoadingFragment;

import app.support.Logger;

class ContinueClickListener implements View.OnClickListener {

	final AccountAgreementFragment accountAgreementFragment;

	ContinueClickListener(AccountAgreementFragment f) {
		this.accountAgreementFragment = f;
	}

	@Override
	public void onClick(View v) {
		final Context context = accountAgreementFragment.getContext();
		// Values come from the cache by key, and the task passes them on as read.
		final String name = CacheDatabase.getValue(context, "name");
		final String email = CacheDatabase.getValue(context, "email");
		final String phone = CacheDatabase.getValue(context, "phone");
		final String countryCode = CacheDatabase.getValue(context, "countryCode");
		accountAgreementFragment.setupTask = new AdminSetupTask(this, null, context, name, email, phone, countryCode);

		// Any previous overlay is removed in the same transaction, so repeated presses don't stack
		// overlays.
		final SyncLoadingFragment replacing = accountAgreementFragment.progressFragment;
		accountAgreementFragment.progressFragment = new SyncLoadingFragment(accountAgreementFragment.setupTask);
		
		accountAgreementFragment.getOBPagerActivity().setSyncTask(accountAgreementFragment.setupTask);
		accountAgreementFragment.getOBPagerActivity().setSyncProgressFragment(accountAgreementFragment.progressFragment);

		Logger.logDebug(AccountAgreementFragment.TAG, "add fragment for mNewAdminTask");

		FragmentTransaction t = accountAgreementFragment.getOBPagerActivity()
				.getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
		if (replacing != null)
			t.remove(replacing);
		t.add(android.R.id.content, accountAgreementFragment.progressFragment).commit();
		// Disabled before the task starts so that a second tap can't start another run.
		accountAgreementFragment.setButtonsEnabled(false);

		accountAgreementFragment.getOBPagerActivity().executeTask(accountAgreementFragment.setupTask);
	}

}
