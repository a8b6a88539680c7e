/*
 * All behaviour comes from CountryPickerClickListener, bound to the phone setup activity.
 */
package com.telleria.circlehome.ui;

/** The country button of the phone screen. */
final class SetupPhoneCountryClickListener extends CountryPickerClickListener {
	SetupPhoneCountryClickListener(GoSetupPhoneActivity activity) {
		super(activity);
	}
}
