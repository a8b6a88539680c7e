/*
 * Talks to the cloud host for the Go screens. createCloudCommand gives every request the same
 * host, HTTPS on port 443 and ten-second timeouts, and each public call attaches an anonymous JSON
 * handler. The handlers check the response with ResponseParser and report a failure through
 * onFailure with the parsed error text; network exceptions are reported with the exception's
 * message. The certificate stored as "admCert" and the "phone" value come from CacheDatabase, so
 * they must be stored before the calls that read them.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import app.support.Logger;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.Device;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Cloud client of the Go screens: the account's device list and the SMS passcode check.
 */
public class CircleApiClient {
	private static final String TAG = CircleApiClient.class.getCanonicalName();

	static final String CLOUD_HOST = "primary.hubservice.example";

	/** A passcode check callback; it supplies the code the user typed. */
	public static abstract class PasscodeCallback extends RetryableCommand {
		public abstract String getPasscode();
	}

	/**
	 * Builds a cloud command from the builder's path and query string; 10000 ms is ten seconds,
	 * for both connecting and reading.
	 */
	static HttpCommand createCloudCommand(HttpCommand.Builder builder) {
		HttpCommand command = new HttpCommand();
		command.setHostAddr(CLOUD_HOST);
		command.enableSSL(true);
		command.setPort(443);
		command.setConnectTimeout(10000);
		command.setReadTimeout(10000);
		command.setUrl(builder.getCommandStr());
		return command;
	}

	/**
	 * Lists the account's devices. Success: setResult(ArrayList<Device>), then onSuccess(json).
	 */
	public static void fetchDevices(final Context context, final RetryableCommand listener) {
		Logger.logDebug(TAG, "fetchDevices");
		HttpCommand.Builder builder = new HttpCommand.Builder();
		builder.setCommand("/go/devices");
		builder.addParam("cert", CacheDatabase.getValue(context, "admCert"));
		HttpCommand command = createCloudCommand(builder);
		listener.setCommand(command);
		command.execute(new HttpCommand.JsonResponseHandler() {
			@Override
			public void handleResponse(JSONObject response) {
				if (!ResponseParser.isSuccessResponse(response)) {
					listener.onFailure(ResponseParser.parseError(response));
					return;
				}
				ArrayList<Device> devices = new ArrayList<Device>();
				JSONArray arr = response.optJSONArray("devices");
				// The null check on arr lets a reply without "devices" give an empty list rather
				// than an exception; entries that are not objects are skipped.
				for (int i = 0; arr != null && i < arr.length(); i++) {
					JSONObject obj = arr.optJSONObject(i);
					if (obj == null) {
						continue;
					}
					// Missing fields fall back to optString's and optBoolean's defaults, so a bare
					// {} entry still becomes a device, a disabled one.
					devices.add(new Device(obj.optString("id"), obj.optString("name"), obj.optBoolean("enabled")));
				}
				Logger.logDebug(TAG, "fetchDevices count=" + devices.size());
				// The list is set before onSuccess so the listener can read it inside onSuccess;
				// the success text is the whole reply as JSON.
				listener.setResult(devices);
				listener.onSuccess(response.toString());
			}

			@Override
			public void handleException(Exception e) {
				Logger.logDebugThrowable(TAG, "fetchDevices handleException", e);
				listener.onFailure(e.getMessage());
			}
		});
	}

	/**
	 * Stops Go filtering on one of the account's devices, by name. Success: onSuccess(json).
	 */
	public static void deactivateDevice(final Context context, String deviceName, final RetryableCommand listener) {
		Logger.logDebug(TAG, "deactivateDevice " + deviceName);
		HttpCommand.Builder builder = new HttpCommand.Builder();
		builder.setCommand("/go/devices/deactivate");
		builder.addParam("cert", CacheDatabase.getValue(context, "admCert"));
		builder.addParam("name", deviceName);
		HttpCommand command = createCloudCommand(builder);
		listener.setCommand(command);
		command.execute(new HttpCommand.JsonResponseHandler() {
			@Override
			public void handleResponse(JSONObject response) {
				if (!ResponseParser.isSuccessResponse(response)) {
					listener.onFailure(ResponseParser.parseError(response));
					return;
				}
				listener.onSuccess(response.toString());
			}

			@Override
			public void handleException(Exception e) {
				Logger.logDebugThrowable(TAG, "deactivateDevice handleException", e);
				listener.onFailure(e.getMessage());
			}
		});
	}

	/**
	 * Checks the SMS passcode sent to the stored "phone". Success stores the returned "goToken"
	 * and calls onSuccess(token); a wrong code gives onFailure(the server's error).
	 */
	public static void verifyPasscode(final Context context, final PasscodeCallback listener) {
		Logger.logDebug(TAG, "verifyPasscode");
		HttpCommand.Builder builder = new HttpCommand.Builder();
		builder.setCommand("/go/passcode/verify");
		builder.addParam("phone", CacheDatabase.getValue(context, "phone"));
		builder.addParam("passcode", listener.getPasscode(), true);
		HttpCommand command = createCloudCommand(builder);
		listener.setCommand(command);
		command.execute(new HttpCommand.JsonResponseHandler() {
			@Override
			public void handleResponse(JSONObject response) {
				// The token is read before the success check, so a reply marked successful but
				// with a null or empty token still fails, with whatever error text parseError
				// finds.
				String token = ResponseParser.parseToken(response);
				if (!ResponseParser.isSuccessResponse(response) || token == null || token.isEmpty()) {
					listener.onFailure(ResponseParser.parseError(response));
					return;
				}
				// The token is stored before onSuccess, so code run from the callback already
				// finds "goToken" in CacheDatabase.
				CacheDatabase.storeValue(context, "goToken", token);
				listener.onSuccess(token);
			}

			@Override
			public void handleException(Exception e) {
				Logger.logDebugThrowable(TAG, "verifyPasscode handleException", e);
				listener.onFailure(e.getMessage());
			}
		});
	}
}
