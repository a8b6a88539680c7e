/*
 * Shows a progress view that blocks touches and ties its FragmentAsyncTask to it in onResume. A
 * pending task is started there, and a finished or cancelled one makes the overlay remove itself.
 * The screen that owns it keeps the task and calls animateBackPress while it runs.
 */
package com.telleria.circlehome.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;

import app.support.Logger;

/**
 * A full-screen progress overlay that runs the task it is given. The task removes the overlay
 * when it ends and hands its result to its own onPostExecute. Touches under the overlay are
 * swallowed while it is shown.
 */
public class SyncLoadingFragment extends Fragment {
    private static final String TAG = SyncLoadingFragment.class.getCanonicalName();

    /**
     * Null when the system re-creates the fragment, since only the second constructor sets it.
     */
    private FragmentAsyncTask task;
    private View progressView;

    /** For re-creation by the system; a fragment without a task removes itself. */
    public SyncLoadingFragment() {
    }

    public SyncLoadingFragment(FragmentAsyncTask task) {
        this.task = task;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_syncloading, container, false);
        // Returning true consumes every touch, so views below cannot be pressed while the overlay
        // is shown.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        progressView = root.findViewById(R.id.pbSyncLoading);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (task == null) {
            Logger.logDebug(TAG, "onResume no task, removing");
            removeSelf();
            return;
        }
        // A cancelled or finished task is never started again, because an AsyncTask can run only
        // once.
        if (task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED) {
            // The task ended while this screen was away and could not remove the overlay.
            Logger.logDebug(TAG, "onResume task already done, removing");
            removeSelf();
            return;
        }
        // The task removes this overlay when it ends, also if someone else started it.
        task.setFragment(this);
        // Only a pending task is started; a task that is already running, met again after the
        // screen came back, just gets this fragment set again.
        if (task.getStatus() == AsyncTask.Status.PENDING) {
            Logger.logDebug(TAG, "onResume starting task");
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** Back was pressed while the task runs: a short pulse of the progress indicator. */
    public void animateBackPress() {
        // Falls back to the root view when the progress view is missing, and does nothing before
        // any view exists.
        final View view = progressView != null ? progressView : getView();
        if (view == null) {
            return;
        }
        // Cancelling and resetting the scale makes each press start from normal size: it grows
        // from 1.0 to 1.2 in 120 ms, then goes back to 1.0 in 120 ms.
        view.animate().cancel();
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(120L).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120L);
            }
        });
    }

    private void removeSelf() {
        FragmentActivity activity = getActivity();
        // A fragment that is not attached has nothing to remove.
        if (activity == null || !isAdded()) {
            return;
        }
        // A commit after the activity has saved its state throws IllegalStateException; it is
        // logged and the overlay stays.
        try {
            activity.getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (IllegalStateException e) {
            Logger.logDebugThrowable(TAG, "removeSelf", e);
        }
    }
}
