/*
 * Onboarding card that asks an HWClient endpoint for nearby Wi-Fi networks, lists them using the
 * fragment itself as the ListAdapter, and pairs one of them, picked by checkbox or typed in, using
 * a key collected from WifiKeyActivity. Network replies arrive on callback threads and reach the
 * UI thread through JsonResultCache under integer keys. Pairing runs in PairingTask, which sends
 * updateWifi and then polls queryWifi until a status is decided, the task is cancelled or the
 * attempts run out. Its result code goes to handleResult, which continues the pager, shows an
 * alert or probes the current connection. Child activities report back through onActivityResult by
 * request code.
 */
package com.telleria.circlehome.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.support.Logger;
import app.support.CrashReporter;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.HomeInfoTask;
import com.telleria.circlehome.logic.PingPongCircleTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.JsonResultCache;
import com.telleria.circlehome.net.HWClient;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.ConfirmDetectPairedActivity;
import com.telleria.circlehome.ui.ConfirmRetryQueryActivity;
import com.telleria.circlehome.ui.RefreshListView;
import com.telleria.circlehome.ui.SyncLoadingFragment;
import com.telleria.circlehome.ui.WifiKeyActivity;
import com.telleria.circlehome.utils.Validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import callback.BillingCallback;
import taskrunner.DefaultTaskRunner;
import com.telleria.circlehome.model.CacheDatabase.ResultCallback;
import taskrunner.TaskRunner;
import tasks.CallbackTask;

/**
 * Implements ListAdapter directly, so the adapter state (networks, itemViews) lives on the
 * fragment and every RefreshListView built in showNetworks is bound to this same object.
 */
public class WifiListFragment extends BaseOBCardFragment implements ListAdapter {

    private static final String LOG_TAG = WifiListFragment.class.getCanonicalName();

    /**
     * Stored as the tag of each inflated row so recycled rows and the enable/disable loops can
     * reach the row's widgets without searching for them again.
     */
    static class NetworkViewHolder {
        TextView ssidText;
        CheckBox pairCheckBox;
        ImageView signalIcon;
        /**
         * Overwritten on every bind in getView, so it tracks the row's latest position, not the
         * one it was inflated for.
         */
        int position;
    }

    private ViewGroup rootView;
    private FrameLayout listContainer;
    private RefreshListView listView;
    private ImageView helpButton;
    private EditText ssidInput;

    private String selectedSsid;
    private String wifiKey;

    /**
     * Holds every row view inflated by getView since the last onCreateView, so touch can be
     * toggled and checkboxes cleared across all rows; recycled rows are not added again.
     */
    private ArrayList<View> itemViews;
    /**
     * Each pair's key is shown as the SSID and its value is parsed as a float signal strength;
     * stays null until the first non-empty scan, and the adapter is only attached to a list after
     * it is assigned.
     */
    private ArrayList<NetworkUtils.StringPair> networks;

    private SyncLoadingFragment pairingDialog;
    private PairingTask pairingTask;

    /**
     * The most recent scan request; sendScanCommand and handleBackPress cancel it so only the
     * latest scan's reply is meant to be handled.
     */
    private HttpCommand scanCommand;
    /**
     * Start time of the latest scan, read only to log the elapsed time when a scan fails.
     */
    private long scanTimeMs;

    /**
     * Replaced by getOrCreateTaskRunner whenever it is missing or no longer running.
     */
    private DefaultTaskRunner taskRunner;
    /**
     * Counts retry prompts for the lifetime of the fragment; from the second prompt on,
     * startRetryActivity sets the disable-mobile-data extra to true.
     */
    private int retryCount;

    /**
     * Adds the specified task to the task runner and starts the runner if necessary.
     *
     * @param task The task to execute
     */
    private void executeTask(CallbackTask task) {
        // Set before queueing so the task runs on the shared HttpCommand pool instead of whatever
        // default the task would otherwise use.
        task.setExecutor(HttpCommand.THREAD_POOL_EXECUTOR);
        TaskRunner tw = getOrCreateTaskRunner();
        tw.addTask(task);
        // getOrCreateTaskRunner returns either the runner that is still running, which is left
        // alone, or a newly made one, which is started here with the pager activity.
        if (!tw.isRunning()) {
            Logger.logWarn(LOG_TAG, "addAndExecuteTask tw not running, call execute");
            tw.execute(getOBPagerActivity());
        } else {
            Logger.logWarn(LOG_TAG, "addAndExecuteTask already running");
        }
    }

