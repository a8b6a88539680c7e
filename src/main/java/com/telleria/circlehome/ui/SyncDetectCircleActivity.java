/*
 * Runs a loading screen that finds the device address cached as circleIpAddr and ends with a
 * result code for the caller. onResume picks a path: a UDP ping-pong broadcast on the home Wi-Fi,
 * then the router gateway address, then a cloud token lookup. Each successful path converges on
 * handleCircleHostResolved, which checks the stored token and runs the firmware, router status and
 * device queries. Failed lookups fall through to firmware staging and a router model check that
 * finishes through RouterCheckCallback. Discovery callbacks run on their own threads, so UI work
 * is posted back with runOnUiThread, and the shared flags cloudTokenFound and mHostFound limit the
 * retries.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingClient;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.net.CircleDiscoverer;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.utils.Validation;
import premium.billing.PremiumBilling;
import callback.BillingCallback;
import app.support.CrashReporter;
import app.support.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SyncDetectCircleActivity extends NoLimitActivity {
    final static String TAG = "com.telleria.circlehome.ui.SyncDetectCircleActivity";

    /**
     * Set in onResume and read in onPause to measure how long the screen has been up.
     */
    private long startTimeMillis;

    /**
     * True only after the cloud token check succeeds. The firmware-query retry and queryAllDevices
     * read it to allow one extra attempt, and queryAllDevices clears it so that attempt happens
     * only once.
     */
    private boolean cloudTokenFound;
    /**
     * The first valid pong sets this flag, and later answers from the other discoverers are only
     * logged. It is reset on every onResume.
     */
    private boolean mHostFound;

    /**
     * Package-visible because RouterCheckCallback posts its finishing Runnable on this view.
     */
    ImageView mLoadingImage;
    /**
     * Broadcast rounds still allowed. onCreate sets it to 1, so one round runs before the gateway
     * or cloud fallback.
     */
    private int mPingPongRetries;

    /**
     * Failed discoverers in the current round; reaching 3 means every discoverer in that round
     * failed.
     */
    private int mFailedPingCount;

    /**
     * Stages a firmware file in app storage and then checks the router. With no latest-version
     * answer the bundled asset is copied; otherwise the cached firmware_ver decides between a web
     * download and the asset copy. checkRouterConnection(true) follows either way, so the router
     * check sets the result.
     */
    private void checkFirmwareVersion() {
        Logger.logDebug(TAG, "checkFWVersion");
        NetworkUtils.getLatestFwVersionAsync(new RetryableCommand() {
            @Override
            public void onFailure(String errMsg) {
                Logger.logDebug(TAG, "NetworkUtils.getLatestFWVersion error=" + errMsg);
                copyEmbeddedFirmware();
                checkRouterConnection(true);
            }

            @Override
            public void onSuccess(String result) {
                Logger.logDebug(TAG, "NetworkUtils.getLatestFWVersion result=" + result);
                String CurrentFWVersion = CacheMediator.getInstance().sFWVersionMapCache.get("firmware_ver");
                if (CurrentFWVersion != null && CircleUiUtils.isVersionGreaterMaybeEqual(CurrentFWVersion, "2.0.9.4", true)) {
                    downloadFirmwareFromWeb();
                } else {
                    copyEmbeddedFirmware();
                }
                checkRouterConnection(true);
            }
        });
    }

    /**
     * The reply goes to RouterCheckCallback, which always finishes the activity. reportResult
     * false keeps the result that was set before.
     */
    private void checkNgRouter(boolean reportResult) {
        Logger.logDebug(TAG, "checkNGRouter");
        RouterUtils.queryCurrentSettings(new RouterCheckCallback(this, reportResult));
    }

    /**
     * Compares the SSID stored at pairing with the current one, accepting surrounding quotes on
     * either side.
     */
    private boolean isConnectedToHomeSsid() {
        final Context context = getApplicationContext();
        boolean retval = false;
        String pairedSSID = CacheDatabase.getValue(context, "pairedSSID");
        String currentSSID = NetworkUtils.getCurrentSsid(context);
        Logger.logDebug(TAG, "connectedHomeSSID pairedSSID=" + pairedSSID);

        // With no pairing record while on Wi-Fi, this network cannot count as home.
        if(pairedSSID == null) {
            if(NetworkUtils.isWifiConnected(context)) {
                Logger.logDebug(TAG, "connectedHomeSSID not authenticated with ap");
                return false;
            }
        }

        if(currentSSID == null) {
            //there has to be a currently connected SSID
            Logger.logDebug(TAG, "connectedHomeSSID currentSSID null");
            return false;
        }

        //the SSID may be reported with or without surrounding quotes
        retval |= currentSSID.equals(pairedSSID);
        // Example: a current SSID of Home and a stored SSID of Home wrapped in quotes match here
        // even though plain equality failed.
        retval |= ("\""+currentSSID+"\"").equals(pairedSSID);
        retval |= currentSSID.equals("\""+pairedSSID+"\"");

        Logger.logDebug(TAG, "connectedHomeSSID pairedSSID=" + pairedSSID + " currentSSID=" + currentSSID + " retval=" + retval);
        return retval;
    }

    /**
     * Replaces the firmware file in app storage with the bundled asset, after invalidating the
     * cached firmware version map. Errors are logged and reported rather than thrown, so callers
     * continue either way.
     */
    private void copyEmbeddedFirmware() {
        Logger.logDebug(TAG, "copyEmbeddedFWToAppDataFile invalidating fw version cache");
        CacheMediator.getInstance().invalidateFwVersionMapCache();

        AssetManager assetManager = getAssets();
        InputStream in;
        OutputStream out;

        String firmwareAssetLocation = "firmware-hwv1.bin.2.0.9.4";
        // This is the same path downloadFirmwareFromWeb writes, so whichever of the two runs last
        // decides the file's content.
        String firmwareAppDataLocation = getFilesDir().getAbsolutePath() + "/firmware-hwv1.bin";

        try {
            in = assetManager.open(firmwareAssetLocation);
            File outFile = new File(firmwareAppDataLocation);
            // A failed delete is only logged; opening FileOutputStream without append truncates
            // the file anyway.
            if (outFile.exists()) {
                if (outFile.delete()) {
                    Logger.logDebug(TAG, "Deleted old firmware binary in app data");
                } else {
                    Logger.logDebug(TAG, "Error deleting old firmware binary in app data");
                }
            }
            out = new FileOutputStream(firmwareAppDataLocation);
            // Copies in 1 KB chunks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            Logger.logDebug(TAG, "Successfully copied firmware binary from assets to private app data folder");
        } catch (Exception e) {
            Logger.logWarnThrowable(TAG, "Error copying firmware binary from assets to private app data folder", e);
            CrashReporter.reportException(e);
        }
    }

    /**
     * Downloads the firmware into one in-memory array sized by Content-Length and writes it to the
     * same file copyEmbeddedFirmware uses. IOExceptions are only logged, so the caller goes on to
     * the router check regardless.
     */
    private void downloadFirmwareFromWeb() {
        Logger.logDebug(TAG, "downloadFWFromWeb");
        try {
            URL url = new URL(HttpCommand.mapUrl("http://download.firmware.example/dev/firmware/firmware-hwv1-app.bin"));
            String savePath = getFilesDir().getAbsolutePath() + "/firmware-hwv1.bin";
            File outputFile = new File(savePath);
            if (outputFile.delete()) {
                Logger.logDebug(TAG, "Deleted previous firmware file");
            }
            URLConnection urlConnection = url.openConnection();
            String contentType = urlConnection.getContentType();
            int contentLength = urlConnection.getContentLength();
            // Rejects responses with no content type, a text type or an unknown length, because
            // the buffer below needs an exact size.
            if(contentType == null || contentType.startsWith("text/") || contentLength == -1) {
                throw new IOException("This is not a binary file.");
            }
            InputStream rawInputStream = urlConnection.getInputStream();
            InputStream inStream = new BufferedInputStream(rawInputStream);
            byte[] readBuffer = new byte[contentLength];
            int bytesRead;
            int offset = 0;
            // read may return fewer bytes than asked, so the code loops. For example, a length of
            // 4096 with reads of 1500, 1500 and then -1 leaves offset at 3000, and the check below
            // throws.
            while (offset < contentLength) {
                bytesRead = inStream.read(readBuffer, offset, (contentLength - offset));
                if(bytesRead == -1)
                    break;
                offset += bytesRead;
            }
            inStream.close();
            if (offset != contentLength) {
                throw new IOException("Only read " + offset + " bytes; Expected " + contentLength + " bytes");
            }
            FileOutputStream fos = new FileOutputStream(savePath);
            fos.write(readBuffer);
            fos.flush();
            fos.close();
            Logger.logDebug(TAG, "Wrote firmware binary to file " + savePath);
        } catch (IOException e) {
            Logger.logDebugThrowable(TAG, "Error writing firmware binary to file", e);
        }
    }

    /**
     * Refreshes the supported-model list before the router check. A failed fetch still runs the
     * check, without updating the list.
     */
    private void checkRouterConnection(final boolean reportResult) {
        RouterUtils.fetchSupportedRouterList(new RetryableCommand() {

            @Override
            public void onFailure(String errMsg) {
                checkNgRouter(reportResult);
            }

            @Override
            public void onSuccess(String result) {
                RouterUtils.updateSupportedRouterModels(result);
                checkNgRouter(reportResult);
            }
        });
    }

    /**
     * Entry point of the firmware and device query, with one retry allowed.
     */
    private void startFwVersionQuery() {
        getFwVersionAndQueryAll(true);
    }

    /**
     * Fetches the firmware version, then the subscription status when on the router, then all
     * devices. A failure in either of the first two steps goes to retryOrFinish.
     */
    private void getFwVersionAndQueryAll(final boolean allowRetry) {
        final Context context = getApplicationContext();
        final RetryableCommand nestedCallback = new RetryableCommand() {
            private void retryOrFinish() {
                // With a cloud token and a retry still allowed, the session address is dropped and
                // the query runs once more with retries off.
                if (cloudTokenFound && allowRetry) {
                    Logger.logDebug(TAG, "retry getFWVersionAndQueryAll");
                    NetworkUtils.invalidateSessionCircleIp(context);
                    getFwVersionAndQueryAll(false);
                } else {
                    // Otherwise, when not on a remote network, the address is dropped and the
                    // query runs again with retries off. On a remote network the screen ends with
                    // 35.
                    if (!NetworkUtils.isRemoteNetwork(context)) {
                        Logger.logDebug(TAG, "getFWVersionAndQueryAll retry on remote");
                        NetworkUtils.invalidateSessionCircleIp(context);
                        getFwVersionAndQueryAll(false);
                        return;
                    } else {
                        SyncDetectCircleActivity.this.setResult(35);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(String errMsg) {
                retryOrFinish();
            }

            @Override
            public void onSuccess(String fwVersion) {
                if (RouterUtils.isOnRouter(context)) {
                    queryRouterStatus(new RetryableCommand() {
                        @Override
                        public void onFailure(String errMsg) {
                            retryOrFinish();
                        }

                        @Override
                        public void onSuccess(String result) {
                            queryAllDevices();
                        }
                    });
                } else {
                    queryAllDevices();
                }
            }
        };
        CircleMediator.getFWVersion(context, nestedCallback, false);
    }

    /**
     * Adapts the subscription query to the caller's callback: failures pass through unchanged, and
     * any success is reported as true.
     */
    private void queryRouterStatus(final RetryableCommand callback) {
        final Context context = getApplicationContext();
        RouterUtils.querySubscriptionType(context, new RetryableCommand() {

            @Override
            public void onFailure(String errMsg) {
                callback.onFailure(errMsg);
            }

            @Override
            public void onSuccess(String result) {
                // The result itself is not parsed
                callback.onSuccess("true");
            }
        });
    }

    /**
     * Runs once a device address or cloud token is known. With a non-blank stored token, the
     * result is preset to 38 and the firmware and device queries run, preceded by a billing
     * connection when on the router. Without a token, the contact info query decides the path.
     */
    private void handleCircleHostResolved() {
        final Context context = getApplicationContext();
        String token = CacheDatabase.getValue(context, "token");
        Logger.logDebug(TAG, "handleCircleHostResolved token=" + (token == null ? "null" : "<redacted>"));
        // A token made only of whitespace counts as missing; for example, a single space trims to
        // length 0.
        if (token != null && token.trim().length() != 0) {
            setResult(38);
            if (RouterUtils.isOnRouter(context)) {
                // queryPremiumInventory is always started from the UI thread here, whichever
                // thread entered this method.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        queryPremiumInventory();
                    }
                });
            } else {
                startFwVersionQuery();
            }
        } else {
            CircleMediator.queryContactInfo(context, new RetryableCommand() {
                @Override
                public void onFailure(String errMsg) {
                    // An invalid token error sets 37 and runs the router check with reportResult
                    // false, so that check finishes the screen without replacing 37.
                    if (errMsg.contains("invalid token")) {
                        Logger.logDebug(TAG, "Contact already set - reauthorize a device");
                        SyncDetectCircleActivity.this.setResult(37);
                        checkRouterConnection(false);
                    } else {
                        Logger.logDebug(TAG, "Check contact error: " + errMsg);
                        SyncDetectCircleActivity.this.setResult(65);
                        finish();
                    }
                }

                @Override
                public void onSuccess(String result) {
                    checkRouterModelAndFinish();
                }
            });
        }
    }

    /**
     * Reads the firmware version to choose the result. A failure gives 36; on success, a cached
     * routerModel gives 62 and no model gives 36. modelSupported is only logged.
     */
    private void checkRouterModelAndFinish() {
        final Context context = getApplicationContext();
        CircleMediator.getFWVersion(context, new RetryableCommand() {

            @Override
            public void onFailure(String errMsg) {
                SyncDetectCircleActivity.this.setResult(36);
                finish();
            }

            @Override
            public void onSuccess(String result) {
                String model = CacheDatabase.getValue(context, "routerModel");
                boolean modelSupported = RouterUtils.isModelSupported(model);
                Logger.logDebug(TAG, "getFWVersion model " + model + " "
                        + (modelSupported ? "supported" : "NOT supported"));
                if (model != null) {
                    Logger.logDebug(TAG, "circle enabled router");
                    SyncDetectCircleActivity.this.setResult(62);
                } else {
                    Logger.logDebug(TAG, "newly paired circle");
                    SyncDetectCircleActivity.this.setResult(36);
                }
                finish();
            }
        }, false);
    }

    /**
     * Purchase-update listener for the billing connection; it only logs the response code.
     */
    private static void onPurchaseUpdated(BillingResult billingResult, List list){
        final int responseCode=billingResult.getResponseCode();
        Logger.logDebug(TAG, "onPurchaseUpdated: " + responseCode);
    }

    /**
     * Last step of the firmware and device query. On failure with a cloud token, the flag is
     * cleared and resolution restarts from handleCircleHostResolved, so a second failure ends with
     * 35 instead of restarting again.
     */
    private void queryAllDevices() {
        final Context context = getApplicationContext();

        CircleMediator.queryAllAsync(context, new RetryableCommand() {

            @Override
            public void onFailure(String errMsg) {
                Logger.logDebug(TAG, "queryAll onFailure " + errMsg);
                if (cloudTokenFound) {
                    cloudTokenFound = false;
                    NetworkUtils.invalidateSessionCircleIp(context);
                    handleCircleHostResolved();
                } else {
                    SyncDetectCircleActivity.this.setResult(35);
                    finish();
                }
            }

            @Override
            public void onSuccess(String result) {
                Logger.logDebug(TAG, "queryAll onSuccess " + result);
                // Success sets 38 over any earlier result.
                SyncDetectCircleActivity.this.setResult(38);
                finish();
            }
        }, true);
    }

    /**
     * Opens a billing connection and continues with the firmware query whether or not it succeeds.
     * On success, the connection is ended after startFwVersionQuery returns.
     */
    private void queryPremiumInventory() {
        Logger.logDebug(TAG, "queryPremiumInv");

        PremiumBilling.connectBillingClient(getApplicationContext(), new BillingCallback<BillingClient>(){
            @Override
            public void onFailure(Throwable t){
                Logger.logWarn(TAG, "queryPremiumInv: onFailure " + t.getMessage());
                startFwVersionQuery();
            }
            @Override
            public void onSuccess(BillingClient responseResult){
                Logger.logDebug(TAG, "queryPremiumInv: onSuccess");
                startFwVersionQuery();
                responseResult.endConnection();
            }
        }, (billingResult,list)->onPurchaseUpdated(billingResult, list));
    }

    /**
     * Broadcasts on three discoverers at once and waits for a pong. With no retries left it falls
     * back to the gateway address when on the router, or else to the cloud token check. Example:
     * onCreate sets one retry, so the first call broadcasts and drops the count to 0; if all three
     * discoverers fail, the recursive call takes the fallback.
     */
    private void startPingPongDiscovery() {
        Logger.logDebug(TAG, "startPingPongDiscovery");
        if (mPingPongRetries <= 0) {
            if (RouterUtils.isOnRouter(getApplicationContext())) {
                tryRouterIp();
            } else {
                checkCloudForToken();
            }
            return;
        }

        mPingPongRetries--;
        CircleDiscoverer[] discoverers = new CircleDiscoverer[3];
        CircleDiscoverer.DiscoveryListener[] listeners = new CircleDiscoverer.DiscoveryListener[3];

        for (int ii = 0; ii < 3; ii++) {
            discoverers[ii] = new CircleDiscoverer();
            listeners[ii] = new CircleDiscoverer.DiscoveryListener() {
                @Override
                public void onDeviceFound(String ipAddress) {
                    // Invalid addresses are ignored and do not count as failures either.
                    if (!Validation.isValidIpAddress(ipAddress)) {
                        Logger.logDebug(TAG, "Pong listener received invalid host address");
                        return;
                    }
                    // This fixed address is not treated as a device address: the bundled firmware
                    // is copied off the UI thread, and the screen then closes with 35.
                    if (ipAddress.equals("10.123.234.1")) {
                        // enqueue firmware copy task
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                copyEmbeddedFirmware();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                // exit
                                setResult(35);
                                finish();
                                super.onPostExecute(result);
                            }

                        }
                        // SERIAL_EXECUTOR runs queued tasks one at a time
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        return;
                    }
                    // Any valid device pong sets the result to 36 before resolution continues.
                    setResult(36);
                    final Context context = getApplicationContext();
                    String old_host = CacheDatabase.getValue(context, "circleIpAddr");
                    Logger.logDebug(TAG, "PingPongUDPBroadcast got pong, host " + ipAddress);
                    // Only the first answering discoverer is used, since the other two may answer
                    // in the same round.
                    if (mHostFound) {
                        Logger.logDebug(TAG, "PingPongUDPBroadcast already have host " + old_host);
                    } else {
                        mHostFound = true;
                        CacheDatabase.storeValue(context, "circleIpAddr", ipAddress);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleCircleHostResolved();
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                    // The three discoverers time out together on their own threads: the count is
                    // taken one at a time so that no failure is lost.
                    synchronized (SyncDetectCircleActivity.this) {
                        mFailedPingCount++;
                        Logger.logDebug(TAG,
                                String.format(Locale.US, "PingPongUDPBroadcast onException: %s, mFailedPingCount=%d",
                                        e.getMessage(), mFailedPingCount));
                        // The count is reset before recursing, so the next round counts its own
                        // three failures from zero.
                        if (mFailedPingCount >= 3) {
                            mFailedPingCount = 0;
                            startPingPongDiscovery();
                        }
                    }
                }
            };
            Logger.logDebug(TAG, "UDP broadcast: " + ii);
            discoverers[ii].discover(listeners[ii]);
        }
    }

    /**
     * Fallback when the broadcast finds nothing: stores the gateway IP as the device address and
     * probes it with a firmware version read. A missing gateway or a failed probe moves on to the
     * cloud token check.
     */
    private void tryRouterIp() {
        final Context context = getApplicationContext();
        String routerIp = RouterUtils.getGatewayIp(context);
        if (routerIp == null || routerIp.isEmpty()) {
            checkCloudForToken();
        } else {
            Logger.logDebug(TAG, "tryRouterIp falling back on router ip " + routerIp);
            CacheDatabase.storeValue(context, "circleIpAddr", routerIp);
            CircleMediator.getFWVersion(context, new RetryableCommand() {

                @Override
                public void onFailure(String errMsg) {
                    checkCloudForToken();
                }

                @Override
                public void onSuccess(String fwVersion) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            handleCircleHostResolved();
                        }
                    });
                }
            }, false);
        }
    }

    @Override
    public void finish() {
        Logger.logDebug(TAG, "finish called");
        super.finish();
    }

    /**
     * Clears cloudTokenFound, then asks the cloud for a token. Success sets the flag and resolves
     * the host; failure goes to firmware staging and the router check.
     */
    protected void checkCloudForToken() {
        Logger.logDebug(TAG, "checkCloudForToken");
        cloudTokenFound = false;
        CircleMediator.checkCloudForToken(getApplicationContext(), new RetryableCommand() {
            @Override
            public void onFailure(String errMsg) {
                Logger.logDebug(TAG, "checkCloudForToken error=" + errMsg);
                checkFirmwareVersion();
            }

            @Override
            public void onSuccess(String result) {
                Logger.logDebug(TAG, "checkCloudForToken result=" + result);
                cloudTokenFound = true;
                handleCircleHostResolved();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back always closes with 35, replacing any result set so far.
     */
    @Override
    public void onBackPressed() {
        setResult(35);
        finish();
    }

    /**
     * The result starts at 35, so leaving before any later setResult reports 35. Retries are set
     * here and not in onResume, so once the first round has used its retry, a later resume goes
     * straight to the fallback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cloudTokenFound = false;
        overlayAllowed = false;
        Logger.logDebug(TAG, "onCreate");
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_syncdetect);
        mLoadingImage = (ImageView) findViewById(R.id.imgUISyncLoading);
        CircleUiUtils.startRotateAnimation(mLoadingImage, false);
        mPingPongRetries = 1;
        mFailedPingCount = 0;
        setResult(35);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reports the time since the last onResume through CrashReporter as a tiered message: up to
     * 1000 ms is Tier 0, up to 9 s Tier 1, up to 16 s Tier 2, and above that Tier 3. For example,
     * 12000 ms gives Tier 2. When the debugLoadTime cache value is true in any letter case, the
     * time is also shown in a toast.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Context context = getApplicationContext();

        // Measure the startup time and report it
        boolean measureStartupTime = ("true"
                .equalsIgnoreCase(CacheDatabase.getValue(context, "debugLoadTime"))) ? true : false;

        long endTimeMillis = System.currentTimeMillis();
        long startupTimeMillis = endTimeMillis - startTimeMillis;

        if (startupTimeMillis <= 1000) // 1 second
            CrashReporter.reportException(new Exception(new StringBuilder("App load time: ").append(startupTimeMillis).append(" - ").append("Tier 0.").toString()));
        else if (startupTimeMillis > 1000 && startupTimeMillis <= TimeUnit.SECONDS.toMillis(9)) // 9 seconds
            CrashReporter.reportException(new Exception(new StringBuilder("App load time: ").append(startupTimeMillis).append(" - ").append("Tier 1.").toString()));
        else if (startupTimeMillis > TimeUnit.SECONDS.toMillis(9) && startupTimeMillis <= TimeUnit.SECONDS.toMillis(16)) // 16 seconds
            CrashReporter.reportException(new Exception(new StringBuilder("App load time: ").append(startupTimeMillis).append(" - ").append("Tier 2.").toString()));
        else
            CrashReporter.reportException(new Exception(new StringBuilder("App load time: ").append(startupTimeMillis).append(" - ").append("Tier 3.").toString()));

        if (measureStartupTime) {
            Toast.makeText(context, "Startup MS: " + startupTimeMillis, Toast.LENGTH_LONG).show();
            Logger.logDebug(TAG, "Startup MS: " + startupTimeMillis);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Starts detection on every resume by clearing the host flag and the session address. With a
     * stored token it restores the cache and either broadcasts on the home SSID or goes to the
     * cloud; without a token it always broadcasts. On the router, the cached circleIpAddr is
     * deleted before broadcasting.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final Context context = getApplicationContext();

        startTimeMillis = System.currentTimeMillis();
        mHostFound = false;
        NetworkUtils.invalidateSessionCircleIp(context);

        String token = CacheDatabase.getValue(context, "token");
        if (token != null) {
            CircleHomeApplication.restoreCache(context);
            // obComplete is only logged here.
            boolean obComplete = CrashReporter.isOnboardingComplete(context);
            Logger.logDebug(TAG, "onResume obComplete="+obComplete);

            if (isConnectedToHomeSsid()) {
                Logger.logDebug(TAG, "onResume matches home ssid");
                if (RouterUtils.isOnRouter(context)) {
                    CacheDatabase.deleteValue(context, "circleIpAddr");
                }
                startPingPongDiscovery();
            } else {
                Logger.logDebug(TAG, "onResume assuming remote server");
                checkCloudForToken();
            }
        } else {
            Logger.logDebug(TAG, "onResume app doesn't have a token");
            if (RouterUtils.isOnRouter(context)) {
                CacheDatabase.deleteValue(context, "circleIpAddr");
            }
            startPingPongDiscovery();
        }
    }

    @Override
    protected boolean isLockDisabled() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
