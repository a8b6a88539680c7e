/*
 * Named hub that fans out reset notices and sync results to its listeners. Callbacks come and go
 * through addCallback and removeCallback. Components can only be added, and they receive both
 * reset notices and every result passed to notifyResult. The resetPending flag decides which
 * notice goes out: reset sends onReset when no reset was pending and onResetSkipped when one was,
 * then clears the flag.
 */
package com.telleria.circlehome.logic;

import app.wifi.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ComponentHost {
	private static final String TAG = "CB." + ComponentHost.class.getCanonicalName();

	private boolean resetPending = false;
	private String instanceName = null;

	private List<ResetCallback> callbacks = new ArrayList<>();
	private List<ComponentBase> components = new ArrayList<>();

	private ComponentHost() {}

	public ComponentHost(final String name) {
		this();
		instanceName = name;
	}

	private void notifyAllReset(final boolean reset) {
		int count = callbacks.size();
		if (count < 0) {
			LogUtil.debug(TAG, "notifyAllReset no callbacks");
			return;
		}

		// In both branches, callbacks are notified before components, each group in the order it
		// was added.
		if (reset) {
			for (ResetCallback c : callbacks) {
				c.onReset();
			}
			for (ComponentBase c : components) {
				c.onReset();
			}
		}
		else {
			for (ResetCallback c : callbacks) {
				c.onResetSkipped();
			}
			for (ComponentBase c : components) {
				c.onResetSkipped();
			}
		}
	}

	private void dispatchResult(SyncResult syncResult) {
		for (ComponentBase c : components) {
			c.onResult(syncResult);
		}
	}

	/**
	 * Clears the pending flag and notifies callbacks and components.
	 * @return whether a reset was pending before this call
	 */
	public boolean reset() {
		LogUtil.debug(TAG, "reset " + instanceName);
		// Example: after setResetPending(true), reset() sends onResetSkipped, clears the flag and
		// returns true; a second reset() then sends onReset and returns false.
		boolean uncontested = !resetPending;
		resetPending = false;
		if (uncontested){
			notifyAllReset(true);
		}
		else {
			notifyAllReset(false);
		}
		return !uncontested;
	}

	public void addCallback(ResetCallback r) {
		boolean added = callbacks.add(r);
		LogUtil.debug(TAG, "addCallback " + r.toString() + "? " + added);
	}

	public void removeCallback(ResetCallback r) {
        boolean removed = callbacks.remove(r);
        LogUtil.debug(TAG, "removeCallback " + r.toString() + "? " + removed);
    }

	public boolean isResetPending() {
		return resetPending;
	}

	/** The circuit breaker opens the host (not connected, until a reset) or closes it again. */
	public void setResetPending(boolean pending) {
		LogUtil.debug(TAG, "setResetPending " + instanceName + " " + pending);
		resetPending = pending;
	}

	public void addComponent(ComponentBase c) {
		LogUtil.debug(TAG, "addComponent " + c.toString());
		// The owner is set before the component joins the list, so it can reach its host before it
		// receives any result.
		c.setOwner(this);
		components.add(c);
	}

	public void notifyResult(SyncResult syncResult) {
		LogUtil.debug(TAG, "notify  " + instanceName + " " + syncResult);
		dispatchResult(syncResult);
	}
}
