/*
 * Shows the last known signal of the paired SSID at once, then asks the Circle through HWClient
 * for a fresh Wi-Fi scan. When the scan returns, whether it worked or not, the cached reading is
 * shown again. The SSID comes from CacheDatabase on every resume and the reading from
 * CacheMediator, and showSignal is the one place where the three views are set.
 */
package com.telleria.circlehome.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.support.Logger;
import callback.BillingCallback;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.net.HWClient;

import org.json.JSONObject;

/**
 * The Circle's Wi-Fi signal on its paired network: the Circle scans, and the paired SSID's
 * reading (dBm) is shown as text and as the weak/good/strong icon.
 */
public class SignalStrengthActivity extends ToolbarBaseActivity {
    private static final String TAG = SignalStrengthActivity.class.getName();

    private ImageView signalIcon;
    private TextView ssidText;
    private TextView signalText;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_signalstrength;
    }

    @Override
    protected void initContent() {
        // The toolbar back image does the same as the system back.
        setStyleWithText(R.color.blue, R.drawable.ripple_blueonwhite, R.string.manage_wifistrength);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signalIcon = (ImageView) findViewById(R.id.imgSignalStrength);
        ssidText = (TextView) findViewById(R.id.txtSignalStrengthSSID);
        signalText = (TextView) findViewById(R.id.txtSignalStrength);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CircleUiUtils.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.statusbarblue));
        // Final so that both scan callbacks look up the reading for the SSID seen at this resume.
        final String ssid = CacheDatabase.getValue(getApplicationContext(), "pairedSSID");
        ssidText.setText(ssid == null ? getString(R.string.unknown) : ssid);
        // With nothing cached yet, the measuring text replaces the unknown text that showSignal
        // just set; the icon stays hidden.
        if (!showSignal(ssid)) {
            signalText.setText(R.string.signalstrength_measuring);
        }
        HWClient.scanWiFiNetworks(getApplicationContext(), new BillingCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // A parse failure is only logged; the screen still re-reads the cache below,
                    // so an older reading stays shown.
                    ResponseParser.parseWifiScan(json);
                } catch (RuntimeException e) {
                    Logger.logWarnThrowable(TAG, "parseWifiScan", e);
                }
                // The views are set through runOnUiThread, which works on whichever thread the
                // callback arrives.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSignal(ssid);
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                Logger.logDebug(TAG, "scan onFailure " + e);
                // Nothing is parsed on failure, so this shows the reading that was cached before,
                // or unknown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSignal(ssid);
                    }
                });
            }
        });
    }

    /** Shows the last reading cached for the SSID, or that none is known; true when one is. */
    private boolean showSignal(String ssid) {
        // A null SSID skips the lookup and counts as no reading.
        Integer dBm = ssid == null ? null : CacheMediator.getInstance().getCachedWifiSignalStrength(ssid);
        if (dBm == null) {
            signalIcon.setVisibility(View.INVISIBLE);
            signalText.setText(R.string.signalstrength_unknown);
            return false;
        }
        signalIcon.setVisibility(View.VISIBLE);
        CircleUiUtils.setSignalStrengthIcon(signalIcon, dBm, true);
        // The dBm value fills the SIGNAL_DBM placeholder of the string resource; for -60 the text
        // holds "-60".
        signalText.setText(getString(R.string.signalstrength_dbm).replace("SIGNAL_DBM", String.valueOf(dBm)));
        return true;
    }
}
