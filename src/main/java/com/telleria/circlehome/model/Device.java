/*
 * Immutable value for one cloud-account device, holding its id, name and whether it is enabled,
 * all set in the constructor; CircleApiClient.fetchDevices builds these from the "devices" array.
 */
package com.telleria.circlehome.model;

/**
 * A device of the Go (cloud) account, as listed on the Go summary screen.
 */
public class Device {
	private final String id;
	private final String name;
	private final boolean enabled;

	public Device(String id, String name, boolean enabled) {
		this.id = id;
		this.name = name;
		this.enabled = enabled;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString() {
		return "Device: " + id + " " + name + " enabled=" + enabled;
	}
}
