/*
 * Test-settings screen with checkboxes for showing all platforms and for debug load time, four
 * radio buttons choosing a platform type, and a button that triggers an exception, each handled by
 * a listener that receives this activity. Every onResume re-reads the stored settings from
 * CacheDatabase and the UX type from CircleUiUtils, so the controls show the current values
 * whenever the screen comes forward. pendingException starts null in onCreate and is readable
 * within the package through getPendingException. The other lifecycle overrides only delegate.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;

public class TestOptionsActivity extends BaseFragmentActivity {
    private Button triggerExceptionButton;
	private CheckBox showAllPlatformsBox;
    private CheckBox debugLoadTimeBox;

    private RadioButton routerBasicRadio;
    private RadioButton routerPremiumRadio;
    private RadioButton virtualRadio;
    private RadioButton retailRadio;
    private Object pendingException;

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    final Object getPendingException() {
        return pendingException;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_testoptions);

        pendingException = null;
        triggerExceptionButton = (Button) findViewById(R.id.btnTriggerException);
        showAllPlatformsBox = (CheckBox) findViewById(R.id.cbShowAllPlatforms);
        debugLoadTimeBox = (CheckBox) findViewById(R.id.cbDebugLoadTime);
        retailRadio = (RadioButton) findViewById(R.id.rbRetail);
        virtualRadio = (RadioButton) findViewById(R.id.rbVirtual);
        routerBasicRadio = (RadioButton) findViewById(R.id.rbRouterBasic);
        routerPremiumRadio = (RadioButton) findViewById(R.id.rbRouterPremium);
        showAllPlatformsBox.setOnCheckedChangeListener(new ShowAllPlatformsCheckListener(this));
        debugLoadTimeBox.setOnCheckedChangeListener(new DebugLoadTimeCheckListener(this));
        // One listener instance is shared by all four radio buttons.
        RadioPlatformClickListener platformListener = new RadioPlatformClickListener(this);
        retailRadio.setOnClickListener(platformListener);
        virtualRadio.setOnClickListener(platformListener);
        routerBasicRadio.setOnClickListener(platformListener);
        routerPremiumRadio.setOnClickListener(platformListener);
        triggerExceptionButton.setOnClickListener(new TriggerExceptionClickListener(this));
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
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
	protected void onResume() {
		super.onResume();		

		Context app = getApplicationContext(); 
		// The setting is read as a string; only a case-insensitive "true" checks the box, so null
		// ("true".equalsIgnoreCase(null) is false) or any other text leaves it unchecked.
		String showPlatformsSetting = CacheDatabase.getValue(app, "showAllPlatforms");
        boolean showPlatforms = "true".equalsIgnoreCase(showPlatformsSetting);
        // setChecked calls the checkbox's change listener whenever the state actually changes, so
        // the listener set in onCreate can also run here.
        showAllPlatformsBox.setChecked(showPlatforms);
        String debugLoadTimeSetting = CacheDatabase.getValue(app, "debugLoadTime");
        // Same rule as above: "TRUE" checks the box, while null or "yes" does not.
        boolean debugLoadTime = (debugLoadTimeSetting != null
                && "true".equalsIgnoreCase(debugLoadTimeSetting));
        debugLoadTimeBox.setChecked(debugLoadTime);
        String platform = CircleUiUtils.getUxType(app);
        // Case-insensitive match picks the radio: "Premium" selects the premium button, and null
        // or an unrecognised value falls through to retail.
        if ("basic".equalsIgnoreCase(platform)){
            routerBasicRadio.setChecked(true);
        } else if ("premium".equalsIgnoreCase(platform)) {
            routerPremiumRadio.setChecked(true);
        } else if ("virtual".equalsIgnoreCase(platform)){
            virtualRadio.setChecked(true);
        } else {
            retailRadio.setChecked(true);
        }
    }
	
	@Override
    protected void onPause() {
        super.onPause();
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
	}
	
}
