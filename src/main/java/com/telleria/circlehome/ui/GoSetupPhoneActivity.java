/*
 * Phone number step of setup. PhoneNumberInput links the phone field, the flag image and a calling
 * code, starting from "+1" and the cached admin account's country code. The field is filled with
 * that code plus any stored phone and, when permission allows, with the device's own line number.
 * The country row and send-code button get listeners built with this activity, and results of the
 * activities started from this screen are handed to phoneHelper. goToSignIn, setInputsEnabled and
 * refreshOnUiThread are open to other classes, and back returns to GoSetupAccountActivity.
 */
package com.telleria.circlehome.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.AdminAccountInfo;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.PhoneNumberInput;
import app.support.CountryCodes;
import app.support.CountryCodes.CountryCode;
import app.support.Logger;
import com.telleria.circlehome.utils.Validation;

import java.util.Locale;

public class GoSetupPhoneActivity extends BaseFragmentActivity {

    SyncLoadingFragment phoneFragment;
    private Button sendCodeButton;
    private ImageView flagView;
    private EditText phoneField;
    FragmentAsyncTask phoneStateManager;
    String defaultCallingCode;
    PhoneNumberInput phoneHelper;
    private LinearLayout countryLayout;
    
    String countryName;
    
    static final String TAG = GoSetupPhoneActivity.class.getCanonicalName();
    

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), GoSetupAccountActivity.class);
        startActivity(intent);
        finish();	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setupgophone);
		
		// The cached admin account is read straight from the CacheMediator singleton and must be
		// non-null, because its country code and phone are read below.
		AdminAccountInfo accountInfo = CacheMediator.getInstance().sAdminAccountInfo;
		
		phoneHelper = new PhoneNumberInput();
		
		hasBeenSetupPreviously = false;
		
    	sendCodeButton = (Button)findViewById(R.id.btnSendCode);
    	flagView = (ImageView)findViewById(R.id.imgCountryFlag);
    	phoneField = (EditText)findViewById(R.id.etPhoneNumber);
    	countryLayout = (LinearLayout)findViewById(R.id.llcountryButton);
    	phoneHelper.init(getApplicationContext(), "+1", accountInfo.countryCode, phoneField, flagView);
    	// init must run first, since the default calling code is read from the helper afterwards.
    	defaultCallingCode = phoneHelper.getCallingCode();
    	// If the helper returns "+1" and the stored phone is 1234567, the field reads "+1
    	// 1234567"; with no stored phone it reads "+1 ", ready for typing.
    	if(accountInfo.phone != null) {
    		phoneField.setText(defaultCallingCode+" "+accountInfo.phone);
    	} else {
    		phoneField.setText(defaultCallingCode+" ");
    	}
    	
    	//listen to country button click
		countryLayout.setOnClickListener(new SetupPhoneCountryClickListener(this));
		
		// Runs after the default text is set, so a valid line number replaces it.
		if(hasPhonePermission()) {
			prefillPhoneNumber();
		}
    	
		//listen to send code button click
		sendCodeButton.setOnClickListener(new SetupPhoneSendCodeClickListener(this, accountInfo));
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.logDebug(TAG, String.format("onActivityResult requestCode %s, resultCode %s, intent data %s", requestCode, resultCode, intent));
        phoneHelper.onActivityResult(TAG, requestCode, resultCode, intent);
    }
	
	final void goToSignIn() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), GoSignInActivity.class);
        startActivity(intent);
        finish();
	}
    
	public void setInputsEnabled(boolean condition) {
		sendCodeButton.setEnabled(condition);
		flagView.setEnabled(condition);
		phoneField.setEnabled(condition);
	}

	/**
	 * Returns true when the app does not require the phone permission; otherwise it returns true
	 * only once READ_PHONE_STATE is granted.
	 */
	private boolean hasPhonePermission() { 
    	Context context = getApplicationContext();
    	boolean hasPermission = true;
   		if (CircleHomeApplication.requiresPhonePermission) {
   			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
   				Logger.logDebug(TAG, "checkPermission currently not granted");
   				hasPermission = false;
   			} else {
   				Logger.logDebug(TAG, "checkPermission currently granted");
   			}
   		} 
   		return hasPermission;
    }
	
	private void prefillPhoneNumber() {  
		String phoneNumberStr;
		Context context = getApplicationContext();
		TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			phoneNumberStr = tMgr.getLine1Number();
		} catch (SecurityException e) {  
			Logger.logDebug(TAG, e.getMessage());
			return;
		}
	    // Lowercasing with Locale.US keeps the ISO code stable under locales with other case
	    // rules, such as Turkish.
	    String countryIso = tMgr.getSimCountryIso().toLowerCase(Locale.US);
	    // An empty ISO code, an unknown country or a negative calling code each end the prefill
	    // with the default text kept.
	    if (countryIso.equalsIgnoreCase("")) {
	    	Logger.logDebug(TAG, "updatePhoneNumber countryIso empty");
	    	return;
	    }
	    CountryCode countryInfo = CountryCodes.lookup(countryIso);
	    if (countryInfo == null) {
	    	Logger.logDebug(TAG, "updatePhoneNumber countryInfo null");
	    	return;
	    }
	    Integer callingCodeInt = countryInfo.getCallingCode();
	    if (callingCodeInt < 0) {
	    	Logger.logDebug(TAG, "updatePhoneNumber calling code invalid"+callingCodeInt);
	    	return;
	    }
	    String callingCodeStr = Integer.toString(callingCodeInt);

	    countryInfo.getFlagResId();
	    Logger.logDebug(TAG, "updatePhoneNumber phoneNumber "+phoneNumberStr+", callingCodeStr: "+callingCodeStr);
	    // Only a number that passes validation replaces the whole field; the looked-up calling
	    // code is only logged.
	    if(Validation.isValidPhoneNumber(phoneNumberStr)) {
    		phoneField.setText(phoneNumberStr);	    		
    	} else {
    		Logger.logDebug(TAG, "updatePhoneNumber Invalid phone number");	    		
    	}
	}
	
	final void refreshOnUiThread() {
    	runOnUiThread(new SetupPhoneRefreshTask(this));
	}
	
}
