/*
 * Waits on a background thread for a fixed time, 5000 ms by default, sleeping in 500 ms steps.
 * Completion and cancellation are only logged.
 */
package com.telleria.circlehome.logic;

import android.os.AsyncTask;

import app.support.Logger;

public class WaitTask extends AsyncTask<Void, Void, Void> {
  private static final String TAG = WaitTask.class.getCanonicalName();
  
  private long timeoutMillis;
  
  public WaitTask() {
    this(5*1000);
  }
  
  /**
   * Protected so only subclasses and this package can choose another timeout.
   */
  protected WaitTask(long timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }
  
  @Override
  protected Void doInBackground(Void... arg0) {
    //here we wait for specified time
    Logger.logDebug(TAG,"WaitTask doInBackground START");
    final long startTime = System.currentTimeMillis();
    long delta = 0;

    // Elapsed time is checked after each 500 ms sleep, so with 5000 ms about ten sleeps run; an
    // interrupt does not end the wait, and cancellation is not checked.
    while (delta < timeoutMillis) {
      Logger.logDebug(TAG, "Wait cycle for automatic timeout delta="+delta);
      try {
        Thread.sleep(500L);
      } catch (InterruptedException e) {
        Logger.logWarnThrowable(TAG, "WaitTask doInBackground interrupt wait cycle delta="+delta, e);
      }      
      delta = System.currentTimeMillis() - startTime;
    }
    Logger.logDebug(TAG, "WaitTask doInBackground END");

    return null;
  }
  
  @Override
  protected void onPostExecute(Void result) {
    Logger.logDebug(TAG, "WaitTask onPostExecute");
  }
  
  @Override
  protected void onCancelled() {
    Logger.logDebug(TAG, "WaitTask onCancelled");
  }
  
  
}
