/*
 * Carries one backup request's outcome to a polling thread: each callback logs, sets succeeded,
 * then sets finished last, so a reader that sees finished true also sees the matching succeeded.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;

import app.support.Logger;
import com.telleria.circlehome.logic.RetryableCommand;

class BackupListener extends RetryableCommand {

    /**
     * Volatile so the loop sleeping on it in another thread sees the write.
     */
    public volatile boolean finished;
    public boolean succeeded;
    final ManageCircleFragment fragment;

    BackupListener(ManageCircleFragment _fragment) {
        fragment = _fragment;
    }

    @Override
    public void onFailure(String err) {
        Logger.logDebug(ManageCircleFragment.TAG, "BackupResListener onFailure " + err);
        Activity activity = fragment.getActivity();
        succeeded = false;
        finished = true;
    }

    @Override
    public void onSuccess(String message) {
        Logger.logDebug(ManageCircleFragment.TAG, "BackupResListener onSuccess " + message);
        Activity activity = fragment.getActivity();
        succeeded = true;
        finished = true;
    }
}
