/*
 * Passes the three chores step strings, in order, to the shared tutorial step list.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.R;

/** How the chores service works once a profile is connected. */
final class ChoresAdapter extends TutorialStepsAdapter {
	ChoresAdapter(ChoresActivity activity) {
		super(activity, R.string.chores_step1, R.string.chores_step2, R.string.chores_step3);
	}
}
