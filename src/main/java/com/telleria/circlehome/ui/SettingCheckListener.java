/*
 * Writes a check box's state to CacheDatabase as soon as it changes, under the key given at
 * construction.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.widget.CompoundButton;

import com.telleria.circlehome.model.CacheDatabase;

/** Stores a check box's state under a config key: "true", or no value when unchecked. */
class SettingCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final Context context;
	private final String key;

	SettingCheckListener(Context context, String key) {
		// Only the application context is kept, so the listener holds no Activity.
		this.context = context.getApplicationContext();
		this.key = key;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecked removes the key: some readers take any stored value as on.
		if (isChecked) {
			CacheDatabase.storeValue(context, key, "true");
		} else {
			CacheDatabase.deleteValue(context, key);
		}
	}
}
