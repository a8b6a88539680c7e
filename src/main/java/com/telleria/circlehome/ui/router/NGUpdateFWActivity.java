/*
 * Drives a router firmware update after login. On the first resume it asks the router for its
 * settings and reads the Model value. One of two request chains follows from that model. For the
 * two models named in isOrbiModel it sends CHECKANDDOWNLOADFWALL until the reply is no longer
 * pending, then UPDATENEWFIRMWARE2. For other models it sends CHECKNEWFIRMWARE, then CONFIGSTART,
 * then UPDATENEWFIRMWARE. After the install request each chain waits about two minutes, then opens
 * NGReconnectRouterActivity and finishes. Each failure point shown ends the screen with a toast.
 */
package com.telleria.circlehome.ui.router;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.NGSOAPClient;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.NoLimitActivity;

import app.support.Logger;

public class NGUpdateFWActivity extends NoLimitActivity {
    private static final String TAG = NGUpdateFWActivity.class.getName();

    /**
     * Both codes are matched as substrings of the reply body, not by parsing the XML.
     */
    private final String successResponseCode = "<ResponseCode>000</ResponseCode>";
    private final String pendingResponseCode = "<ResponseCode>002</ResponseCode>";

    private ImageView loadingImage;
    /**
     * Marks that the request chain has begun, so later onResume calls do not start it again for
     * this instance.
     */
    private boolean updateStarted;

    /**
     * First step of the non-matching-model chain. Any successful reply goes on to startConfig; the
     * body is logged but not checked.
     */
    private void checkFirmwareUpdate() {
        Logger.logDebug(TAG, "checkFwUpdate");
        NGSOAPClient.SoapRequest req =  NGSOAPClient.RequestFactory.create(
                NGSOAPClient.RequestType.CHECKNEWFIRMWARE, "30");

        // 30000 ms is 30 seconds, for both reading and connecting.
        req.readTimeout = 30000;
        req.connectTimeout = 30000;

        NGSOAPClient.sendRequestAsync(req, new NGSOAPClient.SoapCallback() {
            @Override
            public void onSuccess(NGSOAPClient.SoapResponse result) {
                Logger.logDebug(TAG, "checkFwUpdate onSuccess " +
                        result.statusCode + ", " + result.content);
                startConfig();
            }

            @Override
            public void onFailure(String error) {
                Logger.logDebug(TAG, "checkFwUpdate onFailure " + error);
                showRequestFailed();
            }
        });
    }

