/*
 * Reuses CountryPickerClickListener unchanged, binding it to the sign-in screen.
 */
package com.telleria.circlehome.ui;

/** The country button of the sign-in screen. */
final class CountryButtonClickListener extends CountryPickerClickListener {
	CountryButtonClickListener(GoSignInActivity activity) {
		super(activity);
	}
}
