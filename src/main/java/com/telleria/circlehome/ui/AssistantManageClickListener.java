/*
 * Reuses the shared manage-click behaviour, pointing it at the address in the uri_assistant_manage
 * string.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.R;

/** "Manage" on the voice assistant screen: its settings page. */
final class AssistantManageClickListener extends ConnectionManageClickListener {
	AssistantManageClickListener(AssistantActivity activity) {
		super(activity, R.string.uri_assistant_manage);
	}
}
