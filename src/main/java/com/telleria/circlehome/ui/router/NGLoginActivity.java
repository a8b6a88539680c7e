/*
 * Runs the router login form: it checks the entered name and password, sends them through
 * authorize, and reads the SOAP reply by looking for fixed response-code substrings. After a
 * successful login it stores the current SSID and sends a QUERYOPENDNSSTATUS request. It then
 * opens either the firmware-update screen or the enable screen, passing the resulting status flag
 * as an intent extra. Network callbacks hand all UI work back to the main thread with
 * runOnUiThread. The form is disabled while a request is in flight and enabled again when a result
 * arrives or the screen resumes.
 */
package com.telleria.circlehome.ui.router;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.NGSOAPClient;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.utils.Validation;

import java.util.Locale;

import app.support.Logger;

public class NGLoginActivity extends RouterState {
    private static final String TAG =  NGLoginActivity.class.getName();

    /**
     * Read once from the launching intent in setupContent, defaulting to false. It decides whether
     * checkOpenDnsStatus opens NGUpdateFWActivity (true) or NGEnableCircleActivity (false).
     */
    private boolean needUpdate = false;

    /**
     * Runs only after the login reply has been handled. It stores the network the phone is on now,
     * then asks the router for its status and opens the next screen from the UI thread.
     */
    private void checkOpenDnsStatus() {
        final Context context = getApplicationContext();

        // The value saved under "pairedSSID" is read back by NGReconnectRouterActivity to build
        // its message and to check that the phone is on the same network again.
        CacheDatabase.storeValue(context, "pairedSSID", NetworkUtils.getCurrentSsid(context));

        NGSOAPClient.SoapRequest req = NGSOAPClient.RequestFactory.create(NGSOAPClient.RequestType.QUERYOPENDNSSTATUS);
        NGSOAPClient.sendRequestAsync(req, new NGSOAPClient.SoapCallback() {
            @Override
            public void onSuccess(NGSOAPClient.SoapResponse result) {
                Logger.logDebug(TAG, "QUERYOPENDNSSTATUS onSuccess " +
                        result.statusCode + ", " + result.content);
                String response = result.content;
                if (response != null ) response = response.trim();

                // Maps the reply to one of three states. An empty or null body gives -1. A body
                // containing both ResponseCode 000 and ParentalControl 0 gives 0. Any other
                // non-empty body gives 1, so a body with ResponseCode 401 also counts as enabled.
                int status = -1; // Error
                if (response == null || response.isEmpty()) {
                    Logger.logWarn(TAG, "soap response invalid");
                }
                else {
                    status = 1; // OpenDNS enabled
                    if (response.contains("<ResponseCode>000</ResponseCode>") &&
                        response.contains("<ParentalControl>0</ParentalControl>"))
                        status = 0; // OpenDNS disabled
                }

                final int openDnsStatus = status;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setFieldsEnabled(true);

                        // The target screen is chosen before the status is known. In the -1 case
                        // the intent is built but never started.
                        Intent intent = new Intent();
                        if (needUpdate)
                            intent.setClass(getApplicationContext(), NGUpdateFWActivity.class);
                        else
                            intent.setClass(getApplicationContext(), NGEnableCircleActivity.class);

                        switch (openDnsStatus) {
                            // Only -1, 0 and 1 can reach here; default shares the error branch.
                            // The return skips startActivity, so the user stays on this form with
                            // the error toast.
                            default:
                            case -1:
                                showUnknownError();
                                return;

                            case 0: // OpenDNS disabled
                                // The extra key that carried needUpdate into this screen now
                                // carries the status flag for the next screen: false when the
                                // reply matched the disabled pattern, true otherwise.
                                intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", false);
                                break;

                            case 1: // OpenDNS enabled
                                intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", true);
                                break;
                        }
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                Logger.logDebug(TAG, "QUERYOPENDNSSTATUS onFailure " + error);
            }
        });
    }

