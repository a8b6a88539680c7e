/*
 * Lists the child's rewards, lets the user remove entries in a multi-select mode, and on Done
 * sends the edited rewards to the server in two background steps: off-time rewards first, then
 * time-limit rewards. Each step runs behind a SyncLoadingFragment overlay, and the second step is
 * started only from the first step's successful onPostExecute. onCreate snapshots the profile's
 * reward maps into CacheMediator, and every failure or discard path restores the profile from that
 * snapshot. Leaving with unsaved changes opens a save dialog with request code 31, whose answer
 * returns through onActivityResult.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.SyncProfileListener;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.OffTimeRewardInfo;
import com.telleria.circlehome.model.TimeLimitRewardInfo;
import com.telleria.circlehome.net.HttpCommand;

import app.support.Logger;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RewardSummaryActivity extends ToolbarBaseActivity {
    private static final String TAG = RewardSummaryActivity.class.getName();

    private Toolbar toolbar2;
    private RecyclerView recyclerView;
    private RewardSummaryAdapter adapter;

    /**
     * Set by showMultiSelectSave and cleared when the user declines to save; while true, back
     * opens the save dialog instead of leaving.
     */
    private boolean hasChanges = false;

    /**
     * Read only by saveRewards, where entries whose value is 0 are dropped.
     */
    HashMap<String, Integer> tlIdToExtensionMap;
    HashMap<Integer, Integer> offTimeIdToExtensionMap;

    /**
     * The sync step currently shown. onBackPressed checks isRunning on it so the screen can't be
     * left mid-sync.
     */
    private transient FragmentAsyncTask syncTask;
    /**
     * Loading overlay for the current step. Each new step removes this one in the same transaction
     * that adds its replacement, so overlays never stack.
     */
    private SyncLoadingFragment fragment;

    /**
     * First sync step: pushes the profile's off-time rewards and, only on success, chains to
     * SendRewardTimeLimitsTask.
     */
    class SendRewardOffTimesTask extends FragmentAsyncTask {
        final CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
        /**
         * volatile because the response handler writes it and the background loop polls it.
         * success is written before done on the success path, so a reader that sees done == true
         * also sees success.
         */
        volatile boolean done = false;
        boolean success = false;
        SendRewardResultListener listener;

        @Override
        protected Void doInBackground(Void... voids) {

            final HttpCommand.JsonResponseHandler responseHandler = new HttpCommand.JsonResponseHandler() {
                @Override
                public void handleException(Exception ex) {
                    Logger.logDebugThrowable(TAG, "syncOffTimesRewards handleException=", ex);
                    // Both callbacks lock the same handler object. Only the first callback to
                    // arrive sets the outcome, and any later one is logged and ignored.
                    synchronized(this) {
                        if (done) {
                            Logger.logDebug(TAG, "syncOffTimesRewards handleResponse ignoring, complete");
                        } else {
                            done = true;
                            success = false;
                        }
                    }
                }

                @Override
                public void handleResponse(JSONObject response) {
                    Logger.logDebug(TAG, "syncOffTimesRewards handleResponse response=" + response);
                    synchronized(this) {
                        if (done) {
                            Logger.logDebug(TAG, "syncOffTimesRewards handleResponse ignoring, complete");
                        } else {
                            success = true;
                            done = true;
                        }
                    }
                }
            };

            // Starts the request. The returned command is kept only so it can be cancelled.
            final HttpCommand sendOffTimeCmd = profile.syncOffTimesRewards(getApplicationContext(), responseHandler);
            // Polls every 300 ms until a callback sets done. If the task is cancelled, the request
            // is cancelled and the loop exits with done still false, which onPostExecute treats as
            // failure. An interrupt is only logged and polling continues.
            while (!done) {
                if (!isCancelled()) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                        Logger.logDebugThrowable(TAG, "syncOffTimes loading fragment interrupted", ex);
                    }
                } else {
                    sendOffTimeCmd.cancel();
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Success: the time-limit step gets its own fresh overlay, swapped in the same way
            // saveRewards does it.
            if (done && success) {
                //notify syncTimeLimits
                syncTask = new SendRewardTimeLimitsTask().withListener(new SendRewardResultListener());
                SyncLoadingFragment oldFragment = fragment;
                fragment = new SyncLoadingFragment(syncTask);
                FragmentTransaction t = getSupportFragmentManager().beginTransaction().
                        setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
                if (oldFragment != null) {
                    t = t.remove(oldFragment);
                }
                t.add(android.R.id.content, fragment).commit();

            } else {
                Logger.logDebug(TAG, "sync reward query failed");
                // Failure: the profile's maps are reset to the snapshot taken in onCreate, undoing
                // what saveRewards wrote. The buttons are re-enabled so the user can retry.
                CacheMediator cache = CacheMediator.getInstance();
                profile.setTimeLimitsRewardsMap(cache.getCachedTimeLimitRewardsMap());
                profile.setOffTimeRewardsMap(cache.getCachedOffTimeRewardsMap());

                Toast.makeText(getApplicationContext(), R.string.cantconnecttocircle, Toast.LENGTH_SHORT).show();
                setActionButtonsEnabled(true);
            }
        }

        /**
         * Returns this so creation and wiring fit in one expression.
         */
        SendRewardOffTimesTask withListener(SendRewardResultListener listener) {
            this.listener = listener;
            return this;
        }
    }

    /**
     * Second sync step, started only after off-time rewards succeed. On success it closes this
     * screen and returns to ProfileActivity.
     */
    class SendRewardTimeLimitsTask extends FragmentAsyncTask {
        final CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
        volatile boolean done = false;
        boolean success = false;
        SendRewardResultListener listener;

        @Override
        protected Void doInBackground(Void... voids) {

            final HttpCommand.JsonResponseHandler responseHandler = new HttpCommand.JsonResponseHandler() {
                @Override
                public void handleException(Exception ex) {
                    Logger.logDebugThrowable(TAG, "syncTimeLimitExtensions handleException=", ex);
                    synchronized(this) {
                        if (done) {
                            Logger.logDebug(TAG, "syncTimeLimitExtensions handleResponse ignoring, complete");
                        } else {
                            done = true;
                            success = false;
                        }
                    }
                }

                @Override
                public void handleResponse(JSONObject response) {
                    Logger.logDebug(TAG, "syncTimeLimitExtensions handleResponse response=" + response);
                    synchronized(this) {
                        if (done) {
                            Logger.logDebug(TAG, "syncTimeLimitExtensions handleResponse ignoring, complete");
                        } else {
                            success = true;
                            done = true;
                        }
                    }
                }
            };

            // Same polling and cancel pattern as the off-time step, with the same 300 ms interval.
            final HttpCommand sendTimeLimitCmd = profile.syncTimeLimitsRewards(getApplicationContext(), responseHandler);
            while (!done) {
                if (!isCancelled()) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                        Logger.logDebugThrowable(TAG, "syncOffTimes loading fragment interrupted", ex);
                    }
                } else {
                    sendTimeLimitCmd.cancel();
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // finish() runs before startActivity. FLAG_ACTIVITY_CLEAR_TOP clears the activities
            // above an existing ProfileActivity, and the extra passes the fade-in animation id
            // along.
            if (done && success) {
                //finish activity
                finish();
                Intent i = new Intent();
                i.setClass(RewardSummaryActivity.this, ProfileActivity.class);
                i.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            } else {
                // Same rollback as a failed first step: both maps return to the onCreate snapshot.
                Logger.logDebug(TAG, "sync reward query failed");
                CacheMediator cache = CacheMediator.getInstance();
                profile.setTimeLimitsRewardsMap(cache.getCachedTimeLimitRewardsMap());
                profile.setOffTimeRewardsMap(cache.getCachedOffTimeRewardsMap());

                Toast.makeText(getApplicationContext(), R.string.cantconnecttocircle, Toast.LENGTH_SHORT).show();
                setActionButtonsEnabled(true);
            }
        }

        SendRewardTimeLimitsTask withListener(SendRewardResultListener listener) {
            this.listener = listener;
            return this;
        }
    }

    /**
     * Records a sync outcome: "success" with querySuccess true on completion, or the failure code
     * with querySuccess false.
     */
    class SendRewardResultListener extends SyncProfileListener {
        String queryResult = null;
        boolean querySuccess = false;

        @Override
        public void onSyncComplete() {
            queryResult = "success";
            querySuccess = true;
        }

        @Override
        public void onSyncFailed(String code) {
            queryResult = code;
            querySuccess = false;
        }

    }

    /**
     * Replaces both reward maps in the editable profile with maps rebuilt from the extension maps,
     * then starts the off-time step. The buttons stay disabled until a step fails or the screen
     * finishes.
     */
    private void saveRewards() {
        CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());

        HashMap<String, ArrayList<TimeLimitRewardInfo>> tlMap = new HashMap<>();
        ArrayList<TimeLimitRewardInfo> tls;
        // Each non-zero entry becomes a one-element list under the same key. For example, {"a"→15,
        // "b"→0} yields {"a"→[TimeLimitRewardInfo("a", 15, "0")]}, and "b" is dropped.
        for(Map.Entry<String, Integer> entry : tlIdToExtensionMap.entrySet()) {
            Logger.logDebug(TAG, "mTlIdToExtensionMap Key = " + entry.getKey() + ", Value = " + entry.getValue());
            if (entry.getValue() == 0)
                continue;
            tls = new ArrayList<>();
            tls.add(new TimeLimitRewardInfo(entry.getKey(),entry.getValue(),"0"));
            tlMap.put(entry.getKey(),tls);
        }
        // This replaces the whole map, so a reward missing from tlIdToExtensionMap is gone from
        // the profile.
        profile.setTimeLimitsRewardsMap(tlMap);

        HashMap<Integer, ArrayList<OffTimeRewardInfo>> offtimeMap = new HashMap<>();
        ArrayList<OffTimeRewardInfo> offtimes;
        // Same conversion for off-times, keyed by integer id.
        for(HashMap.Entry<Integer, Integer> entry : offTimeIdToExtensionMap.entrySet()) {
            if (entry.getValue() == 0)
                continue;
            offtimes = new ArrayList<>();
            offtimes.add(new OffTimeRewardInfo(entry.getKey(), entry.getValue(), "0"));
            offtimeMap.put(entry.getKey(),offtimes);
        }
        profile.setOffTimeRewardsMap(offtimeMap);

        syncTask = new SendRewardOffTimesTask().withListener(new SendRewardResultListener());
        // Any earlier overlay is removed in the same transaction that adds the new one over
        // android.R.id.content.
        SyncLoadingFragment oldFragment = fragment;
        fragment = new SyncLoadingFragment(syncTask);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
        if (oldFragment != null) {
            t = t.remove(oldFragment);
        }
        t.add(android.R.id.content, fragment).commit();

        setActionButtonsEnabled(false);
    }

    /**
     * Toggles the toolbar's Done and back controls together, so neither can be used while a sync
     * or multi-select is in progress.
     */
    private void setActionButtonsEnabled(boolean enabled) {
        doneText.setEnabled(enabled);
        backImage.setEnabled(enabled);
    }
    // ================================================================================================
    // ================================================================================================
    // Toolbar stuff
    // ================================================================================================
    @Override
    protected void initContent() {
        setStyleWithDrawableAndIcon(R.color.rewardsgreen,
                CircleUiUtils.createRippleDrawableFromResources(
                        getApplicationContext(),
                        R.color.white,
                        R.color.rewardsgreen),
                R.string.rewards,
                R.string.done_caps);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onBackPressed(); }
        });
        // Done starts hidden and disabled. showMultiSelectSave reveals it once something has
        // changed.
        doneText.setVisibility(View.INVISIBLE);
        doneText.setEnabled(false);
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRewards();
            }
        });

    }

    // ================================================================================================
    // ================================================================================================
    // Lifecycle
    // ================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        toolbar2 = findViewById(R.id.toolbar);

        final Context context = getApplicationContext();
        // Initialize the CircleProfile cache, and retrieve current setting.
        CircleProfile profile = CircleProfile.getEditableInstance(context);
        final CacheMediator cm = CacheMediator.getInstance();
        // Snapshot taken before any edit. saveRewards writes straight into the profile, and every
        // rollback path copies these cached maps back.
        cm.setCachedTimeLimitRewardsMap(profile.getTimeLimitRewardsMap());
        cm.setCachedOffTimeRewardsMap(profile.getOffTimeRewardsMap());

        // With no fragment yet, the first saveRewards has no overlay to remove.
        fragment = null;

        tlIdToExtensionMap = new HashMap<>();
        offTimeIdToExtensionMap = new HashMap<>();

        recyclerView = findViewById(R.id.rewardsummaryrecyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        adapter = new RewardSummaryAdapter(this, recyclerView);
        // The adapter is filled from the profile's current rewards.
        adapter.initFromProfile(context);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);

        AppEventProxy.logEvent(AppEventProxy.EventType.CREATE_ACTIVITY_REWARDSUMMARY);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CircleUiUtils.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.rewardsgreen));
    }

    public boolean hasChanges() {
        return hasChanges;
    }

    public void setHasChanges(boolean b) {
        hasChanges = b;
    }

    // ================================================================================================
    // ================================================================================================
    // Multi-select stuff
    // ================================================================================================

    protected void updateSelectionCount(int selectedCount) {
        // The delete button is shown and enabled only with at least one selection. The singular
        // label is used only for exactly 1, so 0 reads as "0" plus the plural label.
        boolean enabled = selectedCount > 0;
        multiSelectDeleteButton.setEnabled(enabled);
        multiSelectDeleteButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        String selectedLabel =  getString((selectedCount == 1) ? R.string.selected_singular : R.string.selected_plural);
        String title = selectedCount + " " + selectedLabel;
        multiSelectTitle.setText(title);
    }

    /**
     * Called when an edit is made: marks unsaved changes and shows an enabled Done.
     */
    public void showMultiSelectSave() {
        setHasChanges(true);
        doneText.setVisibility(View.VISIBLE);
        doneText.setEnabled(true);
    }

    private ImageView multiSelectBackButton;
    private TextView multiSelectTitle;
    private TextView multiSelectDeleteButton;
    private Toolbar multiSelectToolbar;
    /**
     * Hides the main toolbar, disables its buttons, and overlays the multi-select toolbar on the
     * content frame. It starts with an empty selection.
     */
    protected void startMultiSelectMode() {
        Logger.logDebug(TAG, "startMultiSelectMode");
        final Context context = getApplicationContext();
        adapter.setMultiSelectMode(true);
        adapter.getSelectedItems().clear();
        toolbar2.setVisibility(View.INVISIBLE);
        setActionButtonsEnabled(false);
        FrameLayout contentFrame = findViewById(android.R.id.content);
        // Inflated attached to the content frame. The lookups below find their views in this
        // attached copy.
        View.inflate(this, R.layout.item_rewardsummary_multiselect_tb, contentFrame);
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        multiSelectToolbar = (Toolbar)layoutInflater.inflate(R.layout.item_rewardsummary_multiselect_tb, null, false);
        multiSelectBackButton = findViewById(R.id.imgBackRewardMultiSelect);
        multiSelectTitle = findViewById(R.id.txtTitleRewardMultiSelect);
        multiSelectDeleteButton = findViewById(R.id.txtDeleteRewardMultiSelect);

        Drawable rippleDrawable = CircleUiUtils.createRippleDrawableFromResources(
                context, R.color.rewardsgreen, R.color.white);
        multiSelectBackButton.setBackground(rippleDrawable);
        multiSelectBackButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The delete button gets its own mutated copy of the ripple, so it doesn't share drawable
        // state with the back button.
        multiSelectDeleteButton.setBackground(rippleDrawable.getConstantState().newDrawable().mutate());
        multiSelectBackButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Back cancels the selection, while delete removes the selected items. Both leave
                // multi-select mode.
                adapter.cancelSelection();
                exitMultiSelectMode();
            }
        });
        multiSelectDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.removeSelectedItems();
                exitMultiSelectMode();
            }
        });

        updateSelectionCount(adapter.getSelectedCount());
    }

    protected void exitMultiSelectMode() {
        // Resets the adapter's mode, count and selection before redrawing, so no row still shows
        // as selected.
        adapter.setMultiSelectMode(false);
        adapter.setSelectedCount(0);
        adapter.getSelectedItems().clear();
        adapter.notifyDataSetChanged();
        adapter.refreshViewsOnUiThread();

        FrameLayout contentFrame = findViewById(android.R.id.content);
        // Removes the overlaid toolbar by its id, then restores the main toolbar and its buttons.
        contentFrame.removeView(findViewById(R.id.toolbarRewardMultiSelect));
        toolbar2.setVisibility(View.VISIBLE);
        setActionButtonsEnabled(true);
    }

    @Override protected int getContentLayoutId() {
        return R.layout.activity_rewardsummary;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // 31 is the request code onBackPressed passes to showSaveChangesDialog.
        if (requestCode == 31) {
            if (responseCode != RESULT_OK) {
                Logger.logDebug(TAG, "Reward Summary DON'T SAVE changes");
                // Declining clears hasChanges first, so the repeated onBackPressed takes the
                // discard path instead of reopening the dialog.
                setHasChanges(false);
                onBackPressed();
            } else {
                Logger.logDebug(TAG, "Reward Summary SAVE changes");
                saveRewards();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Logger.logDebug(TAG, "onBackPressed");
        // During a sync, back is swallowed and the overlay only animates.
        if (syncTask != null && syncTask.isRunning()) {
            Logger.logDebug(TAG, "onBackPressed ignoring, task running");
            fragment.animateBackPress();
            return;
        }
        if (hasChanges()) {
            showSaveChangesDialog(31);
        } else {
            // Discard path: after the super call, the profile's reward edits are reverted to the
            // onCreate snapshot and its dirty flag is cleared.
            super.onBackPressed();
            final CacheMediator cm = CacheMediator.getInstance();
            CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
            //discard any profile changes by reverting them to the cached versions
            profile.setTimeLimitsRewardsMap(cm.getCachedTimeLimitRewardsMap());
            profile.setOffTimeRewardsMap(cm.getCachedOffTimeRewardsMap());
            profile.setDirtyFlag(false);
            finish();
        }
    }
}
