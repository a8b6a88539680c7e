/*
 * Base screen for onboarding cards that share one layout: an icon, a title, a message and three
 * buttons. onCreate inflates the layout and looks up every view into the protected fields. Only
 * then does it call setupViews, so subclasses set text, listeners and visibility there, once the
 * fields are filled. A subclass must hide any button its card does not use.
 */
package com.telleria.circlehome.ui.onboarding;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.NoLimitActivity;

import app.support.Logger;

/**
 * An onboarding card: an icon, a title, a message and up to three buttons. Subclasses fill them
 * in setupViews.
 */
public abstract class OBBaseActivity extends NoLimitActivity {
    private static final String TAG = OBBaseActivity.class.getCanonicalName();

    protected ImageView iconImage;
    protected TextView titleView;
    protected TextView messageView;
    protected Button primaryButton;
    protected Button secondaryButton;
    protected Button tertiaryButton;

    /**
     * Called once from onCreate, after all view fields have been set.
     */
    protected abstract void setupViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obcard);

        iconImage = (ImageView) findViewById(R.id.imgOBCardIcon);
        titleView = (TextView) findViewById(R.id.txtOBCardTitle);
        messageView = (TextView) findViewById(R.id.txtOBCardMessage);
        primaryButton = (Button) findViewById(R.id.btnOBCardPrimary);
        secondaryButton = (Button) findViewById(R.id.btnOBCardSecondary);
        tertiaryButton = (Button) findViewById(R.id.btnOBCardTertiary);

        setupViews();
    }
}
