/*
 * Confirmation dialog for restoring a backup, whose restore button only logs, so the screen can be
 * left only by cancelling. Cancel and the dimmed backdrop share one path that releases the buttons
 * and finishes, with the backdrop forwarding a silent click to cancel. No result is set anywhere,
 * so the caller receives the Activity default of RESULT_CANCELED.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.Logger;
import com.telleria.circlehome.R;

public class ConfirmRestoreBackupActivity extends BaseRewardActivity {

    private static final String TAG = "com.telleria.circlehome.ui.ConfirmRestoreBackupActivity";

    private ImageView dimView;
    private Button cancelButton;
    private Button restoreButton;
    private TextView titleView;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmrestorebackup);
        overlayAllowed = false;

        dimView = (ImageView) findViewById(R.id.imgConfirmRestoreBackupDim);
        cancelButton = (Button) findViewById(R.id.btnCancelRestoreBackup);
        restoreButton = (Button) findViewById(R.id.btnRestoreBackup);
        titleView = (TextView) findViewById(R.id.txtConfirmRestoreBackup);
        messageView = (TextView) findViewById(R.id.txtConfirmRestoreBackupMessage);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Released first so that a further tap on cancel or the backdrop cannot run the
                // finish path again.
                releaseButtons();
                finish();
            }
        });
        dimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel's click sound is muted for the forwarded click and restored afterwards,
                // so a backdrop tap makes no sound.
                cancelButton.setSoundEffectsEnabled(false);
                cancelButton.performClick();
                cancelButton.setSoundEffectsEnabled(true);
            }
        });
        dimView.setSoundEffectsEnabled(false);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // restoring from backup is disabled; only log the click
                Logger.logDebug(TAG,"Backup/restore disabled");
            }
        });
    }

    /**
     * Clears the listeners on the backdrop and both buttons and disables the buttons; only the
     * cancel path calls it, so restoreButton keeps logging on every tap until then.
     */
    private void releaseButtons() {
        dimView.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        cancelButton.setEnabled(false);
        restoreButton.setOnClickListener(null);
        restoreButton.setEnabled(false);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the returned request code, result code and intent.
        Logger.logDebug(TAG, "onActivityResult data=" + data + ",reqCode=" + requestCode
                + ",resultCode=" + resultCode);
    }

}
