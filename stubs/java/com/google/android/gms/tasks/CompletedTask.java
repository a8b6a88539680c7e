// Part of the Play services tasks stand-in: a task that is already complete. Listeners run on the
// main looper, as Play services calls them; an activity-scoped one is skipped once it is destroyed.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

final class CompletedTask<TResult> extends Task<TResult> {
    private final TResult result;
    private final Exception exception;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    CompletedTask(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    private void post(Activity activity, Runnable call) {
        mainHandler.post(() -> {
            // Play drops an activity-scoped listener at the activity's onStop, but here only a
            // destroyed activity skips the call, so a stopped one still gets it.
            if (activity == null || !activity.isDestroyed()) {
                call.run();
            }
        });
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(null, listener);
    }

    @Override
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            post(activity, () -> listener.onSuccess(result));
        }
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (exception != null) {
            post(activity, () -> listener.onFailure(exception));
        }
        return this;
    }
}
