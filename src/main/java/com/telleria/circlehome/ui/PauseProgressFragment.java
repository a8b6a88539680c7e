/*
 * Adds no behaviour to SyncLoadingFragment. Both constructors pass straight through, and the
 * no-argument one is there because the platform recreates fragments with it.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.logic.FragmentAsyncTask;

/**
 * The progress overlay shown on the home screen while a pause change is sent.
 */
public class PauseProgressFragment extends SyncLoadingFragment {

    public PauseProgressFragment() {
        super();
    }

    public PauseProgressFragment(FragmentAsyncTask task) {
        super(task);
    }
}
