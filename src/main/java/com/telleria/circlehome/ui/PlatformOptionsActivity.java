/*
 * Shows a bottom-sheet list of actions for one platform in the editable circle profile and carries
 * out the chosen action against the server. onCreate reads the platform name and id from the
 * launching intent, resolves a PlatformHandler for them and builds PlatformOptionsAdapter, whose
 * rows depend on the handler's current key and on the profile's time limits. Each row's click
 * either opens a confirmation dialog or starts one of the FragmentAsyncTask subclasses through
 * runTask, which shows the progress fragment and makes the rows unclickable. Tasks block their
 * background thread until a network callback sets completed, put back the profile's dirty flag,
 * and then either finish through ConfirmActivity with a formatted message or re-enable the rows.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.CustomPlatformHandler;
import com.telleria.circlehome.model.DefaultPlatformHandler;
import com.telleria.circlehome.model.HiddenDefaultPlatformHandler;
import com.telleria.circlehome.model.PlatformHandler;
import com.telleria.circlehome.model.TimeLimitInfo;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.utils.Validation;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * An activity presenting a list of options for a platform
 */
public class PlatformOptionsActivity extends BottomSheetActivity {

    private static final String TAG = "com.telleria.circlehome.ui.PlatformOptionsActivity";

    /**
     * Display name of the platform, substituted into confirmation messages and shown as the list's
     * title row; may be null, in which case the title row shows an empty string.
     */
    private String mPlatformName;
    /**
     * Platform id from the intent extra; onCreate finishes the activity when it is blank, so every
     * later method can assume it is non-blank.
     */
    private String mPlatformId;
    /**
     * Resolved once in onCreate from the id and profile; its concrete class decides whether a time
     * limit can be set directly, and its key is the platform's current state.
     */
    private PlatformHandler mPlatformOptionHandler;
    private Intent mIntent;
    private CircleProfile mProfile;
    private int mColor;
    private PlatformOptionsAdapter mAdapter;
    /**
     * Progress fragment returned by the last runTask call and passed back into the next one, so a
     * new task can reuse or replace the previous fragment.
     */
    private SyncLoadingFragment mOptionsFragment;
    /**
     * The task most recently started; onBackPressed checks it to decide whether back should go to
     * the progress fragment instead of closing the page.
     */
    private FragmentAsyncTask mCurrentTask;

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        Logger.logDebug(TAG, "onActivityResult reqCode: " + reqCode + ", resultCode: " + resultCode);

