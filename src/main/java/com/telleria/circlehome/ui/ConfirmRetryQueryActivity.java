/*
 * Dialog that asks whether to retry a query and reports the choice to the caller as RESULT_OK or
 * RESULT_CANCELED. A boolean extra swaps in the mobile-data message. Cancel and the dimmed
 * backdrop both end with RESULT_CANCELED. Retry sets RESULT_OK and calls
 * NetworkUtils.invalidateSessionCircleIp before finishing.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.net.NetworkUtils;

public class ConfirmRetryQueryActivity extends BaseRewardActivity {


    private ImageView dimView;
    private Button cancelButton;
    private Button retryButton;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmretryquery);

        Intent intent = getIntent();
        // An absent extra reads as false, which keeps the layout's default message.
        boolean disableMobileData = intent.getBooleanExtra("com.telleria.circlehome.EXTRA_DISABLEMOBILEDATA", false);

        overlayAllowed = false;

        // Default result, so leaving with the back key also reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        messageView = (TextView) findViewById(R.id.txtConfirmRetryQueryMessage);
        dimView = (ImageView) findViewById(R.id.imgConfirmRetryQueryDim);
        cancelButton = (Button) findViewById(R.id.btnCancelRetryQuery);
        retryButton = (Button) findViewById(R.id.btnRetryQuery);

        if (disableMobileData) {
            messageView.setText(getString(R.string.disablemobiledata));
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        dimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel's sound is muted only for this forwarded click, so a backdrop tap is
                // silent while direct cancel taps still click.
                cancelButton.setSoundEffectsEnabled(false);
                cancelButton.performClick();
                cancelButton.setSoundEffectsEnabled(true);
            }
        });
        dimView.setSoundEffectsEnabled(false);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setResult has to come before finish(), because the result is taken when the
                // activity finishes; the invalidate call also completes its synchronous part
                // before the dialog closes.
                setResult(Activity.RESULT_OK);
                NetworkUtils.invalidateSessionCircleIp(getApplicationContext());
                finish();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
