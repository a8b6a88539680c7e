/*
 * Menu screen of three table rows, each wired to its own click listener that receives this
 * activity. onResume clears the action bar title and shadow and reapplies the blue bar colors on
 * every return to the screen, while the other lifecycle callbacks only log.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TableRow;

import com.telleria.circlehome.R;
import app.support.Logger;

public class ConnectionsActivity extends BaseFragmentActivity {

	static final String TAG = ConnectionsActivity.class.getCanonicalName();
	
	TableRow choresRow, assistantRow, automationRow;
	
	private void openActivity(Class activityClass) {
		// The context only supplies the package for the component, and startActivity is called on
		// this activity, so no new-task flag is needed.
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), activityClass);
        startActivity(intent);
	}

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate");
        setContentView(R.layout.activity_connections);
        
        choresRow = (TableRow)findViewById(R.id.tblRowChores);
        assistantRow = (TableRow)findViewById(R.id.tblRowAssistant);
        automationRow = (TableRow)findViewById(R.id.tblRowAutomation);
        
        choresRow.setOnClickListener(new ChoresRowClickListener(this));
        assistantRow.setOnClickListener(new AssistantRowClickListener(this));
        automationRow.setOnClickListener(new AutomationRowClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The action bar's home button acts as back, and any other id is only logged. True is
    	// returned for every id, so none reaches the base handling.
    	int itemID = item.getItemId();
    	switch (itemID) {
        case android.R.id.home:
        	onBackPressed();
        	break;
    	default:
    		Logger.logDebug(TAG, "onOptionsItemSelected unknown item id"+itemID);
    		
        }
        return true;
    }

	@Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug(TAG, "onResume");
        //title
        getSupportActionBar().setTitle(R.string.empty);
        getSupportActionBar().setElevation(0.0F);
        //status bar
        int color = getResources().getColor(R.color.blue);
		// The same blue is passed for both colors of setActionBarColors.
		CircleUiUtils.setActionBarColors(this, color, color);
    }

	@Override
    protected void onPause() {
        super.onPause();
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
