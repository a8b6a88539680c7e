/*
 * Onboarding card that shows the terms and privacy links with Continue and Skip buttons, and hosts
 * the admin account setup that Continue starts. ContinueClickListener builds an AdminSetupTask.
 * That task and its callbacks reach back into this fragment through its package-visible fields:
 * they read and set queryFailed, switch the card between its normal, querying and failed layouts,
 * and re-enable the controls when a run ends without success. Skip and the back key move through
 * the pager instead of running the task.
 */
package com.telleria.circlehome.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.SyncLoadingFragment;

import app.support.Logger;

public class AccountAgreementFragment extends BaseOBCardFragment {

	/**
	 * Package-visible so the setup task and its callbacks log under this fragment's tag.
	 */
	static final String TAG = AccountAgreementFragment.class.getCanonicalName();

	private TextView titleView;
	private TextView messageView;
	private TextView termsView;
	private TextView privacyView;
	private Button continueButton;
	private Button skipButton;
	
	/**
	 * Set once serial registration or passcode storage fails. While it is true, Continue retries
	 * from serial registration instead of creating the account again, back presses stay on this
	 * card, and the task skips its failure toast because the failed layout already explains the
	 * problem. Only a successful passcode store clears it.
	 */
	boolean queryFailed;
	
	/**
	 * Task and loading overlay from the latest Continue press; the listener removes the previous
	 * overlay before it adds a new one.
	 */
	FragmentAsyncTask setupTask;

	SyncLoadingFragment progressFragment;

	/**
	 * Opens the license agreement address from resources in whatever app handles a view intent.
	 */
	private View.OnClickListener licenseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String uri = getString(R.string.uri_licenseagreement);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			startActivity(intent);
		}
	};

	private View.OnClickListener privacyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String uri = getString(R.string.uri_privacypolicy);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			startActivity(intent);
		}
	};

	/**
	 * Hides every control and the message, leaving only the setup title while serial registration
	 * runs. It is posted to the UI thread because the task calls it from doInBackground, and it is
	 * skipped when the fragment is detached.
	 */
	final void showQueryingUi() {
		Activity activity = getActivity();
		if (activity == null) {
			Logger.logDebug(TAG, "showPremiumQueryUI: getActivity null");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				continueButton.setVisibility(View.GONE);
				skipButton.setVisibility(View.GONE);
				termsView.setVisibility(View.GONE);
				privacyView.setVisibility(View.GONE);
				titleView.setText(R.string.title_account_setup);
				messageView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The null checks cover calls made before onCreateView has bound the views.
	 */
	final void setButtonsEnabled(boolean enabled) {
		if (termsView != null)
			termsView.setEnabled(enabled);
		if (privacyView != null)
			privacyView.setEnabled(enabled);
		if (continueButton != null)
			continueButton.setEnabled(enabled);
	}

	final void showQueryFailedUi() {
		// Set before the activity check, so the retry path is still chosen if the card is detached
		// when the failure arrives.
		queryFailed = true;
		Activity activity = getActivity();
		if (activity == null) {
			Logger.logDebug(TAG, "showPremiumQueryFailedUI: getActivity null");
			return;
		}
		// Turns Continue into a try-again button and shows Skip beside the failure message, hiding
		// the legal links.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				continueButton.setVisibility(View.VISIBLE);
				continueButton.setText(R.string.tryagain);
				skipButton.setVisibility(View.VISIBLE);
				termsView.setVisibility(View.GONE);
				privacyView.setVisibility(View.GONE);
				messageView.setVisibility(View.VISIBLE);
				titleView.setText(R.string.title_failed_sub);
				messageView.setText(R.string.msg_failed_sub);
			}
		});
	}

	@Override
	public boolean handleBackPress() {
		// After a failure the user must choose retry or skip, so back only pulses both buttons;
		// otherwise it returns to the previous page. Returning true always consumes the key.
		if (queryFailed) {
			CircleUiUtils.animateEmphasis(continueButton);
			CircleUiUtils.animateEmphasis(skipButton);
		} else {
			ViewPager pager = viewPager;
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
		return true;
	}

	@Override
	public void handlePageSelected(boolean enabled) {
		if (termsView != null)
			termsView.setEnabled(enabled);
		if (privacyView != null)
			privacyView.setEnabled(enabled);
		if (continueButton != null)
			continueButton.setEnabled(enabled);
	}

	@Override
	public void onAttach(Context context) {
		Logger.logDebug(TAG, "onAttach");
		super.onAttach(context);
		// Registers with the pager under this card's index in either the router or the physical
		// card order, chosen by isRouterUser.
		pagerListener.onCardAttached(this,
				isRouterUser ? Constants.OBCardRouter.ACCOUNTAGREEMENT.ordinal()
						: Constants.OBCardPhysical.ACCOUNTAGREEMENT.ordinal());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_cardaccountagreement, container, false);
		titleView = (TextView) rootView.findViewById(R.id.txtTitle);
		messageView = (TextView) rootView.findViewById(R.id.txtMsg);
		termsView = (TextView) rootView.findViewById(R.id.txtTnC);
		privacyView = (TextView) rootView.findViewById(R.id.txtPP);
		termsView.setOnClickListener(licenseClickListener);
		privacyView.setOnClickListener(privacyClickListener);
		continueButton = (Button) rootView.findViewById(R.id.btnContinue);
		continueButton.setOnClickListener(new ContinueClickListener(this));
		skipButton = (Button) rootView.findViewById(R.id.btnSkip);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Skip advances the pager without starting the setup task.
				pagerListener.onContinue();
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!getUserVisibleHint()) {
			Logger.logDebug(TAG, "onResume userVisibleHint false");
		}
	}

}
