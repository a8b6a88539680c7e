/*
 * Applies a successful pause change on the UI thread: it sets the fragment's pause display to the
 * requested state, then animates the title of the host, which must be a HomeActivity.
 */
package com.telleria.circlehome.ui;

import androidx.fragment.app.FragmentActivity;

class SuccessRunnable implements Runnable {
    final RemotePauseCallback callback;
    final FragmentActivity activity;
    SuccessRunnable(RemotePauseCallback callback, FragmentActivity activity){
        this.callback=callback;
        this.activity=activity;
    }
    @Override
    public void run() {
        callback.homeFragment.setPaused(callback.paused);
        HomeActivity ha = (HomeActivity) activity;
        ha.animateTitle();
    }
}
