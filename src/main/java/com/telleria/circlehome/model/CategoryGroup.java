/*
 * Holds one category group: its CategoryInfo, an integer type and a list of CategoryItems, each of
 * which pairs a name and an integer code with a label built from that code.
 */
package com.telleria.circlehome.model;

import android.content.Context;

import com.telleria.circlehome.ui.CircleUiUtils;

import java.util.ArrayList;

public class CategoryGroup {
	private CategoryInfo info;
	private int type;
	private ArrayList<CategoryItem> items;
	
	public  CategoryGroup() {
		info = null;
		type = 0;
		items = null;
	}
	
	public CategoryInfo getInfo() {
		return info;
	}
	
	public ArrayList<CategoryItem> getItems() {
		return items;
	}
	
	public int getType() {
		return type;
	}
	
	public CategoryGroup(CategoryInfo info, int type, ArrayList<CategoryItem> items) {
		this.info = info;
		this.type = type;
		this.items = items;
	}
	
	public static class CategoryItem {
		private String name;
		private String label;
		private int code;
		
		private CategoryItem() {
			name = null;
			label = null;
			code = 0;
		}
		
		/**
		 * Derives the label from the code with CircleUiUtils.formatItemTimeUpper, using the
		 * context; no getter exposes the label.
		 */
		public CategoryItem(String name, int code, Context context) {
			this();
			this.name = name;
			this.label = CircleUiUtils.formatItemTimeUpper(code, context);
			this.code = code;
		}

		public String getName() {
			return name;
		}
		
		public int getCode() {
			return code;
		}
	}

}
