/*
 * Account creation form with name and email fields, their labels, a new-account button, and
 * privacy and terms links. Each control is wired to a listener that receives this activity. Back
 * replaces this screen with GoCrossroadsActivity and finishes it.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telleria.circlehome.R;

public class GoSetupAccountActivity extends BaseFragmentActivity {
	
    private final static String TAG = GoSetupAccountActivity.class.getCanonicalName();
    private Button newAccountButton;
	/**
	 * Package-visible, so classes in this package that hold the activity can reach the labels and
	 * fields.
	 */
	TextView nameLabel, emailLabel;
	EditText nameField, emailField;
	private TextView privacyLink;
	private TextView termsLink;

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), GoCrossroadsActivity.class);
        startActivity(intent);
        finish();	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setupgoaccount);
		
		hasBeenSetupPreviously = false;
		
		newAccountButton = (Button)findViewById(R.id.btnNewAccount);
        newAccountButton.setOnClickListener(new SetupAccountNewAccountClickListener(this));
        nameLabel = (TextView)findViewById(R.id.txtName);
        emailLabel = (TextView)findViewById(R.id.txtEmail);
        nameField = (EditText)findViewById(R.id.etName);
        // Both fields get focus listeners rather than text watchers, so their handling runs when
        // focus enters or leaves.
        nameField.setOnFocusChangeListener(new SetupAccountNameFocusListener(this));
        emailField = (EditText)findViewById(R.id.etEmail);
        emailField.setOnFocusChangeListener(new SetupAccountEmailFocusListener(this));
        
        privacyLink = (TextView)findViewById(R.id.txtPrivacyPolicy);
        termsLink = (TextView)findViewById(R.id.txtTermsAndConditions);
        privacyLink.setOnClickListener(new SetupAccountPrivacyClickListener(this));
        termsLink.setOnClickListener(new SetupAccountTermsClickListener(this));

	}

	


}
