/*
 * Offers two choices: Continue clears the cached router make and model and opens the onboarding
 * pager with a fade-in animation, while Store opens the app's store listing through CrashReporter.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.support.CrashReporter;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.NoLimitActivity;

public class HWCrossroadsActivity extends NoLimitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_crossroads);

        Button btnContinue = (Button)findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOBPager();
            }
        });

        Button btnStore = (Button)findViewById(R.id.btnStore);
        btnStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.openStoreListing(HWCrossroadsActivity.this);
            }
        });
    }

    private void openOBPager() {
        Context appContext = getApplicationContext();

        // clear device make/model cache
        CacheDatabase.deleteValue(appContext, "routerModel");
        CacheDatabase.deleteValue(appContext, "routerVendor");

        Intent intent = new Intent();
        intent.setClass(HWCrossroadsActivity.this, OBPagerActivity.class);
        // Passes the fade-in animation resource as an extra for the pager screen.
        intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        startActivity(intent);
    }
}
