/*
 * Shows the cached admin passcode and lets the user request that it be sent. Each resume first
 * draws whatever is cached, then queries the passcode again and redraws from the cache on success;
 * a failed query is only logged. The send button stays disabled while a send is in flight, and
 * showResult re-enables it on the main thread for both outcomes.
 */
package com.telleria.circlehome.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.net.CircleMediator;

/**
 * The Circle's admin passcode, which another admin needs to join: shows it when the Circle has
 * reported it, and has the Circle text it to the admin's phone.
 */
public class ManagePasscodeActivity extends ToolbarBaseActivity {
    private static final String TAG = ManagePasscodeActivity.class.getName();

    private TextView passcodeText;
    private Button sendButton;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_managepasscode;
    }

    @Override
    protected void initContent() {
        setStyleWithText(R.color.blue, R.drawable.ripple_blueonwhite, R.string.manage_passcode);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passcodeText = (TextView) findViewById(R.id.txtManagePasscode);
        sendButton = (Button) findViewById(R.id.btnSendPasscode);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPasscode();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        CircleUiUtils.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.statusbarblue));
        showPasscode();
        // The response text is ignored: showPasscode reads CacheMediator again, so the display
        // changes only if the query updated that cache.
        CircleMediator.queryPasscode(getApplicationContext(), new RetryableCommand() {
            @Override
            public void onSuccess(String response) {
                // The view update is posted to the UI thread because the reply may arrive on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPasscode();
                    }
                });
            }

            @Override
            public void onFailure(String e) {
                Logger.logDebug(TAG, "queryPasscode onFailure " + e);
            }
        });
    }

    private void showPasscode() {
        String passcode = CacheMediator.getInstance().getCachedPasscode();
        // Null and empty both show the unknown string, so an empty cached value never appears as a
        // blank field.
        passcodeText.setText(passcode == null || passcode.isEmpty() ? getString(R.string.unknown) : passcode);
    }

    private void sendPasscode() {
        // Disabled before the request so a second tap cannot start another send; showResult is the
        // only place that turns it back on.
        sendButton.setEnabled(false);
        CircleMediator.sendPasscode(getApplicationContext(), new RetryableCommand() {
            @Override
            public void onSuccess(String response) {
                Logger.logDebug(TAG, "sendPasscode onSuccess");
                showResult(R.string.toast_passcodesent);
            }

            @Override
            public void onFailure(String e) {
                Logger.logDebug(TAG, "sendPasscode onFailure " + e);
                showResult(R.string.toast_failedtosendpasscode);
            }
        });
    }

    /** Replies may come off the main thread. */
    private void showResult(final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendButton.setEnabled(true);
                Toast.makeText(ManagePasscodeActivity.this, messageId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
