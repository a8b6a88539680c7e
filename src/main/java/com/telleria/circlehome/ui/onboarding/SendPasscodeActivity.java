/*
 * Onboarding card that asks SyncUIActivity, with request 12, to send a passcode, then acts on the
 * answer. The number 12 goes both into the extra and into the request code, so onActivityResult
 * can pick out its own answer. A cancelled result shows a failure toast and leaves the card open.
 * Any other result shows a sent toast and moves on to ReauthorizeActivity with EXTRA_MESSAGE set,
 * closing this card.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.SyncUIActivity;

import app.support.Logger;

/**
 * No other admin can give a passcode: send one by SMS to the contact stored on the Circle
 * (SyncUIActivity request 12), then enter it on ReauthorizeActivity.
 */
public class SendPasscodeActivity extends OBBaseActivity {
    private static final String TAG = SendPasscodeActivity.class.getName();

    @Override
    protected boolean isLockDisabled() {
        return true;
    }

    @Override
    protected void setupViews() {
        iconImage.setImageResource(R.drawable.ob_joinwifi);
        titleView.setText(R.string.sendpasscode_title);
        messageView.setText(R.string.sendpasscode_msg);
        primaryButton.setText(R.string.sendpasscode_caps);
        secondaryButton.setText(R.string.nevermind);
        tertiaryButton.setVisibility(View.GONE);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug(TAG, "send passcode");
                Intent it = new Intent();
                it.setClass(SendPasscodeActivity.this, SyncUIActivity.class);
                it.putExtra("com.telleria.circlehome.EXTRA_SYNCUIREQUEST", 12);
                it.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
                startActivityForResult(it, 12);
            }
        });
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes this card, which returns to the screen that started it.
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes are ignored here, after the parent has seen them.
        if (requestCode != 12) {
            return;
        }
        if (resultCode == RESULT_CANCELED) {
            Toast.makeText(this, R.string.toast_failedtosendpasscode, Toast.LENGTH_SHORT).show();
            return;
        }
        // Any result other than RESULT_CANCELED, such as RESULT_OK, counts as sent.
        Toast.makeText(this, R.string.toast_passcodesent, Toast.LENGTH_SHORT).show();
        // ReauthorizeActivity shows the SMS instructions when EXTRA_MESSAGE is true.
        Intent reauthorize = new Intent();
        reauthorize.setClass(this, ReauthorizeActivity.class);
        // CLEAR_TOP removes screens above an existing ReauthorizeActivity, and finish() closes
        // this card, so going back does not return to it.
        reauthorize.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        reauthorize.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", true);
        reauthorize.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        startActivity(reauthorize);
        finish();
    }
}
