/*
 * Shows a phone-number sign-in screen pre-filled from the cached admin account, with a country
 * picker row and a continue button whose listeners receive this activity. PhoneNumberInput owns
 * the phone field and flag image: it is set up in onCreate, supplies the dial code, and later
 * receives every activity result so it can react to a country choice. showSignInFragment lays a
 * SyncLoadingFragment driven by a SignInCardController over the screen and locks input while it
 * shows. openPasscodeScreen moves on to the passcode screen, and back goes to
 * GoCrossroadsActivity.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.AdminAccountInfo;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.PhoneNumberInput;
import app.support.Logger;

public class GoSignInActivity extends BaseFragmentActivity {
    static final String logTag = GoSignInActivity.class.getCanonicalName();

    private ImageView countryFlag;
    private EditText phoneEdit;
    private LinearLayout countryLayout;
    private Button continueButton;
    String dialCode;
    String savedPhone;
    PhoneNumberInput phoneHelper;
    private FragmentAsyncTask signInController;
    private SyncLoadingFragment signInFragment;

    @Override
    public void onBackPressed() {
        // Back is replaced by an explicit jump to GoCrossroadsActivity, and finish removes this
        // screen so it does not stay underneath.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), GoCrossroadsActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Locks or unlocks the phone field and continue button together; showSignInFragment calls it
     * with false.
     */
    final void setInputEnabled(boolean enabled) {
        phoneEdit.setEnabled(enabled);
        continueButton.setEnabled(enabled);
    }

    final void openPasscodeScreen() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), GoPasscodeActivity.class);
        // The extra carries this class's canonical name, so the passcode screen can tell which
        // screen launched it.
        intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", GoSignInActivity.class.getCanonicalName());
        startActivity(intent);
        finish();
    }

    final void showSignInFragment() {
        Context appCtx = getApplicationContext();
        // Each call builds a fresh controller and fragment and replaces the references held in the
        // fields.
        signInController = new SignInCardController(this, null, appCtx);
        signInFragment = new SyncLoadingFragment(signInController);
        // Adding to android.R.id.content puts the fragment over the whole layout, fading in and
        // out.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fadein, R.anim.fadeout)
                .add(android.R.id.content, signInFragment).commit();
        setInputEnabled(false);
    }

    
	@Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_gosignin);

        Context appCtx = getApplicationContext();
        // The cached account is dereferenced without a null check, so it must be populated before
        // this screen opens.
        AdminAccountInfo info = CacheMediator.getInstance().sAdminAccountInfo;

        showHeader = false;
        phoneHelper = new PhoneNumberInput();
        countryLayout = (LinearLayout) findViewById(R.id.llcountryButton);
        countryFlag = (ImageView) findViewById(R.id.imgCountryFlag);
        continueButton = (Button) findViewById(R.id.btnContinue);
        phoneEdit = (EditText) findViewById(R.id.etPhone);
        phoneHelper.init(appCtx, "+1", info.countryCode, phoneEdit, countryFlag);
        // The dial code is read only after init, because the helper works it out from the values
        // passed there.
        dialCode = phoneHelper.getCallingCode();
        // With dial code "+1" and phone "5551234" the field reads "+1 5551234"; with no phone it
        // reads "+1 " so typing continues after the prefix.
        if (info.phone != null) {
            phoneEdit.setText(dialCode + " " + info.phone);
        } else {
            phoneEdit.setText(dialCode + " ");
        }

        countryLayout.setOnClickListener(new CountryButtonClickListener(this));
        continueButton.setOnClickListener(new ContinueClickListener(this, info));
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);		
        Logger.logDebug(logTag, String.format("onActivityResult requestCode %s, resultCode %s, intent data %s",
        		requestCode, resultCode, intent));
		
		// Every result is passed on whatever its request code; the helper decides which ones it
		// acts on.
		phoneHelper.onActivityResult(logTag, requestCode, resultCode, intent);
	}
	
}
