/*
 * Runnable posted by RouterCheckCallback after a settings reply. When reportResult is true it sets
 * result 64 for a supported model or 35 otherwise, and it always finishes the activity.
 */
package com.telleria.circlehome.ui;

/**
 * Sets the result from the router check and finishes the activity.
 */
class FinishWithResultRunnable implements Runnable {
    final RouterCheckCallback callback;
    final boolean modelSupported;
    FinishWithResultRunnable(RouterCheckCallback callback, boolean modelSupported) {
        this.callback = callback;
        this.modelSupported = modelSupported;
    }

    @Override
    public void run() {
        // When the flag is false, whatever result was set earlier is left in place.
        if (callback.reportResult) {
            if (modelSupported) {
                callback.activity.setResult(64);
            } else {
                callback.activity.setResult(35);
            }
        }
        callback.activity.finish();
    }
}
