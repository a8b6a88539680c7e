/*
 * Brings the user back to the router after a firmware update. It shows a message naming the
 * network saved under "pairedSSID". When the user taps continue and the phone is on that same
 * network, it logs in again and queries the status. It then opens NGEnableCircleActivity with the
 * resulting flag. A wrong or unknown network only shows a reminder toast, and any failed request
 * puts the continue button back for another try.
 */
package com.telleria.circlehome.ui.router;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.NGSOAPClient;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.ui.NoLimitActivity;

import java.util.Locale;

import app.support.Logger;

public class NGReconnectRouterActivity extends NoLimitActivity {
    private static final String TAG = NGReconnectRouterActivity.class.getName();

    private TextView messageView;
    private Button continueButton;
    /**
     * Holds the last reminder toast so that repeated taps replace it instead of stacking.
     */
    private Toast reconnectToast;

    /**
     * Calls the static RouterState.authorize with the credentials it already holds. Any success
     * goes on to the status query without checking the reply content. A failure restores the
     * button so the user can tap again.
     */
    private void performLogin() {
        continueButton.setEnabled(false);
        continueButton.setText(R.string.loggingin);
        RouterState.authorize(new NGSOAPClient.SoapCallback() {
            @Override
            public void onSuccess(NGSOAPClient.SoapResponse result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkOpenDnsStatus();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        continueButton.setEnabled(true);
                        continueButton.setText(R.string.continue_caps);
                    }
                });
            }
        });
    }

    private void showReconnectToast() {
        // cancel the previous toast so they don't queue up
        if (reconnectToast != null) reconnectToast.cancel();

        reconnectToast = Toast.makeText(getApplicationContext(),
                R.string.reconnecttongrouter, Toast.LENGTH_SHORT);

        reconnectToast.show();
    }

    private void checkOpenDnsStatus() {
        NGSOAPClient.SoapRequest req = NGSOAPClient.RequestFactory.create(NGSOAPClient.RequestType.QUERYOPENDNSSTATUS);
        NGSOAPClient.sendRequestAsync(req, new NGSOAPClient.SoapCallback() {
            @Override
            public void onSuccess(NGSOAPClient.SoapResponse result) {
                Logger.logDebug(TAG, "QUERYOPENDNSSTATUS onSuccess " +
                        result.statusCode + ", " + result.content);
                String response = result.content;
                // A null body is treated as empty, so it cannot match the disabled pattern and
                // counts as enabled.
                response = response != null ? response.trim() : "";

                final Context context = getApplicationContext();

                // Example: a body with ResponseCode 000 and ParentalControl 0 gives disabled =
                // true. ResponseCode 000 with ParentalControl 1, or an empty body, gives false.
                final boolean disabled = (response.contains("<ResponseCode>000</ResponseCode>") &&
                        response.contains("<ParentalControl>0</ParentalControl>"));

                // The value "1" is written only in the enabled case. The disabled case leaves any
                // earlier stored value as it is.
                if (!disabled)
                    CacheDatabase.storeValue(context, "OpenDNSEnabled", "1");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setClass(context, NGEnableCircleActivity.class);
                        // The extra is true when the status is enabled, the same meaning
                        // NGLoginActivity gives this key.
                        intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", !disabled);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                // On failure the button is enabled again with its normal text so the user can retry.
                Logger.logDebug(TAG, "QUERYOPENDNSSTATUS onFailure " + error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        continueButton.setEnabled(true);
                        continueButton.setText(R.string.continue_caps);
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ngreconnectrouter);

        messageView = (TextView)findViewById(R.id.txtMsg);

        // If no network was saved, a fixed fallback name is used. The HOME_NETWORK placeholder in
        // the string resource is then replaced with that name.
        String ssid = CacheDatabase.getValue(getApplicationContext(),
                "pairedSSID");
        if (ssid == null) ssid = "Netgear router";
        String message = getString(R.string.reconnecttongrouter_msg);
        message = message.replace("HOME_NETWORK", ssid);
        messageView.setText(message);

        continueButton = (Button)findViewById(R.id.btnContinue);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Context context = getApplicationContext();
                String network = NetworkUtils.getCurrentSsid(context);
                String paired = CacheDatabase.getValue(context, "pairedSSID");
                Logger.logDebug(TAG,
                        String.format(Locale.ENGLISH, "onClick(%s,%s)", network, paired));

                // Login starts only when both names are known and match ignoring case; for example
                // "HomeNet" and "homenet" pass. A null on either side, or any mismatch, shows the
                // reminder toast.
                if (network != null && paired != null) {
                    if (!network.equalsIgnoreCase(paired)) {
                        showReconnectToast();
                        return;
                    }

                    performLogin();
                }
                else
                    showReconnectToast();

            }
        });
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
