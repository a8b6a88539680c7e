/*
 * Confirmation dialog shown before a bed time is unset. It returns RESULT_OK on confirm, and
 * RESULT_CANCELED on cancel, on a backdrop tap or on back. The message comes from the
 * EXTRA_MESSAGE string extra and falls back to the bedtimeunsetwarning text when that extra is
 * missing.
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

public class ConfirmUnsetBedTimeActivity extends BaseRewardActivity {


    private ImageView dimView;
    private Button cancelButton;
    private Button confirmButton;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmbedtimeunset);
        overlayAllowed = false;

        // Default result, so the back key, cancel and the backdrop all report RESULT_CANCELED
        // unless confirm replaces it.
        setResult(Activity.RESULT_CANCELED);

        dimView = (ImageView) findViewById(R.id.imgConfirmBedTimeUnsetDim);
        cancelButton = (Button) findViewById(R.id.btnBedTimeUnsetCancel);
        confirmButton = (Button) findViewById(R.id.btnBedTimeUnsetConfirm);
        messageView = (TextView) findViewById(R.id.txtConfirmBedTimeUnsetMessage);


        Intent intent = getIntent();
        String dialogMessage = intent.getStringExtra("com.telleria.circlehome.EXTRA_MESSAGE");
        // Only a missing extra falls back; any string the caller supplies is shown unchanged.
        if (dialogMessage == null) {
            dialogMessage = getString(R.string.bedtimeunsetwarning);
        }
        messageView.setText(dialogMessage);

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
                // Mutes cancel's click sound just for this forwarded click, then restores it.
                cancelButton.setSoundEffectsEnabled(false);
                cancelButton.performClick();
                cancelButton.setSoundEffectsEnabled(true);
            }
        });
        dimView.setSoundEffectsEnabled(false);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish(), since it is read when the activity
                // finishes.
                setResult(Activity.RESULT_OK);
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
