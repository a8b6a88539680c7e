/*
 * Opens the privacy policy link through UriClickListener, given the uri_privacypolicy string
 * resource.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.R;

/** The privacy policy link. */
final class SetupAccountPrivacyClickListener extends UriClickListener {
	SetupAccountPrivacyClickListener(GoSetupAccountActivity activity) {
		super(activity, R.string.uri_privacypolicy);
	}
}
