/*
 * Hands the activity's emailLabel to FieldLabelFocusListener, which does all the focus handling.
 */
package com.telleria.circlehome.ui;

/** The email label follows the email field's focus. */
final class SetupAccountEmailFocusListener extends FieldLabelFocusListener {
	SetupAccountEmailFocusListener(GoSetupAccountActivity activity) {
		super(activity.emailLabel);
	}
}
