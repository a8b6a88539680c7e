/*
 * Sends the ADM account requests to the cloud host and hands each reply to its own ADMMediator
 * handler. Every call builds the command and gives it to the listener through setCommand before
 * execute, so the listener holds what it may resend. Success and failure reporting is left to the
 * handler. Registration comes first, because it is what stores "admCert"; the other calls read
 * that certificate through certRequest.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import app.support.AppIdentity;
import app.support.Logger;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;

/**
 * The Go-screens account (ADM) cloud API; its replies are read by the ADMMediator*Handler classes.
 */
public class AdmApi {
	public static final String TAG = AdmApi.class.getCanonicalName();

	/**
	 * Starts a request for path that carries the stored "admCert" value; callers add their own
	 * parameters afterwards, and the host and timeouts come from
	 * CircleApiClient.createCloudCommand.
	 */
	private static HttpCommand.Builder certRequest(Context context, String path) {
		HttpCommand.Builder builder = new HttpCommand.Builder();
		builder.setCommand(path);
		builder.addParam("cert", CacheDatabase.getValue(context, "admCert"), true);
		return builder;
	}

	/**
	 * Registers this app for the admin's phone; the service texts a passcode to that phone.
	 * Success stores the certificate as "admCert".
	 */
	public static void register(Context context, String name, String email, String phone, RetryableCommand listener) {
		Logger.logDebug(AdmApi.TAG, "register");
		HttpCommand.Builder builder = new HttpCommand.Builder();
		builder.setCommand("/adm/register");
		// register builds its request without certRequest, so it sends no certificate; the app id
		// identifies this install instead.
		builder.addParam("appid", AppIdentity.getAppId(context));
		builder.addParam("name", name);
		builder.addParam("email", email);
		builder.addParam("phone", phone);
		HttpCommand command = CircleApiClient.createCloudCommand(builder);
		listener.setCommand(command);
		command.execute(new ADMMediatorRegisterHandler(context, listener));
	}

	/** Authorises a scanned device for Go filtering; success sets "hasCircleGo". */
	public static void authorizeCircleGo(Context context, String appId, String deviceId, RetryableCommand listener) {
		Logger.logDebug(AdmApi.TAG, "authorizeCircleGo deviceId=" + deviceId);
		HttpCommand.Builder builder = certRequest(context, "/adm/go/authorize");
		builder.addParam("appid", appId);
		builder.addParam("deviceId", deviceId);
		HttpCommand command = CircleApiClient.createCloudCommand(builder);
		listener.setCommand(command);
		command.execute(new ADMMediatorAuthorizeGoHandler(context).init(context, listener));
	}

	/** Reports the account's Go authorisation "status". */
	public static void getGoAuthStatus(Context context, RetryableCommand listener) {
		Logger.logDebug(AdmApi.TAG, "getGoAuthStatus");
		HttpCommand command = CircleApiClient.createCloudCommand(certRequest(context, "/adm/go/auth"));
		listener.setCommand(command);
		command.execute(new ADMMediatorGoAuthStatusHandler().init(context, listener));
	}

	/** Lists the Go devices' status; an "unsubscribed" account loses "hasCircleGo". */
	public static void getGoDeviceStatusList(Context context, RetryableCommand listener) {
		Logger.logDebug(AdmApi.TAG, "getGoDeviceStatusList");
		HttpCommand command = CircleApiClient.createCloudCommand(certRequest(context, "/adm/go/devices"));
		listener.setCommand(command);
		command.execute(new ADMMediatorGoStatusListHandler().init(context, listener));
	}
}
