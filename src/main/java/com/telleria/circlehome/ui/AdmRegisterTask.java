/*
 * send hands the name, email and phone of the account details captured at construction to
 * AdmApi.register, together with the listener it is given; the surrounding request handling comes
 * from CloudCallTask.
 */
package com.telleria.circlehome.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.AdminAccountInfo;
import com.telleria.circlehome.net.AdmApi;

/** Registers the admin's phone with the account service, which texts a passcode to it. */
abstract class AdmRegisterTask extends CloudCallTask {
	private final AdminAccountInfo info;

	AdmRegisterTask(Context context, Fragment fragment, AdminAccountInfo info) {
		super(context, fragment);
		this.info = info;
	}

	@Override
	protected void send(Context context, RetryableCommand listener) {
		// The fields are read when send runs, so they are taken from the info object as it is at
		// that moment.
		AdmApi.register(context, info.name, info.email, info.phone, listener);
	}
}
