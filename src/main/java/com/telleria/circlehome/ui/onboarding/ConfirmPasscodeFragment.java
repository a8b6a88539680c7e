/*
 * Shows the card that confirms the passcode and sends the user on. When it is attached it stores
 * the current Wi-Fi SSID as "pairedSSID", which ConfirmPairedFragment later checks when the Wi-Fi
 * state changes. It registers with the pager under the router or physical card order, depending on
 * isRouterUser. Continue either ends onboarding, if profiles were restored, or opens
 * AddProfileActivity. Back is consumed and answered with a scale pulse on the button.
 */
package com.telleria.circlehome.ui.onboarding;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.ui.AddProfileActivity;

public class ConfirmPasscodeFragment extends AbsOnboardingFragment {
    private static final String TAG = ConfirmPasscodeFragment.class.getCanonicalName();

    // Animation
    private ValueAnimator mScaleAnimator;

    /**
     * Returns true even when the button is missing, so back never leaves this card.
     */
    @Override
    public boolean handleBackPress() {
        // Animate the button...
        if (continueButton == null) {
            Logger.logDebug(TAG, "handleBackPress mImgContinue null");
            return true;
        }

        if (mScaleAnimator != null) {
            mScaleAnimator.cancel();
        }

        // Read from the button each time, so a press during a running pulse continues from the
        // scale it had reached.
        float animStartScale = continueButton.getScaleX();
        Logger.logDebug(TAG, "handleBackPress mAnimStartScale=" + animStartScale);

        // Scales up to 1.2 and back to 1.0 over 240 ms with a linear interpolator.
        mScaleAnimator = ValueAnimator.ofFloat(animStartScale, 1.2f, 1.0f);
        mScaleAnimator.setDuration(240);
        mScaleAnimator.setInterpolator(new LinearInterpolator());
        mScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float animationValue = (Float) valueAnimator.getAnimatedValue();
                Logger.logDebug(TAG, "onAnimationUpdate " + animationValue);
                continueButton.setScaleX(animationValue);
                continueButton.setScaleY(animationValue);
                continueButton.requestLayout();
            }
        });
        mScaleAnimator.start();
        return true;
    }

    @Override
    protected void populateContent() {
        mainImage.setImageResource(R.drawable.emoji_thumbup);
        continueButton.setText(R.string.letsgo_caps);
        titleText.setText(R.string.confirmpasscode);
        messageText.setText(R.string.confirmpasscodeinstructions);
        // Help and cancel links are disabled and hidden, leaving continue as the only action.
        helpText.setEnabled(false);
        helpText.setClickable(false);
        helpText.setVisibility(View.INVISIBLE);
        cancelText.setEnabled(false);
        cancelText.setClickable(false);
        cancelText.setVisibility(View.INVISIBLE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.logDebug(TAG, "mBtnContinue onClick");
                // Finish onboarding when more than two profiles are cached and a restore
                // value is present; otherwise go on to adding a profile
                CacheMediator cm = CacheMediator.getInstance();
                Activity activity = getActivity();
                int iCached = cm.getCachedProfileCount();
                String restored = CacheDatabase.getValue(activity.getApplicationContext(), "restored");
                // With 3 cached profiles and any non-null "restored" value, onboarding finishes;
                // with 2 or fewer it opens AddProfileActivity, whatever "restored" holds.
                if (iCached > 2 && restored != null) {
                    // onFinished is skipped if the activity is already finishing.
                    if (activity.isFinishing()) {
                        Logger.logDebug(TAG, "activity is null");
                    } else {
                        pagerListener.onFinished();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getOBPagerActivity(), AddProfileActivity.class);
                    // The pager activity is left running under AddProfileActivity.
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        Logger.logDebug(TAG, "onAttach");
        super.onAttach(context);
        String ssid = NetworkUtils.getCurrentSsid(context);
        // Stored when the card is attached, before the user taps anything, so the saved SSID is
        // the network in use at this step.
        CacheDatabase.storeValue(context, "pairedSSID", ssid);
        // The same card sits at a different position in the router and physical card orders, so
        // the ordinal is taken from the list that applies.
        pagerListener.onCardAttached(this, isRouterUser ? Constants.OBCardRouter.CONFIRMPASSCODE.ordinal() : Constants.OBCardPhysical.CONFIRMPASSCODE.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(TAG, "onResume");
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.logDebug(TAG, "setUserVisibleHint isVisibleToUser:" + isVisibleToUser);
    }

}
