/*
 * Keeps one ComponentHost per name in a static map, creates hosts on demand and lets resetAll
 * reset every stored host.
 */
package com.telleria.circlehome.logic;

import app.wifi.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static cache of component hosts.
 */
public final class InstanceRegistry {
    private static final String TAG = "com.telleria.circlehome.logic.g";

    private static final Map<String, ComponentHost> instances = new HashMap<>();

	public static ComponentHost getOrCreateInstance(final String instanceName,
												  List<ComponentBase> components,
												  boolean lookupOnly) {
		LogUtil.debug(TAG, "instance " + instanceName);
		ComponentHost instance = instances.get(instanceName);
		if (instance == null) {
			// With lookupOnly set, an unknown name yields null and nothing is created.
			if (lookupOnly) {
				return null;
			}

			instance = new ComponentHost(instanceName);
			instances.put(instanceName, instance);
			// Components are attached only when the host is first created; for an existing name
			// the components argument is ignored.
			if (components != null && components.size() > 0) {
				for (ComponentBase c : components) {
					instance.addComponent(c);
					LogUtil.debug(TAG, "instance " + instanceName + " added component");
				}
			}
			LogUtil.debug(TAG, "instance " + instanceName + " initialized");
		}
		LogUtil.debug(TAG, "instance " + instanceName + ": " + instance);
		return instance;
	}

	/**
	 * Shortcut that never attaches components.
	 */
	public static ComponentHost getInstance(final String instanceName, boolean lookupOnly) {
		return getOrCreateInstance(instanceName, null, lookupOnly);
	}

	public static void resetAll() {
		LogUtil.debug(TAG, "resetAll");
		Set<String> keys = instances.keySet();
		if (keys.size() > 0) {
			// Each host's reset works from its own pending flag; the values it returns are
			// discarded here.
			for (String k : keys) {
				instances.get(k).reset();
			}
		}
		else {
			LogUtil.warn(TAG, "resetAll no keys");
		}
	}
}
