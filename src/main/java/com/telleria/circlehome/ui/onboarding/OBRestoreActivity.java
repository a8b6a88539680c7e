/*
 * Runs the onboarding choice between restoring from a saved backup and setting up the circle as
 * new. The message shows when the backup file was last modified. Restore first makes sure no sync
 * fragment is visible and that write-storage permission is held, requesting it with code 51 if
 * not. It then builds a RestoreTask and shows it in a SyncLoadingFragment. While resumed, the
 * activity listens for Wi-Fi network-state broadcasts and passes the current SSID and the cached
 * hotspot name to CircleUiUtils.onWifiStateChange. Back never leaves the screen: during a restore
 * it animates the loading fragment and shows a toast, and otherwise it pulses the two choices.
 */
package com.telleria.circlehome.ui.onboarding;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RestoreTask;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.NoLimitActivity;
import com.telleria.circlehome.ui.SyncLoadingFragment;
import com.telleria.circlehome.utils.Validation;

import java.util.Date;
import java.util.Locale;

import app.support.Logger;
import androidx.core.content.ContextCompat;

public class OBRestoreActivity extends NoLimitActivity {

    private final static String TAG = OBRestoreActivity.class.getName();

    private TextView messageView;
    private Button restoreButton;
    private TextView setupNewCircleView;
    /**
     * The filter and receiver are both null whenever no receiver is registered.
     * registerForNetworkChanges keeps that invariant.
     */
    private IntentFilter networkChangeFilter;
    private BroadcastReceiver networkChangedReceiver;
    private SyncLoadingFragment syncFragment;
    // Restore in progress, checked when the user presses back
    private RestoreTask restoreTask;
    /**
     * Reused across back presses, so repeated presses show the same toast instead of creating new
     * ones.
     */
    private Toast toast;
    /**
     * The scale the restore button had when the last pulse started. It lets an interrupted pulse
     * resume from the current size instead of jumping.
     */
    private float mAnimStartScale;
    private ValueAnimator scaleAnimator;
    
