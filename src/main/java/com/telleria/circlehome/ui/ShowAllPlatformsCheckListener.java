package com.telleria.circlehome.ui;

/** Test option: list every platform, not only the usual ones ("showAllPlatforms"). */
final class ShowAllPlatformsCheckListener extends SettingCheckListener {
	ShowAllPlatformsCheckListener(TestOptionsActivity activity) {
		super(activity, "showAllPlatforms");
	}
}
