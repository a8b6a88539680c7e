/*
 * Adds two flags that subclasses set in onCreate. hasBeenSetupPreviously feeds isLockDisabled, so
 * screens shown before set-up skip the PIN, and showHeader shows or hides the action bar once
 * creation is done.
 */
package com.telleria.circlehome.ui;

import android.app.ActionBar;
import android.os.Bundle;

/**
 * Base of the account set-up and connection screens. A screen that clears
 * hasBeenSetupPreviously runs before the app is set up, so the app lock does not apply to it;
 * one that clears showHeader hides the action bar.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    protected boolean hasBeenSetupPreviously = true;
    protected boolean showHeader = true;

    @Override
    protected boolean isLockDisabled() {
        // Keeps any exemption that the parent chain grants as well.
        return !hasBeenSetupPreviously || super.isLockDisabled();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Subclasses set the flags in onCreate, after setContentView.
        ActionBar actionBar = getActionBar();
        // With no action bar, showHeader has no effect.
        if (actionBar != null) {
            if (showHeader) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }
}
