package com.telleria.circlehome.ui;

import android.content.Context;
import android.widget.CompoundButton;

import com.telleria.circlehome.model.CacheDatabase;

/** Stores a check box's state as "true"/"false" under a config key. */
class SettingCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final Context context;
	private final String key;

	SettingCheckListener(Context context, String key) {
		this.context = context.getApplicationContext();
		this.key = key;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		CacheDatabase.storeValue(context, key, String.valueOf(isChecked));
	}
}
