/*
 * Restores a backup through CircleMediator.restoreBackupFile and waits on the background thread
 * until the RestoreResultListener reports a result. On the UI thread it then dismisses the
 * snackbar, re-enables the HomeActivity menu and shows a toast with the outcome. On success it
 * routes by restore case: NEW resets the config, stores the hotspot and a "restored" flag and
 * starts onboarding; PAIRED starts DetectCircleActivity; OBPASSCHANGE starts nothing; each then
 * finishes the activity. The activity is not taken from the fragment, so setActivity must be
 * called before execute, otherwise getActivity returns null.
 */
package com.telleria.circlehome.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.support.Logger;
import com.telleria.circlehome.Constants;
import com.telleria.circlehome.Constants.RESTORECASE;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.DetectCircleActivity;
import com.telleria.circlehome.ui.HomeActivity;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;
import com.google.android.material.snackbar.Snackbar;

public class RestoreTask extends FragmentAsyncTask {
  private static final String TAG = RestoreTask.class.getCanonicalName();

  /**
   * Only the hotspot constructor sets this; with the snackbar constructor a NEW restore stores
   * null as the hotspot.
   */
  String hotspot;
  RESTORECASE restoreCase;
  RestoreResultListener listener = new RestoreResultListener();
  Activity activity = null;
  Snackbar snackbar = null;

  public RestoreTask(Fragment f, RESTORECASE rCase, Snackbar snackbar) {
    super(f);
    this.snackbar = snackbar;
    this.restoreCase = rCase;
  }

  public RestoreTask(Fragment f, RESTORECASE rCase, String hotspot) {
    super(f);
    this.restoreCase = rCase;
    this.hotspot = hotspot;
    snackbar = null;
  }

  // receives the restore result
  class RestoreResultListener extends RetryableCommand {
    public boolean restored;
    /**
     * Stays null until either callback runs, which is how doInBackground knows the restore has
     * answered.
     */
    public String result2 = null;

    @Override
    public void onSuccess(String result) {
      Logger.logDebug(TAG, "RestoreResListener onSuccess " + result);
      result2 = result;
      restored = true;
    }

    @Override
    public void onFailure(String e) {
      Logger.logDebug(TAG, "RestoreResListener onFailure " + e);
      result2 = e;
      restored = false;
    }
  }

  private void startOnboarding() {
    Intent i = new Intent();
    i.setClass(getActivity(), OBPagerActivity.class);
    i.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
    // The first onboarding card depends on whether the device is on the router.
    if (RouterUtils.isOnRouter(getActivity())) {
      i.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD",
          Constants.OBCardRouter.SETUPACCOUNT.ordinal());
    } else {
      i.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD",
          Constants.OBCardPhysical.WIFILIST.ordinal());
    }
    activity.startActivity(i);
  }

  @Override
  protected void onCancelled(Void result) {
    super.onCancelled(result);
    Logger.logDebug(TAG, "onCancelled restoreTask");
    // The cancellation toast is shown only when setActivity was called.
    if (getActivity() != null) {
      Toast.makeText(getActivity(), R.string.toast_restorecanceled,
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    Logger.logDebug(TAG, "onPostExecute restoreTask");
    // Returning here also skips dismissing the snackbar.
    if (getActivity() == null) {
      Logger.logWarn(TAG, "onPostExecute restoreTask getActivity null");
      return;
    }
    if (snackbar != null) {
      snackbar.dismiss();
    }
    // The wait loop ends only after a callback or a failure break, so restored reflects an actual
    // reply.
    boolean success = listener.restored;
	if (getActivity() instanceof HomeActivity) {
		Logger.logDebug(TAG, "onPostExecute(): Menu enabled");
		((HomeActivity) getActivity()).setMenuEnabled(true);
	}
    int stringId = success ? R.string.toast_restorecomplete : R.string.toast_restorefailed;
    Toast.makeText(getActivity(), stringId, Toast.LENGTH_LONG).show();
    if (!success) {
      return;
    }
    if (restoreCase.equals(RESTORECASE.NEW)) {
      CacheDatabase.resetConfig(getActivity());
      Context appContext = getActivity().getApplicationContext();
      CacheDatabase.storeValue(appContext, "circleHotspot", hotspot);
      CacheDatabase.storeValue(appContext, "restored", "true");
      startOnboarding();
    } else if (restoreCase.equals(RESTORECASE.PAIRED)) {
      Intent serviceIntent = new Intent();
      serviceIntent.setClass(getActivity(), DetectCircleActivity.class);
      serviceIntent.setAction(Intent.ACTION_MAIN);
      serviceIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      activity.startActivity(serviceIntent);
    } else if (restoreCase.equals(RESTORECASE.OBPASSCHANGE)) {
      // nothing to start for this case
    }
    // Reached by every successful case, including OBPASSCHANGE, which starts nothing.
    activity.finish();
  }

  @Override
  protected Void doInBackground(Void... params) {
    final long startTime = System.currentTimeMillis();
    CircleMediator.restoreBackupFile(getActivity(), listener, restoreCase);
    Logger.logDebug(TAG, "restoreCase? " + restoreCase);
    long deltaTime = 0;
    long timeLimit = 120000L;
    // Other cases wait, with no limit, until result2 is set; PAIRED also waits until 120000 ms
    // have passed, so a success after 3 s still holds the task for about two minutes, while a
    // failure breaks out early.
    while (listener.result2 == null
        || ((restoreCase.equals(RESTORECASE.PAIRED))
         && deltaTime < timeLimit)) {
      if (listener.result2 != null && !listener.restored) {
        break; // break out of loop if restore failed
      }
      try {
        Thread.sleep(500L);
      } catch (InterruptedException e5) {
        Logger.logDebug(TAG, "restoreTask interrupt");
      }
      final long currentTime = System.currentTimeMillis();
      // Measured from before restoreBackupFile was called, in 500 ms sleep steps.
      deltaTime = (currentTime - startTime);
    }
    return null;
  }

  public Activity getActivity() {
    return activity;
  }

  public void setActivity(Activity a) {
    activity = a;
  }

} // end class
