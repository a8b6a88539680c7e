/*
 * Router-state screen whose turn-on button opens NGLoginActivity with EXTRA_MESSAGE false, keeping
 * this screen below it. Its cancel view calls openCrossroads.
 */
package com.telleria.circlehome.ui.router;

import android.content.Intent;
import android.view.View;

import com.telleria.circlehome.R;

import app.support.Logger;

/**
 * Circle is off in the router. Continue logs in to the router (NGLoginActivity), which then turns it on (NGEnableCircleActivity).
 */
public class RouterCircleDisabledActivity extends RouterState {
    private static final String TAG = RouterCircleDisabledActivity.class.getName();

    @Override
    protected void setupContent() {
        showMessage(R.string.routercircledisabled_title, R.string.routercircledisabled_msg);
        // The continue button is labelled turn on rather than continue.
        continueButton.setText(R.string.turnon_caps);
        cancelView.setText(R.string.nevermind);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logDebug(TAG, "continue onClick");
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), NGLoginActivity.class);
                // NGLoginActivity reads this as "needs a firmware update first".
                intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", false);
                // Not finished, so going back from NGLoginActivity comes back here.
                startActivity(intent);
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
