/*
 * Holds a description text beside the id and name kept by CategoryInfo; the text is set once in
 * the constructor and only read afterwards.
 */
package com.telleria.circlehome.model;

/**
 * A filter-list row that shows the description of the category or platform with the same id.
 */
public class CategoryDescription extends CategoryInfo {
	private static final long serialVersionUID = CategoryDescription.class.getCanonicalName().hashCode();

	private String description;

	public CategoryDescription(int id, String name, String description) {
		super(id, name);
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
