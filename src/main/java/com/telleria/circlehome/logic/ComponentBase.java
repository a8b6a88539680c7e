/*
 * Component base: ComponentHost.addComponent sets owner, then the host forwards every SyncResult
 * and reset outcome to the component.
 */
package com.telleria.circlehome.logic;

public abstract class ComponentBase implements ResetCallback {

	protected ComponentHost owner = null;

	public void setOwner(ComponentHost owner) {
		this.owner = owner;
	}
	public abstract void onResult(SyncResult result);

}
