/*
 * Sends Wi-Fi query, scan and update commands as HttpCommand requests to one fixed host address.
 * CommandFactory builds each command from a path and optional parameters and adds the stored token
 * when there is one. Each call wraps the caller's BillingCallback in a BindResponseHandler, whose
 * constructor asks NetworkUtils to prefer the Wi-Fi network before the command runs. Every
 * response or exception is passed on to the listener, success or failure.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import callback.BillingCallback;
import app.support.Logger;

import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.utils.Validation;

import org.json.JSONObject;

/**
 * client object for HW commands queried through http
 */
public class HWClient {

    private static final String TAG = HWClient.class.getName();

    /**
     * Returns the running command so the caller can keep hold of it; the result arrives only
     * through resListener.
     */
    public static HttpCommand queryWifi(Context ctx, final BillingCallback<JSONObject> resListener) {
        Logger.logDebug(TAG, "queryWifi");
        HttpCommand command = CommandFactory.createCommand(ctx, "/api/QUERY/wifi");
        // A 1000 ms connect timeout makes this query fail fast when the host cannot be reached.
        command.setConnectTimeout(1000);
        command.execute(new BindResponseHandler(ctx) {
            @Override
            public void handleException(Exception e) {
                super.handleException(e);
                resListener.onFailure(e);
            }

            @Override
            public void handleResponse(JSONObject responseObj) {
                super.handleResponse(responseObj);
                Logger.logDebug(TAG, "queryWifi handleResponse " + responseObj);
                resListener.onSuccess(responseObj);
            }
        });
        return command;
    }

    /**
     * Uses 20000 ms for both connect and read, against 1000 ms connect for queryWifi.
     */
    public static HttpCommand scanWiFiNetworks(Context ctx, final BillingCallback<JSONObject> resListener) {
        Logger.logDebug(TAG, "scanWiFiNetworks");
        HttpCommand command = CommandFactory.createCommand(ctx, "/api/SCAN");
        // /api/SCAN can take long, so use longer timeouts
        command.setConnectTimeout(20000);
        command.setReadTimeout(20000);
        command.execute(new BindResponseHandler(ctx) {
            @Override
            public void handleException(Exception e) {
                Logger.logDebugThrowable(TAG, "scanWiFiNetworks handleException ", e);
                super.handleException(e);
                resListener.onFailure(e);
            }

            @Override
            public void handleResponse(JSONObject responseObj) {
                Logger.logDebug(TAG, "scanWiFiNetworks handleResponse JSON: " + responseObj);
                super.handleResponse(responseObj);
                resListener.onSuccess(responseObj);
            }
        });
        return command;
    }

    /**
     * Unlike the other two calls this returns nothing, so the caller cannot keep a handle on the
     * command.
     */
    public static void updateWifi(Context ctx, String ssid, String pwd, final BillingCallback<JSONObject> resListener) {
        Logger.logDebug(TAG, "updateWifi");
        // ssid and key are built with the three-argument NameValuePair and encode set to true;
        // encryption and restart use the two-argument form.
        HttpCommand command = CommandFactory.createCommandWithParams(ctx, "/api/UPDATE/wifi", new NameValuePair[] {
                new NameValuePair("ssid", ssid, true),
                new NameValuePair("encryption", "psk2"),
                new NameValuePair("key", pwd, true),
                new NameValuePair("restart", "true")
        });
        command.execute(new BindResponseHandler(ctx) {
            @Override
            public void handleException(Exception e) {
                Logger.logWarnThrowable(TAG, "updateWifi handleException", e);
                super.handleException(e);
                resListener.onFailure(e);
            }

            @Override
            public void handleResponse(JSONObject responseObj) {
                Logger.logDebug(TAG, "updateWifi handleResponse " + responseObj);
                super.handleResponse(responseObj);
                resListener.onSuccess(responseObj);
            }
        });
    }

    /**
     * Base handler whose own methods do nothing, so every subclass override above must call the
     * listener itself.
     */
    private static class BindResponseHandler extends HttpCommand.JsonResponseHandler {

        private Context mCtx;

        public BindResponseHandler(Context ctx) {
            mCtx = ctx;
            // This runs when each handler is constructed, which is before execute is called on the
            // command.
            NetworkUtils.alwaysPreferWifiNetwork(ctx, true);
        }

        @Override
        public void handleException(Exception e) {

        }

        @Override
        public void handleResponse(JSONObject responseObj) {

        }
    }


    private static class CommandFactory {

        /**
         * A command with no parameters still gets the token parameter and SSL when a token is
         * stored.
         */
        private static HttpCommand createCommand(Context ctx, String commandStr) {
            return createCommandWithParams(ctx, commandStr, null);
        }

        private static HttpCommand createCommandWithParams(Context ctx, String commandStr, NameValuePair[] params) {
            HttpCommand command = new HttpCommand();
            HttpCommand.Builder cmdBuilder = new HttpCommand.Builder();
            cmdBuilder.setCommand(commandStr);
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    cmdBuilder.addParam(params[i].name, params[i].value, params[i].encode);
                }
            }
            // When no token is stored, the request goes out with only the given parameters and SSL
            // is not enabled.
            String token = CacheDatabase.getValue(ctx, "token");
            if (Validation.isPresentAndNotNull(token)) {
                cmdBuilder.addParam("token", token);
                command.enableSSL(true);
            }
            command.setUrl(cmdBuilder.getCommandStr());
            // Every command is sent to this one fixed host, whatever the current network.
            command.setHostAddr("10.123.234.1");
            return command;
        }
    }
}
