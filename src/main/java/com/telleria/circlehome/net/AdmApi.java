package com.telleria.circlehome.net;

/**
 * The Go-screens account (ADM) cloud API; its replies are read by the ADMMediator*Handler classes.
 */
public class AdmApi {
	public static final String TAG = AdmApi.class.getCanonicalName();
}
