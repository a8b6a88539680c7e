/*
 * Entry choice screen with sign-in and new-account buttons, each handled by a listener built with
 * this activity. Back replaces this screen with the onboarding CrossroadsActivity instead of
 * returning to the prior one.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.onboarding.CrossroadsActivity;

public class GoCrossroadsActivity extends BaseFragmentActivity {

	private final static String TAG = GoCrossroadsActivity.class.getCanonicalName();
	private Button signInButton;
	private Button newAccountButton;
	
	

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
    	intent.setClass(getApplicationContext(), CrossroadsActivity.class);
        startActivity(intent);
        finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gocrossroads);
		
		// The inherited flag is cleared each time this screen is created.
		hasBeenSetupPreviously = false;
		
		signInButton = (Button)findViewById(R.id.btnSignIn);
		newAccountButton = (Button)findViewById(R.id.btnNewAccount);
		
		signInButton.setOnClickListener(new GoCrossroadsSignInClickListener(this));
		
		newAccountButton.setOnClickListener(new GoCrossroadsNewAccountClickListener(this));

	}

}
