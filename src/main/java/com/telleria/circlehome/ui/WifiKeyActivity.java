/*
 * Dialog-like screen that collects a Wi-Fi password and hands it back to the caller through
 * setResult. The OK button and the keyboard's Done action both go through submitKey. It refuses an
 * empty field with a toast, and otherwise puts the text in the result intent and finishes. The
 * Cancel button, a tap on the dimmed backdrop and the back key all finish with RESULT_CANCELED and
 * no data.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telleria.circlehome.R;

import app.support.Logger;

/**
 * Asks for the password of the home Wi-Fi chosen for pairing (WifiListFragment, request 4).
 * Returns RESULT_OK with EXTRA_WIFIKEY, or RESULT_CANCELED.
 */
public class WifiKeyActivity extends FadeTransitionActivity {
    private static final String TAG = WifiKeyActivity.class.getName();

    private EditText keyField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fadeTransitionEnabled = false;
        setContentView(R.layout.activity_wifikey);
        ImageView dimView = (ImageView) findViewById(R.id.imgWifiKeyDim);
        keyField = (EditText) findViewById(R.id.etWifiKey);
        Button cancelButton = (Button) findViewById(R.id.btnWifiKeyCancel);
        Button okButton = (Button) findViewById(R.id.btnWifiKeyOk);

        // One listener is shared by the Cancel button and the dim backdrop, so both end the screen
        // the same way.
        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        };
        cancelButton.setOnClickListener(cancel);
        dimView.setOnClickListener(cancel);
        // A backdrop tap works as a cancel gesture, so it plays no click sound.
        dimView.setSoundEffectsEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitKey();
            }
        });
        keyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitKey();
                    return true;
                }
                // Other editor actions are not consumed and keep their default handling.
                return false;
            }
        });
    }

    private void submitKey() {
        String key = keyField.getText().toString();
        // Only an empty string is refused; a key made of spaces passes through unchanged.
        if (key.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.toast_enterwifikey, Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.logDebug(TAG, "wifi key entered");
        Intent data = new Intent();
        // The caller reads the key under this extra name.
        data.putExtra("com.telleria.circlehome.EXTRA_WIFIKEY", key);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
