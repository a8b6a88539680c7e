/*
 * Onboarding card with two actions. Continue opens ReauthorizeActivity on top of this card. The
 * secondary button returns to CrossroadsActivity and closes this card. The third button is hidden.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Intent;
import android.view.View;

import com.telleria.circlehome.R;

import app.support.Logger;

/**
 * This phone is not an admin of the Circle it found: continue to enter a passcode from another
 * admin (ReauthorizeActivity), or go back to the set-up choices.
 */
public class PrepNewAdminActivity extends OBBaseActivity {
    private static final String TAG = PrepNewAdminActivity.class.getName();

    /**
     * Returns true for this card; the hook comes from NoLimitActivity.
     */
    @Override
    protected boolean isLockDisabled() {
        return true;
    }

    @Override
    protected void setupViews() {
        iconImage.setImageResource(R.drawable.ob_joinwifi);
        titleView.setText(R.string.prepnewadmin_title);
        messageView.setText(R.string.prepnewadmin_msg);
        primaryButton.setText(R.string.continue_caps);
        secondaryButton.setText(R.string.nevermind);
        tertiaryButton.setVisibility(View.GONE);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug(TAG, "continue to passcode entry");
                Intent it = new Intent();
                it.setClass(PrepNewAdminActivity.this, ReauthorizeActivity.class);
                // Passes the fade-in animation resource for the next screen to use.
                it.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
                // This card is not finished, so going back from ReauthorizeActivity returns to it.
                startActivity(it);
            }
        });
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(getApplicationContext(), CrossroadsActivity.class);
                // CLEAR_TOP removes any screens above an existing CrossroadsActivity in the task.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
                finish();
            }
        });
    }
}
