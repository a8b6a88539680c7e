/*
 * Onboarding card that collects the admin's phone number and country calling code. onCreateView
 * seeds a PhoneNumberInput with "+1" and the cached account country, then prefills the field from
 * the cached phone or the calling code. If READ_PHONE_STATE is already granted, updatePhoneNumber
 * then replaces that prefill with the SIM's number and country. The country row opens a country
 * list with request code 50, and its result goes back through phoneInput. Continue reads the
 * validated number from phoneInput, writes it into the shared AdminAccountInfo and the
 * CacheDatabase, and advances the pager.
 */
package com.telleria.circlehome.ui.onboarding;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import app.support.CountryCodes;
import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.AdminAccountInfo;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.PhoneNumberInput;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.ui.CountryListActivity;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.utils.Validation;

import java.util.Locale;

public class PhoneNumberFragment extends BaseOBCardFragment {

    private static final String TAG = PhoneNumberFragment.class.getCanonicalName();

    private ImageView flagImage;
    private EditText phoneEditText;
    private Button continueButton;
    private LinearLayout countryButton;

    private PhoneNumberInput phoneInput;

    /**
     * Calling code as last read from phoneInput or the SIM; countryIso is only read back from
     * phoneInput when continue is tapped.
     */
    private String countryCode;
    private String countryIso;

