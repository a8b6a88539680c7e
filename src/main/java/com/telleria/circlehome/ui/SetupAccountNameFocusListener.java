/*
 * Hands the activity's nameLabel to FieldLabelFocusListener, which does all the focus handling.
 */
package com.telleria.circlehome.ui;

/** The name label follows the name field's focus. */
final class SetupAccountNameFocusListener extends FieldLabelFocusListener {
	SetupAccountNameFocusListener(GoSetupAccountActivity activity) {
		super(activity.nameLabel);
	}
}
