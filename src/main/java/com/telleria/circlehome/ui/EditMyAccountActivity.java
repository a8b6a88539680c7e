/*
 * Lets the user edit the name, email and phone held in the shared cached admin account record,
 * checks the input, stores it locally and then sends it to the server in the background while a
 * loading fragment covers the screen. onCreate fills the fields from CacheMediator's record.
 * onResume attaches placeholder and keyboard listeners and clears isUpdating. The toolbar's Save
 * calls saveAccount, which validates, writes CacheDatabase, builds the sync task, hands it to a
 * SyncLoadingFragment and then locks the fields. The task waits for the update callback for up to
 * 20 seconds and then either finishes the activity or unlocks the fields. The country picker's
 * result reaches countryHelper through onActivityResult.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.AdminAccountInfo;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.PhoneNumberInput;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.utils.Validation;

import app.support.Logger;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;

import java.util.HashMap;
import java.util.Map;

public class EditMyAccountActivity extends ToolbarBaseActivity {
    /**
     * Used as the log tag and also passed to countryHelper.onActivityResult.
     */
    private static final String TAG = EditMyAccountActivity.class.getName();

    private EditText nameField;
    private EditText emailField;
    private EditText phoneField;
    private ImageView countryFlag;
    private LinearLayout countryButton;
    /**
     * Owns the phone field's formatting and the flag image, and supplies the validated number,
     * calling code and country ISO used when saving.
     */
    private PhoneNumberInput countryHelper;

    /**
     * Read from countryHelper once in onCreate to format the stored number, and again in
     * saveAccount.
     */
    private String dialCode;
    private String countryCode;

    /**
     * Stays true from disableTouchForActivity until the next attachInputListeners; while it is
     * set, saveAccount returns at once, so repeated Save presses start no second sync.
     */
    private boolean isUpdating;

    private HttpCommand contactUpdateCommand;
    /**
     * Stays null until the sync task's doInBackground runs and is set just before
     * contactUpdateCommand, so the task's callbacks treat a non-null value as "the update has been
     * requested".
     */
    private Context activityContext;
    private FragmentAsyncTask syncContactTask;
    /**
     * Holds the loading fragment added by the last saveAccount, which the next save removes before
     * adding a new one.
     */
    private Fragment currentFragment;


    /*
     * Helper functions
     */
    private void disableTouchForActivity() {
        // Clears touch and click listeners and makes each field unfocusable so the text can't
        // change while the server update runs; focus-change and editor-action listeners stay
        // attached.
        Logger.logDebug(TAG, "disableTouchForActivity");

        isUpdating = true;

        nameField.setOnTouchListener(null);
        emailField.setOnTouchListener(null);
        phoneField.setOnTouchListener(null);
        nameField.setOnClickListener(null);
        emailField.setOnClickListener(null);
        phoneField.setOnClickListener(null);
        nameField.setFocusable(false);
        emailField.setFocusable(false);
        phoneField.setFocusable(false);
    }

    private void attachInputListeners() {
        // Runs from onResume and after a failed or timed-out sync, so clearing the flag here is
        // what lets Save work again.
        isUpdating = false;

        // setFocusableInTouchMode(true) also makes the view focusable again, undoing
        // setFocusable(false) from disableTouchForActivity.
        nameField.setFocusableInTouchMode(true);
        emailField.setFocusableInTouchMode(true);
        phoneField.setFocusableInTouchMode(true);

        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The field's placeholder is the R.string.name text itself. On focus, a trimmed
                // text equal to it (ignoring case) is replaced by R.string.empty. On losing focus,
                // blank text gets the placeholder back. Example: "Name " gains focus, trims to
                // "Name", matches and is cleared.
                String name_str = EditMyAccountActivity.this.getString(R.string.name).trim();
                String curString = nameField.getText().toString().trim();
                if (hasFocus) {
                    // Clear the placeholder text on focus
                    if (name_str != null && name_str.equalsIgnoreCase(curString)) {
                        nameField.setText(EditMyAccountActivity.this.getString(R.string.empty));
                    }
                } else {
                    if (curString.isEmpty()) {
                        nameField.setText(EditMyAccountActivity.this.getString(R.string.name));
                    }
                }
            }
        });

        // Clears the placeholder on a tap even when the field already has focus. Unlike the focus
        // listener, this compares exactly, with no trim or case folding.
        nameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String curString = EditMyAccountActivity.this.getString(R.string.name);
                if (curString != null && curString.equals(nameField.getText().toString())) {
                    nameField.setText(EditMyAccountActivity.this.getString(R.string.empty));
                }
            }
        });

        // On the keyboard's Done action it hides the soft keyboard and returns true to consume the
        // event. Any other action returns false, so default handling proceeds.
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                    nameField.requestLayout();
                    handled = true;
                }
                return handled;
            }
        });

        // Same placeholder handling as the name field, using R.string.email.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String email_str = EditMyAccountActivity.this.getString(R.string.email).trim();
                String curString = emailField.getText().toString().trim();
                if (hasFocus) {
                    if (email_str != null && email_str.equalsIgnoreCase(curString)) {
                        emailField.setText(EditMyAccountActivity.this.getString(R.string.empty));
                    }
                } else {
                    if (curString.isEmpty()) {
                        emailField.setText(EditMyAccountActivity.this.getString(R.string.email));
                    }
                }
            }
        });

        emailField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String curString = EditMyAccountActivity.this.getString(R.string.email);
                if (curString != null && curString.equals(emailField.getText().toString())) {
                    emailField.setText(EditMyAccountActivity.this.getString(R.string.empty));
                }
            }
        });

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                    emailField.requestLayout();
                    handled = true;
                }
                return handled;
            }
        });

        // Same placeholder handling as the name field, using R.string.phone.
        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String phone_str = EditMyAccountActivity.this.getString(R.string.phone).trim();
                String curString = phoneField.getText().toString().trim();

                if (hasFocus) {
                    if (phone_str != null && phone_str.equalsIgnoreCase(curString)) {
                        phoneField.setText(EditMyAccountActivity.this.getString(R.string.empty));
                    }
                } else {
                    if (curString.isEmpty()) {
                        phoneField.setText(EditMyAccountActivity.this.getString(R.string.phone));
                    }
                }
            }
        });

        phoneField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String curString = EditMyAccountActivity.this.getString(R.string.phone);
                if (curString != null && curString.equals(phoneField.getText().toString())) {
                    phoneField.setText(EditMyAccountActivity.this.getString(R.string.empty));
                }
            }
        });

        phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
                    phoneField.requestLayout();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Sends name and email as top-level keys and the phone as "mobile_number" nested under
     * "custom_attributes", all passed through withCustomAttributes; called from the update's
     * onSuccess callback.
     */
    private void updateIntercomUser() {
        Logger.logDebug(TAG, "updateIntercomUser");

        // Update intercom's user info as well
        Map<String, Object> finalCustomAttributes = new HashMap<String, Object>();
        Map<String, Object> customAttrsMap = new HashMap<String, Object>();
        // Values come from the shared cached record, not from the field text.
        AdminAccountInfo adminAccountInfo = CacheMediator.getInstance().sAdminAccountInfo;
        customAttrsMap.put("mobile_number", adminAccountInfo.phone);
        finalCustomAttributes.put("name", adminAccountInfo.name);
        finalCustomAttributes.put("email", adminAccountInfo.email);
        finalCustomAttributes.put("custom_attributes", customAttrsMap);
        UserAttributes userAttrs = new UserAttributes.Builder()
                .withCustomAttributes(finalCustomAttributes)
                .build();

        Intercom.client().updateUser(userAttrs);
    }


    /*
     * Setup methods
     */
    @Override
    protected int getContentLayoutId(){
        return R.layout.activity_editmyaccount;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before init below, which binds it to the phone field and flag.
        countryHelper = new PhoneNumberInput();

        phoneField = (EditText) findViewById(R.id.etAccountPhone);
        emailField = (EditText) findViewById(R.id.etAccountEmail);
        nameField = (EditText) findViewById(R.id.etAccountName);

        countryFlag = (ImageView) findViewById(R.id.imgCountryFlag);
        countryButton = (LinearLayout) findViewById(R.id.llcountryButton);

        // The fields start from the shared cached account record.
        AdminAccountInfo adminAccountInfo = CacheMediator.getInstance().sAdminAccountInfo;
        nameField.setText(adminAccountInfo.name);
        emailField.setText(adminAccountInfo.email);

        // "+1" is passed together with the cached country code; after init, getCallingCode gives
        // the code used to format the stored number below.
        countryHelper.init(this.getApplicationContext(), "+1", adminAccountInfo.countryCode, phoneField, countryFlag);
        dialCode = countryHelper.getCallingCode();
        String cCode = dialCode;
        // When the stored phone contains the calling code, every occurrence is removed and the
        // code is put in front with a space. Example: code "+1", phone "+15551234567", shown as
        // "+1 5551234567".
        if (adminAccountInfo.phone.contains(cCode)) {
            String newNumber = adminAccountInfo.phone.replace(dialCode, "");
            phoneField.setText(dialCode + " " + newNumber);
        } else {
            phoneField.setText(adminAccountInfo.phone);
        }

        // Opens the country list with request code 50 and fade animations in extras; the result
        // returns through onActivityResult to countryHelper.
        countryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), CountryListActivity.class);
                i.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
                i.putExtra("com.telleria.circlehome.EXTRA_OUTANIM", R.anim.fadeout);
                startActivityForResult(i, 50);
            }
        });
    }

    @Override
    protected void initContent() {
        // backImage and doneText are toolbar views this call styles; doneText becomes the Save
        // action.
        setStyleWithTextRes(R.color.blue, R.drawable.ripple_blueonwhite, R.string.manage_myaccount, R.string.save_caps);

        // Back action, same as back button
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditMyAccountActivity.this.finish();
            }
        });

        // Handle the Save button
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAccount();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, which also clears isUpdating and restores focusability.
        attachInputListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Logger.logDebug(TAG, String.format("onActivityResult requestCode %s, resultCode %s, intent data %s", requestCode, resultCode, intent));

        // Every result is forwarded whatever its request code; countryHelper gets the TAG and
        // decides what to use.
        countryHelper.onActivityResult(TAG, requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /*
     * Handlers
     */
    protected void saveAccount () {
        // The guard holds from disableTouchForActivity at the end of a previous save until the
        // fields are unlocked again.
        if (isUpdating) {
            Logger.logDebug(TAG, "Ignoring action bar click, update being processed");
            return;
        }

        // Hide the keyboard
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        // Validate the entered values

        // Name
        String newName = nameField.getText().toString().trim();
        // Checks run in order: name, then email, then phone. The first failure shows a toast (if
        // any) and returns before anything is stored. A TOO_LONG name gets its own message.
        Validation.Error nameocet = Validation.isValidName(newName);
        if (nameocet != Validation.Error.OK) {
            if (nameocet == Validation.Error.TOO_LONG) {
                Toast.makeText(EditMyAccountActivity.this, R.string.toast_nametoolong, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(EditMyAccountActivity.this, R.string.toast_entervalidname, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Email
        String newEmail = emailField.getText().toString().trim();
        if (!Validation.isValidEmail(newEmail)) {
            Toast.makeText(EditMyAccountActivity.this, R.string.toast_entervalidemail, Toast.LENGTH_SHORT).show();
            return;
        }

        // Phone
        String phoneString = countryHelper.getValidatedNumber();
        // The calling code and ISO are refreshed before the null check, so they change even when
        // the number is rejected.
        dialCode = countryHelper.getCallingCode();
        countryCode = countryHelper.getCountryIso();

        // A null number means it failed validation; this method returns without a toast of its
        // own.
        if (phoneString == null) {
            return;
        }
        final String phone = phoneString;
        // The country code is written to the shared record before the server call, so it stays
        // even if the update fails.
        CacheMediator.getInstance().sAdminAccountInfo.countryCode = countryCode;

        Logger.logDebug(TAG, "Input is valid, storing values in db");

        // Cache the values
        CacheDatabase.storeValue(this, "name", newName);
        CacheDatabase.storeValue(this, "email", newEmail);
        CacheDatabase.storeValue(this, "phone", phone);

        // The task sets done and success from the update callbacks; doInBackground polls done, and
        // onPostExecute reads success to choose between finishing and unlocking.
        syncContactTask = new FragmentAsyncTask(null) {
            // volatile because the callback sets it while the polling loop in doInBackground reads
            // it.
            private volatile boolean done = false;
            private boolean success = false;

            @Override
            protected void onCancelled(Void result) {
                super.onCancelled(result);
                Logger.logDebug(TAG, "onCancelled mSyncContactTask");

                // Cancels the command only once doInBackground has set activityContext, which
                // happens just before contactUpdateCommand is assigned.
                if (activityContext != null) {
                    contactUpdateCommand.cancel();
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                Logger.logDebug(TAG, "onPostExecute mSyncContactTask");
                // success is false both after a failure callback and after the 20-second timeout,
                // so both leave the user on this screen with the fields unlocked.
                if (activityContext != null) {
                    if (success == true) {
                        Logger.logDebug(TAG, "sync success finishing activity");
                        EditMyAccountActivity.this.finish();
                    } else {
                        Logger.logDebug(TAG, "sync failed staying in activity");
                        attachInputListeners();
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                done = false;
                success = false;

                // The activity reference is set here, on the background thread, before the command
                // is created; the UI-thread callbacks gate on it.
                activityContext = EditMyAccountActivity.this;
                // Sends the trimmed name, email, validated phone and country ISO captured in
                // saveAccount.
                contactUpdateCommand = CircleMediator.updateContactInfo(activityContext, new RetryableCommand() {

                    @Override
                    public void onFailure(String msg) {
                        // Toast and listener work go to the UI thread because this callback is not
                        // assumed to be on it.
                        EditMyAccountActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activityContext != null) {
                                    Toast.makeText(EditMyAccountActivity.this, R.string.toast_failedtoupdatecontactinfo, Toast.LENGTH_SHORT).show();
                                    // Re-attaching the listeners also clears isUpdating, which
                                    // lets the user edit the fields and press Save again after a
                                    // failed update. Focusability removed by
                                    // disableTouchForActivity is restored there as well.
                                    attachInputListeners();
                                }
                            }
                        });

                        Logger.logDebug(TAG,"Error updating contact info: " + msg);
                        Logger.logWarn(TAG, "Error updating contact info");
                        // Setting done ends the polling loop, leaving success false.
                        done = true;
                    }

                    @Override
                    public void onSuccess(String msg) {
                        Logger.logDebug(TAG, "Update contact info successful: " + msg);

                        AdminAccountInfo aa = CacheMediator.getInstance().sAdminAccountInfo;
                        Logger.logDebug(TAG, String.format("Admin Account Name=%s Email=%s Phone=%s", aa.name, aa.email, aa.phone));

                        // Update Intercom
                        updateIntercomUser();

                        // Intercom is updated before success is set, so the activity finishes only
                        // after that call returns.
                        success = true;
                        done = true;
                    }

                    }, newName, newEmail, phone, countryCode);

                // Busy-waits, yielding, until a callback sets done or more than 20000 ms pass. On
                // timeout it returns with success false and does not cancel the command.
                long startTime = System.currentTimeMillis();

                // Wait for completion or timeout
                while (!done) {
                    Thread.yield();
                    long elapsed = System.currentTimeMillis() - startTime;
                    if (elapsed > 20000L) {
                        break;
                    }
                }

                return null;
            }
        };

        // Load a new fragment for displaying until we get a response from the server
        Fragment oldfrag = currentFragment;
        // The new fragment receives the task; any earlier loading fragment is removed in the same
        // transaction.
        currentFragment = new SyncLoadingFragment(syncContactTask);

        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);

        if (oldfrag != null) {
            ft.remove(oldfrag);
        }
        // Added on top of android.R.id.content so it covers the whole layout while the sync runs.
        ft.add(android.R.id.content, currentFragment).commit();

        // Locks the fields and sets isUpdating only after the fragment commit has been scheduled.
        disableTouchForActivity();
    }
}
