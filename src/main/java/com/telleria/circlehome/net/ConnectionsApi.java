/*
 * Sends the three connections cloud calls. Each call builds a request through circleRequest, turns
 * it into a command with CircleApiClient.createCloudCommand, hands that command to the listener,
 * and then runs it with a handler made for that call. The listener gets the command before execute
 * queues the request on a pool thread, so it already holds the command when the reply arrives.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import app.support.AppIdentity;
import app.support.Logger;
import com.telleria.circlehome.logic.RetryableCommand;

/**
 * The third-party connections cloud API; its replies are read by the ConnectionsMediator*Handler classes.
 */
public class ConnectionsApi {
	public static final String TAG = ConnectionsApi.class.getCanonicalName();

	/** Builds a cloud request for this Circle (its id and token go with every call). */
	private static HttpCommand.Builder circleRequest(Context context, String path) {
		HttpCommand.Builder builder = new HttpCommand.Builder();
		builder.setCommand(path);
		// The id and token are read again on every call, so a changed identity is used by the next
		// request; a null value is dropped by addParam rather than sent.
		builder.addParam("circleId", AppIdentity.getCircleId(context));
		// The third argument marks the token as secret for NameValuePair.
		builder.addParam("token", AppIdentity.getToken(context), true);
		return builder;
	}

	/** Gets a connection token for the chores service; success stores it as "choresToken". */
	public static void queryToken(Context context, RetryableCommand listener) {
		Logger.logDebug(TAG, "queryToken");
		HttpCommand command = CircleApiClient.createCloudCommand(circleRequest(context, "/connections/token"));
		listener.setCommand(command);
		command.execute(new ConnectionsMediatorQueryTokenHandler(listener, context));
	}

	/** Reads which profiles are connected to which service into the cache; success gives "true". */
	public static void queryConnections(Context context, RetryableCommand listener) {
		Logger.logDebug(TAG, "queryConnections");
		HttpCommand command = CircleApiClient.createCloudCommand(circleRequest(context, "/connections/query"));
		listener.setCommand(command);
		command.execute(new ConnectionsMediatorQueryFlagHandler(listener, context));
	}

	/** Connects or disconnects one profile from a service; the reply's connections replace the cache. */
	public static void storeConnection(Context context, String serviceId, String pid, boolean connected,
			RetryableCommand listener) {
		Logger.logDebug(TAG, "storeConnection serviceId=" + serviceId + " pid=" + pid + " connected=" + connected);
		// Starts from the shared builder, so circleId and token come first in the query, followed
		// by serviceId, pid and connected in that order.
		HttpCommand.Builder builder = circleRequest(context, "/connections/store");
		builder.addParam("serviceId", serviceId);
		builder.addParam("pid", pid);
		// Sent as the text "true" or "false".
		builder.addParam("connected", String.valueOf(connected));
		HttpCommand command = CircleApiClient.createCloudCommand(builder);
		listener.setCommand(command);
		command.execute(new ConnectionsMediatorStoreHandler(listener, context));
	}
}
