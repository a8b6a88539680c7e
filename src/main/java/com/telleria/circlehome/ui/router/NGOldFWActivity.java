/*
 * Router-state screen whose continue button opens NGLoginActivity with EXTRA_MESSAGE true and
 * leaves this screen open beneath it. Its cancel view calls openCrossroads.
 */
package com.telleria.circlehome.ui.router;

import android.content.Intent;
import android.view.View;

import com.telleria.circlehome.R;

import app.support.Logger;

/**
 * The router's firmware is too old. Continue logs in to the router and then updates its firmware (NGUpdateFWActivity) before Circle is turned on.
 */
public class NGOldFWActivity extends RouterState {
    private static final String TAG = NGOldFWActivity.class.getName();

    @Override
    protected void setupContent() {
        // showMessage takes the title and message string resources.
        showMessage(R.string.ngoldfw_title, R.string.ngoldfw_msg);
        // The continue button is labelled as a router update.
        continueButton.setText(R.string.updaterouter_caps);
        cancelView.setText(R.string.nevermind);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logDebug(TAG, "continue onClick");
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), NGLoginActivity.class);
                // NGLoginActivity reads this as "needs a firmware update first".
                intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", true);
                // There is no finish() here, so going back from NGLoginActivity returns to this
                // screen.
                startActivity(intent);
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // openCrossroads comes from RouterState.
                openCrossroads();
            }
        });
    }
}
