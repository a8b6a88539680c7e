/*
 * Base for screens that fade by default, re-adapt on every resume and follow cache refreshes only
 * while they are in the foreground. The enter and exit getters fall back to the fades only when
 * the parent returns 0 and fadeTransitionEnabled is still true, so a subclass that clears the flag
 * keeps the parent's choice. onResume calls customizeUX and then registers a single receiver, and
 * onPause unregisters it and nulls the field. As a result, onDataRefreshed, which calls
 * customizeUX again, runs only between those two calls. The two dialog helpers build on the
 * parent's dialog support.
 */
package com.telleria.circlehome.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telleria.circlehome.R;

import app.support.Logger;

/**
 * Screens that fade in and out, adapt to the UX type on resume, and hear when the cached data
 * is refreshed.
 */
public abstract class FadeTransitionActivity extends CircleBaseActivity {
    private static final String TAG = FadeTransitionActivity.class.getCanonicalName();

    /** Dim-background dialogs turn this off and animate themselves. */
    protected boolean fadeTransitionEnabled = true;

    /**
     * Non-null exactly between onResume and onPause; the null checks on both sides keep a single
     * registration and make a second onPause a no-op.
     */
    private BroadcastReceiver cacheUpdateReceiver;

    @Override
    protected int getEnterAnimation() {
        int anim = super.getEnterAnimation();
        // A non-zero animation from the parent always wins: parent 0 with the flag true gives
        // R.anim.fadein, parent 0 with the flag false stays 0.
        if (anim == 0 && fadeTransitionEnabled) {
            anim = R.anim.fadein;
        }
        return anim;
    }

    @Override
    protected int getExitAnimation() {
        int anim = super.getExitAnimation();
        if (anim == 0 && fadeTransitionEnabled) {
            anim = R.anim.fadeout;
        }
        return anim;
    }

    /**
     * Adapts the screen to the UX type (CircleUiUtils.getUxType: "basic" or full). Called on every
     * resume before the subclass's own onResume code, and after a data refresh.
     */
    public void customizeUX() {
        Logger.logDebug(TAG, "customizeUX");
    }

    /** Called when the cached data has been refreshed. */
    public void onDataRefreshed() {
        Logger.logDebug(TAG, "onDataRefreshed");
        // Subclasses that override customizeUX get it run again here, so it must cope with a
        // screen that has already been adapted once.
        customizeUX();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the receiver is created, so the first adaptation after a resume comes from
        // here and not from a broadcast.
        customizeUX();
        if (cacheUpdateReceiver == null) {
            cacheUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onDataRefreshed();
                }
            };
            // The instance comes from the application context, the same one onPause uses to
            // unregister.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                    cacheUpdateReceiver,
                    new IntentFilter("com.telleria.circlehome.ACTION_NOTIFYCACHEUPDATED"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cacheUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(cacheUpdateReceiver);
            cacheUpdateReceiver = null;
        }
    }

    /**
     * Asks whether to save the changes. The answer comes back through onActivityResult with this
     * request code: RESULT_OK to save, RESULT_CANCELED to discard. Dismissing it keeps the screen.
     */
    protected void showSaveChangesDialog(final int requestCode) {
        showConfirmDialogRes(R.string.savechanges, R.string.savechangesmsg, R.string.save_caps,
                R.string.dontsavecaps,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice goes to this activity's own onActivityResult, so save and
                        // discard are handled where a real result with this request code would be.
                        onActivityResult(requestCode, RESULT_OK, null);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onActivityResult(requestCode, RESULT_CANCELED, null);
                    }
                });
    }

    /** Tells the user that the Circle's firmware must be updated for this feature. */
    protected void showUpgradeRequired() {
        // No dialog is built for an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.upgraderequired_title)
                .setMessage(R.string.upgraderequired_msg)
                .setPositiveButton(R.string.ok_allcaps, null)
                .show();
    }
}
