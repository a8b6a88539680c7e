/*
 * Immutable holder of a header's resource ids and icon width, set once through the seven-argument
 * constructor and read through public final fields.
 */
package com.telleria.circlehome.ui;

import android.content.Context;

/**
 * What a tutorial-style screen shows in its header: short and long description, action label,
 * icon (with its width in dp, or -1 for the icon's own size) and the status bar colour.
 */
public class HeaderConfig {
	/**
	 * Kept for the holder's whole life, so a holder that outlives its screen also keeps that
	 * context alive.
	 */
	public final Context context;
	public final int shortDescRes;
	public final int longDescRes;
	public final int actionLabelRes;
	public final int iconRes;
	public final int iconWidth;
	public final int statusBarColorRes;

	public HeaderConfig(Context context, int shortDescRes, int longDescRes, int actionLabelRes,
			int iconRes, int iconWidth, int statusBarColorRes) {
		this.context = context;
		this.shortDescRes = shortDescRes;
		this.longDescRes = longDescRes;
		this.actionLabelRes = actionLabelRes;
		this.iconRes = iconRes;
		this.iconWidth = iconWidth;
		this.statusBarColorRes = statusBarColorRes;
	}
}
