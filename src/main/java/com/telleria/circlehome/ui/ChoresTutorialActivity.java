/*
 * Tutorial screen for chores with its own layout, activity_chorestutorial, and an "open" row whose
 * tap goes to OpenMothershpClickListener. onCreate fills the row label and logs a create event,
 * and onResume repaints the status bar in the chores color. The toolbar uses the chores color as
 * its main color with a white ripple, the reverse of ChoresActivity. The other lifecycle overrides
 * only log before calling the base class.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import app.support.Logger;

public class ChoresTutorialActivity extends BaseTutorialActivity {
    /**
     * This instance field holds the canonical class name and is used by every log call here.
     */
    private final String TAG = ChoresTutorialActivity.class.getCanonicalName();

    TextView openMothershpText;
    RelativeLayout openMothershpContainer;
    
    @Override
    public void onBackPressed() {
        Logger.logDebug(TAG, "onBackPressed");
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        Logger.logDebug(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Logger.logDebug(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void setupToolbar() {
        styleToolbar(
            R.color.choresbg,
            CircleUiUtils.createRippleDrawableFromResources(
                getApplicationContext(),
                R.color.white,
                R.color.choresbg
            ),
            R.string.chores
        );
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        // Replaces the base layout; the two view ids looked up in onCreate have to exist in it, or
        // findViewById returns null.
        return R.layout.activity_chorestutorial;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        openMothershpText = (TextView) findViewById(R.id.txtOpenMothershp);
        openMothershpContainer = (RelativeLayout) findViewById(R.id.openmothershpcontainer);
        // The label is made of two separately translated strings joined by a space.
        openMothershpText.setText(getString(R.string.open_caps) + " " +
                getString(R.string.mothershp_caps));
        // The listener sits on the whole container, so a tap anywhere in the row counts.
        openMothershpContainer.setOnClickListener(new OpenMothershpClickListener(this));
        AppEventProxy.logEvent(AppEventProxy.EventType.CREATE_ACTIVITY_CHORESTUTORIAL);        
    }

    @Override
    protected void onDestroy() {
        Logger.logDebug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.logDebug(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.logDebug(TAG, "onResume");
        super.onResume();
        Context context = getApplicationContext();
        // The color is set on every resume, after the base onResume, so it is restored whenever
        // the screen comes back to the front.
        CircleUiUtils.setStatusBarColor(
            this,
            ContextCompat.getColor(
                context,
                R.color.choresbg
            )
        );
    }

    @Override
    protected void onStop() {
        Logger.logDebug(TAG, "onStop");
        super.onStop();
    }
}
