/*
 * Works as a screen with no interaction: on creation it forwards a crash stored under the
 * "crashOccurred" key to Crashlytics and closes itself at once. sendReport reads the stored Base64
 * text, decodes it through a Base64InputStream into an ObjectInputStream, and expects a Throwable.
 * When decoding succeeds, the Throwable is recorded and the key is deleted. When decoding fails,
 * the key is also deleted, so a broken entry is not retried on later launches. A null or blank
 * value leaves the key untouched and reports nothing. The remaining lifecycle overrides only call
 * the superclass.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Base64InputStream;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import app.support.Logger;

public class ConfirmCrashReportActivity extends FadeTransitionActivity {
	private static final String logTag = ConfirmCrashReportActivity.class.getCanonicalName();

	// *************** ACTIVITY LIFECYCLE ****************	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug(logTag, "ConfirmCrashReportActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmcrashreport);

		boolean checkingAlwaysSend = true;
		Logger.logDebug(logTag, "ConfirmCrashReportActivity checkingAlwaysSend " + checkingAlwaysSend);

		// The report is sent synchronously on the UI thread before finish, so the activity closes
		// right after its first creation.
		sendReport();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logDebug(logTag, "onActivityResult data=" + data + ",reqCode=" + requestCode + ",resultCode=" + resultCode);
	}

	private void sendReport() {
		Logger.logDebug(logTag, "ConfirmCrashReportActivity sendReport");
		String b64Str = CacheDatabase.getValue(this.getApplicationContext(), "crashOccurred");
		boolean sentCrashReport = false;
		Throwable throwable = null;
		if(b64Str == null) {
			Logger.logDebug(logTag, "Skipping deserialization null b64 string");
		} else if(b64Str.trim().isEmpty()) {
			Logger.logDebug(logTag, "Skipping deserialization empty b64 string");
		} else {
			// The stored text is turned into bytes with the default charset, which keeps ASCII
			// Base64 intact. The DEFAULT flag accepts the line breaks that serializeToBase64
			// produces.
			ByteArrayInputStream bais = new ByteArrayInputStream(b64Str.getBytes());
			Base64InputStream base64In = new Base64InputStream(bais,Base64.DEFAULT);
			ObjectInputStream ois = null;
			try {
				try {
					// NOTE: we're looking for a throwable here!
					ois = new ObjectInputStream(base64In);
					// If the stored object is not a Throwable, the cast throws ClassCastException,
					// which the catch below handles like any other decoding failure.
					throwable = (Throwable) ois.readObject();
				} catch (Exception e) {
					// Drop the stored crash when it cannot be decoded.
					CacheDatabase.deleteValue(this.getApplicationContext(), "crashOccurred");
					Logger.logWarnThrowable(logTag, "error decoding serializable throwable", e);
				} finally {
					// Closes the outer stream first. ois stays null when the ObjectInputStream
					// constructor failed on a bad header.
					bais.close();
					base64In.close();
					if(ois != null) {
						ois.close();
					}
				}
			} catch (IOException e) {
				Logger.logWarnThrowable(logTag, "sendReport IOException" , e);
			} catch (Exception e) {
				Logger.logWarnThrowable(logTag, "sendReport Exception" , e);
			}
			// Set only after a successful decode, so the Crashlytics call below never receives a
			// null throwable.
			if(throwable != null) {
				sentCrashReport = true;
			}
		}	
		if(sentCrashReport) {
			Logger.logDebug(logTag, "About to log exception with crashlytics");
			FirebaseCrashlytics.getInstance().recordException(throwable);
			Logger.logDebug(logTag, "Crashlytics.logException(lastException);");
			Logger.logDebug(logTag, "Clearing crash occurred flag");
			// Cleared after recording, so the same crash is not sent again the next time this
			// screen opens.
			CacheDatabase.deleteValue(this.getApplicationContext(), "crashOccurred");
		}
	}

}
