/*
 * Undoes a failed remote access change by reverting the activity's switch and showing a
 * cannot-connect toast.
 */
package com.telleria.circlehome.ui;

 class RevertSwitchRunnable implements Runnable {
    final RemoteAccessCallback callback;

    RevertSwitchRunnable(RemoteAccessCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.activity.revertSwitch(callback.enabled);
        CircleUiUtils.showCantConnectToast(callback.context);
    }

}
