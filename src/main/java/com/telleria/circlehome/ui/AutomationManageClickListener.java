/*
 * Reuses the shared manage-click behaviour, pointing it at the address in the
 * uri_automation_manage string.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.R;

/** "Manage" on the automation screen: its settings page. */
final class AutomationManageClickListener extends ConnectionManageClickListener {
	AutomationManageClickListener(AutomationActivity activity) {
		super(activity, R.string.uri_automation_manage);
	}
}
