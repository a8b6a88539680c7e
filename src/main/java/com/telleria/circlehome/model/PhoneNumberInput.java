/*
 * Ties a phone number EditText to a flag ImageView and keeps the selected country's ISO code and
 * calling code in step with both. init stores the views and codes, then calls refreshFlag, which
 * sets the flag from the ISO code and attaches the listeners. Typing may switch the country
 * through CircleUiUtils.setPhoneCountryFlag, and a picker result arriving in onActivityResult sets
 * the country explicitly. getValidatedNumber reads the field, normalises and re-prefixes the
 * number, then checks it and shows a toast if it fails.
 */
package com.telleria.circlehome.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.support.CountryCodes;
import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.utils.Validation;

public class PhoneNumberInput {
	private EditText phoneField;
	public String getCallingCode() {
		return callingCode;
	}

	public String getCountryIso() {
		return countryIso;
	}

	private ImageView flagView;
	private String callingCode;
	private String countryIso;
	private Context context;
	
	/**
	 * The calling code in effect when it was last set; it is passed together with callingCode to
	 * replaceCountryPrefix.
	 */
	private String lastCode;
	
	public void refreshFlag() {
		// Both a null reference and the literal text "null" count as no country; in that case the
		// flag and codes are left as they were given.
		if (this.countryIso != null && !this.countryIso.equals("null")) {
			CountryCodes.CountryCode cCode = CountryCodes.parseCountryCode(this.countryIso);
			int countryResId = cCode.getFlagResId();
			// Builds the prefix from the number: a calling code of 44 becomes "+44".
			this.callingCode = "+".concat(Integer.toString(cCode.getCallingCode()));
			this.lastCode = this.callingCode;
			this.flagView.setImageResource(countryResId);
		} 
		
		attachListeners();
	}
	
	public void attachListeners() {
		this.phoneField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Lets the typed text pick the country; a null result keeps the current codes.
				CountryCodes.CountryCode newCode = CircleUiUtils.setPhoneCountryFlag(flagView, countryIso, s);
				if(newCode != null) {
					countryIso = newCode.getCountryIso();
					callingCode = "+".concat(Integer.toString(newCode.getCallingCode()));
					lastCode = callingCode;
				}
				
			}
		});
		
		this.phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
				 	// Moves the cursor to the end on focus so that typing continues after the
				 	// existing text.
				 	phoneField.setSelection(phoneField.length());		
				}
			}
		});
	}
	
	public boolean onActivityResult(String TAG, int requestCode, int resultCode,
			Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Only request code 50 with RESULT_OK is handled; anything else returns false so the
			// caller can handle it.
			switch(requestCode) {
			case 50:
				// Missing extras fall back to calling code 1 and the us flag drawable.
				int explicitCode = data.getIntExtra("com.telleria.circlehome.EXTRA_COUNTRYCALLINGCODE", 1);
				int explicitFlag = data.getIntExtra("com.telleria.circlehome.EXTRA_COUNTRYRESID", R.drawable.us); 
				this.countryIso = data.getStringExtra("com.telleria.circlehome.EXTRA_COUNTRYISO");
				Logger.logDebug(TAG,"Selected country. calling code="+explicitCode+", resId="+explicitFlag);
				this.flagView.setImageResource(explicitFlag);
				this.callingCode = "+".concat(Integer.toString(explicitCode));
				// Replaces the field text with the new prefix and a trailing space, such as "+44
				// ". The cursor move is posted to the view so that it runs after this handler
				// returns.
				this.phoneField.setText(this.callingCode + " ");
			 	phoneField.post(new Runnable(){
		    	    @Override
		    	    public void run() {
		    	        phoneField.setSelection(phoneField.length());
		    	    }
		    	});
			 	this.lastCode = this.callingCode;
				return true;
			default:
				break;
			}
		}
		return false;
	}

	public void init(Context context, String callingCode, String countryIso, EditText phoneField, ImageView flagView) {
		this.callingCode = callingCode;
		this.lastCode = this.callingCode;
		this.countryIso = countryIso;
		this.phoneField = phoneField;
		this.flagView = flagView;
		this.context = context;
		this.refreshFlag();
	}


	public String getValidatedNumber() {
		String number = this.phoneField.getText().toString();
		number = CircleUiUtils.normalizePhoneNumber(number, this.callingCode);
		number = CircleUiUtils.replaceCountryPrefix(number, this.callingCode,this.lastCode);
		// An invalid number shows a toast and returns null without changing countryIso.
		if (!Validation.isValidPhoneNumber(number)) {
			Toast.makeText(this.context, R.string.toast_entervalidphone, Toast.LENGTH_SHORT).show();
			return null;
		}
		
		// Falls back to "us" only after validation passes, so getCountryIso returns "us" from then
		// on.
		if (this.countryIso == null || this.countryIso.equals("null")) {
			this.countryIso = "us";
		}
		
		return number;
	}

	
}
