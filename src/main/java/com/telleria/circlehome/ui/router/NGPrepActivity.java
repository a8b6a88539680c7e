/*
 * First router-state screen. Continue opens DetectNGActivity with a fade-in while this screen
 * stays open beneath it, and cancel simply finishes this screen.
 */
package com.telleria.circlehome.ui.router;

import android.content.Intent;
import android.view.View;

import com.telleria.circlehome.R;

import app.support.Logger;

/**
 * First screen of the router set-up: the phone joins the router's Wi-Fi, then continue reads the
 * router's settings (DetectNGActivity). DetectNGActivity comes back here after its errors.
 */
public class NGPrepActivity extends RouterState {
    private static final String TAG = NGPrepActivity.class.getName();

    @Override
    protected void setupContent() {
        showMessage(R.string.ngprep_title, R.string.ngprep_msg);
        continueButton.setText(R.string.continue_caps);
        cancelView.setText(R.string.nevermind);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logDebug(TAG, "continue onClick");
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), DetectNGActivity.class);
                intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
                // This screen is not finished, so a back press or finish() in DetectNGActivity
                // lands here again.
                startActivity(intent);
            }
        });

        // Started from CrossroadsActivity, so finishing returns there.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain finish(), unlike the other router screens shown here, which call
                // openCrossroads.
                finish();
            }
        });
    }
}
