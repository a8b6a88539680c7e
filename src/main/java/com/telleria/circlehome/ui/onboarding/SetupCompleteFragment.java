/*
 * Final onboarding card, shared by the router and physical flows, that shows the finished image
 * and a "let's go" button. The help and cancel texts are hidden. Continue calls onFinished on the
 * pager listener rather than onContinue, and only while the hosting activity is present and not
 * finishing. Back returns to the previous card, and the button is enabled only while this card is
 * in focus.
 */
package com.telleria.circlehome.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;

public class SetupCompleteFragment extends AbsOnboardingFragment {

    private static final String TAG = SetupCompleteFragment.class.getCanonicalName();

    @Override
    public void onAttach(final Context context) {
        Logger.logDebug(TAG, "onAttach");
        super.onAttach(context);
        // The card index comes from the router or physical card enum, chosen by isRouterUser.
        pagerListener.onCardAttached(this,isRouterUser ? Constants.OBCardRouter.SETUPCOMPLETE.ordinal() : Constants.OBCardPhysical.SETUPCOMPLETE.ordinal());
    }

    @Override
    public void onActivityResult(
            final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result here is only logged; nothing on this card acts on it.
        Logger.logDebug(TAG, "onActivityResult "
                +"requestCode:"+requestCode
                + "resultCode:"+resultCode);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void populateContent() {
        mainImage.setImageResource(R.drawable.ob_finished);
        continueButton.setText(R.string.letsgo_caps);
        titleText.setText(R.string.setupcomplete);
        messageText.setText(R.string.setupcompleteinstructions);
        helpText.setEnabled(false);
        helpText.setClickable(false);
        helpText.setVisibility(View.INVISIBLE);
        cancelText.setEnabled(false);
        cancelText.setClickable(false);
        cancelText.setVisibility(View.INVISIBLE);

        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                // A tap while the activity is gone or finishing only logs, so onFinished runs only
                // for a live activity.
                if (activity == null || activity.isFinishing()) {
                    Logger.logDebug(TAG, "activity is null");
                } else {
                    pagerListener.onFinished();
                }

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

    @Override
    public void handlePageSelected(final boolean inFocus) {
        // The null check covers calls made before the base class has bound the button.
        if (continueButton != null) {
            continueButton.setEnabled(inFocus);
        }
    }
}
