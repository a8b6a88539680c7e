/*
 * Physical-device onboarding card that tells the user to plug in the device. populateContent fills
 * the card widgets inherited from AbsOnboardingFragment with the plug-in image and text. It also
 * swaps the help text for a help icon that opens a help screen with the plug-in header and
 * message. Continue advances the pager, and back returns to the previous card.
 */
package com.telleria.circlehome.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.CircleUiUtils;

public class PluginFragment extends AbsOnboardingFragment {

    private static final String TAG = PluginFragment.class.getCanonicalName();

    @Override
    public void onAttach(final Context context) {
        Logger.logDebug(TAG, "onAttach");
        super.onAttach(context);
        // Only the physical card enum is used, unlike the cards shared with the router flow.
        pagerListener.onCardAttached(this,Constants.OBCardPhysical.PLUGIN.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // hashCode modulo 10000 gives a short id to tell instances apart in the log, e.g. 12345678
        // logs as 5678.
        Logger.logDebug(TAG, "onCreateView " + this.hashCode() % 10000);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void populateContent() {
        mainImage.setImageResource(R.drawable.ob_plugin);
        continueButton.setText(R.string.continue_caps);
        titleText.setText(R.string.pluginyourcircle);
        messageText.setText(R.string.plugininstructions);
        // The help text is disabled and hidden rather than removed, so it keeps its place in the
        // layout while the help icon takes over.
        helpText.setEnabled(false);
        helpText.setClickable(false);
        helpText.setVisibility(View.INVISIBLE);
        helpImage.setVisibility(View.VISIBLE);
        helpImage.setBackground(getResources().getDrawable(R.drawable.ripple_onboardinghelp));

        this.helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                // The help screen is opened with the application context, not the activity.
                Context context = activity.getApplicationContext();
                CircleUiUtils.openHelpActivity(context, R.string.helpplugincircle_header, R.string.helpplugincircle_msg);
            }
        });
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logDebug(TAG, "btnContinue onClick");
                pagerListener.onContinue();
            }
        });
    }

    @Override
    public boolean handleBackPress() {
        // go to previous card
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);

        // Returning true marks the back press as handled by this card.
        return true;
    }
}
