// Stand-in for Play services' com.google.android.gms.tasks.Task: the listener calls the app makes.
package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * Play's one-argument addOnFailureListener, getResult and isSuccessful are not here.
 */
public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener);
}
