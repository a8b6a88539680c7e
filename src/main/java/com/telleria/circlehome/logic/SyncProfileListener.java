package com.telleria.circlehome.logic;

import app.support.Logger;
import com.telleria.circlehome.model.CircleProfile;

import java.io.Serializable;

/**
 * Listener abstract class for profile sync progress.
 * Each part of the profile reports when it has been synced; once all
 * parts are synced, onSyncComplete() is called. Use onSyncError() to
 * report a failure, which calls onSyncFailed().
 */
public abstract class SyncProfileListener implements Serializable {
    /**
     * The version id comes from the class name's hash, so it stays the same while the name does
     * and changes if the class is renamed or moved.
     */
    private static final long serialVersionUID = SyncProfileListener.class.getCanonicalName().hashCode();
	private static final String TAG = SyncProfileListener.class.getCanonicalName();
	
	private boolean complete = false;
	private boolean failed = false;
	private boolean categoryOffSwitches = false;
	private boolean platformSwitches = false;
	private boolean name = false;
	private boolean ageCategory = false;
	private boolean mode = false;
	private boolean gender = false;
	private boolean customSwitches = false;
	private boolean offTime = false;
	private boolean relatedDevices = false;
	private boolean photoDataLocal = false;
	private boolean photoDataRemote = false;
	private CircleProfile profile = null;
	private boolean timeLimits = false;
	private boolean timeLimitsToggle = false;
	private boolean timeLimitRewards = false;
	private boolean offTimeRewards = false;
	
	/**
	 * Fires onSyncComplete at most once, and only after all fifteen part flags are set and no
	 * error has been reported.
	 */
	private void checkSyncComplete() {
		// prevent from setting complete if the sync failed
		if (failed) {
			return;
		}
		if (!complete) {
			String missing = "";
			if (!name) missing += "name ";
			if (!photoDataLocal) missing += "photoDataLocal ";
			if (!photoDataRemote) missing += "photoDataRemote ";
			if (!relatedDevices) missing += "relatedDevices ";
			if (!ageCategory) missing += "ageCategory ";
			if (!mode) missing += "mode ";
			if (!gender) missing += "gender ";
			if (!customSwitches) missing += "customSwitches ";
			if (!platformSwitches) missing += "platformSwitches ";
			if (!offTime) missing += "offTime ";
			if (!categoryOffSwitches) missing += "categoryOffSwitches ";
			if (!timeLimitsToggle) missing += "timeLimitsToggle ";
			if (!timeLimits) missing += "timeLimits ";
			if (!timeLimitRewards) missing += "timeLimitRewards ";
			if (!offTimeRewards) missing += "offTimeRewards ";
			// if something missing then return (do not complete the sync procedure)
			if (missing.length() > 0) {
				Logger.logDebug(TAG, "Sync incomplete. Waiting for: " + missing);
				return;
			}
			// Complete is set before the callback, so later part reports cannot call
			// onSyncComplete a second time.
			complete = true;
			// the sync is complete so mark the profile not dirty
			if (profile != null) {
				// Clearing the dirty flag is skipped when no profile was set.
				profile.setDirtyFlag(false);
			}
			Logger.logDebug(TAG, "Sync complete.");
			onSyncComplete();
		}		
	}

	/**
	 * Sets the profile that is marked not dirty once the sync completes.
	 * @param p the synced profile
	 */
	public void setProfile(CircleProfile p) {
		profile = p;
	}
	
	/**
	 * Each xxxSynced method sets its flag and rechecks; calling one twice does no harm, since the
	 * flag is already true.
	 */
	public void ageCategorySynced() {
		this.ageCategory = true;
		checkSyncComplete();
	}
	
	/**
	 * Notification that category off switches sync completed.
	 */
	public void categoryOffSwitchesSynced() {
		this.categoryOffSwitches = true;
		checkSyncComplete();		
	}
	
	public void customSwitchesSynced() {
		this.customSwitches = true;
		checkSyncComplete();
	}
	
	public void genderSynced() {
		this.gender = true;
		checkSyncComplete();
	}
	
	public void modeSynced() {
		this.mode = true;
		checkSyncComplete();
	}

	public void nameSynced() {
		this.name = true;
		checkSyncComplete();
	}
	
	public void offTimeRewardsSynced() {
		this.offTimeRewards = true;
		checkSyncComplete();
	}
	
	public void offTimeSynced() {
		this.offTime = true;
		checkSyncComplete();
	}

	/**
	 * Notification of an error condition.
	 * It is not expected that this object continue 
	 * to be used after an error condition is set.
	 * @param e exception details
	 */
	public void onSyncError(String e) {
		// A null message is rejected before failed is set, so the listener's state stays
		// unchanged.
		if (e == null) {
			throw new IllegalArgumentException("Must provide non-null error");			
		}
		// Failed is set before the callback, so any part report made during onSyncFailed cannot
		// complete the sync.
		failed = true;
		onSyncFailed(e);
	}
	
	public void photoDataLocalSynced() {
		this.photoDataLocal = true;
		checkSyncComplete();
	}
	
	public void photoDataRemoteSynced() {
		this.photoDataRemote = true;
		checkSyncComplete();
	}

	// platform switches
	public void platformSwitchesSynced() {
		this.platformSwitches = true;
		checkSyncComplete();
	}
	
	public void relatedDevicesSynced() {
		this.relatedDevices = true;
		checkSyncComplete();
	}
	
	public void timeLimitRewardsSynced() {
		this.timeLimitRewards = true;
		checkSyncComplete();
	}
	
	public void timeLimitsSynced() {
		this.timeLimits = true;
		checkSyncComplete();
	}
	
	public void timeLimitsToggleSynced() {
		this.timeLimitsToggle = true;
		checkSyncComplete();
	}
	
	/**
	 * Called once every part of the profile has been synced.
	 */
	abstract public void onSyncComplete();
	/**
	 * Called when the sync fails.
	 * @param msg error details
	 */
	abstract public void onSyncFailed(String msg);
}
