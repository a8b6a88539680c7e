/*
 * Opens ConnectionWebViewActivity on the web address held in a string resource given at
 * construction.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** Opens a service's own settings page in ConnectionWebViewActivity. */
class ConnectionManageClickListener implements View.OnClickListener {
	private final Activity activity;
	private final int urlRes;

	ConnectionManageClickListener(Activity activity, int urlRes) {
		this.activity = activity;
		this.urlRes = urlRes;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), ConnectionWebViewActivity.class);
		// The resource id is resolved to text only at click time and sent under
		// EXTRA_CONNECTIONURL.
		intent.putExtra("com.telleria.circlehome.EXTRA_CONNECTIONURL", activity.getString(urlRes));
		activity.startActivity(intent);
	}
}
