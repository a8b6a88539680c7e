package com.telleria.circlehome.ui.router;

import android.content.Intent;
import android.view.View;

import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.onboarding.CrossroadsActivity;

import app.support.Logger;

/**
 * The router is not supported or offers no Circle; OK goes back to the choice of set-up.
 */
public class RouterCircleNotFoundActivity extends RouterState {
    private static final String TAG = RouterCircleNotFoundActivity.class.getName();

    @Override
    protected void setupContent() {
        logoView.setImageResource(R.drawable.netgearlogo);
        titleView.setText(R.string.routercirclenotfound_title);
        messageView.setText(R.string.routercirclenotfound_msg);
        nameField.setVisibility(View.GONE);
        passwordField.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        continueButton.setText(R.string.ok_allcaps);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logDebug(TAG, "ok onClick");
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), CrossroadsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
