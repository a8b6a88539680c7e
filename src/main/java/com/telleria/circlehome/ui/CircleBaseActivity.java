/*
 * Base for activities that track the host's connection state. Each time an activity resumes, it
 * shows or hides a full-width disable overlay from the cached overall status. It then asks for a
 * fresh status by heartbeat and shows a reconnect snackbar while the host reports a pending reset.
 * A reset listener is registered on the host on resume and removed on pause. When the shared cache
 * is not valid it is restored from storage on create and on state restore, and it is written back
 * when state is saved. Overlay work from network callbacks is moved onto the UI thread.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.ComponentHost;
import com.telleria.circlehome.logic.InstanceRegistry;
import com.telleria.circlehome.logic.ResetCallback;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.OverallCircleStatus;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.NetworkUtils;
import com.google.android.material.snackbar.Snackbar;

import app.support.Logger;

public abstract class CircleBaseActivity extends BaseActivity {
    /**
     * Created in onCreate, attached to the host in onPostResume and detached in onPause, so it is
     * registered only between those two calls.
     */
    protected ResetCallback resetListener;
    /**
     * Shared by all instances: the time in milliseconds of the last cache write from
     * onSaveInstanceState. It starts at 0, so the first save in the process always passes the
     * one-second check.
     */
    private static long lastSaveTime;
    /**
     * Set to true by onLowMemory; in this class it is only read for logging in onRestart, and
     * nothing here clears it.
     */
    public static boolean shouldReSync;
    /**
     * The remainder of the instance hash tells apart log lines from separate instances of the same
     * class.
     */
    private final String logTag = CircleBaseActivity.class
            .getCanonicalName() + " " + hashCode() % 10000;
    /**
     * Inflated once on first use and then reused; its tag records the view group it was last added
     * to.
     */
    private LinearLayout disableOverlay = null;
    protected Snackbar snackbar;

    /**
     * Adds the overlay as a full-width, wrap-height child of the content group. It is detached
     * first because addView throws if the view already has a parent, so calling this twice still
     * leaves one attached copy.
     */
    protected void addDisableOverlay() {
        final ViewGroup rootView = getContentGroup();

        if (disableOverlay == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            // The root is passed only for layout params; attachToRoot is false, so the overlay is
            // attached below by addView.
            disableOverlay = (LinearLayout) inflater.inflate(R.layout.
                    disableoverlay, rootView, false);
        }
        removeDisableOverlay();
        if (rootView == null) {
            Logger.logWarn(logTag, "No valid root view available to add disable overlay");
            return;
        }
        rootView.addView(disableOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Recorded so removeDisableOverlay can detach it even if getContentGroup later returns a
        // different group.
        disableOverlay.setTag(rootView);
    }

    /**
     * Detaches the overlay from the current content group and from the group named in its tag. If
     * the overlay was never inflated, this only logs a warning. If there is no content group,
     * nothing is removed, not even from the tagged parent.
     */
    protected void removeDisableOverlay() {
        if (disableOverlay == null) {
            Logger.logWarn(logTag, "Tried to remove null disable overlay");
            return;
        }
        final ViewGroup rootView = getContentGroup();
        if (rootView == null) {
            Logger.logWarn(logTag, "No valid root view to remove disabled overlay");
        } else {
            Logger.logDebug(logTag, "Removing overlay from root");
            rootView.removeView(disableOverlay);
            // the tag holds the view group the overlay was last added to
            ViewGroup parent = (ViewGroup) disableOverlay.getTag();
            if (parent != null) {
                Logger.logDebug(logTag, "Removing overlay from parent");
                parent.removeView(disableOverlay);
            }
        }
    }

    /**
     * Subclasses set this to false to skip refreshOverlayState entirely, which also skips the
     * heartbeat request.
     */
    protected boolean overlayAllowed = true;

    /**
     * Applies the cached overall status at once, then starts a heartbeat whose
     * OverallStatusCallback applies the status again when it completes. Only a value equal to
     * true, ignoring case, counts as enabled. For example, TRUE gives isDisabled=false and is
     * rewritten as True, while no or an empty string gives isDisabled=true and is rewritten as
     * False. A null status or a null value removes the overlay.
     */
    protected void refreshOverlayState() {
        if (!overlayAllowed) {
            Logger.logDebug(logTag, "Disable overlay disabled in this activity");
            return;
        }
        final ViewGroup rootView = getContentGroup();
        // The overlay is inflated before the heartbeat, whose callbacks add or remove it.
        if (disableOverlay == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            disableOverlay = (LinearLayout) inflater.inflate(R.layout.
                    disableoverlay, rootView, false);
        }

        boolean isDisabled = false;
        final OverallCircleStatus status = CacheMediator.getInstance().getCachedOverallStatus();
        if (status == null) {
            Logger.logDebug(logTag, "Overall status is null isDisabled=false");
        } else {
            String statusStr = status.getEnabled();
            if (statusStr == null) {
                Logger.logDebug(logTag, "Overall status string is null is null isDisabled=fase");
            } else {
                isDisabled = !"true".equalsIgnoreCase(statusStr);
                Logger.logDebug(logTag, "Overall status is " + statusStr + ", isDisabled=" +
                        isDisabled);
                // Normalizes the cached object in place, so later reads of it see only True or
                // False.
                status.setEnabled(isDisabled ? "False" : "True");
            }
        }
        // Without a content group the overlay is neither added nor removed, but the heartbeat
        // below still runs.
        if(rootView == null) {
            Logger.logWarn(logTag, "No valid root view available to attach disable overlay");
        }else if(isDisabled) {
            Logger.logDebug(logTag, "Adding overlay to root isDisabled=true");
            addDisableOverlay();
        }else{
            Logger.logDebug(logTag, "Removing overlay from parent, enabled");
            removeDisableOverlay();
        }
        CircleMediator.heartbeat(getApplicationContext(), new OverallStatusCallback());
    }


    /**
     * Returns false for every subclass that does not override it again.
     */
    @Override
    protected boolean isLockDisabled() {
        return false;
    }

    /**
     * Any earlier snackbar is dismissed first, so at most one is shown by this method. An invalid
     * cache, a missing host or a host without a pending reset leaves none. The host is looked up
     * by the stored circleIpAddr value, the same lookup used by onPause and onPostResume.
     */
    protected void updateConnectionSnackbar() {
        if (snackbar != null)
            snackbar.dismiss();
        CacheMediator cache = CacheMediator.getInstance();
        if (!cache.isValid()) {
            Logger.logDebug(logTag, "updateCBSnackbar cache invalid");
            return;
        }
        final Context appContext = getApplicationContext();
        final ComponentHost circle =
                InstanceRegistry.getInstance(CacheDatabase.getValue(appContext,
                        "circleIpAddr"), true);
        if (circle != null) {
            if (circle.isResetPending()) {
                // Created with LENGTH_LONG but switched to LENGTH_INDEFINITE below, so it stays
                // until the action or the next call to this method dismisses it.
                snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.notconnectedtocircle),
                        Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.reconnect_caps), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                InstanceRegistry.resetAll();
                                NetworkUtils.refreshCircleInfo(appContext);
                                snackbar.dismiss();
                                Toast.makeText(appContext, R.string.reconnecting, Toast.LENGTH_SHORT).show();
                            }
                        });
                View snackView = snackbar.getView();
                snackbar.setActionTextColor(Color.WHITE);
                // snackbar_text is the Material library's id for the message view; it is
                // recoloured white along with the action text.
                TextView tv = (TextView) snackView.findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(logTag, "onCreate " + hashCode() % 10000);
        final Context appContext = getApplicationContext();
        // The WiFi preference is cleared only when isRefreshAllowed returns true, here and again
        // on every onResume.
        if (isRefreshAllowed()) {
            // clear the preference for always using WiFi.
            NetworkUtils.alwaysPreferWifiNetwork(appContext, false);
        }
        // The cache is restored before super.onCreate, so it is already filled when the base class
        // and any subclass code after its own super call run.
        if (!CacheMediator.getInstance().isValid()) {
            Logger.logDebug(logTag, "onCreate " + (hashCode() % 10000) +
                    " restoring cache from file");
            CircleHomeApplication.restoreCache(appContext);
        }
        super.onCreate(savedInstanceState);
        // onReset only logs, while onResetSkipped rebuilds the reconnect snackbar from the host's
        // current state. The tag uses the hash of this listener object, not of the activity.
        resetListener = new ResetCallback() {
            private final String tag = ResetCallback.class.getCanonicalName() + " " + hashCode();

            @Override
            public void onReset() {
                Logger.logDebug(tag + hashCode(), "onResetAgain");
            }

            @Override
            public void onResetSkipped() {
                Logger.logDebug(tag + hashCode(), "onReset");
                updateConnectionSnackbar();
            }
        };
    }

    @Override
    public void onLowMemory() {
        Logger.logDebug(logTag, "onLowMemory " + hashCode());
        super.onLowMemory();
        shouldReSync = true;
    }


    /**
     * Unregisters the reset listener using the same host lookup as onPostResume; if no host is
     * found, nothing is removed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        final Context appContext = getApplicationContext();
        final ComponentHost circle =
                InstanceRegistry.getInstance(CacheDatabase.getValue(appContext,
                        "circleIpAddr"), true);
        if (circle != null)
            circle.removeCallback(resetListener);
    }

    /**
     * Runs after onResume. It refreshes the overlay and the snackbar first, then registers the
     * reset listener so that later skipped resets update the snackbar.
     */
    @Override
    protected void onPostResume() {
        Logger.logDebug(logTag, "onPostResume " + hashCode());
        super.onPostResume();
        refreshOverlayState();
        updateConnectionSnackbar();
        final Context appContext = getApplicationContext();
        final ComponentHost circle =
                InstanceRegistry.getInstance(CacheDatabase.getValue(appContext,
                        "circleIpAddr"), true);
        if (circle != null)
            circle.addCallback(resetListener);
    }

    @Override
    protected void onRestart() {
        Logger.logDebug(logTag, "onRestart sShouldReSync=" + shouldReSync + hashCode());
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Same cache restore as in onCreate, done before super so that restored state is applied
        // with a filled cache.
        if (!CacheMediator.getInstance().isValid()) {
            final Context ctx = getApplicationContext();
            CircleHomeApplication.restoreCache(ctx);
        }
        super.onRestoreInstanceState(savedInstanceState);
        Logger.logDebug(logTag, "onRestoreInstanceState " + hashCode());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the WiFi preference reset on every resume, not only at creation.
        if (isRefreshAllowed()) {
            NetworkUtils.alwaysPreferWifiNetwork(getApplicationContext(), false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.logDebug(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        CacheMediator mediator = CacheMediator.getInstance();
        long saveTime = System.currentTimeMillis();
        // dt is measured against the last actual write. With a write at 10000 ms, a save at 10800
        // gives dt=800 and is skipped. A save at 11200 gives dt=1200, writes the cache and moves
        // lastSaveTime to 11200.
        long dt = saveTime - lastSaveTime;
        if (mediator.isValid()) {
            Logger.logDebug(logTag, "Cache is valid, saving to sqlite");
            // Saves at most once per second across all instances. Only valid caches are written.
            if (dt > 1000) {
                Logger.logDebug(logTag, "onSaveInstanceState Saving base 64 encoded cache to sqlite");
                mediator.saveInstanceToFile(getApplicationContext());
                lastSaveTime = saveTime;
            } else {
                Logger.logDebug(logTag, "Cache was saved recently - not saving to sqlite");
            }
        } else {
            Logger.logDebug(logTag, "Cache not valid - not saving to sqlite");
        }
        Logger.logDebug(logTag, "onSaveInstanceState " + hashCode());
    }

    @Override
    protected void onStart() {
        Logger.logDebug(logTag, "onStart " + hashCode());
        super.onStart();
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.logDebug(logTag, "onTrimMemory " + hashCode());
        super.onTrimMemory(level);
    }

    /**
     * The PersistableBundle variants only log; unlike the Bundle variants, they neither restore
     * nor save the cache.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Logger.logDebug(logTag, "onRestoreInstanceState PersistableBundle " + hashCode());
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        Logger.logDebug(logTag, "onSaveInstanceState PersistableBundle " + hashCode());
    }

    /**
     * Heartbeat callback that applies the overlay state again when the status request finishes.
     */
    private class OverallStatusCallback extends RetryableCommand {

        /**
         * The response string is not read. The decision comes from the cached overall status, with
         * the same true-only rule and normalization as refreshOverlayState.
         */
        @Override
        public void onSuccess(final String jsonString) {

            // Runs the work on the UI thread, which the network callback may not be on. A post on
            // the overlay would wait until it is attached, which it is not while enabled.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup rootView = getContentGroup();
                    boolean isDisabled = false;
                    OverallCircleStatus status = CacheMediator.getInstance().getCachedOverallStatus();
                    if (status != null && status.getEnabled() != null) {
                        Logger.logDebug(logTag, "Overall status is " + status.getEnabled());
                        isDisabled = !"true".equalsIgnoreCase(status.getEnabled());
                        status.setEnabled(isDisabled ? "False" : "True");
                    } else
                        Logger.logDebug(logTag, "Overall status is null isDisabled=false");
                    if (rootView == null) {
                        Logger.logWarn(logTag, "No valid root view available to attach disable overlay");
                    } else if (isDisabled) {
                        Logger.logDebug(logTag, "Add overlay to root isDisabled=true");
                        addDisableOverlay();
                    } else
                    {
                        Logger.logDebug(logTag, "Removing overlay from parent, enabled");
                        removeDisableOverlay();
                    }
                }
            });
        }

        /**
         * A failed query removes the overlay rather than leaving it attached.
         */
        @Override
        public void onFailure(String jsonString) {
            Logger.logDebug(logTag, "Removing overlay from parent, error with query");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeDisableOverlay();
                }
            });
        }
    }

}
