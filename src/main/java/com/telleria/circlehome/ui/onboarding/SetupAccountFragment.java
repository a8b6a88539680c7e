/*
 * Onboarding card that collects the admin's name, email and marketing-email opt-out. The opt-out
 * box starts from the value CrashReporter reports. Continue checks the email, then the name, and
 * shows a toast and stays on the card at the first failure. Only when both pass are the three
 * values stored in CacheDatabase and the pager advanced. handlePageSelected enables the inputs
 * only while the card is in focus.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.support.CrashReporter;
import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.utils.Validation;

public class SetupAccountFragment extends BaseOBCardFragment {

    private static final String TAG = SetupAccountFragment.class.getCanonicalName();

    private Button continueButton;
    private EditText emailField;
    private EditText nameField;
    private CheckBox optOutBox;

    @Override
    public void onAttach(final Context context) {
        Logger.logDebug(TAG, "onAttach");
        super.onAttach(context);
        pagerListener.onCardAttached(this,isRouterUser ? Constants.OBCardRouter.SETUPACCOUNT.ordinal() : Constants.OBCardPhysical.SETUPACCOUNT.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_cardsetupaccount, container, false);
        final Context context = getContext();
        this.nameField = v.findViewById(R.id.etName);
        this.emailField = v.findViewById(R.id.etEmail);

        // Done on either field hides the keyboard and consumes the action; other actions return
        // false and get the default handling.
        this.nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CircleUiUtils.hideSoftKeyboard(getContext(), emailField);
                    nameField.requestLayout();
                    return true;
                }
                return false;
            }
        });
        this.emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CircleUiUtils.hideSoftKeyboard(getContext(), emailField);
                    emailField.requestLayout();
                    return true;
                }
                return false;
            }
        });

        this.optOutBox = v.findViewById(R.id.cbEmailOptOut);
        optOutBox.setChecked(CrashReporter.isEmailMarketingOptOut(context));

        this.continueButton = v.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is checked before the name, so with both invalid only the email toast
                // appears.
                final String email = emailField.getText().toString().trim();
                if (!Validation.isValidEmail(email)) {
                    Toast.makeText(context, R.string.toast_entervalidemail, Toast.LENGTH_SHORT).show();
                    return;
                }

                final String name = nameField.getText().toString().trim();
                Validation.Error res = Validation.isValidName(name);
                // TOO_LONG gets its own message, and any other non-OK result gets the generic
                // invalid-name toast.
                if (res != Validation.Error.OK) {
                    if (res == Validation.Error.TOO_LONG) {
                        Toast.makeText(context, R.string.toast_nametoolong, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.toast_entervalidname, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // The checkbox state is saved as the text "true" or "false".
                final String optOut = optOutBox.isChecked() ? "true" : "false";

                // Nothing is stored unless both checks passed, so a failed tap leaves the earlier
                // cached values untouched.
                CacheDatabase.storeValue(context, "name", name);
                CacheDatabase.storeValue(context, "email", email);
                CacheDatabase.storeValue(context, "marketingEmailOptOut", optOut);

                pagerListener.onContinue();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void handlePageSelected(final boolean inFocus) {
        if (nameField != null) {
            nameField.setEnabled(inFocus);
            // Focus and keyboard move only when gaining focus with a context present, so a
            // detached card makes no keyboard call.
            if (inFocus && getContext() != null) {
                Logger.logDebug(TAG, "mETName.requestFocus");
                nameField.requestFocus();
                CircleUiUtils.showSoftKeyboard(getContext(), nameField);
            }
        }
        if (emailField != null) emailField.setEnabled(inFocus);
        if (continueButton != null) continueButton.setEnabled(inFocus);
    }

    @Override
    public boolean handleBackPress() {
        // go to previous card
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        // Returning true marks the back press as handled by this card.
        return true;
    }

}
