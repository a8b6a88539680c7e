/*
 * Shows the router-path card that confirms the subscription choice and sends the user on to
 * AddProfileActivity. Whether the phone is on a premium router picks the premium or basic image
 * and text, both when the content is first filled in and each time the pager selects the card.
 * Selection also turns the continue button on or off. isPremium follows the selection state and is
 * reset to false whenever the view is recreated.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.AddProfileActivity;
import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.ui.CircleUiUtils;

public class ConfirmSubscriptionFragment extends AbsOnboardingFragment {
    private static final String TAG = ConfirmSubscriptionFragment.class.getCanonicalName();


    private void showBasicPlan() {
        mainImage.setImageResource(R.drawable.emoji_rosysmile);
        continueButton.setText(R.string.letsgo_caps);
        titleText.setText(R.string.basicitis);
        messageText.setText(R.string.confirmsubmsg_basic);
    }

    private void showPremiumPlan() {
        mainImage.setImageResource(R.drawable.emoji_clap);
        continueButton.setText(R.string.letsgo_caps);
        titleText.setText(R.string.subscribed);
        messageText.setText(R.string.confirmsubmsg_premium);
    }

    /**
     * Consumes back and emphasizes the continue button instead of leaving the card.
     */
    @Override
    public boolean handleBackPress() {
        // Animate the button...
        CircleUiUtils.animateEmphasis(continueButton);
        return true;
    }

    /**
     * Set from the page-selected flag, not from the plan, and reset in onCreateView.
     */
    private boolean isPremium;

    @Override
    public void handlePageSelected(boolean isSelected) {
        // Continue is enabled only while this page is selected.
        if (continueButton != null) {
            continueButton.setEnabled(isSelected);
        }
        isPremium = isSelected;
        // The plan text is refreshed only on selection and only after the views exist.
        if (isPremium && messageText != null) {
            // equalsIgnoreCase returns false for a missing value, so a key that was never stored
            // counts as no existing subscription.
            boolean existingNGPremium = "true".equalsIgnoreCase(CacheDatabase.getValue(CircleHomeApplication.context, "existingNGPremium"));
            Logger.logDebug(TAG, "initViewsForPremium usingExistingSub? " + existingNGPremium);
            if (RouterUtils.isOnPremiumRouter(CircleHomeApplication.context)) {
                showPremiumPlan();
                if (existingNGPremium) {
                    // Replaces the premium message just set, and only on a premium router.
                    messageText.setText(R.string.confirmsubmsg_existingpremium);
                }
            } else {
                showBasicPlan();
            }
        }
    }


    @Override
    protected void populateContent() {
        if (RouterUtils.isOnPremiumRouter(CircleHomeApplication.context)) {
            showPremiumPlan();
        } else {
            showBasicPlan();
        }
        // Help and cancel are blanked and disabled but stay visible, unlike the other onboarding
        // cards, which hide them.
        cancelText.setText(R.string.empty);
        helpText.setText(R.string.empty);
        cancelText.setEnabled(false);
        cancelText.setClickable(false);
        helpText.setEnabled(false);
        helpText.setClickable(false);
        continueButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Logger.logDebug(TAG, "mBtnContinue onClick");
                Intent intent = new Intent();
                intent.setClass(getContext(), AddProfileActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        Logger.logDebug(TAG, "onAttach");
        super.onAttach(context);
        // Registers at the subscription-choice position of the router card order.
        pagerListener.onCardAttached(this, Constants.OBCardRouter.CONFIRMSUBCHOICE.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hash modulo 10000 gives a short, possibly negative, number that tells apart
        // instances in the log.
        Logger.logDebug(TAG, "onCreateView " + (this.hashCode() % 10000));
        isPremium = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        Logger.logDebug(TAG, "onResume");
        super.onResume();
    }
}
