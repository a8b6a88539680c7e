/*
 * Preparation screen shown before a device scan. The ready button hands off to a listener, and an
 * OK result with request code 58 that carries app and device ids brings up a SyncLoadingFragment
 * driven by a ScanCardController. The controller and fragment fields are the shared state:
 * onResume enables the button only when no controller is running, and each new result replaces the
 * previous fragment. The remaining lifecycle overrides only log and delegate.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.widget.Button;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import app.support.Logger;

public class PrepScanActivity extends BaseFragmentActivity {
	static final String logTag = PrepScanActivity.class.getCanonicalName();

    private Button readyButton;
    private FragmentAsyncTask scanController;
    private SyncLoadingFragment scanFragment;

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
    protected void onCreate(Bundle savedInstance) {
        Logger.logDebug(logTag, "onCreate");
        super.onCreate(savedInstance);
        // Clearing both fields on create means a recreated activity starts with no controller, so
        // onResume enables the button.
        scanFragment = null;
        scanController = null;
        setContentView(R.layout.activity_prepscan);
        readyButton = (Button) findViewById(R.id.btnReadyToScan);
        readyButton.setOnClickListener(new ReadyToScanClickListener(this));

	}

	@Override
    protected void onResume() {
        Logger.logDebug(logTag, "onResume");
        super.onResume();
        // Enabled when no controller exists or the last one has stopped, so coming back here
        // mid-scan keeps the button disabled.
        readyButton.setEnabled(scanController == null || !scanController.isRunning());
	}
	
	@Override
    protected void onPause() {
        Logger.logDebug(logTag, "onPause");
        super.onPause();
	}

	@Override
    protected void onDestroy() {
        Logger.logDebug(logTag, "onDestroy");
        super.onDestroy();
	}

	@Override
	protected void onRestart() {
        Logger.logDebug(logTag, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() {
        Logger.logDebug(logTag, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
        Logger.logDebug(logTag, "onStop");
		super.onStop();
	}

    final void showConnectionError() {
        // Shows a titled alert with the check-connection title, the device authorisation error
        // message and an OK button.
        showTitledAlert(getString(R.string.checkinternetconnection), getString(R.string.authorizevccdeviceerror_msg), getString(R.string.ok_allcaps));
    }

    private void showDeviceFragment(String appId, String deviceId) {
        scanController = new ScanCardController(this, appId, deviceId);
        // Keeps the old fragment so the same transaction can remove it while adding the new one,
        // leaving only one overlay.
        SyncLoadingFragment oldFragment = scanFragment;
        scanFragment = new SyncLoadingFragment(scanController);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fadein,
                        R.anim.fadeout);
        if (oldFragment != null) {
            trans = trans.remove(oldFragment);
        }
        // commitAllowingStateLoss is used because this runs from onActivityResult, which can come
        // after state has been saved, when a plain commit throws IllegalStateException.
        trans.add(android.R.id.content, scanFragment).commitAllowingStateLoss();
    }

	@Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        Logger.logDebug(logTag, "onActivityResult result=" + result);
        Logger.logDebug(logTag, "onActivityResult req=" + requestCode);

        // Results other than RESULT_OK are ignored whatever the request code; OK results with an
        // unknown code are only logged as warnings.
        if(result == RESULT_OK){
            switch (requestCode) {
                case 58:
                    // The data intent is dereferenced directly, so an OK result for this code must
                    // carry one; missing extras reach the controller as null.
                    String appId = data.getStringExtra("com.telleria.circlehome.EXTRA_APPID");
                    String deviceId = data.getStringExtra("com.telleria.circlehome.EXTRA_DEVICEID");
                    showDeviceFragment(appId, deviceId);
                    break;

                default: Logger.logWarn(logTag, "onActivityResult unrecognized req " + requestCode);
            }
        }
	}

}
