/*
 * Confirmation dialog that either disables or re-enables the circle, depending on the message
 * extra it is started with, and reports the outcome to its caller. onCreate picks the mode, sets
 * the wording and wires the buttons. A tap on the dimmed backdrop is forwarded to cancel. Confirm
 * calls CircleMediator.disableCircle with a RetryableCommand whose callbacks set the result and
 * finish. The caller gets RESULT_CANCELED by default, RESULT_OK with a success message, or code 39
 * with a failure message, all under the same EXTRA_MESSAGE key that carries the input.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.CircleMediator;

public class ConfirmDisableCircleActivity extends BaseRewardActivity {

    private static final String TAG = "com.telleria.circlehome.ui.ConfirmDisableCircleActivity";

    private ImageView dimView;
    private Button cancelButton;
    private Button confirmButton;
    private TextView titleView;
    private TextView messageView;
    private boolean isEnableMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmdisablecircle);
        overlayAllowed = false;

        // Set up front so that leaving through cancel, the backdrop or the back key reports
        // RESULT_CANCELED unless a callback later overwrites it.
        setResult(Activity.RESULT_CANCELED);

        dimView = (ImageView) findViewById(R.id.imgConfirmDisableCircleDim);
        cancelButton = (Button) findViewById(R.id.btnCancelDisableCircle);
        confirmButton = (Button) findViewById(R.id.btnDisableCircle);
        titleView = (TextView) findViewById(R.id.txtConfirmDisableCircle);
        messageView = (TextView) findViewById(R.id.txtConfirmDisableCircleMessage);

        String extra = getIntent().getStringExtra("com.telleria.circlehome.EXTRA_MESSAGE");
        // Enable mode is chosen only when the extra equals the enable string, ignoring case; a
        // missing extra compares as false, so null or any other text keeps the layout's disable
        // wording.
        isEnableMode = getString(R.string.manage_enablecircle).equalsIgnoreCase(extra);
        if (isEnableMode) {
            titleView.setText(R.string.manage_enablecircle);
            messageView.setText(R.string.enablecircle_msg);
            confirmButton.setText(R.string.enable_allcaps);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseButtons();
                finish();
            }
        });
        dimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sound is switched off around the forwarded click so a backdrop tap stays silent,
                // then switched back on for real cancel taps.
                cancelButton.setSoundEffectsEnabled(false);
                cancelButton.performClick();
                cancelButton.setSoundEffectsEnabled(true);
            }
        });
        dimView.setSoundEffectsEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons are released before the request starts, so while it is pending neither
                // the backdrop, cancel nor a second confirm tap can fire; the dialog stays open
                // until one of the callbacks finishes it.
                releaseButtons();
                // The boolean is the inverse of the mode: true in disable mode, false in enable
                // mode.
                CircleMediator.disableCircle(getApplicationContext(), !isEnableMode, new RetryableCommand() {
                    @Override
                    public void onSuccess(String aMessage) {
                        Logger.logDebug(TAG, "onSuccess");
                        Intent data = new Intent();
                        String message = isEnableMode ? getString(R.string.enablecircle_success) : getString(R.string.disablecircle_success);
                        data.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", message);
                        ConfirmDisableCircleActivity.this.setResult(Activity.RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onFailure(String aReason) {
                        Logger.logDebug(TAG, "onFailure");
                        constructAndShowFailureDataAlert(aReason);
                    }
                });
            }
        });
    }

    /**
     * Detaches all three click listeners and disables both buttons; the cancel and confirm actions
     * call it first, and nothing in this class turns the buttons back on.
     */
    private void releaseButtons() {
        dimView.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        cancelButton.setEnabled(false);
        confirmButton.setOnClickListener(null);
        confirmButton.setEnabled(false);
    }

    private void constructAndShowFailureDataAlert(String aReason) {
        Intent data = new Intent();
        String msg = getString(R.string.requestfailed) + ": " + aReason;
        data.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", msg);
        // 39 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a failed
        // request from a cancel; the message is the requestfailed text, a colon and the reason,
        // e.g. reason "timeout" gives "<requestfailed>: timeout".
        setResult(39, data);
        finish();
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

    /**
     * Only logs what comes back; no result is acted on here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug(TAG, "onActivityResult data=" + data + ",reqCode=" + requestCode + ",resultCode=" + resultCode);
    }

}
