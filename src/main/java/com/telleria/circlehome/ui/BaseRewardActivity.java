/*
 * Base for reward screens: pressing back finishes the activity and plays the fade-in and fade-out
 * pair these two animation overrides return.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.R;

public abstract class BaseRewardActivity extends CircleBaseActivity {


    //Animate out
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(
                getEnterAnimation(),
                getExitAnimation()
        );
    }

    @Override
    protected int getEnterAnimation() {
        return R.anim.fadein;
    }

    @Override
    protected int getExitAnimation() {
        return R.anim.fadeout;
    }
}
