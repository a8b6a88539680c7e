/*
 * An abstract base for the router sign-in screens. onCreate inflates a shared layout, binds the
 * logo, text, login fields and Continue button, and then calls the subclass's setupContent to fill
 * them. authorize sends an authorisation request built from static credentials that every subclass
 * instance shares.
 */
package com.telleria.circlehome.ui.router;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.net.NGSOAPClient;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.NoLimitActivity;
import com.telleria.circlehome.ui.onboarding.CrossroadsActivity;

import app.support.Logger;

public abstract class RouterState extends NoLimitActivity {

  private static final String TAG = "com.telleria.circlehome.ui.router.a";

  /**
   * These are static, so the values one screen stores stay readable by later screens and by
   * authorize.
   */
  protected static String userName;
  protected static String password;

  protected ImageView logoView;
  protected TextView cancelView;
  protected TextView titleView;
  protected TextView messageView;
  protected EditText nameField;
  protected EditText passwordField;
  protected Button continueButton;

  protected abstract void setupContent();

  /**
   * Uses whatever userName and password hold at the moment of the call, so they must be set first.
   * The result arrives asynchronously through the callback.
   */
  protected static void authorize(final NGSOAPClient.SoapCallback callback) {
    NGSOAPClient.SoapRequest soapBody =
        NGSOAPClient.RequestFactory.create(
            NGSOAPClient.RequestType.AUTHORIZE, userName, password);
    NGSOAPClient.sendRequestAsync(soapBody, callback);
  }

  /** A message screen: the router logo, the title and the message, without the login fields. */
  protected void showMessage(int titleRes, int messageRes) {
    logoView.setImageResource(R.drawable.netgearlogo);
    titleView.setText(titleRes);
    messageView.setText(messageRes);
    nameField.setVisibility(View.GONE);
    passwordField.setVisibility(View.GONE);
  }

  /** Returns to the choice of set-up and closes this screen. */
  protected void openCrossroads() {
    Intent intent = new Intent();
    intent.setClass(getApplicationContext(), CrossroadsActivity.class);
    // CLEAR_TOP closes the activities above an existing CrossroadsActivity, so
    // cancelling returns to it instead of stacking a new copy.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.logDebug(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_absngob);

    logoView = (ImageView) findViewById(R.id.imgMain);
    cancelView = (TextView) findViewById(R.id.txtCancel);
    titleView = (TextView) findViewById(R.id.txtTitle);
    messageView = (TextView) findViewById(R.id.txtMsg);
    nameField = (EditText) findViewById(R.id.etName);
    passwordField = (EditText) findViewById(R.id.etPassword);
    continueButton = (Button) findViewById(R.id.btnContinue);

    // Called last, once every view field is bound, so subclasses can use them directly.
    setupContent();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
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
  protected void onResume() {
    super.onResume();
    // Reapplied on every resume, so each router screen keeps the blue status bar.
    CircleUiUtils.setStatusBarColor(this, getResources().getColor(R.color.blue));
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
  }
}
