/*
 * Welcome card at the start of onboarding. populateContent picks a router or physical variant from
 * isRouterUser. In both variants the continue button advances through the host's onContinue. Only
 * the physical variant keeps the help text, as a link to JoinWiFiActivity for users whose Circle
 * is already set up. Back is never consumed by this card.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;

public class WelcomeOBCardFragment extends AbsOnboardingFragment {
    private static final String TAG = WelcomeOBCardFragment.class.getCanonicalName();

    @Override
    protected void populateContent() {
        // Relies on isRouterUser, which is filled in during onAttach.
        if(isRouterUser) {
            showRouterWelcome();
        } else {
            showPhysicalWelcome();
        }
    }

    private void showPhysicalWelcome() {
        mainImage.setImageResource(R.drawable.ob_welcome);
        continueButton.setText(R.string.continue_caps);
        titleText.setText(R.string.obwelcome_physical);
        messageText.setText(R.string.obwelcome_physicalmsg);
        helpText.setText(R.string.circlealreadysetup);
        // The help text is coloured as a link because it acts as one.
        helpText.setTextColor(getResources().getColor(com.telleria.circlehome.R.color.blue_text));

        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                // Uses getContext rather than the pager activity, so the link works even if the
                // pager activity was never stored.
                intent.setClass(getContext(), JoinWiFiActivity.class);
                startActivity(intent);

            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.logDebug(TAG, "btnContinue onClick");
                pagerListener.onContinue();
            }
        });
    }

    private void showRouterWelcome() {
        mainImage.setImageResource(R.drawable.ob_welcome);
        continueButton.setText(R.string.great_caps_exclamation);
        titleText.setText(R.string.obwelcome_router);
        messageText.setText(R.string.obwelcome_routermsg);
        // The router variant hides help and cancel, leaving only the continue button active.
        helpText.setEnabled(false);
        helpText.setClickable(false);
        helpText.setVisibility(View.INVISIBLE);
        cancelText.setEnabled(false);
        cancelText.setClickable(false);
        cancelText.setVisibility(View.INVISIBLE);

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.logDebug(TAG, "btnContinue onClick");
                pagerListener.onContinue();
            }
        });
    }

    @Override
    public boolean handleBackPress() {
        Logger.logDebug(TAG, "handleBackPress " + hashCode()%10000);

        // These checks only log; the result below does not depend on them.
        if (pagerListener == null) {
            Logger.logDebug(TAG, "handleBackPress mOBPagerCallback == null");
        }
        if (getOBPagerActivity() == null) {
            Logger.logDebug(TAG, "handleBackPress getOBPagerActivity null");
        }

        // Returning false means the card does not handle back, leaving the press to its caller.
        return false;
    }

    @Override
    public void onAttach(Context context) {
        Logger.logDebug(TAG, "onAttach");
        super.onAttach(context);
        int cardIndex;
        // Same card, different index: router and physical flows number their cards from separate
        // enums.
        if(isRouterUser) {
            cardIndex = Constants.OBCardRouter.WELCOME.ordinal();
        } else {
            cardIndex = Constants.OBCardPhysical.WELCOME.ordinal();
        }
        pagerListener.onCardAttached(this, cardIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreateView " + hashCode()%10000);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }
}
