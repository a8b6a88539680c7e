/*
 * Card that offers the premium subscription. Its continue button reads the cached
 * "existingNGPremium" flag: if it is "true" the pager advances, otherwise OBFeatureListActivity is
 * started. When the page becomes selected on a premium router, the card stores that flag as "true"
 * and swaps in a listener that only advances. A back press is always consumed and makes the
 * continue button pulse.
 */
package com.telleria.circlehome.ui.onboarding;

import android.animation.ValueAnimator;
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
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.ui.router.OBFeatureListActivity;

public class PremiumOBCardFragment extends AbsOnboardingFragment {
    private static final String TAG = PremiumOBCardFragment.class.getCanonicalName();

    /**
     * Kept so a new back press can cancel a pulse still running; without this, two animators would
     * fight over the button's scale.
     */
    private ValueAnimator mAnimator;
    /**
     * Mirrors the last value passed to handlePageSelected and is reset to false whenever the view
     * is recreated.
     */
    private boolean mWasPageSelected;

    @Override
    protected void populateContent() {
        mainImage.setImageResource(R.drawable.emoji_thumbup);
        continueButton.setText(R.string.awesome_exclamation);
        titleText.setText(R.string.subscribe_circle_features);
        messageText.setText(R.string.subscribe_circle_features_desc);
        // Cancel and help texts are blanked and disabled but stay in the layout.
        cancelText.setText(R.string.empty);
        helpText.setText(R.string.empty);
        helpText.setEnabled(false);
        helpText.setClickable(false);
        cancelText.setEnabled(false);
        cancelText.setClickable(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug(TAG, "mBtnContinue onClick");
                String usingNGPremium = CacheDatabase.getValue(CircleHomeApplication.context, "existingNGPremium");
                // A missing value gives null, and "true".equalsIgnoreCase(null) is false, so an
                // unknown user is sent to the feature list.
                boolean usingExistingSub = "true".equalsIgnoreCase(usingNGPremium);
                Logger.logDebug(TAG, "initViewsForPremium usingExistingSub? " + usingExistingSub);
                if (usingExistingSub) {
                    pagerListener.onContinue();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getOBPagerActivity(), OBFeatureListActivity.class);
                    // Passes the router-card ordinal of CONFIRMSUBCHOICE to the started activity
                    // under this extra key.
                    intent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", Constants.OBCardRouter.CONFIRMSUBCHOICE.ordinal());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean handleBackPress() {
        if (continueButton == null) {
            Logger.logDebug(TAG, "handleBackPress mImgContinue null");
            // With no view yet, back is still reported as handled, just without the pulse.
            return true;
        }

        if (mAnimator != null) {
            mAnimator.cancel();
        }

        // Back is consumed here: the continue button pulses instead
        float animStartScale = continueButton.getScaleX();
        Logger.logDebug(TAG, "handleBackPress mAnimStartScale=" + animStartScale);

        // The scale goes from its current value up to 1.2 and back to 1.0 in one linear run.
        // Starting at 1.0 over 240 ms, it is 1.2 at 120 ms and 1.0 at 240 ms. A pulse cut off at
        // 1.1 makes the next one start from 1.1.
        mAnimator = ValueAnimator.ofFloat(animStartScale, 1.2f, 1.0f);

        mAnimator.setDuration(240);//ms
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float animVal = (Float) animation.getAnimatedValue();

                Logger.logDebug(TAG, "onAnimationUpdate " + animVal);
                continueButton.setScaleX(animVal);
                continueButton.setScaleY(animVal);

                continueButton.requestLayout();
            }
        });

        mAnimator.start();

        return true;
    }

    @Override
    public void onAttach(Context context) {
        Logger.logDebug(TAG, "onAttach");
        super.onAttach(context);

        // Always reports the router-card index, whatever isRouterUser says.
        pagerListener.onCardAttached(this, Constants.OBCardRouter.PREMIUMSUB.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreateView " + hashCode()%10000);
        mWasPageSelected = false;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        Logger.logDebug(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void handlePageSelected(boolean wasSelected) {
        Logger.logDebug(TAG, "handlePageSelected "+wasSelected+", "+pagerListener);

        if (continueButton != null) {
            // The button is clickable only while this card is the selected page.
            continueButton.setEnabled(wasSelected);
        }
        mWasPageSelected = wasSelected;

        if(wasSelected && RouterUtils.isOnPremiumRouter(CircleHomeApplication.context)) {
            if(pagerListener != null) {
                Logger.logDebug(TAG, "Updating page, already premium ux");
                String existingUserValue = "true";
                // Shares state with the check in populateContent's listener through CacheDatabase,
                // so a later run of that listener also takes the onContinue path.
                CacheDatabase.storeValue(CircleHomeApplication.context, "existingNGPremium", existingUserValue);
                // The replacement listener stays in place after the page is deselected.
                if (continueButton != null) continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logDebug(TAG, "mBtnContinue onClick on premium");
                        pagerListener.onContinue();
                    }
                });
            }
        }
    }

}