    /**
     * Only checks the permission and never requests it, so without an earlier grant the SIM
     * prefill in onCreateView is skipped.
     */
    private boolean checkPhonePermission(){
        final int phoneStatePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE);

        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            Logger.logDebug(TAG, "checkPermission currently not granted");
            return false;
        } else {
            Logger.logDebug(TAG, "checkPermission currently granted");
            return true;
        }
    }


    /**
     * The null checks let this run before onCreateView has bound the views; the country row is not
     * toggled here.
     */
    private void setInputsEnabled(final boolean enable){
        if (continueButton != null) {
            continueButton.setEnabled(enable);
        }
        if (flagImage != null) {
            flagImage.setEnabled(enable);
        }
        if (phoneEditText != null) {
            phoneEditText.setEnabled(enable);
        }
    }

    /**
     * Prefills from the SIM and gives up without touching any state on a SecurityException, an
     * empty SIM country, an unknown country or a negative calling code. The number itself may be
     * null, which only skips the text update.
     */
    private void updatePhoneNumber(){
        TelephonyManager telephonyManager =
                (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber;
        try {
            phoneNumber = telephonyManager.getLine1Number();
        }
        catch(SecurityException e) {
            Logger.logDebug(TAG, e.getMessage());
            return;
        }
        // The ISO is lowercased with a fixed locale before the lookup, and an empty ISO (no SIM
        // country available) stops the method.
        String countryIso = telephonyManager.getSimCountryIso().toLowerCase(Locale.US);
        if (countryIso.equalsIgnoreCase("")) {
            Logger.logDebug(TAG, "updatePhoneNumber countryIso empty");
            return;
        }

        CountryCodes.CountryCode countryInfo = CountryCodes.lookup(countryIso);
        if (countryInfo == null) {
            Logger.logDebug(TAG, "updatePhoneNumber countryInfo null");
            return;
        }

        Integer callingCode = countryInfo.getCallingCode();
        if (callingCode < 0) {
            Logger.logDebug(TAG, "updatePhoneNumber calling code invalid" + callingCode);
            return;
        }

        String callingCodeStr = Integer.toString(callingCode);

        Logger.logDebug(TAG, "updatePhoneNumber phoneNumber "
                + phoneNumber + ", callingCodeStr: " + callingCodeStr);
        // Strips the plus sign and then the calling code when the number starts with it, e.g.
        // "+15551234567" with code "1" becomes "5551234567".
        if (phoneNumber != null) {
            phoneNumber = phoneNumber.replace("+", "");
            if (phoneNumber.startsWith(callingCodeStr)) {
                phoneNumber = phoneNumber.substring(callingCodeStr.length());
            }
        }

        // Only a number that passes validation overwrites the field, so an invalid SIM number
        // leaves the onCreateView prefill in place.
        if (phoneNumber != null && Validation.isValidPhoneNumber(phoneNumber)) {
            phoneEditText.setText(phoneNumber);
        } else {
            Logger.logDebug(TAG, "updatePhoneNumber Invalid phone number");
        }

        // The country code and flag are updated even when the SIM number fails validation, so the
        // country still follows the SIM; phoneInput takes it too, as continue reads it from there.
        countryCode = Integer.toString(callingCode);
        // A second init with the SIM's code replaces the "+1" default that onCreateView used.
        phoneInput.init(getContext(), "+" + callingCodeStr, countryIso, phoneEditText, flagImage);
    }

    @Override
    public void onAttach(final Context context) {
        Logger.logDebug(TAG, "onAttach");
        super.onAttach(context);
        // The card index comes from the router or physical card enum, chosen by isRouterUser from
        // the base class.
        pagerListener.onCardAttached(this,isRouterUser ? Constants.OBCardRouter.PHONE.ordinal() : Constants.OBCardPhysical.PHONE.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Shared account object held by CacheMediator; the continue handler writes the phone and
        // country back into it.
        final AdminAccountInfo accountInfo = CacheMediator.getInstance().sAdminAccountInfo;

        phoneInput = new PhoneNumberInput();
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_cardphonenumber, container, false);
        flagImage = v.findViewById(R.id.imgCountryFlag);
        phoneEditText = v.findViewById(R.id.etPhoneNumber);
        continueButton = v.findViewById(R.id.btnContinue);
        countryButton = v.findViewById(R.id.llcountryButton);

        // countryCode is read back from phoneInput right after init, so whatever code init settles
        // on wins over the "+1" argument.
        phoneInput.init(getContext(),  "+1", accountInfo.countryCode, phoneEditText, flagImage);
        countryCode = phoneInput.getCallingCode();

        String phone = accountInfo.phone;
        // The text "null" counts as a missing phone, and the field then shows the calling code
        // plus a space, e.g. "+1 ".
        if (phone == null || phone.equals("null")) {
            phoneEditText.setText(countryCode + " ");
        } else {
            phoneEditText.setText(accountInfo.phone);
        }

        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getContext(), CountryListActivity.class);
                i.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
                i.putExtra("com.telleria.circlehome.EXTRA_OUTANIM", R.anim.fadeout);
                // Request code 50 comes back through onActivityResult below, where phoneInput
                // applies the chosen country.
                startActivityForResult(i, 50);
            }
        });

        phoneEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String hint = getString(R.string.phone);
                // Tapping clears the field only when its trimmed text equals the phone hint
                // string.
                if (hint != null && hint.equals(phoneEditText.getText().toString().trim())) {
                    phoneEditText.setText(R.string.empty);
                }
            }
        });

        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and consumes the action; other actions return false and
                // get the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
                    phoneEditText.requestLayout();
                    return true;
                }
                return false;
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // countryCode and countryIso are refreshed even when the number fails validation,
                // but nothing is stored and the pager does not move.
                final String number = phoneInput.getValidatedNumber();
                countryCode = phoneInput.getCallingCode();
                countryIso = phoneInput.getCountryIso();
                if (number == null) return;
                accountInfo.countryCode = countryIso;
                accountInfo.phone = number;

                Context context = getContext();

                // The country is stored as the ISO code, not the calling code, together with the
                // SSID of the network the device is on now.
                CacheDatabase.storeValue(context, "phone", number);
                CacheDatabase.storeValue(context, "countryCode", countryIso);
                CacheDatabase.storeValue(context, "circleHotspot", NetworkUtils.getCurrentSsid(context));
                CircleHomeApplication.setCrashlyticsKeys(context);

                pagerListener.onContinue();
            }
        });
        // This runs after the initial prefill and the listener setup, so a valid SIM number
        // overrides the cached one.
        if (checkPhonePermission()) {
            updatePhoneNumber();
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void handlePageSelected(final boolean inFocus) {
        // Leaving the card disables the inputs; only gaining focus moves focus to the field and
        // raises the keyboard.
        setInputsEnabled(inFocus);
        if (phoneEditText == null || !inFocus) return;
        phoneEditText.requestFocus();
        CircleUiUtils.showSoftKeyboard(getContext(), phoneEditText);
    }

    @Override
    public boolean handleBackPress() {
        // go to previous card
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        // Returning true marks the back press as handled by this card.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug(TAG, String.format("onActivityResult requestCode %s, resultCode %s, intent data %s", requestCode, resultCode, data));
        // The log tag is passed along with the result so phoneInput can log under this card's
        // name.
        phoneInput.onActivityResult(TAG, requestCode, resultCode, data);
    }

}
