/*
 * Fills the OBBaseActivity card with a frown icon, a title, a message and two buttons, hiding the
 * third. Both buttons and back end in finishWithResult, which sets the result and finishes, so the
 * caller learns only whether to retry.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.view.View;

import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.onboarding.OBBaseActivity;

import app.support.Logger;

/**
 * "Can't find Circle" card, started by DetectCircleActivity for request 16. Try again returns
 * RESULT_OK (detection runs again); Never mind or back returns RESULT_CANCELED.
 */
public class DetectFailedActivity extends OBBaseActivity {
    private static final String TAG = DetectFailedActivity.class.getName();

    @Override
    protected boolean isLockDisabled() {
        return true;
    }

    @Override
    protected void setupViews() {
        // The title may come as a string resource in EXTRA_TITLE.
        int titleRes = getIntent().getIntExtra("com.telleria.circlehome.EXTRA_TITLE", R.string.darncantfindcircle);
        iconImage.setImageResource(R.drawable.emoji_slightfrown);
        titleView.setText(titleRes);
        messageView.setText(R.string.detectfailed_msg);
        primaryButton.setText(R.string.tryagain);
        secondaryButton.setText(R.string.nevermind);
        tertiaryButton.setVisibility(View.GONE);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug(TAG, "try again");
                finishWithResult(Activity.RESULT_OK);
            }
        });
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug(TAG, "never mind");
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithResult(Activity.RESULT_CANCELED);
    }

    /**
     * Every exit goes through here, so the result is always set before finish.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
