/*
 * Keeps one service id and the list of pid strings connected to it, and treats pids that differ
 * only in case as the same entry. connectPid adds a pid only when no entry matches it ignoring
 * case, and disconnectPid removes the first entry that matches.
 */
package com.telleria.circlehome.model;

import app.support.Logger;

import java.io.Serializable;
import java.util.ArrayList;

public class ConnectionInfo implements Serializable {
	private static final long serialVersionUID = ConnectionInfo.class.getCanonicalName().hashCode();
	private static final String TAG = ConnectionInfo.class.getCanonicalName();
	
	private String mServiceId;
	private ArrayList<String> mConnectedPids = new ArrayList<String>();
	
	/**
	 * A null pid matches no stored entry, so it is appended.
	 */
	public void connectPid(final String pid) {
		boolean alreadyExists = false;
		for (String connectedPid : getConnectedPids()) {
			if (connectedPid.equalsIgnoreCase(pid)) {
				Logger.logDebug(TAG, "connectPid already connected for pid: " + pid);
				alreadyExists = true;
				break;
			}
		}
		if (!alreadyExists) {
			getConnectedPids().add(pid);
			Logger.logDebug(TAG, "connectPid added pid: " + pid);
		}
	}
	
	/**
	 * Returning right after the removal stops the for-each loop from continuing over a changed
	 * list, which would throw ConcurrentModificationException.
	 */
	public boolean disconnectPid(final String pid) {
		for (String connectedPid : getConnectedPids()) {
			if (pid.equalsIgnoreCase(connectedPid)) {
				// Removes the stored entry that matched ignoring case.
				mConnectedPids.remove(connectedPid);
				return true;
			}
		}
		return false;
	}

	/**
	 * Never returns null. Creates a new array list
	 * if the list is missing.
	 */
	public ArrayList<String> getConnectedPids() {
		if (mConnectedPids == null) mConnectedPids = new ArrayList<String>();
		return mConnectedPids;
	}

	public String getServiceId() {
		return mServiceId;
	}

	/**
	 * Keeps the caller's list itself; a null list is replaced by an empty one on the next
	 * getConnectedPids call.
	 */
	public void setConnectedPids(ArrayList<String> connectedPids) {
		this.mConnectedPids = connectedPids;
	}

	public void setServiceId(String serviceId) {
		this.mServiceId = serviceId;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("ServiceId: ");
		result.append(getServiceId() + "\n");
		result.append("ConnectedPids: ");
		for (String connected : mConnectedPids) {
			result.append(connected + ", ");
		}
		return result.toString();
	}
}
