/*
 * Router-state screen with a single continue button. The cancel view is hidden, and continue opens
 * OBPagerActivity with a fade-in and finishes this screen.
 */
package com.telleria.circlehome.ui.router;

import android.content.Intent;
import android.view.View;

import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;

import app.support.Logger;

/**
 * Shown once Circle has been turned on in the router and no account is linked yet; continue
 * starts the account set-up cards.
 */
public class ConfirmRouterCircleEnabledActivity extends RouterState {
    private static final String TAG = ConfirmRouterCircleEnabledActivity.class.getName();

    @Override
    protected void setupContent() {
        showMessage(R.string.confirmroutercircleenabled_title, R.string.confirmroutercircleenabled_msg);
        // Hidden so that continue is the only way forward.
        cancelView.setVisibility(View.GONE);
        continueButton.setText(R.string.continue_caps);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logDebug(TAG, "continue onClick");
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), OBPagerActivity.class);
                // The fade-in resource travels as EXTRA_INANIM for the next screen to use.
                intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
                startActivity(intent);
                // Finishing here stops the back key in OBPagerActivity from returning to this
                // screen.
                finish();
            }
        });
    }
}
