/*
 * Lets a parent regain access by entering a four-digit passcode. onResume picks the help text and
 * action link from a boolean intent extra: the SMS variant asks SyncUIActivity to resend the
 * passcode (request 12), and the admin variant opens SendPasscodeActivity. Typing a fourth
 * character or pressing done runs submitPasscode, which sends the code to SyncUIActivity as
 * request 14. onActivityResult then either clears the field for another try, or caches the current
 * SSID and moves on to HomeActivity. Back always returns to PrepNewAdminActivity.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.HomeActivity;
import com.telleria.circlehome.ui.NoLimitActivity;
import com.telleria.circlehome.ui.SyncUIActivity;
import com.telleria.circlehome.utils.Validation;

import static app.support.Logger.logDebug;

/**
 * Reauthorize the parent.
 * Show how to reauthorize (SMS, or ask current admin), and allow text entry to launch
 * passcode authorization flow.
 * On success:
 *  -- Return to Home screen
 */
public class ReauthorizeActivity extends NoLimitActivity {
	private final static String TAG=ReauthorizeActivity.class.getCanonicalName();

	private TextView instructionsText;
	private EditText passcodeField;
	private TextView actionText;

	/**
	 * Admin variant: the action link opens SendPasscodeActivity without waiting for a result.
	 */
	private void showAdminInstructions() {
        instructionsText.setText(R.string.passcodeinstructions_app);
        actionText.setText(R.string.imtheonlyadmin);
        actionText.setOnClickListener(new View.OnClickListener() {
 			@Override
			public void onClick(View v) {
				// Take the user to SendPasscodeActivity here
 	         	Intent reDirect = new Intent();
	        	reDirect.setClass(getApplicationContext(), SendPasscodeActivity.class);
	        	startActivity(reDirect);
			}
        });
	}

	/**
	 * Request type and request code are both 12, so onActivityResult can tell a resend apart from
	 * a verification.
	 */
	private void showSmsInstructions() {
        instructionsText.setText(R.string.passcodeinstructions_sms);
        actionText.setText(R.string.resendpasscode);
        actionText.setOnClickListener(new View.OnClickListener() {
 			@Override
			public void onClick(View v) {
	            Intent it = new Intent();
				it.setClass(ReauthorizeActivity.this, SyncUIActivity.class);
				it.putExtra("com.telleria.circlehome.EXTRA_SYNCUIREQUEST", 12);
				it.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
				startActivityForResult(it, 12);
			}
        });
	}

	/**
	 * Hides the keyboard before checking. Invalid input only shows a toast and does not launch the
	 * sync screen.
	 */
	private void submitPasscode() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passcodeField.getWindowToken(),0);
        passcodeField.requestLayout();
        // Surrounding whitespace is trimmed before validation, so only the inner text is checked.
        final String passcode = passcodeField.getText().toString().trim();
        if (!Validation.isFourDigitCode(passcode)) {
        	Toast.makeText(this, R.string.toast_entervalidpasscode, Toast.LENGTH_SHORT).show();
        	return;
        }
        final Intent it = new Intent();
        it.setClass(this, SyncUIActivity.class);
        it.putExtra("com.telleria.circlehome.EXTRA_SYNCUIREQUEST", 14);
        it.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        it.putExtra("com.telleria.circlehome.EXTRA_PASSCODE", passcode);
        startActivityForResult(it, 14);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
		final Context c = getApplicationContext();

		if (requestCode == 14)
		{
			// Only RESULT_CANCELED counts as failure; any other result code takes the success path
			// below.
			if (resultCode == RESULT_CANCELED)
			{
	            // Clearing the field fires onTextChanged with length 0, which does not submit
	            // again.
	            passcodeField.setText(R.string.empty);
	            passcodeField.requestFocus();
	            CircleUiUtils.showSoftKeyboard(this, passcodeField);

	        	Toast.makeText(this, R.string.toast_failedtoverifypasscode, Toast.LENGTH_SHORT).show();
	        	return;
			}

			// Prepare to jump to home
			CacheDatabase.storeValue(c, "pairedSSID", NetworkUtils.getCurrentSsid(c));
            // On success, the SSID cached just above records the network active at that moment.
            // Home is started, RESULT_OK is set for any caller, and this screen finishes.
            final Intent reDirect = new Intent();
			reDirect.setClass(c, HomeActivity.class);
            reDirect.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
            startActivity(reDirect);
			setResult(RESULT_OK);
			finish();
			// Called right after finish, so the fade applies to leaving this screen.
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		}
		else if (requestCode == 12) {
			// A resend result only produces a toast; the passcode field is left as it is.
			if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.toast_failedtosendpasscode,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.toast_passcodesent,
                        Toast.LENGTH_SHORT).show();
            }
		}
	}
	
	/**
	 * super is not called, so back never simply closes this screen. CLEAR_TOP removes activities
	 * above an existing PrepNewAdminActivity.
	 */
	@Override
	public void onBackPressed() {
		// Force back to the start of the flow
        final Intent reDirect = new Intent();
        final Context c = getApplicationContext(); 
        reDirect.setClass(c, PrepNewAdminActivity.class);
        reDirect.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(reDirect);
	}
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_reauthorize);
        instructionsText = (TextView)findViewById(R.id.txtMsg);
        passcodeField = (EditText)findViewById(R.id.etEnterPasscode);
        actionText = (TextView)findViewById(R.id.txtAction);
        
        // A tap clears the field only while it still holds exactly the passcode placeholder
        // string.
        passcodeField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	            // clear the placeholder passcode text when tapped
	            String passcode = ReauthorizeActivity.this.getString(R.string.passcode);
	            if (passcode == null) {
	                return;
	            }
	            final String passcodeInfo = passcodeField.getText().toString().trim();
	            if (passcode.equals(passcodeInfo)) {
	                passcodeField.setText(R.string.empty);
	            }
            }
        });

        // Only the done action submits. Other actions return false and are left to default
        // handling.
        passcodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textview, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPasscode();
                    handled = true;
                }
                return handled;
            }
        });

        passcodeField.addTextChangedListener(new TextWatcher() {

        @Override
        public void afterTextChanged(Editable theWatchedText) {
        	logDebug(TAG, "afterTextChanged");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	logDebug(TAG, "beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
 	        	logDebug(TAG, "onTextChanged");
	        	// Fires on every edit, so submission happens whenever the trimmed text becomes
	        	// exactly four characters, including when a fifth character is deleted.
	        	final String enteredPasscode = passcodeField.getText().toString().trim();
	        	if (enteredPasscode.length() == 4) {
	        		// auto-submit code on entering 4th digit
	        		submitPasscode();
	    		}
        }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Read in onResume, so the instructions and the action handler are set again each time the
        // screen returns to the front.
        final boolean bHandleEPV = this.getIntent().getBooleanExtra("com.telleria.circlehome.EXTRA_MESSAGE", false);
        if (bHandleEPV)
        	showSmsInstructions();
        else
        	showAdminInstructions();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

}
