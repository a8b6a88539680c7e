/*
 * Opens the licence agreement through UriClickListener, given the uri_licenseagreement string
 * resource of the app.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.R;

/** The terms (licence agreement) link. */
final class SetupAccountTermsClickListener extends UriClickListener {
	SetupAccountTermsClickListener(GoSetupAccountActivity activity) {
		super(activity, R.string.uri_licenseagreement);
	}
}