    private View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Logger.logDebug(TAG, "mBtnOBRestoreClickListener onClick");
            // false covers both a busy screen and a pending permission request. In the permission
            // case, onRequestPermissionsResult starts the restore once permission is granted.
            if (!prepareBackupRestore()) {
                Logger.logDebug(TAG, "prepareBackupRestore failed, stopping");
                return;
            }
            startRestoreTask();
        }
    };
    private View.OnClickListener setupNewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            Logger.logDebug(TAG, "mTxtSetupAsNewCircleClickListener onClick");
            OBRestoreActivity.this.setResult(RESULT_CANCELED);
            OBRestoreActivity.this.finish();
        }
    };

    private boolean prepareBackupRestore(){
        // A visible loading fragment means a restore is already under way, so extra taps are
        // dropped rather than starting a second task.
        if (syncFragment != null && syncFragment.isVisible()) {
            Logger.logDebug(TAG, "prepareBackupRestore ignoring click, sync fragment visible");
            return false;
        }
        // if we don't have write storage permission, request it and don't restore yet
        Context appContext = getApplicationContext();
        int hasWriteStoragePermissions = ContextCompat.checkSelfPermission(
        		appContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermissions != PackageManager.PERMISSION_GRANTED) {
            Logger.logDebug(TAG, "prepareBackupRestore checkPermission currently not granted");
            boolean shouldShowRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The rationale toast appears only when the platform says it should. The permission
            // request itself is made either way.
            if (shouldShowRationale) {
                Logger.logDebug(TAG, "prepareBackupRestore checkPermission toasting rationale");
                Toast.makeText(getApplicationContext(), R.string.toast_grantpermissions,
                        Toast.LENGTH_LONG).show();
            }
            Logger.logDebug(TAG, "prepareBackupRestore checkPermission requesting permission");
            // 51 is the request code that onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    51);
            return false;
        }
        return true;
    }
    
    /**
     * Any previous receiver is always unregistered first. Calling with true twice therefore leaves
     * one receiver, and false only unregisters.
     */
    private void registerForNetworkChanges(boolean isRegister) {
        Logger.logDebug(TAG, "registerForNetworkChanges mNetworkChangedReceiver " + isRegister);
        if (networkChangedReceiver != null) {
            Logger.logDebug(TAG, "unregister previous receiver");
            unregisterReceiver(networkChangedReceiver);
        }
        networkChangedReceiver = null;
        networkChangeFilter = null;
        if (isRegister) {
            networkChangedReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.logDebug(TAG, "mNetworkChangedReceiver onReceive");
                    // Each network-state broadcast re-reads both the SSID and the cached hotspot
                    // name, so a hotspot name stored since registration is picked up.
                    String currentSsid = NetworkUtils.getCurrentSsid(context);
                    String circleHotspot = CacheDatabase.getValue(context, "circleHotspot");
                    Logger.logDebug(TAG, "mNetworkChangedReceiver ssid=" + currentSsid);
                    CircleUiUtils.onWifiStateChange(context, circleHotspot, currentSsid);
                }
            };
            networkChangeFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(networkChangedReceiver, networkChangeFilter);
        }
    }

    private void startRestoreTask() {
        Context appContext = getApplicationContext();

        // A saved hotspot password other than the default means the
        // password was changed during onboarding
        String circleHotspot = CacheDatabase.getValue(appContext, "circleHotspot");
        String adminPass = CacheDatabase.getValue(appContext, "hotspotPassword");

        String defaultPass = getString(R.string.hotspotpassword_default);
        Logger.logDebug(TAG, "startRestoreTask() savedPassword present: " + (adminPass != null));
        // For example, a null saved password, or one equal to the default string, gives NEW. Any
        // other value that Validation.isPresentAndNotNull accepts gives OBPASSCHANGE.
        Constants.RESTORECASE restoreCase = (Validation.isPresentAndNotNull(adminPass) && !adminPass
                .equals(defaultPass)) ? Constants.RESTORECASE.OBPASSCHANGE : Constants.RESTORECASE.NEW;
        restoreTask = new RestoreTask(null, restoreCase, circleHotspot);
        restoreTask.setActivity(this);
        // The previous fragment is passed in and the returned one is kept, so prepareBackupRestore
        // and onBackPressed always check the fragment that goes with the current restoreTask.
        syncFragment = CircleUiUtils.addFragmentWithAnimation(getSupportFragmentManager(),
                syncFragment, restoreTask);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are only logged. Locale.ENGLISH keeps the digits in the log
        // independent of the device language.
        String msg = String.format(Locale.ENGLISH, "onActivityResult reqCode=%d resCode=%d",
                requestCode, resultCode);
        Logger.logDebug(TAG, msg);
    }

    @Override
    public void onBackPressed() {
        Logger.logDebug(TAG, "onBackPressed");
        // A restore counts as in progress when the task exists, is not cancelled and has not
        // reached FINISHED. Neither branch finishes the activity.
        boolean canHandleBackPress = restoreTask != null && !restoreTask.isCancelled()
                && restoreTask.getStatus() != AsyncTask.Status.FINISHED;
        if (canHandleBackPress) {
            Logger.logDebug(TAG, "onBackPressed animate loading fragment since restore is in progress");
            // syncFragment is assigned in startRestoreTask alongside restoreTask, so it belongs to
            // the running task here.
            syncFragment.animateBackPress();
            if (toast == null){                
                toast = Toast.makeText(getApplicationContext(), R.string.toast_waitforcircle, Toast.LENGTH_LONG);
            }
            toast.show();
        } else {
            // emphasize that the user must make a choice to continue
            Logger.logDebug(TAG, "onBackPressed user must tap restore or set up as new circle to continue");
            if (restoreButton == null || setupNewCircleView == null) {
                Logger.logDebug(TAG, "handleBackPress btn null");
                return;
            }
            // Cancelling the previous pulse stops two animators from writing scales to the same
            // views.
            if (scaleAnimator != null) {
                scaleAnimator.cancel();
            }
            mAnimStartScale = restoreButton.getScaleX();
            Logger.logDebug(TAG, "handleBackPress mAnimStartScale=" + mAnimStartScale);
            // Starting from the normal scale of 1.0, the pulse grows to 1.2 and returns to 1.0
            // over 240 ms at a linear rate. A press that interrupts at 1.1 starts the new pulse
            // from 1.1.
            scaleAnimator = ValueAnimator.ofFloat(mAnimStartScale, 1.2f, 1.0f);
            scaleAnimator.setDuration(240L);
            scaleAnimator.setInterpolator(new LinearInterpolator());
            scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Both choices get the same value on each frame, so they grow and shrink
                    // together.
                    Float value = (Float) animation.getAnimatedValue();
                    Logger.logDebug(TAG, "onAnimationUpdate " + value);
                    restoreButton.setScaleX(value.floatValue());
                    restoreButton.setScaleY(value.floatValue());
                    restoreButton.requestLayout();
                    setupNewCircleView.setScaleX(value.floatValue());
                    setupNewCircleView.setScaleY(value.floatValue());
                    setupNewCircleView.requestLayout();
                }
            });
            scaleAnimator.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obrestorebackup);
        overlayAllowed = false;
        messageView = (TextView) findViewById(R.id.txtOBRestoreMsg);
        setupNewCircleView = (TextView) findViewById(R.id.txtOBRestoreSetupNewCircle);
        restoreButton = (Button) findViewById(R.id.btnOBRestore);

        // The backup file's modification time is formatted with Date.toString and put in place of
        // every occurrence of the placeholder string in the message.
        long backupSavedDate = CircleHomeApplication.getBackupFile().lastModified();
        String dateString = new Date(backupSavedDate).toString();
        String message = getString(R.string.restorebackup_msg).replace(
                getString(R.string.restorebackup_msg_replace), dateString);
        messageView.setText(message);

        restoreButton.setOnClickListener(restoreClickListener);
        setupNewCircleView.setOnClickListener(setupNewClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logDebug(TAG, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logDebug(TAG, "onPause");
        // Pairs with the registration in onResume, so broadcasts are only handled while the screen
        // is in front.
        registerForNetworkChanges(false);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.logDebug(TAG, "onPostResume");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == 51) {
            // Only a single granted result counts. The restore then starts without another tap. On
            // denial nothing happens, and the next tap on restore asks again.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.logDebug(TAG, "onRequestPermissionsResult granted");
                startRestoreTask();
            } else {
                Logger.logDebug(TAG, "onRequestPermissionsResult denied");
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logDebug(TAG, "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug(TAG, "onResume");
        // Registered on every resume. Any leftover receiver is unregistered inside the call first.
        registerForNetworkChanges(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logDebug(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logDebug(TAG, "onStop");
    }

    @Override
    protected boolean isLockDisabled() {
        return false;
    }

    @Override
    protected boolean isRefreshAllowed() {
        return false;
    }
}
