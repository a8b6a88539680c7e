package com.telleria.circlehome.net;

/**
 * The third-party connections cloud API; its replies are read by the ConnectionsMediator*Handler classes.
 */
public class ConnectionsApi {
	public static final String TAG = ConnectionsApi.class.getCanonicalName();
}
