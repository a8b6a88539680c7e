// Stand-in for Intercom's Android SDK client. No network: calls are logged and the state (user,
// attributes, events, message visibility) is kept in memory.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Intercom {
    private static final String TAG = "Intercom";
    private static Intercom client;

    public enum Visibility {
        VISIBLE, GONE
    }

    private final String appId;
    private Registration registration;
    private final Map<String, Object> customAttributes = new HashMap<>();
    private final List<String> loggedEvents = new ArrayList<>();
    private Visibility inAppMessageVisibility = Visibility.VISIBLE;

    private Intercom(String appId) {
        this.appId = appId;
    }

    /**
     * The application and api key are ignored in this stub, while the real SDK uses them to reach
     * Intercom's servers.
     */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (client == null) {
            Log.d(TAG, "initialize app " + appId);
            client = new Intercom(appId);
        }
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        }
        return client;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        Log.d(TAG, "registerIdentifiedUser " + registration);
        this.registration = registration;
    }

    public synchronized void updateUser(UserAttributes userAttributes) {
        Log.d(TAG, "updateUser " + userAttributes);
        customAttributes.putAll(userAttributes.getCustomAttributes());
    }

    public synchronized void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * Metadata is only logged, never kept, unlike the real SDK, which sends it with the event.
     */
    public synchronized void logEvent(String eventName, Map<String, ?> metaData) {
        Log.d(TAG, "logEvent " + eventName + (metaData == null ? "" : " " + metaData));
        loggedEvents.add(eventName);
    }

    public synchronized void reset() {
        Log.d(TAG, "reset");
        registration = null;
        customAttributes.clear();
        loggedEvents.clear();
    }

    public synchronized void setInAppMessageVisibility(Visibility visibility) {
        Log.d(TAG, "setInAppMessageVisibility " + visibility);
        inAppMessageVisibility = visibility;
    }
}
