/*
 * Passes the three assistant step strings, in order, to the shared tutorial step list.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.R;

/** How to link the voice assistant. */
final class AssistantTutorialAdapter extends TutorialStepsAdapter {
	AssistantTutorialAdapter(AssistantActivity activity) {
		super(activity, R.string.assistant_step1, R.string.assistant_step2, R.string.assistant_step3);
	}
}