    /**
     * Sends the login using the userName and password fields, which the click handler must set
     * first. The reply is sorted into a small status code, and the UI step for that code runs on
     * the main thread.
     */
    private void handleLogin() {
        Logger.logDebug(TAG,
                String.format(Locale.ENGLISH, "handleLogin(%s, %s)", userName, "****"));

        authorize(new NGSOAPClient.SoapCallback() {
            @Override
            public void onSuccess(NGSOAPClient.SoapResponse result) {
                Logger.logDebug(TAG, "handleLogin onSuccess " +
                        result.statusCode + ", " + result.content);
                String response = result.content;
                if (response != null ) response = response.trim();

                // Example: a body with ResponseCode 000 gives 0, and ResponseCode 401 gives 1. A
                // non-empty body with any other code, such as 500, gives 2. An empty or null body
                // gives -1.
                int status = -1; // Invalid Response
                if (response == null || response.isEmpty()) {
                    Logger.logWarn(TAG, "soap response invalid");
                }
                else {
                    status = 2; // Unknown Error
                    if (response.contains("<ResponseCode>000</ResponseCode>"))
                        status = 0; // Logged In
                    else if (response.contains("<ResponseCode>401</ResponseCode>"))
                        status = 1; // Login failure
                }

                final int stat = status;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setFieldsEnabled(true);

                        switch (stat) {
                            default:
                            case 2:
                                showUnknownError();
                                break;

                            case 1:
                                showLoginErrorDialog();
                                break;

                            // An empty reply shows the invalid-response toast and then falls into
                            // case 0, so the status check and screen change still go ahead.
                            case -1:
                                showInvalidResponse();

                                // fall through
                            case 0:
                                checkOpenDnsStatus();
                                break;
                        }
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                Logger.logDebug(TAG, "handleLogin onFailure " + error);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setFieldsEnabled(true);
                        showUnknownError();
                    }
                });
            }
        });

        // These lines run right after the request is handed to authorize. Every result path shown
        // in handleLogin's callbacks calls setFieldsEnabled(true) on the UI thread again.
        setFieldsEnabled(false);
        continueButton.setText(R.string.loggingin);
    }

    /**
     * Puts the button and message back in their idle state, then reports an empty reply with a
     * short toast.
     */
    private void showInvalidResponse() {
        continueButton.setText(R.string.login);
        messageView.setText(R.string.logintongrouter);
        messageView.setTextColor(getResources().getColor(R.color.netgearobtext));
        Toast.makeText(getApplicationContext(), R.string.ngloginresponseinvalid, Toast.LENGTH_SHORT).show();
    }

    private void showUnknownError() {
        continueButton.setText(R.string.login);
        messageView.setText(R.string.logintongrouter);
        messageView.setTextColor(getResources().getColor(R.color.netgearobtext));
        Toast.makeText(getApplicationContext(), R.string.ngloginunknownerror, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a one-button dialog; the second button gets an empty label and no listener, and OK
     * only dismisses it.
     */
    private void showLoginErrorDialog() {
        continueButton.setText(R.string.login);
        showConfirmDialogRes(R.string.oops, R.string.ngloginerrormsg,
                R.string.ok_allcaps, R.string.empty, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);
    }

    @Override
    protected void setupContent() {
        titleView.setVisibility(View.GONE);
        logoView.setImageResource(R.drawable.netgearlogo);
        messageView.setText(R.string.logintongrouter);
        continueButton.setText(R.string.login);
        cancelView.setText(R.string.nevermind);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Context context = getApplicationContext();
                // Input is trimmed and checked in order, name first, then password. The first
                // failure shows its toast and stops the click, so no request is sent.
                String name = nameField.getText().toString().trim();
                Validation.Error err = Validation.isValidName(name);
                if (err != Validation.Error.OK){
                    if (err == Validation.Error.TOO_LONG) {
                        Toast.makeText(context, R.string.toast_nametoolong, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(context, R.string.toast_entervalidname, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                String pw = passwordField.getText().toString().trim();
                if (!Validation.isNotBlank(pw)) {
                    Toast.makeText(context, R.string.toast_entervalidpw, Toast.LENGTH_SHORT).show();
                    return;
                }

                // These fields are read by authorize, so they must be set before handleLogin
                // runs.
                userName = name;
                password = pw;

                handleLogin();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCrossroads();
            }
        });

        Intent intent = getIntent();
        // A missing extra yields false, so without it the flow goes to the enable screen after
        // login.
        needUpdate = intent.getBooleanExtra("com.telleria.circlehome.EXTRA_MESSAGE", false);
        Logger.logDebug(TAG, "initViews mNeedUpdate? " + needUpdate);
    }

    /**
     * Locks or unlocks both text fields and the continue button together, so no second login can
     * be started while one is pending.
     */
    protected void setFieldsEnabled(boolean state) {
        nameField.setEnabled(state);
        passwordField.setEnabled(state);
        continueButton.setEnabled(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Coming back to this screen, for example from the next activity, resets the button label and
     * unlocks the form, whatever state the last request left it in.
     */
    @Override
    protected void onResume() {
        super.onResume();

        continueButton.setText(R.string.login);
        setFieldsEnabled(true);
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
