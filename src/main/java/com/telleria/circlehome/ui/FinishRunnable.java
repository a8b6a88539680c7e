/*
 * Runnable posted by RouterCheckCallback when the settings query fails: it finishes the owning
 * activity and sets result 35 first only if the callback's reportResult flag is true.
 */
package com.telleria.circlehome.ui;

/**
 * Finishes the activity after a failed router check.
 */
class FinishRunnable implements Runnable {
    final RouterCheckCallback callback;
    FinishRunnable(RouterCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.reportResult) {
            callback.activity.setResult(35);
        }
        callback.activity.finish();
    }
}
