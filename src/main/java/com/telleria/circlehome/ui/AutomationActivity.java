/*
 * Builds the automation tutorial screen from BaseTutorialActivity hooks: header texts and icon
 * with the automation gray status-bar color, AutomationManageClickListener for the header action,
 * and AutomationTutorialAdapter for the list. setupToolbar styles a white toolbar with a gray
 * ripple, paints the background the same gray and makes back finish the activity.
 */
package com.telleria.circlehome.ui;

import android.os.Bundle;
import android.view.View;

import com.telleria.circlehome.R;

public class AutomationActivity extends BaseTutorialActivity {
    static final String TAG = AutomationActivity.class.getCanonicalName();

    @Override
    protected HeaderConfig createHeaderConfig() {
        return new HeaderConfig(
            this,
            R.string.automation_shortdesc,
            R.string.automation_longdesc,
            R.string.manage,
            R.drawable.ic_ifttt,
            -1,
            R.color.statusbarautomationgray
        );
    }

    @Override
    protected View.OnClickListener getActionClickListener() {
        return new AutomationManageClickListener(this);
    }
    
    @Override
    protected android.support.v7.widget.RecyclerView.Adapter<?> createAdapter() {
        return new AutomationTutorialAdapter(this);
    }
    
    @Override
    protected void setupToolbar() {
        styleToolbar(
            R.color.white,
            CircleUiUtils.createRippleDrawableFromResources(
                getApplicationContext(),
                R.color.automationgray,
                R.color.white
            ),
            R.string.automation
        );
        // The page background uses the same gray as the toolbar ripple so both read as one color.
        setBackgroundColorRes(R.color.automationgray);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
    	});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate and onResume add nothing beyond the base behavior.
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
}
