/*
 * Offers a subscription screen with a subscribe button and a "not now" link, each wired to a
 * listener that receives this activity. Back does not leave; it asks whether to log out. Billing
 * results come back through onActivityResult and go to billingHelper once it has been set.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.billing.BillingHelper;
import app.support.Logger;

public class GoSubscribeActivity extends BaseFragmentActivity {
    static final String logTag = GoSubscribeActivity.class
            .getCanonicalName();

    private Button subscribeButton;
    private TextView notNowView;
    BillingHelper billingHelper;

	@Override
	public void onBackPressed() {
        // The dialog uses the app's alert style, and both the yes and no listeners get this
        // activity so they can act on the answer.
        androidx.appcompat.app.AlertDialog.Builder bd = new androidx.appcompat.app.AlertDialog.Builder(GoSubscribeActivity.this,
                R.style.MyAlertDialogStyle);
        bd.setTitle(R.string.gopromptlogout_title);
        bd.setMessage(R.string.gopromptlogout_msg);
		bd.setPositiveButton(R.string.yes, new LogoutConfirmListener(this));
		bd.setNegativeButton(R.string.no, new LogoutCancelListener(this));
		bd.create().show();
	}
	
	@Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_gosubscribe);
        showHeader = false;

        subscribeButton = (Button) findViewById(R.id.btnSubscribe);
        notNowView = (TextView) findViewById(R.id.txtNotNow);

        subscribeButton.setOnClickListener(new SubscribeClickListener(this));
        notNowView.setOnClickListener(new NotNowClickListener(this));
    }

	
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
        Logger.logDebug(logTag, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
        // billingHelper is package-visible and starts null, so results that arrive before it is
        // set are only logged.
        if (billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // handled by mIABHelper
            Logger.logDebug(logTag, "onActivityResult mIABHelper handled result");
        }
	}
}
