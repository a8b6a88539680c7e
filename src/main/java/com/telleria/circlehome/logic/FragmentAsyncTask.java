/*
 * Base for AsyncTasks tied to a Fragment: when the task finishes or is cancelled, the fragment is
 * removed from its activity with fade animations. Subclasses do their work in doInBackground, let
 * asynchronous callbacks set completed, and call blockUntilCompletion to wait for them on the
 * background thread. The fragment is given through the constructor or setFragment and is only read
 * by removeFragment.
 */
package com.telleria.circlehome.logic;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.support.Logger;
import com.telleria.circlehome.R;

public abstract class FragmentAsyncTask extends AsyncTask<Void, Void, Void> {
  private static final String TAG = FragmentAsyncTask.class.getCanonicalName();
            
  public boolean succeeded = false;
  /**
   * volatile so that a write from a callback thread is seen by the polling loop in
   * blockUntilCompletion.
   */
  public volatile boolean completed = false;
  protected boolean failed = false;
  
  private Fragment fragment = null;
  
  protected FragmentAsyncTask() {}
  
  public FragmentAsyncTask(Fragment f) {
    this();
    setFragment(f);
  }
  
  /**
   * Polls every 160 ms with no time limit; it returns only once completed is true, or after an
   * interrupt when the task is cancelled, while an interrupt without cancellation keeps it
   * waiting.
   */
  protected void blockUntilCompletion() {
    Logger.logDebug(TAG, "blockUntilCompletion START "+System.currentTimeMillis());
    while (!completed) {
      try  {
        Thread.sleep(160L);
      } catch (InterruptedException e) {
        Logger.logWarn(TAG, "blockUntilCompletion interrupt");
        if (isCancelled()) {
          break;
        }
      }
    }
    Logger.logDebug(TAG, "blockUntilCompletion END "+System.currentTimeMillis());
  }
  
  public boolean isRunning() {
    Status t = this.getStatus();
    // PENDING counts as running, so a task created but not yet executed reports true; only
    // FINISHED gives false.
    return t == Status.PENDING || t == Status.RUNNING;
  }

  
  @Override
  protected void onCancelled(Void result) {
    super.onCancelled(result);
    Logger.logDebug(TAG, "onCancelled");
    // Cancellation and normal completion both end in removeFragment.
    removeFragment();
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    Logger.logDebug(TAG, "onPostExecute");
    removeFragment();
  }

  /**
   * Finishes and removes the fragment
   */
  public void removeFragment() {
    // The fragment is null when the protected constructor was used and setFragment never called.
    if (fragment == null) {
      Logger.logDebug(TAG,"null fragment when sync task completed");
      return;
    }
    FragmentActivity activity = fragment.getActivity();
    // A fragment no longer attached to an activity returns null here, and then nothing is removed.
    if (activity != null) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft;
        try {
        ft = fm.beginTransaction();

        // The four animations are enter, exit, pop-enter and pop-exit, in that order.
        ft.setCustomAnimations(R.anim.frag_fadein,
            R.anim.frag_fadeout,
            R.anim.frag_fadein,
            R.anim.frag_fadeout)
          .remove(fragment).commit();
      
        } catch (IllegalStateException e) {
          // commit throws IllegalStateException once the activity's state has been saved; the
          // exception is only logged and the fragment stays in place.
          Logger.logDebugThrowable(TAG, "", e);
        }

    }

  }

  public void setFragment(Fragment fragment) {
    this.fragment = fragment;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    Logger.logDebug(TAG, "onPreExecute");

  }
  
} //end class