    /**
     * Needs ssidInput and itemViews to exist, so it is only safe to call after onCreateView; the
     * list view may still be null before the first scan result.
     */
    private void disableTouch() {
        Logger.logDebug(LOG_TAG, "disableTouchForFragment");
        if (listView != null) {
            listView.setEnabled(false);
        }
        ssidInput.setEnabled(false);

        for (View itemView : itemViews) {
            NetworkViewHolder holder = (NetworkViewHolder) itemView.getTag();
            holder.pairCheckBox.setEnabled(false);
        }
    }

    /**
     * Removes the first saved network whose SSID contains the selected SSID
     */
    private void removeSavedNetwork() {
        // Uses a substring match because saved SSIDs from WifiManager are usually wrapped in
        // quotes; for example a selected "Home" matches a saved "\"Home\"". It would also match
        // "\"Home2\"", and only the first match in list order is removed.
        Context ctx = getContext();
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return;
        List<WifiConfiguration> savedNetworks = wifiManager.getConfiguredNetworks();
        if (savedNetworks == null)
            return;
        for (WifiConfiguration config : savedNetworks) {
            Logger.logDebug(LOG_TAG, "Saved SSID: " + config.SSID);
            if (config.SSID.contains(selectedSsid)) {
                wifiManager.removeNetwork(config.networkId);
                // Persists the removal so a stale saved profile for the SSID is gone before the
                // new pairing starts.
                wifiManager.saveConfiguration();
                Logger.logDebug(LOG_TAG, "Removed saved SSID: " + config.SSID);
                break;
            }
        }
    }

    private DefaultTaskRunner getOrCreateTaskRunner() {
        // A runner that has finished is discarded rather than reused, so tasks queued here always
        // land on a runner that is live or about to be started.
        if (taskRunner == null || !taskRunner.isRunning()) {
            taskRunner = new DefaultTaskRunner();
        }
        return taskRunner;
    }

    /**
     * Carries only the cache key, so the JSON stays in JsonResultCache until the runnable runs on
     * the UI thread and showNetworks takes it out.
     */
    private class ShowCachedResponseRunnable implements Runnable {
        private int responseKey;

        public ShowCachedResponseRunnable(int key) {
            super();
            responseKey = key;
        }

        public void run() {
            showNetworks(responseKey);
        }
    }

