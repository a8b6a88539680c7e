/*
 * Keeps a switch in step with whether a non-empty "lockCode" is stored. Checking the switch opens
 * SetLockCodeActivity for request 47; unchecking deletes the code, clears AppLock and shows a
 * toast. When the PIN screen returns, the switch is redrawn from storage whatever its result, so
 * the switch shows only a PIN that was actually saved.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;

/**
 * Turns the app lock PIN on or off. Turning it on asks for a PIN on SetLockCodeActivity; the
 * switch stays on only when that screen stored one. Turning it off deletes the stored "lockCode".
 */
public class EnableLockCodeActivity extends ToolbarBaseActivity {
    private static final String TAG = EnableLockCodeActivity.class.getName();
    /**
     * The request code matched in onActivityResult; results for other codes are ignored here.
     */
    private static final int REQUEST_SETLOCKCODE = 47;

    private SwitchCompat lockCodeSwitch;
    /**
     * Fires only for user changes, because showStoredState detaches it while setting the switch.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Logger.logDebug(TAG, "onCheckedChanged isChecked=" + isChecked);
            if (isChecked) {
                Intent intent = new Intent();
                intent.setClass(EnableLockCodeActivity.this, SetLockCodeActivity.class);
                startActivityForResult(intent, REQUEST_SETLOCKCODE);
            } else {
                CacheDatabase.deleteValue(getApplicationContext(), "lockCode");
                AppLock.clearAppLock();
                Toast.makeText(EnableLockCodeActivity.this, R.string.toast_lockpinoff, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_enablelockcode;
    }

    @Override
    protected void initContent() {
        setStyleWithText(R.color.blue, R.drawable.ripple_blueonwhite, R.string.manage_lockpin);
        // The toolbar back image behaves like the system back.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockCodeSwitch = (SwitchCompat) findViewById(R.id.switchLockCode);
        // Reads storage once at creation, so the switch starts in the stored state.
        showStoredState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CircleUiUtils.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.statusbarblue));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode == REQUEST_SETLOCKCODE) {
            // A cancelled PIN entry leaves no code, so the switch goes back off.
            showStoredState();
        }
    }

    /** The switch shows whether a PIN is stored; it is set without firing the listener. */
    private void showStoredState() {
        String code = CacheDatabase.getValue(getApplicationContext(), "lockCode");
        // Without detaching, setChecked(true) would open SetLockCodeActivity again and
        // setChecked(false) would delete the code, turning a redraw into an action.
        lockCodeSwitch.setOnCheckedChangeListener(null);
        // A null value and an empty one both count as no PIN.
        lockCodeSwitch.setChecked(code != null && !code.isEmpty());
        lockCodeSwitch.setOnCheckedChangeListener(switchListener);
    }
}
