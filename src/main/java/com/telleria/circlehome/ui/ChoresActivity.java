/*
 * Shows the chores tutorial screen with a connect/disconnect button for the ChoreMonster
 * connection of the profile being edited. onResume starts a ChoresRefreshTask behind a loading
 * fragment, unless the profile's age category is the filter-none value. refreshConnectionState
 * reads the connection state from CacheMediator, and updateConnectButton switches the button
 * between connect, disconnect and hidden. Connecting needs a cached choresToken: without one a
 * task runs first, and with one the partner page opens in ChoresWebViewActivity. connectionTask
 * and fragment hold the task and loading fragment in flight.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import android.view.View;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.ConnectionInfo;
import app.support.AppIdentity;
import app.support.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ChoresActivity extends BaseTutorialActivity {

    /**
     * Set in onCreate and used by every task start here except showConnectFragment, which asks for
     * the manager again.
     */
    private FragmentManager fragmentManager;
    /**
     * True when the profile's age category equals the filter-none string; it hides the button and
     * takes priority over isConnected.
     */
    private boolean isAgeFilterNone;
    private boolean isConnected;
    /**
     * The last loading fragment shown; it is handed back to addFragmentWithAnimation, whose return
     * value replaces it.
     */
    private SyncLoadingFragment fragment;
    /**
     * The task currently or last started; disconnectChoreMonster checks isRunning on it to drop
     * taps while work is in flight.
     */
    FragmentAsyncTask connectionTask;

    /**
     * Both listeners are built once per activity, so updateConnectButton only swaps references.
     */
    private View.OnClickListener connectClickListener = new ChoresConnectClickListener(this);

    private View.OnClickListener disconnectClickListener = new ChoresDisconnectClickListener(this);

    @Override
    protected android.support.v7.widget.RecyclerView.Adapter<?> createAdapter() {
        return new ChoresAdapter(this);
    }
    
    @Override
    protected int getLayoutId() {
        return super.getLayoutId();
    }
    
    @Override
    protected HeaderConfig createHeaderConfig() {
        return new HeaderConfig(
            this,
            R.string.mothershp_shortdesc,
            R.string.mothershp_longdesc,
            R.string.connect_caps,
            R.drawable.ic_mothershp_170w,
            -1,
            R.color.statusbarchores
        );
    }

    @Override
    protected void setupToolbar() {
        Context context = getApplicationContext();

        styleToolbar(
            R.color.white,
            CircleUiUtils.createRippleDrawableFromResources(
                context,
                R.color.choresbg,
                R.color.white
            ),
            R.string.chores
        );

        setBackgroundColorRes(R.color.choresbg);
        
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
    	});
    }

    // Chore monster

    final void showChoreMonsterConnectAlert() {
        // The same connection key is used by refreshConnectionState; the cached entry for it
        // decides which text is shown.
        String r = "CHMON24052";

        int title, body;
        ConnectionInfo info = CacheMediator.getInstance().getCachedConnection(r);
        // No cached entry, or no connected profile ids, counts as a first time; for example, one
        // connected pid selects the second-time title and message.
        boolean cachedEmpty = info == null || info.getConnectedPids().isEmpty();
        if (cachedEmpty) {
            title = R.string.choremonster_connect_title_first_time;
            body = R.string.choremonster_connect_msg_first_time;
        } else {
            title = R.string.choremonster_connect_title_second_time;
            body = R.string.choremonster_connect_msg_second_time;
        }

        // Only the OK button has a listener; the second button gets an empty label and no
        // listener.
        showConfirmDialogRes(
            title,
            body,
            R.string.ok_allcaps,
            R.string.empty,
            new ChoresConnectAlertListener(this),
            null
        );
    }

    final void showChoreMonsterDisconnectAlert() {
        String disconnectMsg = getString(R.string.choremonster_disconnect_msg);
        CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
        String name = profile.getName();
        // String.replace throws on a null replacement, so a missing name becomes empty text in the
        // message.
        if (name == null) {
            Logger.logWarn(TAG, "showChoreMonsterDisconnectAlert null name");
            name = "";
        }
        showConfirmDialog(
            R.string.areyousure,
            disconnectMsg.replace("PROFILE_NAME", name),
            R.string.ok_allcaps,
            R.string.cancel_caps,
            new ChoresDisconnectConfirmListener(this),
            new ChoresDisconnectCancelListener(this)
        );
    }
    
    final void connectChoreMonster() {
        Context context = getApplicationContext();
        String token = CacheDatabase.getValue(
            context,
            "choresToken"
        );
        // Example: a null or "" token starts ChoresConnectTask, while any other value skips the
        // network and opens the web view at once.
        if (token == null || token.isEmpty()) {
            connectionTask = new ChoresConnectTask(this);
            fragment = CircleUiUtils.addFragmentWithAnimation(fragmentManager, fragment, connectionTask);
        } else {
            Logger.logDebug(TAG, "onClick Connect already have token, " +
                    "starting webview");
            launchWebViewOnUiThread();
        }
    }
    
    final void disconnectChoreMonster() {
        // A tap that arrives while any task is still running is dropped, so a second task cannot
        // replace connectionTask and fragment mid-flight.
        boolean ignoreDisconnect = connectionTask != null && connectionTask.isRunning();
        if (ignoreDisconnect) {
            Logger.logDebug(TAG, "onClick disconnect ignoring, task running");
            return;
        }
        
        Context context = getApplicationContext();
        String token = CacheDatabase.getValue(
            context,
            "choresToken"
        );
        
        // With a token the disconnect runs through a SyncLoadingFragment; without one a token task runs
        // first.
        boolean hasToken = token != null && !token.isEmpty();
        if (hasToken) {
            Logger.logDebug(TAG, "onClick disconnect have token");
            showConnectFragment();
        } else {
            connectionTask = new ChoresDisconnectTokenTask(this, null);
            fragment = CircleUiUtils.addFragmentWithAnimation(fragmentManager, fragment, connectionTask);
        }
    }
    
    final void showConnectFragment() {
        Context context = getApplicationContext();
        CircleProfile profile = CircleProfile.getEditableInstance(context);
        String pid = profile.getPid();
        // The disconnect targets the pid of the profile being edited; the null argument is passed
        // through unchanged.
        connectionTask = new ChoresDisconnectTask(this, null, pid);

        fragment = new SyncLoadingFragment(connectionTask);
        FragmentManager fm = getSupportFragmentManager();
        // This fragment is laid over the whole window content with fade animations, instead of
        // going through addFragmentWithAnimation.
        fm.beginTransaction()
            .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
            .add(android.R.id.content, fragment)
            .commit();
    }

    final void launchWebViewOnUiThread() {
        // runOnUiThread runs the launch at once when already on the UI thread and posts it
        // otherwise, so callers on worker threads can use this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                launchChoresWebView();
            }
        });
    }

	final void launchChoresWebView() {
		Intent intent = new Intent();
        intent.setClass(getApplicationContext(),
                ChoresWebViewActivity.class);
        intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", 
                R.anim.slideinfrombottom);
        intent.putExtra("com.telleria.circlehome.EXTRA_OUTANIM", 
                R.anim.slideouttobottom);
                
        Context applicationContext = getApplicationContext();
	    String circleId = AppIdentity.getCircleId(applicationContext);

	    String token = CacheDatabase.getValue(
            applicationContext,
            "choresToken"
        );
	    
	    // On UnsupportedEncodingException the token is only logged and stays unencoded.
	    try {
			token = URLEncoder.encode(token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.logDebugThrowable(TAG, "", e);
		}
		
		CacheMediator mediator = CacheMediator.getInstance();
		ArrayList<CircleProfile> profiles = mediator.getCachedProfiles();
		StringBuilder sb = new StringBuilder();
		// Builds comma-separated name:pid pairs. Profiles whose pid is 1 or less are left out, and
		// commas are removed from names so that a name cannot split a pair.
		for (CircleProfile profile: profiles) {
			int pidInt = profile.getPidAsInt();
			if (pidInt > 1) {
				String personNode = profile.getName().replace(",", "");
				personNode += ":"+profile.getPid();
				sb.append(personNode + ",");
			}
		}
		// Example: pids 1 Pat, 2 "Ann, B" and 3 Tom give "Ann B:2,Tom:3," before the trailing
		// comma is cut.
		String result = sb.toString();
		// drop the trailing separator
		if (!result.isEmpty() && result.charAt(result.length()-1) == ',') {
			result = result.substring(0, result.length()-1);
		}
		try {
			// Encoding turns "Ann B:2,Tom:3" into "Ann+B%3A2%2CTom%3A3", so the separators travel
			// as part of one query value.
			result = URLEncoder.encode(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.logDebugThrowable(TAG, "", e);
		}
		// The circle id is inserted as is, unlike the token and the profile list, which were
		// URL-encoded above.
		String url = String.format(
			"https://www.choremonster.com/circle?circle_id=%s&circle_token=%s&circle_profiles=%s",
			circleId,
			token,
			result
		);
		intent.putExtra("com.telleria.circlehome.EXTRA_CONNECTIONURL", url);
        
        startActivity(intent);
	}

    public void updateConnectButton() {
        // INVISIBLE keeps the button's space in the layout, and clearing the listener stops taps
        // on the hidden view.
        if (isAgeFilterNone) {
            connectButton.setVisibility(View.INVISIBLE);
            connectButton.setOnClickListener(null);
        } else if (isConnected) {
            connectButton.setText(R.string.disconnect_caps);
            connectButton.setOnClickListener(disconnectClickListener);
            Context context = getApplicationContext();
            Drawable bg = CircleUiUtils.createRippleDrawableFromResources(
                context,
                R.color.choresdisconnectred,
                R.color.white
            );
            connectButton.setBackground(bg);
        } else {
            // Otherwise the button returns to the connect text, the connect listener and the blue
            // ripple resource.
            connectButton.setText(R.string.connect_caps);
            connectButton.setOnClickListener(connectClickListener);
            connectButton.setBackgroundResource(R.drawable.ripple_whiteonblue);
        }
    }
    
    @Override
    protected View.OnClickListener getActionClickListener() {
        // The header action starts in the connect state until updateConnectButton runs.
        return connectClickListener;
    }
    
    final void refreshConnectionState() {
        String profileId = CircleProfile.getEditableInstance(getApplicationContext()).getPid();
        CacheMediator cacheMediator = CacheMediator.getInstance();
        // This uses the same connection key as showChoreMonsterConnectAlert and checks it against
        // the edited profile's pid.
        isConnected = cacheMediator.isUserConnected("CHMON24052", profileId);
        updateConnectButton();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because onResume and the connect paths need the manager after the base
        // onCreate has run.
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        Logger.logDebug(TAG, "onResume");
        
		// Replaced on every resume, including when the filter is none and the task is not started.
		connectionTask = new ChoresRefreshTask(this);

        CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
        isAgeFilterNone = profile
            .getAgeCategory()
            .equalsIgnoreCase(getString(R.string.filternone_notranslate));

        // With the filter none, no refresh runs and the button is simply hidden.
        if (isAgeFilterNone) {
            updateConnectButton();
        } else {
            fragment = CircleUiUtils.addFragmentWithAnimation(fragmentManager, fragment, connectionTask);
        }
    }
}
