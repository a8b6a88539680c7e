/*
 * Passcode step of setup: it shows instructions with the cached phone number and takes the code
 * through a text watcher and a continue listener. It offers package-visible steps (verifyPasscode,
 * waitForCircleHome, finishSetup, goToSubscribe, toasts) to the callbacks and listeners built with
 * this activity. nextActivityName, taken from the launching intent, only decides where back
 * returns. finishSetup sends the user home or to profile creation based on the cached profile
 * count, and showPasscodeFragment swaps the held loading card unless its task is still running.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.net.CircleApiClient;

public class GoPasscodeActivity extends BaseFragmentActivity {

	static final String TAG = GoPasscodeActivity.class.getCanonicalName();

	EditText passcodeField; 
	Button continueButton;
	
	private String nextActivityName;
	
	boolean isBusy;
	
	private TextView instructionsText;

	private SyncLoadingFragment fragmentHolder;
	private FragmentAsyncTask passcodeFragment;
	String phoneNumber = null;
	
	
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Names are compared ignoring case. Only the GoSetupPhoneActivity name returns there, and
		// any other value, including GoSignInActivity's name, returns to GoSignInActivity.
		if(GoSetupPhoneActivity.class.getCanonicalName().equalsIgnoreCase(nextActivityName)) {
			intent.setClass(getApplicationContext(), GoSetupPhoneActivity.class);
		} else if (GoSignInActivity.class.getCanonicalName().equalsIgnoreCase(nextActivityName)) {
			intent.setClass(getApplicationContext(), GoSignInActivity.class);
		} else {
			intent.setClass(getApplicationContext(), GoSignInActivity.class);
		}
        startActivity(intent);
        finish();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gopasscode);
		
		hasBeenSetupPreviously = false;
		
		final Intent intent = getIntent();
    	final String nextActivityNameExtra = intent.getStringExtra("com.telleria.circlehome.EXTRA_MESSAGE");
    	// A missing or empty extra defaults to the phone setup screen, so back from a screen
    	// opened without it goes to phone setup.
    	if (nextActivityNameExtra != null && !nextActivityNameExtra.isEmpty()) {
    		nextActivityName = nextActivityNameExtra;
    			
    	} else {
    		nextActivityName = GoSetupPhoneActivity.class.getCanonicalName();
    	}
    	
    	continueButton = (Button)findViewById(R.id.btnContinue);
    	continueButton.setOnClickListener(new PasscodeContinueClickListener(this));
    	
    	passcodeField = (EditText)findViewById(R.id.etPasscode);
    	passcodeField.addTextChangedListener(new PasscodeTextWatcher(this));
	    
    	instructionsText = (TextView)findViewById(R.id.txtEnterPasscodeInstructions);
    	
    	Context context = getApplicationContext();
    	final String phone = CacheDatabase.getValue(context, "phone");
    	final String replaceStr = getResources().getString(R.string.txtreplace_phonenumber);
    	String instructionsStr = getResources().getString(R.string.passcodeinstructions_sms);
    	// The txtreplace_phonenumber placeholder text in the instructions is replaced by the phone
    	// number cached under the key phone.
    	instructionsStr = instructionsStr.replace(replaceStr, phone);
    	instructionsText.setText(instructionsStr);
    	
	}
	
	private void setLoading(final boolean loading) {
    	// Because it uses runOnUiThread, this can be called from any thread.
    	runOnUiThread(new PasscodeLoadingTask(this, loading));
	}	
	
	final void goToSubscribe() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), GoSubscribeActivity.class);
        startActivity(intent);
        finish();
	}
	
	final void showInvalidPasscodeToast() {
		Toast.makeText(getApplicationContext(), R.string.invalidpasscode, Toast.LENGTH_SHORT).show();
	}
	
	final void showNoInternetToast() {		
		Toast.makeText(getApplicationContext(), R.string.checkinternetconnection, Toast.LENGTH_SHORT).show();
	}
	
	final void verifyPasscode() {
		final Context context = getApplicationContext();
    	CircleApiClient.verifyPasscode(context, new PasscodeVerifyCallback(this, context));
	}

	final void waitForCircleHome() {
		CircleHomeApplication.awaitCircleHome(new PasscodeCircleHomeCallback(this));
	}	
	
	final void finishSetup() {
		final CacheMediator cacheMediator = CacheMediator.getInstance();
		
		int numberOfLocalPids = cacheMediator.getCachedProfileCount();
		// More than two cached profiles opens home: a count of 3 goes home, and a count of 2 opens
		// AddProfileActivity. Both paths finish this screen.
		boolean atLeastOneCircleProfile = numberOfLocalPids > 2;
		
		if (atLeastOneCircleProfile) {
			CircleUiUtils.openHomeActivity(this);
			finish();						
		} else {
			Intent intent = new Intent();
	    	intent.setClass(getApplicationContext(), AddProfileActivity.class);
	        startActivity(intent);
	        finish();
		}
	}

	private void showPasscodeFragment(final String phoneStr) {
		// While the current card task is running nothing happens, so repeated calls stack no
		// second card.
		if (passcodeFragment == null || !passcodeFragment.isRunning()) {
			setLoading(false);
			passcodeFragment = new PasscodeCardController(this, phoneStr);
			SyncLoadingFragment oldFragmentRef = fragmentHolder;
			fragmentHolder = new SyncLoadingFragment(passcodeFragment);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);				
			// The old holder is removed only if it is still attached, and the new one goes over
			// the whole content view with fade animations.
			if (oldFragmentRef != null && oldFragmentRef.isAdded()) {
				transaction = transaction.remove(oldFragmentRef);
			}
			transaction.add(android.R.id.content, fragmentHolder).commit();
		}
	}
	
}
