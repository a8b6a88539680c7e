/*
 * Handles the reply to a Wi-Fi scan for OBCardWifiListFragment. A successful response is stored in
 * JsonResultCache under a newly allocated id, which is handed to the fragment through
 * onCacheReady, while an unsuccessful one calls onScanFailed. Either way a ScanOverscrollRunnable
 * is first posted to the fragment's uiHandler when one exists. Exceptions other than cancellation
 * or interruption cancel the overscroll, report failure to the fragment, log Wi-Fi state and scan
 * timing, and send crash reports.
 */
package com.telleria.circlehome.ui.ob;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.JsonResultCache;
import com.telleria.circlehome.net.HttpCommand;
import app.support.CrashReporter;
import app.support.Logger;

import java.util.Locale;

import org.json.JSONObject;

class ScanResponseHandler extends HttpCommand.JsonResponseHandler {
    final OBCardWifiListFragment fragment;
    ScanResponseHandler(OBCardWifiListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleResponse(JSONObject json) {
        Logger.logDebug(OBCardWifiListFragment.TAG, "Scan complete. JSON: " + json);
        if (fragment.uiHandler != null) {
            // Posted before the success check, so it runs for failed responses as well.
            fragment.uiHandler.post(new ScanOverscrollRunnable(this));
        }

        if (!ResponseParser.isSuccessResponse(json)) {
            // query failed
            fragment.onScanFailed();
            return;
        }

        Logger.logDebug(OBCardWifiListFragment.TAG, "Caching response");

        // cache the response for parsing
        int cacheId = JsonResultCache.allocateId();
        JsonResultCache.put(cacheId, json);
        fragment.onCacheReady(cacheId);
    }

    @Override
    public void handleException(Exception e) {
        Logger.logErrorThrowable(OBCardWifiListFragment.TAG, "Exception with request ", e);

        String message = e.getMessage();
        // Cancellation and interruption are recognised only by text in the message; such
        // exceptions return before onScanFailed, so no error handling or crash report follows.
        if (message != null && message.contains("HttpCommand canceled")) {
            // HttpCommand canceled, skip further processing
            Logger.logDebug(OBCardWifiListFragment.TAG, "Scan task canceled, skip error handler");
            return;
        }
        if (message != null && message.contains("interrupted")) {
            Logger.logDebug(OBCardWifiListFragment.TAG, "Scan task interrupted, skip error handler");
            return;
        }

        if (fragment.uiHandler != null) {
            // cancel overscroll
            Logger.logWarn(OBCardWifiListFragment.TAG, "handleException cancel overscroll");
            fragment.uiHandler.post(new ScanOverscrollCancelRunnable(this));

        }

        Logger.logWarn(OBCardWifiListFragment.TAG, "handleException start confirm retry query activity");
        fragment.onScanFailed();

        // The fragment's context is dereferenced here, so the fragment must still be attached when
        // this runs.
        WifiManager wifiMan = (WifiManager) fragment.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        Logger.logWarn(OBCardWifiListFragment.TAG, "Disabling=0\nDisabled=1\nEnabling=2\nEnabled=3\nUnknown=4");
        Logger.logWarn(OBCardWifiListFragment.TAG, "wifiMan.getWifiState()" + wifiMan.getWifiState());
        Logger.logWarn(OBCardWifiListFragment.TAG, "wifiMan.isWifiEnabled()" + wifiMan.isWifiEnabled());
        if(wifiInfo!=null) {
            SupplicantState wifiSupState =  wifiInfo.getSupplicantState();
            String wifiSsid = wifiInfo.getSSID();
            Logger.logWarn(OBCardWifiListFragment.TAG, "supplicant state="+wifiSupState);
            Logger.logWarn(OBCardWifiListFragment.TAG, "ssid="+wifiSsid);
        } else {
            Logger.logWarn(OBCardWifiListFragment.TAG,"wifi info null");
        }

        long now = System.currentTimeMillis();
        // Elapsed milliseconds since the fragment recorded the scan start; a start of 1000 and now
        // of 31000 give a delta of 30000.
        long delta = now - fragment.scanStartTimeMs;
        Logger.logDebug(OBCardWifiListFragment.TAG, String.format(Locale.ENGLISH, "now=%d, delta=%d, mScanTimeMs=%d", now, delta, fragment.scanStartTimeMs));
        // The failure is reported twice: to Logger.reportCrash with the original exception and
        // activity, and to CrashReporter as a new exception whose message copies the original.
        Logger.reportCrash(OBCardWifiListFragment.TAG, "scan handleException end", e, fragment.getActivity());
        CrashReporter.reportException(new Exception("Scan handle exception: " + e.getMessage()));
    }
}
