/*
 * Binds SettingCheckListener to the "debugLoadTime" key on the test options screen.
 */
package com.telleria.circlehome.ui;

/** Test option: report load times ("debugLoadTime"). */
final class DebugLoadTimeCheckListener extends SettingCheckListener {
	DebugLoadTimeCheckListener(TestOptionsActivity activity) {
		super(activity, "debugLoadTime");
	}
}
