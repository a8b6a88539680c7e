/*
 * Click listener that, on each click, reads a string resource from the activity, parses it as a
 * URI and starts an ACTION_VIEW activity for it.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** Opens a document's address (a string resource) in the browser. */
class UriClickListener implements View.OnClickListener {
	private final Activity activity;
	private final int uriRes;

	UriClickListener(Activity activity, int uriRes) {
		this.activity = activity;
		this.uriRes = uriRes;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(uriRes)));
		activity.startActivity(intent);
	}
}
