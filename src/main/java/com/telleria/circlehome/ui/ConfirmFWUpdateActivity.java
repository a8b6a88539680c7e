/*
 * Shows a single-button notice. OK and a tap on the dim background share one listener that only
 * finishes the activity, so both close it the same way, with no result set here.
 */
package com.telleria.circlehome.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.telleria.circlehome.R;

/**
 * Notice after a firmware update during set-up: Circle restarted, so the phone has to join the
 * Circle hotspot again by hand.
 */
public class ConfirmFWUpdateActivity extends FadeTransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fadeTransitionEnabled = false;
        setContentView(R.layout.activity_confirmfwupdate);
        ImageView dimView = (ImageView) findViewById(R.id.imgConfirmFWUpdateDim);
        Button okButton = (Button) findViewById(R.id.btnConfirmFWUpdateOk);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        okButton.setOnClickListener(close);
        dimView.setOnClickListener(close);
        // The dim area plays no click sound when tapped.
        dimView.setSoundEffectsEnabled(false);
    }
}