    /**
     * Called after successfully connecting to the circle hotspot
     */
    private void handleHotspotConnected() {
        // Queries home info and hands the returned JSON to PairingStatusHandler, which turns the
        // reported status into the paired flow or an alert.
        Logger.logDebug(LOG_TAG, "handleHotspotConnected");
        ResultCallback<JSONObject> handlePairingStatusCallback = new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                new PairingStatusHandler(result).handlePairingStatus();
            }
        };
        Context ctx = getContext();
        CallbackTask<JSONObject> task = new HomeInfoTask(ctx);
        task.setCallback(handlePairingStatusCallback);
        executeTask(task);
    }

    /**
     * Called when the phone is on neither the circle hotspot nor the pairing ssid
     */
    private void handleNotConnected() {
        Logger.logDebug(LOG_TAG, "handleNotConnectedToHotspotOrPairingSSID");
        startDetectPairedActivity();
    }

    /**
     * The exception itself is unused; the work is posted to the UI thread, and nothing happens if
     * the fragment is already detached.
     */
    private void handlePairCommandFailure(Exception e) {
        Logger.logDebug(LOG_TAG, "handlePairCommandFailure");
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown before cancelling, so the cancel path shows an alert and re-enables touch
                // here; PairingTask.onCancelled then re-enables touch again.
                handleResult(Activity.RESULT_CANCELED);
                pairingTask.cancel(true);
            }
        });
    }

    private void handlePairCommandSuccess(JSONObject jsonObject) {
        // A successful updateWifi reply only logs; the actual outcome is decided later by the
        // status polling in PairingTask.
        if (!ResponseParser.isSuccessResponse(jsonObject)) return;
        Logger.logDebug(LOG_TAG, "Connect success. Waiting for pairing to complete...");
    }

    /**
     * Called when its been confirmed CIP is paired to the user's ssid.
     */
    private void handlePairedFlow() {
        // The throwable is created only so the log carries the call stack showing which path
        // reached the paired flow.
        Logger.logDebugThrowable(LOG_TAG, "handlePairedFlow", new Exception());
        // Records the paired SSID before the pager moves on, so later cards can read it under the
        // "pairedSSID" key.
        CacheDatabase.storeValue(getActivity().getApplicationContext(), "pairedSSID", selectedSsid);
        pagerListener.onContinue();
    }

    private void handlePairingAttempt() {
        // Touch is switched off before the pairing starts and comes back through
        // PairingTask.onPostExecute, onCancelled or the failure path in handlePairCommandFailure.
        Logger.logDebug(LOG_TAG, "handlePairingAttempt");
        disableTouch();
        pairSsidToCircle();
    }

    /**
     * Called after successfully connecting to the pairing ssid
     */
    private void handlePairingSsidConnected() {
        Logger.logDebug(LOG_TAG, "handlePairingSSIDConnected");
        ResultCallback<Boolean> pairingPongCallback = new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                Logger.logDebug(LOG_TAG, "handlePairingSSIDConnected result=" + result);
                // A null or false ping result is treated the same as failure and offers the help
                // dialog with a retry.
                if (result != null && result) {
                    handlePairedFlow();
                } else {
                    showPairingHelpAlert();
                }
            }
        };
        CallbackTask<Boolean> task = new PingPongCircleTask(getContext());
        task.setCallback(pairingPongCallback);
        executeTask(task);
    }

    /**
     * Called when the pairing status is unknown.
     * <p>
     * Checks whether the phone is currently connected to the Circle Hotspot or to the
     * pairing ssid and continues from there.
     */
    private void handlePairingStatusUnknown() {
        Context ctx = getContext();
        // Both checks are made up front, and the hotspot check wins when both are true, so a phone
        // on the hotspot always takes the home-info path.
        boolean connectedHotspot = NetworkUtils.isConnectedToCircleHotspot(ctx);
        boolean connectedSsid = NetworkUtils.isConnectedToHotspot(ctx, selectedSsid);
        Logger.logDebug(LOG_TAG, String.format(Locale.ENGLISH, "handlePairingStatusUnknown connectedHotspot=%b, connectedSSID=%b", connectedHotspot, connectedSsid));
        if (connectedHotspot) {
            handleHotspotConnected();
        } else if (connectedSsid) {
            handlePairingSsidConnected();
        } else {
            handleNotConnected();
        }
    }

    private void handleResult(int resultCode) {
        Logger.logDebugThrowable(LOG_TAG, "handleResult resultCode:" + resultCode, new Exception());
        // Only RESULT_CANCELED, RESULT_OK and 43 are handled; any other code leaves the screen as
        // it is.
        if (resultCode == Activity.RESULT_CANCELED) {
            enableTouch();

            // A valid current SSID means the phone is on some network, so the user gets the
            // could-not-pair alert; otherwise the help dialog offers a retry.
            if (Validation.isValidSsid(NetworkUtils.getCurrentSsid(getContext()))) {
                showCouldNotPairAlert();
            } else {
                showPairingHelpAlert();
            }

        } else if (resultCode == Activity.RESULT_OK) {
            handlePairedFlow();
        } else if (resultCode == 43) {
            handlePairingStatusUnknown();
        }
    }

    private void handleScanFailure(Exception e) {
        String msg = e.getMessage();
        Logger.logDebug(LOG_TAG, "handleScanFailure msg=" + msg);
        // A reply whose message mentions a cancel or an interrupt is dropped without showing a
        // prompt or reporting anything.
        if (msg != null && msg.contains("HttpCommand canceled")) {
            Logger.logDebug(LOG_TAG, "Scan task canceled, skip error handler");
            return;
        }
        
        if(msg != null && msg.contains("interrupted")) {
            Logger.logDebug(LOG_TAG, "Scan task interrupted, skip error handler");
            return;
        }

        if (listView != null) {
            Logger.logWarn(LOG_TAG, "handleException cancel overscroll");
            // Posted to the list's own message queue so the pull-to-refresh spinner is stopped on
            // the UI thread even though this failure arrives from a network callback.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.cancelAnimation();
                }
            });
        }

        Logger.logWarn(LOG_TAG, "handleException start confirm retry query activity");
        Context ctx = getContext();
        // The retry prompt needs an attached fragment; when detached, the application context is
        // used only for the Wi-Fi diagnostics and reporting below, and no prompt is shown.
        if (ctx != null) {
            startRetryActivity();
        } else {
            Logger.logWarn(LOG_TAG, "ctx null");
            ctx = CircleHomeApplication.context;
        }

        // The state constants and current connection details below are logged together so a failed
        // scan can be read against the Wi-Fi state at that moment.
        WifiManager wifiMan = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        Logger.logWarn(LOG_TAG, "Disabling=" + WifiManager.WIFI_STATE_DISABLING +
                "\nDisabled=" + WifiManager.WIFI_STATE_DISABLED +
                "\nEnabling=" + WifiManager.WIFI_STATE_ENABLING +
                "\nEnabled=" + WifiManager.WIFI_STATE_ENABLED +
                "\nUnknown=" + WifiManager.WIFI_STATE_UNKNOWN);

        Logger.logWarn(LOG_TAG, "wifiMan.getWifiState()" + wifiMan.getWifiState());

        Logger.logWarn(LOG_TAG, "wifiMan.isWifiEnabled()" + wifiMan.isWifiEnabled());
        if (wifiInfo != null) {
            SupplicantState supplicantState = wifiInfo.getSupplicantState();
            String ssid = wifiInfo.getSSID();
            Logger.logWarn(LOG_TAG, "supplicant state" + "=" + supplicantState);
            Logger.logWarn(LOG_TAG, "ssid" + "=" + ssid);
        } else {
            Logger.logWarn(LOG_TAG, "wifi info null");
        }

        long now = System.currentTimeMillis();
        // Elapsed time since sendScanCommand set scanTimeMs; for example, a failure at 12,500 ms
        // after a scan stamped at 10,000 ms logs delta=2500.
        long delta = now - scanTimeMs;
        Logger.logDebug(LOG_TAG, String.format(Locale.ENGLISH, "now=%d, delta=%d, mScanTimeMs=%d", now, delta, scanTimeMs));

        Activity activity = getActivity();
        if (activity != null) {
            Logger.reportCrash(LOG_TAG, "scan handleException end", e, activity);
        }
        CrashReporter.reportException(new Exception("Scan handle exception: " + e.getMessage()));

        // Runs after reporting, on both the attached and detached paths.
        NetworkUtils.alwaysPreferWifiNetwork(ctx, false);
    }

    private void handleScanResponse(JSONObject jsonResponse) {
        // A reply that is not a success response opens the retry prompt and caches nothing.
        if (!ResponseParser.isSuccessResponse(jsonResponse)) {
            startRetryActivity();
            return;
        }

        Logger.logDebug(LOG_TAG, "Caching response");
        // Each scan reply gets a fresh key, so overlapping replies cannot overwrite one another
        // before the UI thread reads them.
        int key = JsonResultCache.allocateId();
        JsonResultCache.put(key, jsonResponse);
        showCachedResponse(key);
    }

    private void showCachedResponse(int responseKey) {
        ShowCachedResponseRunnable showNetworksTask = new ShowCachedResponseRunnable(responseKey);
        getActivity().runOnUiThread(showNetworksTask);
    }

    private void showNetworks(int responseKey) {
        // Removing the entry means each cached reply is shown once and does not stay in the cache
        // afterwards.
        JSONObject jresp = JsonResultCache.remove(responseKey);
        ArrayList<NetworkUtils.StringPair> parsedNetworks = ResponseParser.parseWifiScanList(jresp);

        // An empty or unparseable scan leaves any earlier list on screen untouched and only shows
        // a toast.
        if (parsedNetworks == null || parsedNetworks.size() == 0) {
            Logger.logWarn(LOG_TAG, "no response cached with key " + responseKey);
            Toast.makeText(getContext(), getString(R.string.cantconnecttocircle), Toast.LENGTH_SHORT).show();
            return;
        }
        networks = parsedNetworks;

        // A new list view is built for every scan result; pulling to refresh stops the current
        // animation, sends a fresh scan and restarts the spinner.
        listView = new RefreshListView(getContext()) {
            @Override
            protected void startRefresh() {
                cancelAnimation();
                sendScanCommand();
                startSpinAnimation();
            }
        };

        listView.setAdapter(this);
        listView.setLoadIconColor(getResources().getColor(R.color.blue));

        // The list places extra views into its container, so those are removed before the
        // container is cleared and added back after the new list is inserted.
        listView.removeViewsFrom(listContainer);
        listContainer.removeAllViews();
        listContainer.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.addViewsTo(listContainer);
        listView.hideIcons();
    }

    private void pairSsidToCircle() {
        Logger.logDebug(LOG_TAG, "pairSSIDToCircle");
        // Removing any saved profile and clearing the cache both happen before PairingTask
        // allocates its key, so the status poll cannot be satisfied by an older entry.
        removeSavedNetwork();
        JsonResultCache.clear();
        pairingTask = new PairingTask();
        // Registering the task and showing the progress dialog touch views and the fragment
        // manager, so they are posted to the UI thread; the task itself is handed to the pager
        // activity right after.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOBPagerActivity().setSyncTask(pairingTask);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                pairingDialog = CircleUiUtils.addFragmentWithAnimation(fm, pairingDialog, pairingTask);
                getOBPagerActivity().setSyncProgressFragment(pairingDialog);
            }
        });
        getOBPagerActivity().addTask(pairingTask);
    }

    /**
     * Issues the scan wifi command.
     * A successful response is cached and a view is added for each network (SSID) in it.
     * <p>
     * If CIP didn't report success, a dialog asking the user to retry the query is shown.
     * <p>
     * Called when viewPager selects this page and when the list is refreshed
     */
    private void sendScanCommand() {
        Logger.logDebug(LOG_TAG, "sendScanCommand");

        // Cancelling the earlier scan leads its failure callback into the cancel check in
        // handleScanFailure, so an old scan does not open a retry prompt.
        if (scanCommand != null) {
            Logger.logDebug(LOG_TAG, "Canceling pending scan");
            scanCommand.cancel();
        }

        Context ctx = getContext();
        // Falls back to the application context so a scan can still be sent while the fragment is
        // detached.
        if (ctx == null) {
            Logger.logWarn(LOG_TAG, "ctx null");
            ctx = CircleHomeApplication.context;
        }

        scanTimeMs = System.currentTimeMillis();

        scanCommand = HWClient.scanWiFiNetworks(ctx, new BillingCallback<JSONObject>() {

            @Override
            public void onFailure(Throwable throwable) {
                Logger.logDebug(LOG_TAG, "sendScanCommand onFailure " + throwable.getMessage());
                Exception e = new Exception(throwable);
                handleScanFailure(e);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logger.logDebug(LOG_TAG, "sendScanCommand onSuccess " + jsonObject);
                handleScanResponse(jsonObject);
            }
        });
    }

    private void showCouldNotPairAlert() {
        getOBPagerActivity().showAlert(getString(R.string.couldnotpaircircle), getString(R.string.couldnotpaircircle_instructions));
    }

    private void showPairingHelpAlert() {
        Logger.logDebug(LOG_TAG, "showPairingHelpAlert");
        getOBPagerActivity().showConfirmDialogRes(R.string.pairing_error_title, R.string.pairing_error_msg, R.string.tryagain, R.string.read_more,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Try again repeats the pairing with the same selectedSsid and wifiKey as
                        // the previous attempt.
                        handlePairingAttempt();
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CircleUiUtils.openHelpActivity(getContext(), R.string.help_pairing_error_title, R.string.help_pairing_error_msg);
                    }
                });
    }

    /**
     * Starts the activity that detects whether CIP got paired.
     */
    private void startDetectPairedActivity() {
        Intent i = new Intent();
        i.setClass(getContext(), ConfirmDetectPairedActivity.class);
        // Request code 44 comes back in onActivityResult, where RESULT_OK leads to the paired flow
        // and cancel shows the could-not-pair alert.
        i.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        startActivityForResult(i, 44);
        getOBPagerActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    private void startWifiKeyActivity() {
        Logger.logDebug(LOG_TAG, "ssid: " + selectedSsid);

        Intent intent = new Intent();
        intent.setClass(getActivity(), WifiKeyActivity.class);
        // Request code 4 comes back with the entered key in the EXTRA_WIFIKEY extra, which starts
        // the pairing attempt.
        startActivityForResult(intent, 4);
        getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    private void startRetryActivity() {
        Logger.logDebug(LOG_TAG, "startRetryActivity");
        // Incremented before the intent is built, so the first prompt sends false for the
        // mobile-data extra and every later one sends true.
        retryCount++;

        Intent i = new Intent();
        i.setClass(getContext(), ConfirmRetryQueryActivity.class);

        i.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        i.putExtra("com.telleria.circlehome.EXTRA_OUTANIM", R.anim.fadeout);
        i.putExtra("com.telleria.circlehome.EXTRA_DISABLEMOBILEDATA", retryCount>1);

        // Request code 47: any result other than cancel sends a new scan from onActivityResult.
        startActivityForResult(i, 47);
        getOBPagerActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Mirror of disableTouch, with the same need for ssidInput and itemViews to exist.
     */
    public void enableTouch() {
        Logger.logDebug(LOG_TAG, "enableTouchForFragment");
        if (listView != null) {
            listView.setEnabled(true);
        }
        ssidInput.setEnabled(true);

        for (View itemView : itemViews) {
            NetworkViewHolder holder = (NetworkViewHolder) itemView.getTag();
            holder.pairCheckBox.setEnabled(true);
        }
    }

    public final void onWifiStateChange(String ssid) {
        // While pairing runs, network changes are expected, so the broadcast is not passed on.
        if (pairingTask != null && pairingTask.isRunning()) {
            // Wifi changes are ignored while pairing is running
            return;
        }
        OBPagerActivity pagerAct = getOBPagerActivity();

        String ssidToCheck;
        // The broadcast SSID is compared against the hotspot name cached under "circleHotspot"
        // rather than against selectedSsid.
        ssidToCheck = CacheDatabase.getValue(pagerAct, "circleHotspot");

        Logger.logDebug(LOG_TAG, "onWifiStateChange ssidToCheck: " + ssidToCheck + " broadcasted ssid: " + ssid);
        CircleUiUtils.onWifiStateChange(pagerAct, ssidToCheck, ssid);
    }

    public void uncheckAllItems() {
        Logger.logDebug(LOG_TAG, "uncheckAllItems");

        // Returns early if the rows list has not been created yet.
        if (itemViews == null) {
            Logger.logDebug(LOG_TAG, "uncheckAllItems mItemViews is null");
            return;
        }

        for (View itemView : itemViews) {
            NetworkViewHolder holder = (NetworkViewHolder) itemView.getTag();
            holder.pairCheckBox.setChecked(false);
        }
    }

    @Override
    public boolean handleBackPress() {
        // Moves the pager back one page and cancels any scan in flight; returning true tells the
        // caller the back press is consumed.
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        if(scanCommand != null) {
            scanCommand.cancel();
        }
        return true;
    }

    @Override
    public void handlePageSelected(boolean currentFragment) {
        // Controls are enabled only while this page is current, so rows on an off-screen page
        // cannot start a pairing.
        if (listView != null) {
            listView.setEnabled(currentFragment);
        }
        if (ssidInput != null) {
            ssidInput.setEnabled(currentFragment);
        }

        if (itemViews != null) {
            for (View itemView : itemViews) {
                NetworkViewHolder holder = (NetworkViewHolder) itemView.getTag();
                holder.pairCheckBox.setEnabled(currentFragment);
            }
        }

        // Every time this page becomes current a new scan is sent, which also cancels any earlier
        // one.
        if (currentFragment) {
            Logger.logDebug(LOG_TAG, "handlePageSelected true, sending scan command");
            sendScanCommand();
        }
    }

    /**
     * ListAdapter
     */

    @Override
    public boolean areAllItemsEnabled() {
        // Together with isEnabled, this makes no row clickable as a list item; pairing starts only
        // from each row's checkbox listener.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }


    /**
     * Observers are not kept, so the list is never told about data changes; a new scan builds a
     * whole new list view in showNetworks instead.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        // Depends on networks being set, which showNetworks does before attaching this adapter.
        return networks.size();
    }

    @Override
    public Object getItem(int position) {
        return networks.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NetworkViewHolder holder;
        // New rows are inflated, given a holder and recorded in itemViews; recycled rows reuse
        // their holder, so each row has exactly one PairClickListener.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_networkinfo, parent, false);
            holder = new NetworkViewHolder();

            holder.ssidText = (TextView) convertView.findViewById(R.id.txtSSID);
            holder.pairCheckBox = (CheckBox) convertView.findViewById(R.id.cbPairWifi);
            holder.signalIcon = (ImageView) convertView.findViewById(R.id.imgWifiSignalStrength);

            // The listener keeps the holder rather than a position and reads the SSID text at
            // click time, so a recycled row pairs whatever SSID it currently shows.
            holder.pairCheckBox.setOnClickListener(new PairClickListener(holder));
            convertView.setTag(holder);

            itemViews.add(convertView);
        } else {
            holder = (NetworkViewHolder) convertView.getTag();
        }

        if (networks == null) {
            Logger.logWarn(LOG_TAG, "items == null!");
            return convertView;
        }
        if (networks.get(position) == null) {
            Logger.logWarn(LOG_TAG, "items[" + position + "] == null!");
            return convertView;
        }

        NetworkUtils.StringPair p = networks.get(position);
        Logger.logWarn(LOG_TAG, "items[" + position + "] == " + p.key);

        holder.position = position;
        holder.ssidText.setText(p.key);
        // The pair's value must be a numeric string; for example "-62" parses to -62.0f, while a
        // non-numeric value throws NumberFormatException here.
        CircleUiUtils.setSignalStrengthIcon(holder.signalIcon, Float.parseFloat(p.value), false);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return networks.isEmpty();
    }

    @Override
    public long getItemId(int position) {
        // All ids are 0, which matches hasStableIds returning false.
        return 0;
    }

    /**
     * Activity
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.logDebug(LOG_TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
        // A cancel from any child activity shows the matching alert for requests 8 and 44, then
        // re-enables touch and returns, so a cancelled retry prompt (47) sends no new scan.
        if (resultCode == Activity.RESULT_CANCELED) {

            Logger.logWarn(LOG_TAG, "Result canceled");
            if (requestCode == 8) {
                getOBPagerActivity().showAlert(getString(R.string.couldnotpaircircle), getString(R.string.couldnotpaircircle_instructions));
            } else if (requestCode == 44) {
                showCouldNotPairAlert();
            }

            enableTouch();
            return;
        }

        if (4 == requestCode) {
            // Assumes the key activity returned an intent; the stored key is used by PairingTask's
            // updateWifi call.
            wifiKey = data.getStringExtra("com.telleria.circlehome.EXTRA_WIFIKEY");
            handlePairingAttempt();
        } else if (44 == requestCode) {
            // For request 44, only RESULT_OK continues; any other non-cancel result is ignored.
            if (resultCode == Activity.RESULT_OK) {
                handlePairedFlow();
            }
        } else if (8 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                handlePairedFlow();
            } else {
                startDetectPairedActivity();
            }
        } else if (47 == requestCode) {
            Logger.logDebug(LOG_TAG, "Sending retry scan command after dialog confirmation");

            sendScanCommand();
        }
    }

    @Override
    public void onAttach(Context context) {
        Logger.logDebug(LOG_TAG, "onAttach");
        super.onAttach(context);
        // Registers this card with the pager under the WIFILIST ordinal so the pager can find it
        // by position.
        pagerListener.onCardAttached(this, Constants.OBCardPhysical.WIFILIST.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.logDebug(LOG_TAG, "onCreateView");

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_wifilist, container, false);

        helpButton = (ImageView) rootView.findViewById(R.id.imgWifiHelp);
        helpButton.setBackground(getResources().getDrawable(R.drawable.ripple_onboardinghelp));
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CircleUiUtils.openHelpActivity(getActivity().getApplicationContext(), R.string.helpwifipairing_header, R.string.helpwifipairing_msg);
            }
        });

        // Recreated with each view hierarchy, so rows from an older hierarchy are no longer
        // touched by the enable and uncheck loops.
        itemViews = new ArrayList<>();
        listContainer = (FrameLayout) rootView.findViewById(R.id.listContainer);
        ssidInput = (EditText) rootView.findViewById(R.id.etSSID);

        ssidInput.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Logger.logDebug(LOG_TAG, "mETSsid onClick");

                        String defaultVal = getString(R.string.orenterssid);
                        // Clears the field only when it still holds the R.string.orenterssid text,
                        // so a typed SSID survives further taps.
                        if ((defaultVal != null) && defaultVal.equals(ssidInput.getText().toString())) {
                            ssidInput.setText(R.string.empty);
                        }
                    }
                }
        );

        ssidInput.setSingleLine(true);
        ssidInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        Logger.logDebug(LOG_TAG, "mETSsid onEditorAction " + "actionId:" + actionId + "event:" + event);
                        // Only the Done action takes the typed text as the SSID; other actions
                        // return false so the editor keeps its default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            selectedSsid = ssidInput.getText().toString();
                            startWifiKeyActivity();
                            return true;
                        }

                        return false;
                    }
                }
        );

        ssidInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        Logger.logDebug(LOG_TAG, "mETSsid onFocusChange " + "hasFocus:" + hasFocus);
                    }
                }
        );

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(LOG_TAG, "onResume");
        // Clears checkboxes whenever the page resumes, for example on return from the key
        // activity, so no row stays ticked.
        uncheckAllItems();
    }

    private class PairClickListener implements View.OnClickListener {
        private NetworkViewHolder holder;

        PairClickListener(NetworkViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Reads the SSID from the row's text view at click time rather than from networks, so
            // it matches what the user saw.
            selectedSsid = holder.ssidText.getText().toString();
            Logger.logDebug(LOG_TAG, "PairClickListener save ssid: " + selectedSsid);
            if (getOBPagerActivity() == null) {
                Logger.logDebug(LOG_TAG, "obPagerActivity == null");
                return;
            }
            // The SSID is stored under "pairedSSID" before the key is entered, and
            // handlePairedFlow stores it again on success.
            CacheDatabase.storeValue(getActivity().getApplicationContext(), "pairedSSID", selectedSsid);
            startWifiKeyActivity();
        }
    }

    /**
     * Drives the wifi pairing state machine.
     */
    private class PairingTask extends FragmentAsyncTask {

        /**
         * Set only inside doInBackground and read in onPostExecute; stays RESULT_CANCELED unless a
         * "paired" or "pairing" status is seen.
         */
        int resultCode = 0;
        /**
         * The key under which a status reply is stored by storeWifiStatus and polled by
         * doInBackground.
         */
        int cachedKey = -1;

        PairingTask() {
            super();
            cachedKey = JsonResultCache.allocateId();
            resultCode = Activity.RESULT_CANCELED;

        }

        private void storeWifiStatus(JSONObject jsonObject) {
            // Only success replies are stored; failed replies leave the poll waiting until its
            // second runs out.
            if (ResponseParser.isSuccessResponse(jsonObject)) {
                JsonResultCache.put(cachedKey, jsonObject);
            }
        }

        private HttpCommand queryWifiStatus() {
            // Failures are only logged, so a failed query simply uses up one of the poll attempts.
            return HWClient.queryWifi(getContext(), new BillingCallback<JSONObject>() {
                @Override
                public void onFailure(Throwable throwable) {
                    Logger.logDebug(LOG_TAG, "queryWifi onFailure");

                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Logger.logDebug(LOG_TAG, "queryWifi onSuccess");
                    storeWifiStatus(jsonObject);
                }
            });
        }

        @Override
        protected void onCancelled(Void result) {
            // Cancellation only restores touch; unlike onPostExecute it does not call
            // handleResult.
            Logger.logDebug(LOG_TAG, "onCancelled");
            super.onCancelled(result);
            enableTouch();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Touch comes back before handleResult, which may disable it again if the help
            // dialog's retry starts a new pairing.
            super.onPostExecute(result);
            enableTouch();
            handleResult(resultCode);
        }

        /**
         * updateWifi is sent without waiting for it; the loop below then issues one status query
         * per second, up to 60, stopping early on cancel or a decisive status. Trace: if the first
         * reply says "attach failed" it is ignored; if a reply says "pairing", resultCode becomes
         * 43 and polling goes on; "paired" returns RESULT_OK at once.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Issue Update Wifi endpoint

            HWClient.updateWifi(getContext(), selectedSsid, wifiKey, new BillingCallback<JSONObject>() {
                @Override
                public void onFailure(Throwable throwable) {
                    Logger.logDebugThrowable(LOG_TAG, "updateWifi onFailure", throwable);
                    handlePairCommandFailure(new Exception(throwable));
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Logger.logDebug(LOG_TAG, "updateWifi onSuccess");
                    handlePairCommandSuccess(jsonObject);
                }
            });

            // Query the wifi status, allowing each query one second, until a status is cached,
            // the task is cancelled or the attempts run out

            int trials = 0;
            // A reply taken out inside the inner wait is removed, so the outer condition normally
            // stays true and the next attempt is made.
            while (!JsonResultCache.contains(cachedKey)) {
                final int thisTrial = ++trials;
                // Counts from 1, so attempts 1 through 60 run and the 61st check breaks out,
                // giving at least about 60 seconds of polling.
                if (thisTrial > 60 || isCancelled()) {
                    break;
                }

                HttpCommand queryWifiTask = queryWifiStatus();
                long queryWifiTime = System.currentTimeMillis();
                // Busy-waits the full second with yield, checking the cache each pass; after a
                // non-decisive status is taken out, the rest of the second is still waited out.
                while ((System.currentTimeMillis() - queryWifiTime) < 1 * 1000) {
                    Thread.yield();
                    if (JsonResultCache.contains(cachedKey)) {
                        Logger.logDebug(LOG_TAG, "Wifi status available");
                        JSONObject jsonObject = JsonResultCache.remove(cachedKey);

                        String status = ResponseParser.parseWifiStatus(jsonObject);

                        Logger.logDebug(LOG_TAG, "wifi status: " + status);

                        if ("paired".equals(status)) {
                            Logger.logDebug(LOG_TAG, "Wifi pairing successful");
                            resultCode = Activity.RESULT_OK;
                            return null;
                        } else if (thisTrial > 1 && "attach failed".equals(status)) {
                            Logger.logDebug(LOG_TAG, "Attach failed");
                            resultCode = Activity.RESULT_CANCELED;
                            return null;
                        } else if ("pairing".equalsIgnoreCase(status)) {
                            Logger.logDebug(LOG_TAG, "Setting result code to pairing status unknown");
                            resultCode = 43;
                        }
                    }
                }

                Logger.logDebug(LOG_TAG, "Canceling previous wifi status query attemptCount=" + thisTrial);
                // Each attempt's query is cancelled before the next one is issued.
                queryWifiTask.cancel();
            }

            return null;
        }
    }

    /**
     * Maps a home-info status to the next step: a missing status or "pairing" shows the help
     * dialog, "paired" runs the paired flow, "attach failed" shows the could-not-pair alert, and
     * any other value shows the help dialog.
     */
    private class PairingStatusHandler {
        private JSONObject statusResponse;

        PairingStatusHandler(JSONObject js) {
            statusResponse = js;
        }

        public void handlePairingStatus() {
            String status = ResponseParser.parseWifiStatus(statusResponse);
            Logger.logDebug(LOG_TAG, "handlePairingStatus status");
            // Checks for a missing value first, so a null status never reaches the string
            // comparisons below.
            if (!Validation.isPresentAndNotNull(status) || "pairing".equals(status)) {
                showPairingHelpAlert();
            } else if ("paired".equals(status)) {
                handlePairedFlow();
            } else if ("attach failed".equals(status)) {
                showCouldNotPairAlert();
            } else {
                showPairingHelpAlert();
            }
        }
    }
}
