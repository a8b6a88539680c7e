/*
 * Chooses between two onboarding entry screens and routes the user onward. onCreate picks the
 * router-specific layout only when a router detection was cached within the last two minutes, and
 * records that choice in netgearFlow. Click handlers are attached in onResume and removed in
 * onPause, and each looks up only the views that exist in the chosen layout. Both layouts lead to
 * the same two destinations: the hardware crossroads screen, which first clears the cached router
 * make and model, or the router preparation screen. Back restarts detection with all caches
 * invalidated.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.ui.DetectCircleActivity;
import com.telleria.circlehome.ui.NoLimitActivity;
import com.telleria.circlehome.ui.router.NGPrepActivity;

public class CrossroadsActivity extends NoLimitActivity {

    private static final String TAG = CrossroadsActivity.class.getCanonicalName();

    private Button setupNetgearButton;
    private Button setupDeviceButton;
    private View retailView;
    private View netgearView;
    /**
     * True when the router layout was chosen; it decides which view ids the bind and clear methods
     * use.
     */
    private boolean netgearFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        netgearFlow = false;
        String mostRecentNGDetectionTime = CacheDatabase.getValue(getApplicationContext(), "mostRecentNGDetectionTime");
        int crossroadsRes = R.layout.activity_crossroads;
        if (mostRecentNGDetectionTime != null && !mostRecentNGDetectionTime.isEmpty()) {
            // A missing or unparsable value leaves this at 0, so the elapsed time is huge and the
            // default layout is used.
            long lastNetgearDetectionTime = 0L;
            try {
                lastNetgearDetectionTime = Long.valueOf(mostRecentNGDetectionTime);
            } catch (NumberFormatException e) {
                Logger.logWarnThrowable(TAG, "", e);
            }

            long threshold = 2 * 60 * 1000; // 2 minutes ago
            long currentTime = System.currentTimeMillis();
            // For example, a detection 90,000 ms ago is below the 120,000 ms threshold and selects
            // the router layout, while one 150,000 ms ago does not.
            if (currentTime - lastNetgearDetectionTime < threshold) {
                crossroadsRes = R.layout.activity_ngcrossroads;
                netgearFlow = true;
            }
        }

        setContentView(crossroadsRes);

    }

    @Override
    protected void onResume() {
        Logger.logDebug(TAG, "onResume");
        super.onResume();
        // Listeners are attached on every resume and detached on every pause, so clicks are only
        // handled while the screen is in the foreground.
        bindClickListeners();
    }

    @Override
    protected void onPause() {
        Logger.logDebug(TAG, "onPause");
        super.onPause();
        clearClickListeners();
    }

    @Override
    protected void onStop() {
        Logger.logDebug(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        Logger.logDebug(TAG, "onPostResume");
        super.onPostResume();
    }

    private void bindClickListeners() {
        // Each layout has its own pair of views, so the ids looked up here must match the layout
        // set in onCreate.
        if (netgearFlow) {
            setupNetgearButton = (Button) findViewById(R.id.btnCRSetupCircleOnNetgear);
            retailView = findViewById(R.id.retailcircleob);
            setupNetgearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNgPrep();
                }
            });

            retailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHwCrossroads();
                }
            });
        } else {
            setupDeviceButton = (Button) findViewById(R.id.btnCRSetupCircleDevice);
            netgearView = findViewById(R.id.netgearob);
            setupDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHwCrossroads();
                }
            });
            netgearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNgPrep();
                }
            });
        }
    }

    private void clearClickListeners() {
        if (netgearFlow) {
            // Relies on bindClickListeners having run in the preceding onResume, which assigned
            // these fields.
            setupNetgearButton.setOnClickListener(null);
            retailView.setOnClickListener(null);
        } else {
            setupDeviceButton.setOnClickListener(null);
            netgearView.setOnClickListener(null);
        }
    }

    private void openHwCrossroads() {
        Context appContext = getApplicationContext();

        // clear device make/model cache
        CacheDatabase.deleteValue(appContext, "routerModel");
        CacheDatabase.deleteValue(appContext, "routerVendor");

        Intent intent = new Intent();
        intent.setClass(CrossroadsActivity.this, HWCrossroadsActivity.class);
        // Passes the fade-in animation resource as an extra for the next screen.
        intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        startActivity(intent);
    }

    private void openNgPrep() {
        Intent intent = new Intent();
        intent.setClass(CrossroadsActivity.this, NGPrepActivity.class);
        intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {

        Context appContext = getApplicationContext();
        // Going back drops all cached state and returns to detection, and CLEAR_TOP removes the
        // screens above an existing detection screen; the default back handling is not invoked, so
        // navigation happens only through this intent.
        CacheMediator.getInstance().invalidateAllCaches(appContext);

        Intent intent = new Intent();
        intent.setClass(appContext, DetectCircleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
