/*
 * Runs the admin account setup chain from a background task and routes the pager by its outcome. A
 * fresh run sends the contact details, and then each callback starts the next step: it stores the
 * paired SSID and syncs the new admin, registers the hardware serial if required, and then stores
 * the returned passcode. After a failed serial or passcode step, the fragment's queryFailed flag
 * makes the next run start at serial registration. Each callback ends the chain by setting
 * completed and succeeded, which onPostExecute reads once doInBackground returns.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.RouterUtils;

import app.support.Logger;

class AdminSetupTask extends FragmentAsyncTask {
	final Context context;
	/**
	 * Contact details read from the cache when Continue was pressed; only createAccount uses them.
	 */
	final String name, email, phone, countryCode;
	final ContinueClickListener continueClickListener;

	AdminSetupTask(ContinueClickListener ccl, Fragment removingFragment,
			Context mContext,
			String name, String email, String phone, String countryCode) {
		super(removingFragment);
		this.continueClickListener = ccl;
		this.context = mContext;
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.countryCode = countryCode;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// On success, premium routers go to the passcode confirmation card and everything else
		// simply continues.
		if (succeeded && completed) {
			if (RouterUtils.isOnRouter(context)
					&& RouterUtils.isOnPremiumRouter(context)) {
				continueClickListener.accountAgreementFragment.pagerListener
						.goToPage(Constants.OBCardRouter.CONFIRMPASSCODE.ordinal());
			} else {
				continueClickListener.accountAgreementFragment.pagerListener.onContinue();
			}
		} else {
			// The toast is skipped when the failed layout is already on screen.
			if (!continueClickListener.accountAgreementFragment.queryFailed)
				Toast.makeText(continueClickListener.accountAgreementFragment.getContext(),
						R.string.cantconnecttocircle, Toast.LENGTH_SHORT).show();
			continueClickListener.accountAgreementFragment.setButtonsEnabled(true);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Each step hands off to callbacks that run the rest of the chain and set completed and
		// succeeded.
		if (continueClickListener.accountAgreementFragment.queryFailed) {
			registerSerial();
		} else {
			createAccount();
		}
		blockUntilCompletion();
		return null;
	}

	private void createAccount() {
		CircleMediator.updateContactInfo(context, new PairedSsidCallback(this), name, email, phone, countryCode);
	}

	void ensureAdmin() {
		Logger.logDebug(AccountAgreementFragment.TAG, "handleNewAdmin");
		CircleMediator.syncNewAdmin(context, new NewAdminCallback(this), null);
	}

	void registerSerial() {
		Logger.logDebug(AccountAgreementFragment.TAG, "registerSerial");
		continueClickListener.accountAgreementFragment.showQueryingUi();
		RouterUtils.registerHardwareSerial(context,
				new RegisterSerialCallback(this));
	}

	void storePasscode(String passcode) {
		Logger.logDebug(AccountAgreementFragment.TAG, "storePasscode");
		RouterUtils.storePasscode(context, new StorePasscodeCallback(this), passcode);
	}
}
