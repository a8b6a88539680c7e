/*
 * Router-state screen whose continue button routes by the stored token. With a usable token it
 * opens the home screen, otherwise OBPagerActivity, and in both cases it finishes itself. Cancel
 * calls openCrossroads.
 */
package com.telleria.circlehome.ui.router;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;

import app.support.AppIdentity;
import app.support.Logger;

/**
 * Circle is already on in the router and answers. Continue goes home when this phone holds a
 * token, else to the start of the account set-up cards.
 */
public class RouterCircleEnabledActivity extends RouterState {
    private static final String TAG = RouterCircleEnabledActivity.class.getName();

    @Override
    protected void setupContent() {
        showMessage(R.string.routercircleenabled_title, R.string.routercircleenabled_msg);
        continueButton.setText(R.string.continue_caps);
        cancelView.setText(R.string.nevermind);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getApplicationContext();
                String token = AppIdentity.getToken(context);
                Logger.logDebug(TAG, "continue onClick hasToken? " + (token != null && !token.trim().isEmpty()));
                // A null, empty or whitespace-only token such as "  " counts as no token and leads
                // to onboarding; the log line just above uses the same test.
                if (token == null || token.trim().isEmpty()) {
                    Intent intent = new Intent();
                    intent.setClass(context, OBPagerActivity.class);
                    intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
                    startActivity(intent);
                } else {
                    // openHomeActivity receives this activity, not the application context used
                    // for the onboarding intent.
                    CircleUiUtils.openHomeActivity(RouterCircleEnabledActivity.this);
                }
                // Runs on both branches, so going back never returns to this screen.
                finish();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCrossroads();
            }
        });
    }
}
