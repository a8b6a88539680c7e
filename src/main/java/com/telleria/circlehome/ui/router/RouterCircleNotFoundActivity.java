/*
 * Dead-end router-state screen: the cancel view is hidden, and the only button, labelled OK, calls
 * openCrossroads.
 */
package com.telleria.circlehome.ui.router;

import android.view.View;

import com.telleria.circlehome.R;

import app.support.Logger;

/**
 * The router is not supported or offers no Circle; OK goes back to the choice of set-up.
 */
public class RouterCircleNotFoundActivity extends RouterState {
    private static final String TAG = RouterCircleNotFoundActivity.class.getName();

    @Override
    protected void setupContent() {
        showMessage(R.string.routercirclenotfound_title, R.string.routercirclenotfound_msg);
        cancelView.setVisibility(View.GONE);
        continueButton.setText(R.string.ok_allcaps);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logDebug(TAG, "ok onClick");
                // This screen does not call finish() itself; leaving it depends on openCrossroads.
                openCrossroads();
            }
        });
    }
}
