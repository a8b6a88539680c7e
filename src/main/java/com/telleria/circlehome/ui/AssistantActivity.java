/*
 * Builds the assistant tutorial screen from BaseTutorialActivity hooks. The hooks supply a header
 * config with the assistant texts, icon and status-bar color, AssistantManageClickListener for the
 * header action, and AssistantTutorialAdapter for the list. The toolbar is white with a ripple on
 * the assistant background, and its back button closes the activity. The lifecycle overrides add
 * only debug logging.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.telleria.circlehome.R;
import app.support.Logger;

public class AssistantActivity extends BaseTutorialActivity {
    
    @Override
    protected HeaderConfig createHeaderConfig() {
        return new HeaderConfig(
            this,
            R.string.assistant_shortdesc,
            R.string.assistant_longdesc,
            R.string.manage,
            R.drawable.ic_amazon_alexa,
            250,
            R.color.statusbarassistant
        );
    }

    @Override
    protected View.OnClickListener getActionClickListener() {
        return new AssistantManageClickListener(this);
    }

    @Override
    protected android.support.v7.widget.RecyclerView.Adapter<?> createAdapter() {
        return new AssistantTutorialAdapter(this);
    }
    
    @Override
    protected void setupToolbar() {
        Context context = getApplicationContext();
        // Unlike the other tutorial screens in this package, styleToolbar gets a fourth argument
        // of -1 here.
        styleToolbar(
            R.color.white,
            CircleUiUtils.createRippleDrawableFromResources(
                context,
                R.color.assistantbg,
                R.color.white
            ),
            R.string.assistant,
            -1
        );
        
        setBackgroundColorRes(R.color.assistantbg);

        // Back only finishes this activity, returning to whatever screen started it.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
    	});
    }

    
    /*
        Activity LifeCycle
    */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate and onResume only delegate to the base class.
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Each log call runs after the base call; TAG is inherited, since this class declares
        // none.
        Logger.logDebug(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logDebug(TAG, "onDestroy");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logDebug(TAG, "onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logDebug(TAG, "onStart");
    }
}
