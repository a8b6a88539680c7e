// Stand-in for Play services' ResolvableApiException: a failure the user can fix through the
// PendingIntent it carries. The location settings stand-in always succeeds, so none is thrown.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

/**
 * Play's class extends ApiException and is built from a Status, not from a PendingIntent.
 */
public class ResolvableApiException extends Exception {
    private final PendingIntent resolution;

    public ResolvableApiException(PendingIntent resolution) {
        super("Resolution required");
        this.resolution = resolution;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