    /**
     * Posts to the UI thread, so any callback can call it. It shows the toast and finishes the
     * activity, which ends whatever step was running.
     */
    private void showRequestFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.requestfailed,
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Last step of the matching-model chain, reached only after the download request returns the
     * success code. Only a body with ResponseCode 000 goes on to the wait and the reconnect
     * screen.
     */
    private void installOrbiUpdate() {
        NGSOAPClient.SoapRequest req =
                NGSOAPClient.RequestFactory.create(NGSOAPClient.RequestType.UPDATENEWFIRMWARE2);

        req.readTimeout = 30000;
        req.connectTimeout = 30000;

        NGSOAPClient.sendRequestAsync(req, new NGSOAPClient.SoapCallback() {
            @Override
            public void onSuccess(NGSOAPClient.SoapResponse result) {
                Logger.logDebug(TAG, "installUpdateOrbi onSuccess " +
                        result.statusCode + ", " + result.content);
                if (!result.content.contains(successResponseCode)) {
                    showRequestFailed();
                    return;
                }

                final long TEN_SECONDS = 10000L;
                final long TWO_MINUTES = 120000L;

                // wait for the router to install the update and reboot
                long waitStart = System.currentTimeMillis(), elapsed = 0L;
                // The check runs after each 10 s sleep, so the wait lasts until at least 120 s
                // have passed, about twelve sleeps. This blocks the thread that delivered the
                // callback. An interrupt ends the wait early, but the reconnect screen still
                // opens.
                while (elapsed < TWO_MINUTES) {
                    try {
                        Logger.logDebug(TAG, "updateFw sleep 10s delta=" + elapsed);
                        Thread.sleep(TEN_SECONDS);
                        elapsed = System.currentTimeMillis() - waitStart;
                    }
                    catch (InterruptedException ex) {
                        Logger.logDebugThrowable(TAG, "", ex);
                        break;
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openReconnectRouter();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                Logger.logDebug(TAG, "installUpdateOrbi onFailure " + error);
                showRequestFailed();
            }
        });
    }

    /**
     * Matches the model against the two strings ignoring case; a null model gives false. Both
     * comparisons are always evaluated because of the single bar.
     */
    private boolean isOrbiModel(String model) {
        boolean result = "RBR50".equalsIgnoreCase(model) |
            "RBR40".equalsIgnoreCase(model);

        Logger.logDebug(TAG, model + " isOrbi? " + result);
        return result;
    }

    /**
     * Any successful reply goes on to updateFirmware; the body is not checked.
     */
    private void startConfig() {
        Logger.logDebug(TAG, "startConfig");
        NGSOAPClient.sendRequestAsync(
                NGSOAPClient.RequestFactory.create(NGSOAPClient.RequestType.CONFIGSTART),
                new NGSOAPClient.SoapCallback() {
            @Override
            public void onSuccess(NGSOAPClient.SoapResponse result) {
                Logger.logDebug(TAG, "startConfig onSuccess " +
                        result.statusCode + ", " + result.content);
                updateFirmware();
            }

            @Override
            public void onFailure(String error) {
                Logger.logDebug(TAG, "startConfig onFailure " + error);
                showRequestFailed();
            }
        });
    }

    /**
     * Finishing here drops this screen, so going back from the reconnect screen does not return to
     * it.
     */
    private void openReconnectRouter() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), NGReconnectRouterActivity.class);
        startActivity(intent);
        finish();
    }

    private void updateFirmware() {
        Logger.logDebug(TAG, "updateFw");
        NGSOAPClient.SoapRequest req = NGSOAPClient.RequestFactory.create(
                NGSOAPClient.RequestType.UPDATENEWFIRMWARE, "1");

        // 300000 ms is five minutes, longer than the other requests here.
        req.connectTimeout = 300000;
        req.readTimeout = 300000;

        NGSOAPClient.sendRequestAsync(req, new NGSOAPClient.SoapCallback() {
            @Override
            public void onSuccess(NGSOAPClient.SoapResponse result) {
                Logger.logDebug(TAG, "updateFw onSuccess " +
                        result.statusCode + ", " + result.content);
                final long TEN_SECONDS = 10000L;
                final long TWO_MINUTES = 120000L;

                // wait for the router to install the update and reboot
                long waitStart = System.currentTimeMillis(), elapsed = 0L;
                // Same timed wait as in installOrbiUpdate, about two minutes in 10 s steps, before
                // the reconnect screen opens.
                while (elapsed < TWO_MINUTES) {
                    try {
                        Logger.logDebug(TAG, "updateFw sleep 10s delta=" + elapsed);
                        Thread.sleep(TEN_SECONDS);
                        elapsed = System.currentTimeMillis() - waitStart;
                    }
                    catch (InterruptedException ex) {
                        Logger.logDebugThrowable(TAG, "", ex);
                        break;
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openReconnectRouter();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                Logger.logDebug(TAG, "updateFw onFailure " + error);
                showRequestFailed();
            }
        });
    }

    private void updateOrbiFirmware() {
        Logger.logDebug(TAG, "updateOrbi");
        NGSOAPClient.SoapRequest req =
                NGSOAPClient.RequestFactory.create(NGSOAPClient.RequestType.CHECKANDDOWNLOADFWALL);

        req.readTimeout = 30000;
        req.connectTimeout = 30000;

        NGSOAPClient.sendRequestAsync(req, new NGSOAPClient.SoapCallback() {
            @Override
            public void onSuccess(NGSOAPClient.SoapResponse result) {
                Logger.logDebug(TAG, "updateOrbi onSuccess " +
                        result.statusCode + ", " + result.content);

                // A pending code 002 sends the request again right away, with no delay and no
                // limit on attempts. Any other code logs a warning and ends this screen with a
                // failure toast.
                if (result.content.contains(pendingResponseCode))
                    updateOrbiFirmware(); // try again
                else if (result.content.contains(successResponseCode))
                    installOrbiUpdate();
                else {
                    Logger.logWarn(TAG, "updateOrbi status " + result.statusCode);
                    showRequestFailed();
                }
            }

            @Override
            public void onFailure(String error) {
                Logger.logDebug(TAG, "updateOrbi onFailure " + error);
                showRequestFailed();
            }
        });
    }

    /**
     * Not calling super means the back button cannot leave this screen during the update. It only
     * plays an emphasis animation on the spinner.
     */
    @Override
    public void onBackPressed() {
        CircleUiUtils.animateEmphasis(loadingImage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ngupdatefw);

        loadingImage = (ImageView)findViewById(R.id.imgLoading);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The spinner animation is started on every resume, even when the chain is already
        // running.
        CircleUiUtils.startRotateAnimation(loadingImage, false);

        // The update sequence is started only on the first resume; coming back to the screen
        // does not start it over.
        if (updateStarted)
            return;
        updateStarted = true;
        RouterUtils.queryCurrentSettings(new RetryableCommand() {
            @Override
            public void onFailure(String error) {
                showRequestFailed();
            }

            @Override
            public void onSuccess(String response) {
                // The model comes from the map built from the settings reply. A missing key gives
                // null and is handled below.
                String model = ResponseParser.parseRouterSettings(response).get("Model");
                Logger.logDebug(TAG, "model " + model);

                // A null or blank model cannot choose a chain, so the screen ends with the failure
                // toast.
                if (model == null || model.trim().isEmpty())
                    showRequestFailed();
                else {
                    if (isOrbiModel(model))
                        updateOrbiFirmware();
                    else
                        checkFirmwareUpdate();
                }
            }
        });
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
