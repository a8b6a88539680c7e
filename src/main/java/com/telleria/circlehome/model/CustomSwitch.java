/*
 * Pairs a site string with a toggle string, and checks the toggle against "On", "Off" and
 * "Unmanaged" ignoring case.
 */
package com.telleria.circlehome.model;

import java.io.Serializable;

public class CustomSwitch implements Serializable {
	private static final String TAG = CustomSwitch.class.getCanonicalName();

	String mSite = null;
	String mToggle = null;

	/**
	 * Only reachable from inside the class, where the public constructor calls it first.
	 */
	@SuppressWarnings("unused")
	private CustomSwitch() {
	}

	public CustomSwitch(String site, String toggle) {
		this();
		mSite = site;
		mToggle = toggle;
	}

	public String getSite() {
		return mSite;
	}

	public String getToggle() {
		return mToggle;
	}

	/**
	 * The toggle must be set, since it is read here without a null check.
	 */
	public boolean isOff() {
		return mToggle.equalsIgnoreCase("Off");
	}

	public boolean isOn() {
		return mToggle.equalsIgnoreCase("On");
	}

	public boolean isUnmanaged() {
		return mToggle.equalsIgnoreCase("Unmanaged");
	}

	public void setSite(String site) {
		this.mSite = site;
	}

	public void setToggle(String toggle) {
		this.mToggle = toggle;
	}

}
