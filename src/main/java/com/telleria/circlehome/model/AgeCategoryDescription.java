/*
 * Adds one description string to CategoryInfo; it stays null until setDescription is called.
 */
package com.telleria.circlehome.model;

/**
 * A filter-list row that describes the profile's age category (filter level).
 */
public class AgeCategoryDescription extends CategoryInfo {
	/**
	 * Hash of the class name, so it changes only if the class is renamed or moved.
	 */
	private static final long serialVersionUID = AgeCategoryDescription.class.getCanonicalName().hashCode();

	private String description;

	public AgeCategoryDescription() {
		super();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
