/*
 * Sets the circlehome.hosts system property to an address no host answers, before the Application
 * is created.
 */
package com.telleria.circlehome;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import com.telleria.circlehome.hosts.Hosts;

/**
 * Robolectric creates the Application (whose start already fetches from the download host)
 * before a test can start the host stand-ins: until AppDriver points the address setting at them,
 * every host name goes to a closed loopback port, so nothing is looked up or sent outside.
 * Registered in META-INF/services.
 */
public class LoopbackOnly implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		// Set only when absent, so a value already in the JVM, such as one AppDriver set earlier,
		// is kept.
		if (System.getProperty("circlehome.hosts") == null) System.setProperty("circlehome.hosts", Hosts.unreachableProperty());
	}
}
