package com.telleria.circlehome.model;

/**
 * A simple wrapper object for list header items.
 *
 */
public class CategoryListHeader extends CategoryInfo {

	public CategoryListHeader() {
	}
	
	public CategoryListHeader(int id, String name) {
		super(id, name);
	}
}
