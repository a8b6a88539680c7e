/*
 * Shows a single warning card built by CircleUiUtils.getEmptyStateView from a warning image, a
 * title and a message. Its start button, relabelled OK, closes the screen. Its skip button opens a
 * support article through CrashReporter.openUrl.
 */
package com.telleria.circlehome.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import app.support.CrashReporter;
import com.telleria.circlehome.R;

public class MacRandActivity extends FadeTransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.item_empty_card);
        // The container is cast to CardView, which is a FrameLayout, so the warning view can be
        // added to it below.
        FrameLayout cardRoot = (CardView) findViewById(R.id.cardContainer);

        //set up the empty state view
        View emptyPermView = CircleUiUtils.getEmptyStateView(this,
                R.drawable.image_macwarning,
                getString(R.string.macwarning_title),
                getString(
                        R.string.macwarning_msg),
                true, true);
        // If no view comes back, the card stays empty and neither button is wired.
        if (emptyPermView != null) {
            Button makeMove = (Button) emptyPermView.findViewById(
                    R.id.btnEmptyStart);
            makeMove.setText(R.string.ok_allcaps);
            makeMove.setOnClickListener(v -> closeScreen(v));

            Button disableProtection = (Button) emptyPermView
                    .findViewById(
                            R.id.btnEmptySkip);
            // The skip button keeps the label set by the empty-state view.
            disableProtection.setOnClickListener(v ->
                    openSupportArticle(v));
            cardRoot.addView(emptyPermView);
        }
    }
    private void openSupportArticle(View v) {
        CrashReporter.openUrl(getApplicationContext(),
                "https://support.vendor.example/hc/en-us/articles/360037239852");
    }

    private void closeScreen(View v) {
        finish();
    }
}
