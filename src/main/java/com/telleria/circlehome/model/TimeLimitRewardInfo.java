/*
 * Serializable holder for a time extension granted to one category on one date, kept as plain
 * fields with getters and setters and no validation.
 */
package com.telleria.circlehome.model;

import java.io.Serializable;

public class TimeLimitRewardInfo implements Serializable {

	String mCategoryId;
	int mExtension;
	String mDate;

	/**
	 * Defaults are category "-1", extension 0 and date "0".
	 */
	public TimeLimitRewardInfo() {
		mCategoryId = "-1";
		mExtension = 0;
		mDate = "0";
	}

	public TimeLimitRewardInfo(String categoryId, int extension, String date) {
		mCategoryId = categoryId;
		mExtension = extension;
		mDate = date;
	}

	public String getCategoryId() {
		return mCategoryId;
	}

	public String getDate() {
		return mDate;
	}

	public int getExtension() {
		return mExtension;
	}

	public void setCategoryId(String categoryId) {
		mCategoryId = categoryId;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public void setExtension(int extension) {
		mExtension = extension;
	}

	@Override
	public String toString() {
		// The output begins with a comma separator and has no class name.
		return ", catId: " + mCategoryId + ", extension: " + mExtension + ", date: " + mDate;
	}

}