        // 59 is the request code passed by startSetTimeLimitActivity; any other code, or a
        // cancelled result, leaves the page open so the user can pick another option.
        if (reqCode == 59 && resultCode == Activity.RESULT_OK) {
            // Add confirmation message and exit
            String msg = getString(R.string.timelimitsetforuser);
            msg = msg.replace(getString(R.string.textreplace_user), mProfile.getName());
            showConfirmationAndFinish(msg);
        }
    }

    @Override
    public void onBackPressed() {
        // While a task is still running, back is handed to the progress fragment's animation
        // rather than closing the activity under the background work.
        if (mCurrentTask != null && mCurrentTask.isRunning() && mOptionsFragment != null) {
            mOptionsFragment.animateBackPress();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fills the user and platform placeholders of a string resource. For example a template
     * containing both tokens becomes the profile's name and mPlatformName; a token absent from the
     * template is left untouched.
     */
    private String formatMessage(int msgResId) {
        String msg = getString(msgResId);
        msg = msg.replace(getString(R.string.textreplace_user), mProfile.getName());
        msg = msg.replace(getString(R.string.textreplace_platform), mPlatformName);
        return msg;
    }

    /**
     * Maps a platform state to its confirmation text. "Unmanaged" must match exactly, while "Off"
     * and "On" ignore case; a blank or unrecognised state is logged and falls back to
     * R.string.empty. Example: state "on" with hasAdded true gives platformedaddedforuser, with
     * hasAdded false gives platformallowedforuser.
     */
    private int getMsgResId(String state, boolean hasAdded) {
        int msgResId = R.string.empty;

        if (!Validation.isNotBlank(state)) {
            Logger.logDebug(TAG, "getMsgResId state null/empty");
        } else if ("Unmanaged".equals(state)) {
            msgResId = R.string.platformunmanagedforuser;
        } else if ("Off".equalsIgnoreCase(state)) {
            msgResId = R.string.platformnotallowedforuser;
        } else if ("On".equalsIgnoreCase(state)) {
            if (hasAdded) {
                msgResId = R.string.platformedaddedforuser;
            } else {
                msgResId = R.string.platformallowedforuser;
            }
        } else {
            Logger.logWarn(TAG, "getMsgResId invalid state=" + state);
        }

        return msgResId;
    }

    /**
     * Default and hidden-default handlers can take a time limit straight away; any other handler
     * must first be added with state "On" by AddPlatformTask, whose success then opens the same
     * time-limit page.
     */
    private void addPlatformOrSetTimeLimit() {
        if (mPlatformOptionHandler instanceof DefaultPlatformHandler
                || mPlatformOptionHandler instanceof HiddenDefaultPlatformHandler) {
            startSetTimeLimitActivity();
        } else {
            mCurrentTask = new AddPlatformTask(mPlatformName, mPlatformId);
            runTask(mCurrentTask);
        }
    }

    /**
     * Turns clicking on the option items on or off
     * @param bEnable  true=clickable, false=not
     */
    private void setItemsClickable(boolean bEnable) {
        // Delegates to the adapter, which only touches rows that currently exist as child views of
        // the list.
        mAdapter.setItemsClickable(bEnable);
    }

    /**
     * Start activity which shows message and exits to back page
     * @param msg message to display
     */
    private void showConfirmationAndFinish(String msg) {
        Logger.logDebug(TAG, "showConfirmationMsgAndFinish msg=" + msg);
        Intent intent = new Intent();
        intent.setClass(this, ConfirmActivity.class);
        intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", msg);
        intent.putExtra("com.telleria.circlehome.EXTRA_COLOR", mColor);
        // The confirmation intent is also set as this activity's result with RESULT_OK, so a
        // caller that started this page for a result sees the same message and colour extras.
        setResult(Activity.RESULT_OK, intent);
        startActivity(intent);
        // Finishing after starting ConfirmActivity removes this sheet from the back stack, so
        // leaving the confirmation returns to the page before it.
        finish();
    }

    /**
     * Shows message for a particular platform state update and exits to previous page
     * @param state new state for a particular platform
     * @param hasAdded true if platform has been added
     */
    private void finishWithMessage(String state, boolean hasAdded) {
        int msgResId = getMsgResId(state, hasAdded);
        String msg = formatMessage(msgResId);
        showConfirmationAndFinish(msg);
    }

    /**
     * Open set time limit dialog for this platform
     */
    private void startSetTimeLimitActivity() {
        Logger.logDebug(TAG, "startSetTimeLimitActivity");
        Intent intent = new Intent();
        intent.setClass(this, SetTimeLimitActivity.class);
        intent.putExtra("com.telleria.circlehome.EXTRA_PLATFORM", mPlatformName);
        intent.putExtra("com.telleria.circlehome.EXTRA_PLATFORMID", mPlatformId);
        // The request code must stay equal to the one checked in onActivityResult, or a successful
        // time limit would no longer produce the confirmation.
        startActivityForResult(intent, 59);
    }

    /**
     * Shows the progress fragment for the given task and disables the option items
     * @param task new task in progress indicator
     */
    public void runTask(FragmentAsyncTask task) {
        // The helper receives the previous fragment and returns the one now showing, which is kept
        // for the next call and for onBackPressed.
        mOptionsFragment = CircleUiUtils.addFragmentWithAnimation(
                getSupportFragmentManager(), mOptionsFragment, task);
        // Rows stay disabled until a task's failure path or onResume turns them back on, so a
        // second tap cannot start a parallel task.
        setItemsClickable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        final Context context = getApplicationContext();
        mIntent = getIntent();
        mPlatformName = mIntent.getStringExtra("com.telleria.circlehome.EXTRA_PLATFORM");
        mPlatformId = mIntent.getStringExtra("com.telleria.circlehome.EXTRA_PLATFORMID");
        mProfile = CircleProfile.getEditableInstance(context);
        // Colour handed to ConfirmActivity through the EXTRA_COLOR extra.
        mColor = ContextCompat.getColor(context, R.color.insightsblack);

        // The parsed value is discarded; a non-numeric id is only logged, and it is the blank
        // check below that can end the activity.
        try {
            Integer.parseInt(mPlatformId);
        } catch (NumberFormatException e) {
            Logger.logDebugThrowable(TAG, "", e);
        }

        // Without a profile or a platform id there is nothing to edit, so the activity closes
        // before any view is bound.
        if (mProfile == null) {
            Logger.logWarn(TAG, "onCreate null profile");
            finish();
            return;
        } else if (!Validation.isNotBlank(mPlatformId)) {
            Logger.logWarn(TAG, "onCreate platform id str null/empty " + mPlatformId);
            finish();
            return;
        }
        // The handler must be set before the adapter is built, because initData reads its class
        // and key to choose the rows.
        mPlatformOptionHandler = PlatformHandler.getHandler(mPlatformId, mProfile);
        if (mPlatformOptionHandler == null) {
            Logger.logWarn(TAG, "mPlatformOptionHandler null");
            finish();
            return;
        }
        mAdapter = new PlatformOptionsAdapter(context, mPlatformId);
        // recyclerView is inherited from BottomSheetActivity.
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(
                context, RecyclerView.VERTICAL, false));
    }

    @Override
    protected void onResume() {
        Logger.logDebug(TAG, "onResume");
        super.onResume();
        // Rows are made clickable on every resume, so they are usable again whenever the page
        // returns to the foreground, for example after SetTimeLimitActivity closes without
        // RESULT_OK.
        setItemsClickable(true);
        CircleUiUtils.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.insightsblack));
    }


    /**
     * A task which sends a platform state update
     */
    private class PlatformOptionTask extends FragmentAsyncTask {
        protected String platformName;
        protected String platformId;
        protected String state;
        /**
         * Dirty flag of the profile at construction time, written back in onPostExecute whatever
         * the sync did to it in between.
         */
        protected boolean wasDirty;
        /**
         * Passed on as hasAdded to finishWithMessage; only the Add row sets it, which selects the
         * "added" wording for state "On".
         */
        protected boolean showMessage;

        PlatformOptionTask(String platform, String platformId, String state) {
            this(platform, platformId, state, false);
        }

        PlatformOptionTask(String platform, String platformId, String state, boolean showMessage) {
            this.platformName = platform;
            this.platformId = platformId;
            this.state = state;
            // Read on the UI thread when the task is created, before any network work can change
            // the flag.
            this.wasDirty = mProfile.isDirty();
            this.showMessage = showMessage;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Context context = getApplicationContext();
            // Both callbacks set succeeded before completed, so once blockUntilCompletion sees
            // completion the outcome is already recorded.
            RetryableCommand cmd = new RetryableCommand() {
                @Override
                public void onFailure(String sJson) {
                    Logger.logDebug(TAG, "onFailure " + sJson);
                    succeeded = false;
                    completed = true;
                }

                @Override
                public void onSuccess(String sJson) {
                    Logger.logDebug(TAG, "onSuccess " + sJson);
                    succeeded = true;
                    completed = true;
                }
            };
            mPlatformOptionHandler.sync(context, state, cmd);
            // Keeps this background thread waiting until one of the callbacks above has set
            // completed, so onPostExecute reads a final succeeded value.
            blockUntilCompletion();
            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
            super.onPostExecute(v);
            Logger.logDebug(TAG, "oPE PlatformOptionTask mSuccess=" + succeeded + ", state=" + state);
            mProfile.setDirtyFlag(wasDirty);

            if (succeeded) {
                // The handler is updated only after the server accepted the change, so a failed
                // request leaves its key at the old state.
                mPlatformOptionHandler.onPlatformChanged(state);
                finishWithMessage(state, showMessage);
            } else {
                setItemsClickable(true);
            }
        }
    }

    /**
     * A task which enables time limit profile setting
     */
    private class EnableTimeLimitsTask extends FragmentAsyncTask {
        protected boolean wasDirty;

        EnableTimeLimitsTask() {
            this.wasDirty = PlatformOptionsActivity.this.mProfile.isDirty();
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Context context = getApplicationContext();
            CircleProfile profile = CircleProfile.getEditableInstance(context);
            // The switch is set before the sync call that sends it; onPostExecute clears it again
            // on mProfile if the request fails.
            profile.setTimeLimitsEnabled(true);
            profile.syncTimeLimitsToggle(context, new HttpCommand.JsonResponseHandler() {
                @Override
                public void handleResponse(JSONObject json) {
                    completed = true;
                    // A response that arrives but is not a success response still completes the
                    // task, with succeeded false.
                    succeeded = ResponseParser.isSuccessResponse(json);
                }

                @Override
                public void handleException(Exception ex) {
                    completed = true;
                    succeeded = false;
                }
            });
            blockUntilCompletion();
            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
            super.onPostExecute(v);
            Logger.logDebug(TAG, "EnableTimeLimitsTask onPostExecute mSuccess=" + succeeded + ", mComplete=" + completed);
            mProfile.setDirtyFlag(wasDirty);

            if (succeeded) {
                // Continues the same path as tapping the time-limit row when limits were already
                // on.
                addPlatformOrSetTimeLimit();
            } else {
                // Undoes the local switch set in doInBackground, so the next tap on the time-limit
                // row shows the enable dialog again.
                mProfile.setTimeLimitsEnabled(false);
                setItemsClickable(true);
                CircleUiUtils.showCantConnectToast(getApplicationContext());
            }
        }
    }

    /**
     * A task which adds the platform and then opens the time limit page
     */
    private class AddPlatformTask extends FragmentAsyncTask {
        protected String platformName;
        protected String platformId;
        protected String state;
        protected boolean wasDirty;

        AddPlatformTask(String platformName, String platformId) {
            this.platformName = platformName;
            this.platformId = platformId;
            // State is fixed to "On": adding a platform always means allowing it.
            this.state = "On";
            this.wasDirty = mProfile.isDirty();
        }

        @Override
        protected Void doInBackground(Void... params) {
            RetryableCommand command = new RetryableCommand() {
                @Override
                public void onFailure(String sJson) {
                    Logger.logDebug(TAG, "AddPlatformSetTimeLimits onFailure " + sJson);
                    succeeded = false;
                    completed = true;
                }

                @Override
                public void onSuccess(String sJson) {
                    Logger.logDebug(TAG, "AddPlatformSetTimeLimits onSuccess " + sJson);
                    succeeded = true;
                    completed = true;
                }
            };
            mPlatformOptionHandler.handle(getApplicationContext(), state, command);
            blockUntilCompletion();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (succeeded) {
                // The handler must reflect "On" before the time-limit page opens for this
                // platform.
                mPlatformOptionHandler.onPlatformChanged(state);
                startSetTimeLimitActivity();
            } else {
                // Re-enable buttons and show message
                setItemsClickable(true);
                CircleUiUtils.showCantConnectToast(getApplicationContext());
            }
            // Here the dirty flag is restored after either branch has run, including after
            // SetTimeLimitActivity has been started.
            mProfile.setDirtyFlag(wasDirty);
        }
    }

    /**
     * A task which removes current time limits and then updates the platform state
     */
    private class ClearTimeLimitsAndSetPlatformStateTask extends FragmentAsyncTask {
        boolean wasDirty;
        String state;
        String previousState;
        /**
         * Category and platform state maps are taken from the profile at construction and sent
         * unchanged with the time limits.
         */
        HashMap<String, String> categoryStateMap;
        HashMap<String, String> platformStateMap;
        /**
         * List returned by the profile after getTimeLimitsForPlatform removed this platform's
         * entries; it is what gets synced, and failure appends the removed entries back onto it.
         */
        ArrayList<TimeLimitInfo> timeLimits;
        /**
         * Entries taken out for this platform, kept so a failed sync can restore them.
         */
        ArrayList<TimeLimitInfo> removedTimeLimits;

        ClearTimeLimitsAndSetPlatformStateTask(String state, ArrayList<TimeLimitInfo> removedTimeLimits) {
            this.state = state;
            this.wasDirty = PlatformOptionsActivity.this.mProfile.isDirty();
            this.categoryStateMap = PlatformOptionsActivity.this.mProfile.getCategoryStateMap();
            this.platformStateMap = PlatformOptionsActivity.this.mProfile.getPlatformStateMap();
            this.timeLimits = PlatformOptionsActivity.this.mProfile.getTimeLimitsList();
            this.removedTimeLimits = removedTimeLimits;
            // The handler's key before any change, used to roll the handler back if either request
            // fails.
            this.previousState = mPlatformOptionHandler.getKey();
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Context context = getApplicationContext();
            boolean timeLimitEnabled = PlatformOptionsActivity.this.mProfile.getTimeLimitsEnabled();
            String profileId = PlatformOptionsActivity.this.mProfile.getPid();
            String tlWeekend = PlatformOptionsActivity.this.mProfile.getWeekendString();

            // Passing null for the argument after tlWeekend; the callback below is the only way
            // this task learns the outcome.
            CircleProfile.syncTimeLimits(context, profileId, timeLimits, categoryStateMap,
                    platformStateMap, timeLimitEnabled, tlWeekend, null, new HttpCommand.JsonResponseHandler() {
                        @Override
                        public void handleException(Exception e) {
                            completed = true;
                            succeeded = false;
                        }

                        @Override
                        public void handleResponse(JSONObject json) {
                            // Any non-success response ends the task here, so the platform state
                            // request is not sent.
                            if (!ResponseParser.isSuccessResponse(json)) {
                                succeeded = false;
                                completed = true;
                            } else {
                                RetryableCommand command = new RetryableCommand() {
                                    @Override
                                    public void onFailure(String sJson) {
                                        succeeded = false;
                                        completed = true;
                                    }

                                    @Override
                                    public void onSuccess(String sJson) {
                                        succeeded = true;
                                        completed = true;
                                    }
                                };
                                // Second request, sent from inside the first one's response;
                                // completed is only set by this command's callbacks, so
                                // blockUntilCompletion keeps waiting through both requests.
                                mPlatformOptionHandler.sync(context, state, command);
                            }
                        }
                    });
            blockUntilCompletion();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            final Context context = getApplicationContext();
            mProfile.setDirtyFlag(wasDirty);
            if (!succeeded) {
                // Show can't connect message
                CircleUiUtils.showCantConnectToast(context);
                // Rollback on failure: the handler returns to its earlier key and the removed
                // limits go back onto the captured list, leaving the page as it was before the
                // confirmation.
                mPlatformOptionHandler.onPlatformChanged(previousState);
                timeLimits.addAll(removedTimeLimits);
                setItemsClickable(true);
            } else {
                // hasAdded is false, so state "On" would read as allowed rather than added; this
                // task is only started with "Unmanaged" or "Off".
                finishWithMessage(state, false);
            }
        }
    }

    /**
     * Builds the option rows once for the platform and routes each row's click to a dialog or a
     * task of the enclosing activity. Each item's type doubles as the RecyclerView view type: 0
     * title, 1 add, 2 time limit, 3 unmanaged, 4 not allowed, 5 allowed.
     */
    private class PlatformOptionsAdapter extends RecyclerView.Adapter<PlatformOptionsAdapter.OptionViewHolder> {
        Context context;
        ArrayList<OptionItem> items;
        protected boolean timeLimitsEnabled;
        /**
         * True only when the profile holds a limit for this platform with more than zero minutes;
         * the unmanaged and not-allowed rows then ask before clearing it.
         */
        protected boolean timeLimitSet;
        protected boolean canPlatformBeAdded;
        /**
         * Shadows the activity's TAG, so log lines from the adapter carry the adapter's class
         * name.
         */
        private final String TAG =
                PlatformOptionsAdapter.class.getCanonicalName();

        /**
         * Class holding a platform option entry
         */
        private final class OptionItem {
            private String title;
            private int titleRes;
            private int type;

            /**
             * Resource-based rows leave title null so that titleRes is shown.
             */
            private OptionItem(int titleRes, int type) {
                this.titleRes = titleRes;
                this.type = type;
                this.title = null;
            }

            private OptionItem(String title, int type) {
                this.title = title;
                this.type = type;
            }
        }

        PlatformOptionsAdapter(Context context, String platformId) {
            this.context = context;
            initData(platformId);
        }

        /**
         * Clears and refills items, then recomputes timeLimitsEnabled and timeLimitSet from the
         * profile. It does not call any notify method, so it only takes effect before the adapter
         * is attached, as in the constructor.
         */
        private void initData(String platformId) {
            if (items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }

            CircleProfile profile = CircleProfile.getEditableInstance(context);
            timeLimitsEnabled = profile.getTimeLimitsEnabled();
            ArrayList<TimeLimitInfo> timeLimits = profile.getTimeLimitsList();
            timeLimitSet = false;
            Logger.logDebug(TAG, "initData going thru profile time limits");
            // Stops at the first limit whose id matches the platform ignoring case and whose
            // minutes are above zero; a matching entry with 0 minutes does not count as set.
            for (TimeLimitInfo timeLimit: timeLimits) {
                String tlId = timeLimit.getTimeLimitId();
                int tlMinutes = timeLimit.getTimeLimitMinutesInt();
                Logger.logDebug(TAG, "initData profile timelimitid=" + tlId);
                if (tlId.equalsIgnoreCase(platformId)) {
                    if (tlMinutes > 0) {
                        Logger.logDebug(TAG, "initData profile timelimit matched=" + platformId);
                        timeLimitSet = true;
                        break;
                    }
                }
            }

            // The type string is only logged; row choice below depends on the handler's key alone.
            String type;
            if (mPlatformOptionHandler instanceof DefaultPlatformHandler
                    || mPlatformOptionHandler instanceof HiddenDefaultPlatformHandler) {
                type = "categorySwitch";
            } else if (mPlatformOptionHandler instanceof CustomPlatformHandler) {
                type = "platformSwitch";
            } else {
                Logger.logWarn(TAG, "Unknown platform, platformOptionHandler not set correctly");
                type = "Unknown";
            }

            String platformState = mPlatformOptionHandler.getKey();
            Logger.logDebug(TAG, String.format(Locale.ENGLISH, "" +
                            "initData platformName=%s, platformId=%s, platformState=%s, " +
                            "mTimeLimitsEnabled=%b, mTimeLimitSetForPlatform=%b, " +
                            "mCanPlatformBeAdded=%b, type=%s",
                    mPlatformName, platformId, platformState, timeLimitsEnabled, timeLimitSet, canPlatformBeAdded, type));

            String title = (mPlatformName == null ? "" : mPlatformName);
            // The title row is always first, so every list has at least one item even when the
            // state matches none of the cases below.
            items.add(new OptionItem(title, 0));

            // A null key means the platform has not been added yet, so the add row is offered
            // alongside the rest.
            if (platformState == null) {
                items.add(new OptionItem(R.string.addtoplatforms, 1));
                items.add(new OptionItem(R.string.setatimelimit, 2));
                items.add(new OptionItem(R.string.setunmanaged, 3));
                items.add(new OptionItem(R.string.setnotallowed, 4));
            } else if ("On".equalsIgnoreCase(platformState)) {
                items.add(new OptionItem(R.string.setatimelimit, 2));
                items.add(new OptionItem(R.string.setunmanaged, 3));
                items.add(new OptionItem(R.string.setnotallowed, 4));
            } else if ("Off".equalsIgnoreCase(platformState)) {
                items.add(new OptionItem(R.string.setallowed, 5));
                items.add(new OptionItem(R.string.setunmanaged, 3));
            } else if ("Unmanaged".equalsIgnoreCase(platformState)) {
                items.add(new OptionItem(R.string.setallowed, 5));
                items.add(new OptionItem(R.string.setnotallowed, 4));
            }
        }

        /**
         * Removes all time limits of the given platform and then sets new state
         * We must wait until the time limits are cleared before applying new state
         *
         * @param state new state to set
         */
        public void clearTimeLimitAndSetPlatformState(final String state) {
            // A null state is ignored rather than starting a task; no rows are disabled in that
            // case.
            if (state == null) {
                Logger.logWarn(TAG, "clearTimeLimitAndSetPlatformState state null");
                return;
            }
            // Removes the platform's limits from the profile list before the task captures it, so
            // the task syncs the list without them.
            ArrayList<TimeLimitInfo> timeLimits = getTimeLimitsForPlatform(PlatformOptionsActivity.this.mPlatformId);
            mCurrentTask = new ClearTimeLimitsAndSetPlatformStateTask(state, timeLimits);
            runTask(mCurrentTask);
        }

        /**
         * Retrieve the time limit info objects for a platform and removes them from profile time limits
         * so they can be applied later as necessary
         * @param platform platform id to look for
         * @return the time limit info objects matching the given platform
         */
        public ArrayList<TimeLimitInfo> getTimeLimitsForPlatform(String platform) {
            // Removes every entry whose id matches the platform ignoring case, whatever its
            // minutes, and returns them in list order. The iterator's own remove is used so the
            // list can shrink during the walk. platform must be non-null.
            Logger.logDebug(TAG, "cTLFP " + platform);
            ArrayList<TimeLimitInfo> timeLimits = PlatformOptionsActivity.this.mProfile.getTimeLimitsList();
            Iterator<TimeLimitInfo> iter = timeLimits.iterator();
            ArrayList<TimeLimitInfo> foundTimeLimits = new ArrayList<>();
            while (iter.hasNext()) {
                TimeLimitInfo tlInfo = iter.next();
                Logger.logDebug(TAG, "cTLFP tlInfo=" + tlInfo.toString());
                if (platform.equalsIgnoreCase(tlInfo.getTimeLimitId())) {
                    iter.remove();
                    Logger.logDebug(TAG, "cTLFP removed " + tlInfo.toString());
                    foundTimeLimits.add(tlInfo);
                }
            }
            return foundTimeLimits;
        }

        /**
         * Construct human-readable message about removing any existing time limits
         * @param state new state to be set
         * @return message mentioning existing time limits will be removed
         */
        public String buildClearMessage(String state) {
            // The state placeholder in the template is replaced by the display name of the target
            // state: "Unmanaged" in any case gives R.string.unmanaged, and any other non-null
            // state, for example "Off", gives R.string.notallowed.
            String msg = getString(R.string.cleartimelimit_msg);
            String oldState = getString(R.string.platformstate_replace);
            String toState = getString(state.equalsIgnoreCase("Unmanaged") ?
                    R.string.unmanaged : R.string.notallowed);
            msg = msg.replace(oldState, toState);

            return msg;
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            OptionViewHolder holder = null;
            int imageId = R.drawable.ic_radio_button_unchecked_black_24dp;
            final Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            final View view;
            // The title row uses its own layout and returns early, so the icon handling below
            // applies only to action rows.
            if (viewType == 0) {
                view = inflater.inflate(R.layout.item_bottomsheet_option_title, parent, false);
                return new TitleOptionHolder(view);
            } else {
                view = inflater.inflate(R.layout.item_bottomsheet_option, parent, false);
            }

            switch(viewType) {
                case 1: // Add
                    holder = new AddOptionHolder(view);
                    imageId = R.drawable.ic_add_black_24dp;
                    holder.iconView.setColorFilter(0xFFCCCCCC);
                    break;
                case 2: // Turn on time limits
                    holder = new TimeLimitOptionHolder(view);
                    imageId = R.drawable.ic_feature_timelimits;

                    break;
                // No image id is chosen here, so this row keeps the default unchecked radio
                // drawable, tinted with the unmanaged filter colour.
                case 3: // Set unmanaged
                    holder = new UnmanagedOptionHolder(view);
                    int unmanagedColor = ContextCompat.getColor(view.getContext(), R.color.filterunmanaged);
                    holder.iconView.setColorFilter(unmanagedColor);
                    break;
                case 4: // Set not allowed
                    holder = new BlockOptionHolder(view);
                    imageId = R.drawable.ic_block_black_24dp;
                    holder.iconView.setColorFilter(0xFFFF0000);
                    break;
                case 5: // Set allowed
                    holder = new AllowedOptionHolder(view);
                    imageId = R.drawable.ic_done_black_24dp;
                    holder.iconView.setAlpha(0.5f);
                    break;
                // An unknown type leaves holder null and returns null; getItemViewType only yields
                // types 0 to 5 from initData.
                default:
                    Logger.logWarn(TAG, "onCreateViewHolder unrecognized viewtype");
                    break;
            }

            if (holder != null) {
                holder.iconView.setImageResource(imageId);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {
            OptionItem item = items.get(position);
            // Title rows carry a string, possibly empty; action rows carry a resource id.
            if (item.title != null) {
                holder.nameView.setText(item.title);
            } else {
                holder.nameView.setText(item.titleRes);
            }
        }

        /**
         * Only rows currently attached as children of the list are changed, and each row's
         * clickability is set on its itemView.
         */
        protected void setItemsClickable(boolean bEnable) {
            int count = recyclerView.getChildCount();
            for (int i = 0; i < count; i++) {
                OptionViewHolder holder = (OptionViewHolder)
                        recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder != null) {
                    holder.itemView.setClickable(bEnable);
                }
            }
        }

        @Override
        public int getItemCount() {
            // items is created in initData during construction, so the null branch only matters if
            // that did not run.
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) { return items.get(position).type; }

        /**
         * The click listener is fetched once, inside the constructor, from the subclass's
         * getClickListener, so each row kind keeps its behaviour for the life of its view;
         * nameView and iconView must exist in both option layouts.
         */
        public abstract class OptionViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            ImageView iconView;

            public OptionViewHolder(View v) {
                super(v);
                nameView = (TextView) v.findViewById(R.id.txtOptionName);
                iconView = (ImageView) v.findViewById(R.id.imgOptionIcon);
                v.setOnClickListener(getClickListener());
            }

            public abstract View.OnClickListener getClickListener();
        }

        /**
         * Non-clickable item holding the platform name for display
         */
        private final class TitleOptionHolder extends OptionViewHolder {
            private TitleOptionHolder(View v) {
                super(v);
            }

            @Override
            public View.OnClickListener getClickListener() {
                // The title row gets no click handler.
                return null;
            }
        }

        /**
         * Item holding the add option
         */
        private final class AddOptionHolder extends OptionViewHolder {
            private AddOptionHolder(View v) {
                super(v);
            }

            @Override
            public View.OnClickListener getClickListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Adds the platform by setting "On" with showMessage true, so success ends
                        // with the "added" confirmation.
                        mCurrentTask = new PlatformOptionTask(
                                mPlatformName, mPlatformId,"On",true);
                        runTask(mCurrentTask);
                    }
                };
            }
        }

        /**
         * Item launching time limit modal
         */
        private final class TimeLimitOptionHolder extends OptionViewHolder {
            private TimeLimitOptionHolder(View v) {
                super(v);
            }

            /**
             * Enables time limit profile setting
             */
            public void enableTimeLimits() {
                // Starts the switch-on request; its success continues into
                // addPlatformOrSetTimeLimit.
                mCurrentTask = new EnableTimeLimitsTask();
                runTask(mCurrentTask);
            }

            /**
             * Displays time limit enablement confirmation dialog
             */
            public void confirmEnableTimeLimits() {
                // Dismisses the dialog first, then starts the task that shows progress and
                // disables the rows.
                DialogInterface.OnClickListener onEnable = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        enableTimeLimits();
                    }
                };

                DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                showConfirmDialogRes(R.string.usage_enabletimelimits,
                        R.string.usage_enabletimelimits_msg,
                        R.string.continue_caps,
                        R.string.cancel,
                        onEnable, onCancel);
            }

            @Override
            public View.OnClickListener getClickListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PlatformOptionsAdapter adapter = TimeLimitOptionHolder.this.getOuterAdapter();
                        // Reads the value captured in initData; the dialog is shown only while
                        // limits were off when the list was built.
                        if (!adapter.timeLimitsEnabled) {
                            confirmEnableTimeLimits();
                        } else {
                            // With limits already on, the flow skips the enable request and goes
                            // straight to adding or setting the limit.
                            getOuterActivity().addPlatformOrSetTimeLimit();
                        }
                    }
                };
            }

            final PlatformOptionsAdapter getOuterAdapter() {
                return PlatformOptionsAdapter.this;
            }
        }

        /**
         * Item setting platform as unmanaged
         */
        private final class UnmanagedOptionHolder extends OptionViewHolder {
            private UnmanagedOptionHolder(View v) {
                super(v);
            }

            @Override
            public View.OnClickListener getClickListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PlatformOptionsAdapter adapter = PlatformOptionsAdapter.this;
                        // With a positive time limit on this platform the user must confirm before
                        // the limits are cleared and the state changes; otherwise the state is
                        // sent directly.
                        if (adapter.timeLimitSet) {
                            adapter.confirmClearTimeLimits("Unmanaged");
                        } else {
                            mCurrentTask = new PlatformOptionTask(
                                    mPlatformName, mPlatformId,"Unmanaged");
                            runTask(mCurrentTask);
                        }
                    }
                };
            }
        }

        /**
         * Item setting platform as not allowed
         */
        private final class BlockOptionHolder extends OptionViewHolder {
            private BlockOptionHolder(View v) {
                super(v);
            }

            @Override
            public View.OnClickListener getClickListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PlatformOptionsAdapter adapter = PlatformOptionsAdapter.this;
                        // Same rule as the unmanaged row, with target state "Off".
                        if (adapter.timeLimitSet) {
                            adapter.confirmClearTimeLimits("Off");
                        } else {
                            mCurrentTask = new PlatformOptionTask(
                                    mPlatformName, mPlatformId,"Off");
                            runTask(mCurrentTask);
                        }
                    }
                };
            }
        }

        /**
         * Item setting platform as allowed
         */
        private final class AllowedOptionHolder extends OptionViewHolder {
            private AllowedOptionHolder(View v) {
                super(v);
            }

            @Override
            public View.OnClickListener getClickListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Setting "On" here keeps showMessage false, so the confirmation uses the
                        // "allowed" wording rather than "added".
                        mCurrentTask = new PlatformOptionTask(
                                mPlatformName, mPlatformId,"On");
                        runTask(mCurrentTask);
                    }
                };
            }
        }

        /**
         * Opens a modal prompting user if they wish to clear any existing time limits
         * @param state desired state after clearing time limits
         */
        public void confirmClearTimeLimits(final String state) {
            // state must be non-null because buildClearMessage calls equalsIgnoreCase on it; both
            // callers pass a fixed literal.
            String clearMsg = buildClearMessage(state);
            DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming starts ClearTimeLimitsAndSetPlatformStateTask through
                    // clearTimeLimitAndSetPlatformState, which removes the platform's limits from
                    // the profile list before syncing.
                    clearTimeLimitAndSetPlatformState(state);
                }
            };
            DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            showConfirmDialog(R.string.cleartimelimit, clearMsg,
                    R.string.continue_caps, R.string.cancel_caps, onConfirm, onCancel);
        }

        /**
         * Lets nested holders reach the activity's private methods, such as
         * addPlatformOrSetTimeLimit, through an explicit reference.
         */
        final PlatformOptionsActivity getOuterActivity() {
            return PlatformOptionsActivity.this;
        }
    }
}
