/*
 * Receives one of two outcomes each time ComponentHost.reset runs: onReset or onResetSkipped.
 */
package com.telleria.circlehome.logic;

public interface ResetCallback {

	public void onReset();
	public void onResetSkipped();
}
