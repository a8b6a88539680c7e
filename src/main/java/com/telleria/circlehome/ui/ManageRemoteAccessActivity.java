/*
 * Shows a switch for remote debug access and keeps it matched to the server setting. The switch
 * starts from the cached overall status, where a debug flag equal to "True" in any case means on.
 * A RemoteAccessSwitchListener then sends each change. revertSwitch lets that listener and its
 * failure path undo a change without sending another request, and showUnavailableDialog explains a
 * refused change.
 */
package com.telleria.circlehome.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheMediator;
import androidx.core.content.ContextCompat;

public class ManageRemoteAccessActivity extends ToolbarBaseActivity {
    final static String TAG = ManageRemoteAccessActivity.class.getName();
    private CompoundButton.OnCheckedChangeListener switchListener;
    private SwitchCompat debugAccessSwitch;
    /**
     * Mirrors the switch; the listener sets it before each request, and revertSwitch sets it when
     * a change is undone.
     */
    boolean remoteAccessEnabled;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_manageremoteaccess;
    }


        final void revertSwitch(boolean isChecked) {
            // revert, but don't update server
            // turn off switch listener, update, and re-set the listener
            Logger.logDebug(TAG, "revertSwitch setChecked=" + !isChecked);
            // Detaching the listener first keeps setChecked from firing onCheckedChanged and
            // sending a new update.
            debugAccessSwitch.setOnCheckedChangeListener(null);
            debugAccessSwitch.setChecked(!isChecked);
            debugAccessSwitch.setOnCheckedChangeListener(switchListener);
            remoteAccessEnabled = !isChecked;
        }

        final void showUnavailableDialog(){

        // A single OK button dismisses the dialog; the second button uses R.string.empty with a
        // null listener.
        showConfirmDialogRes(R.string.remoteaccessunavailable_title, R.string
                        .remoteaccessunavailable_msg, R.string.ok_allcaps, R.string.empty, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        },
                null);
            }

    @Override
    protected void initContent() {
        setStyleWithText(R.color.blue, R.drawable.ripple_blueonwhite, R.string.remoteaccess);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        debugAccessSwitch = (SwitchCompat) findViewById(R.id.switchDebugAccess);
        switchListener = new RemoteAccessSwitchListener(this);

        remoteAccessEnabled = CacheMediator.getInstance().getCachedOverallStatus().getDebugEnabled()
                .equalsIgnoreCase("True");
        // The switch is set before the listener is attached, so the starting state does not send
        // an update.
        debugAccessSwitch.setChecked(remoteAccessEnabled);
        debugAccessSwitch.setOnCheckedChangeListener(switchListener);

    }

    @Override
    protected void onResume() {

        super.onResume();
        // The status bar colour is set again on each resume.
        CircleUiUtils.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color
                .statusbarblue));
    }


}
