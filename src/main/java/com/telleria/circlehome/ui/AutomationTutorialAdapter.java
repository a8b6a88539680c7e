/*
 * Passes the three automation step strings, in order, to the shared tutorial step list.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.R;

/** How to link the automation service. */
final class AutomationTutorialAdapter extends TutorialStepsAdapter {
	AutomationTutorialAdapter(AutomationActivity activity) {
		super(activity, R.string.automation_step1, R.string.automation_step2, R.string.automation_step3);
	}
}
