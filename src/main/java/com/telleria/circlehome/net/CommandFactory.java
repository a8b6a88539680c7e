/*
 * Chooses between two lazily built singleton command factories according to the circle's firmware
 * version, which it reads from the cached overall status. It also declares the three creation
 * methods both factories implement. It owns the static circuitBreakers list, seeded with one
 * CircuitBreaker, which the subclasses pass to InstanceRegistry when they attach a breaker to each
 * command.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import com.telleria.circlehome.logic.CircuitBreaker;
import com.telleria.circlehome.logic.ComponentBase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.ui.CircleUiUtils;

import java.util.ArrayList;
import java.util.List;

import app.support.Logger;

public abstract class CommandFactory {
    public static final String TAG = "com.telleria.circlehome.net.b";
    /**
     * Shared by both factories and all hosts; filled once by the static block below.
     */
    public static final List<ComponentBase> circuitBreakers = new ArrayList<ComponentBase>();
    static {
        circuitBreakers.add(new CircuitBreaker());
    }

    private static PlainCommandFactory plainFactory = null;
    private static ApiCommandFactory apiFactory = null;

    public abstract HttpCommand createCommand(Context context, String cmdStr);
    public abstract HttpCommand createCommandForHost(Context context, String cmdStr, String host, NameValuePair[] additionalParams);
    public abstract HttpCommand createCommandForCircle(Context context, String cmdStr, NameValuePair[] additionalParams);

    public static ApiCommandFactory getApiFactory() {
        // Created on the first call and then reused.
        if (apiFactory == null) {
            apiFactory = new ApiCommandFactory();
        }
        return apiFactory;
    }

    public static PlainCommandFactory getPlainFactory() {
        // Created on the first call and then reused.
        if (plainFactory == null) {
            plainFactory = new PlainCommandFactory();
        }
        return plainFactory;
    }

    /**
     * Returns the API factory for firmware version 1.6 and up, otherwise
     * (or when the firmware version is unknown) the plain factory.
     */
    public static CommandFactory getFactory() {
        String fwVersion = CacheMediator.getInstance().getCachedOverallStatus().getFWVersion();
        // Null, empty and whitespace-only versions all fall back to the plain factory.
        if (fwVersion == null || fwVersion.trim().equalsIgnoreCase("")) {
            Logger.logDebug(TAG, "CircleCommandFactory fwVersion null");
            return getPlainFactory();
        }
        else {
            // Trimmed before the comparison, so a cached value of " 1.6 " is compared as "1.6".
            fwVersion = fwVersion.trim();
            if (CircleUiUtils.isVersionGreaterMaybeEqual(fwVersion, "1.6", true)) {
                return getApiFactory();
            } else {
                return getPlainFactory();
            }
        }
    }
}
