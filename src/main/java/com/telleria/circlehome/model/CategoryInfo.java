/*
 * Serializable holder for one category entry: an id, a name, a parent category id, a time-limit
 * id, a website and a view type. Each int field starts at -1 and each string field starts as null
 * until set. The VIEWTYPE constants are the values 0 to 6 used for the view type, and
 * VIEWTYPE_COUNT gives how many there are.
 */
package com.telleria.circlehome.model;

import java.io.Serializable;

public class CategoryInfo implements Serializable {
	/**
	 * Taken from the hash of the canonical class name, so renaming or moving the class makes older
	 * serialized copies unreadable.
	 */
	private static final long serialVersionUID = CategoryInfo.class.getCanonicalName().hashCode();
	protected String mTimeLimitId = null;
	/**
	 * -1 marks an id that has not been set.
	 */
	protected int mId = -1;
	protected String mName;
	protected int mViewType = -1;
	protected int mParentCategoryId = -1;
	protected String mWebsite;

	public static final int VIEWTYPE_FILTERLISTHEADER = 0;
	public static final int VIEWTYPE_FILTERPLATFORM = 1;
	public static final int VIEWTYPE_FILTERCATEGORY = 2;
	public static final int VIEWTYPE_AGECATEGORYDESCRIPTIONBLUE = 3;
	public static final int VIEWTYPE_FILTERCATEGORYDESCRIPTION = 4;
	public static final int VIEWTYPE_FILTERLEVELS = 5;
	public static final int VIEWTYPE_AGECATEGORYDESCRIPTIONWHITE = 6;

	/**
	 * Equals the number of VIEWTYPE values, 0 through 6, and must be raised when a new one is
	 * added.
	 */
	public static final int VIEWTYPE_COUNT = 7;
	
	public CategoryInfo() {
	}
	
	public CategoryInfo(int id, String name) {
		this();
		this.mId = id;
		this.mName = name;
	}
	
	public int getId() {
		return this.mId;
	}
	
	public String getName() {
		return this.mName;
	}
	
	public int getParentCatId() {
		return this.mParentCategoryId;
	}

	public String getTimeLimitId() {
		return mTimeLimitId;
	}
	
	public int getViewType() {
		return this.mViewType;
	}
	
	public String getWebsite() {
		return mWebsite;
	}
	
	public void setId(int id) {
		this.mId = id;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public void setParentCatId(int parentCatId) {
		this.mParentCategoryId = parentCatId;
	}

	public void setTimeLimitId(String timeLimitId) {
		mTimeLimitId = timeLimitId;
	}
	
	public void setViewType(int viewType) {
		this.mViewType = viewType;
	}

	public void setWebsite(String website) {
		mWebsite = website;
	}
}
