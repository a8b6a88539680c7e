/*
 * Shows a bottom sheet of actions for one website: a title row, a row that opens the site, and two
 * rows that set the site's state to one of On, Off or Unmanaged, leaving out the state it already
 * has. onCreate reads the site, domain, category id and color from the launching intent and builds
 * OptionsAdapter, whose initData works out the current state from the editable CircleProfile.
 * Tapping a state row calls applyDomainState, which disables the rows and starts ApplyStateTask.
 * That task deletes the site's custom switch, then adds it back with the new state, and waits for
 * the add to finish. On success it returns a status message and the color as the activity result;
 * on failure it shows a toast; in both cases the activity finishes.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.CustomSwitch;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.utils.Validation;

import java.util.ArrayList;
import java.util.Locale;

public class DomainOptionsActivity extends BottomSheetActivity {
    private static final String TAG = DomainOptionsActivity.class.getCanonicalName();

    /**
     * Kept from onCreate; the extras below are read from it once.
     */
    private Intent intent;
    private OptionsAdapter adapter;
    /**
     * Status bar color, applied in onResume and sent back unchanged in the success result.
     */
    private int color;

    private int catId;
    private String normalizedDomain;
    private String site;
    /**
     * Current state of the site ("On", "Off" or other), set by initData and never null once
     * initData has run; it decides which two state rows are offered.
     */
    private String domainState;

    /**
     * Raw domain from the intent, scheme included; the visit row opens it and getStatusMessage
     * inserts it.
     */
    private String domain;

    private SyncLoadingFragment stateDialog;
    /**
     * Only the most recent task is kept, so applyDomainState can cancel it before starting
     * another.
     */
    private ApplyStateTask loadTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getApplicationContext();

        intent = getIntent();
        final int grey = ContextCompat.getColor(context, R.color.insightsblack);
        // Falls back to the grey color when the caller sends no color.
        color = intent.getIntExtra("com.telleria.circlehome.EXTRA_COLOR", grey);
        site = intent.getStringExtra("com.telleria.circlehome.EXTRA_SITE");
        domain = intent.getStringExtra("com.telleria.circlehome.EXTRA_DOMAIN");
        // A missing category id reads as 0, which then goes through the reserved-range check in
        // initData like any other id.
        catId = intent.getIntExtra("com.telleria.circlehome.EXTRA_CATID", 0);
        Logger.logDebug(TAG, "onCreate mSite=" + site);

        overlayAllowed = false;

        // The domain extra must be present, because it is dereferenced here with no null check.
        normalizedDomain = domain.replace("http://", "").replace("https://", "");
        // Adding Adapter to RecyclerView
        adapter = new OptionsAdapter(context, normalizedDomain);
        recyclerView.setAdapter(adapter);

        final LinearLayoutManager llm = new LinearLayoutManager(
                context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CircleUiUtils.setStatusBarColor(this, color);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private String getStatusMessage(final String state) {
        // Only "Unmanaged" and "On" (any case) have their own text; any other value, such as
        // "Off", gets the not-allowed message.
        String message = "Unmanaged".equalsIgnoreCase(state)
                ? getString(R.string.siteisnowunmanagedforuser)
                : "On".equalsIgnoreCase(state) ? getString(R.string.siteisnowallowedforuser)
                : getString(R.string.siteisnownotallowedforuser);
        message = message.replace(getString(R.string.textreplace_user),
                CircleProfile.getEditableInstance(this).getName())
                .replace(getString(R.string.textreplace_site), domain)
                .replace("http://", "").replace("https://", "");
        return message;
    }

    private void applyDomainState(final String state) {
        // Cancels a task that is still running so that two state changes never run at the same
        // time.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // The third ApplyStateTask argument is the state string, which the task keeps in its field
        // named domain.
        final CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
        loadTask = new ApplyStateTask(profile, site, state, catId);
        SyncLoadingFragment previousDialog = stateDialog;
        stateDialog = new SyncLoadingFragment(loadTask);
        // The field ends up holding the fragment returned here, built from the previous dialog and
        // the new task; the object made on the line above is replaced.
        stateDialog = CircleUiUtils.addFragmentWithAnimation(getSupportFragmentManager(),
                previousDialog, loadTask);

        // Disables the visible rows so no further state can be chosen while the task runs; nothing
        // in this file enables them again, and the task finishes the activity.
        setItemsEnabled(false);
    }

    private void setItemsEnabled(final boolean enable) {
        // Looks up adapter positions 0 up to the number of attached children minus one; a position
        // with no bound holder returns null and is skipped by the instanceof check.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            final RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(i);
            if (vh instanceof OptionsAdapter.BaseViewHolder) {
                ((OptionsAdapter.BaseViewHolder) vh).itemView.setEnabled(enable);
            }
        }
    }

    // --------------------------------------------------------------------------

    /**
     * Adapter
     */
    private class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.BaseViewHolder> {

        // domain as well as 1 icon each for visit, allow, block
        ArrayList<OptionItem> items;
        /**
         * Context from which the profile and colors are read; onCreate passes the application
         * context.
         */
        Context context;

        OptionsAdapter(final Context context, final String url) {
            this.context = context;
            initData(url);
        }

        private void initData(final String url) {
            // Reuses the list on a repeated call so that rows are never appended twice.
            if (items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }

            final boolean isReserved = CircleUiUtils.isInReservedRange(catId);
            final String title = url.replace("http://", "").replace("https://", "");
            // Row type codes: 0 title, 1 visit site, 2 allow ("On"), 3 block ("Off"), 4 unmanaged.
            items.add(new OptionItem(title, 0));
            items.add(new OptionItem(R.string.visitwebsite, 1));

            final CircleProfile profile = CircleProfile.getEditableInstance(context);
            CustomSwitch customSwitch = null;
            final ArrayList<CustomSwitch> customSwitchList = profile.getCustomSwitchList();
            // Sites outside the reserved category range take their state from the custom switch
            // list; reserved categories take it from a profile map keyed by the category id as a
            // string.
            if (!isReserved) {
                for (final CustomSwitch cs : customSwitchList) {
                    final String s = cs.getSite();
                    // The match is case-insensitive and the first match wins; if no switch
                    // matches, the site counts as "On".
                    if (s.equalsIgnoreCase(site)) {
                        Logger.logDebug(TAG, "initData found customSwitch " + s);
                        customSwitch = cs;
                        break;
                    }
                }

                domainState = customSwitch == null ? "On" : customSwitch.getToggle();
            } else {
                if (CircleUiUtils.isCategoryVisibleByDefault(catId)) {
                    domainState = profile.getCategoryStateMap().get(Integer.toString(catId));
                } else {
                    domainState = profile.getPlatformStateMap().get(Integer.toString(catId));
                }
            }
            // Covers a missing map entry and a switch whose toggle is null, so the state
            // comparisons below always have a value.
            if (domainState == null) {
                domainState = "On";
            }

            Logger.logDebug(TAG, String.format(Locale.ENGLISH,
                    "initData url=%s, title=%s, mSite=%s, mDomainState=%s, customSwitch.getToggle()=%s",
                    url, title, site, domainState,
                    customSwitch != null ? customSwitch.getToggle() : "null"));

            // If the title is not a valid dotted name, only the title and visit rows are shown,
            // and no state can be changed.
            if (!Validation.isValidDottedName(title)) {
                return;
            }

            // Offers the two states other than the current one: "On" gives unmanaged and block,
            // "Off" gives allow and unmanaged, and any other value, e.g. "Unmanaged", gives allow
            // and block, for four rows in all.
            if ("On".equalsIgnoreCase(domainState)) {
                items.add(new OptionItem(R.string.setunmanaged, 4));
                items.add(new OptionItem(R.string.setnotallowed, 3));
                return;
            } else if ("Off".equalsIgnoreCase(domainState)) {
                items.add(new OptionItem(R.string.setallowed, 2));
                items.add(new OptionItem(R.string.setunmanaged, 4));
                return;
            } else {
                items.add(new OptionItem(R.string.setallowed, 2));
                items.add(new OptionItem(R.string.setnotallowed, 3));
            }
            // Reached only in the third branch, because the first two return early.
            Logger.logDebug(TAG, "initData size=" + items.size());
        }

        @Override
        public BaseViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Logger.logDebug(TAG, "onCreateViewHolder viewType=" + viewType);
            // Only type 0 uses the title layout; every other type uses the option layout with an
            // icon.
            final View view = inflater.inflate(
                    viewType == 0 ? R.layout.item_bottomsheet_option_title
                            : R.layout.item_bottomsheet_option,
                    parent, false);
            BaseViewHolder holder;
            int drawableId = 0;
            switch (viewType) {
                case 0:
                    // The title row gets the same holder as the visit row, so tapping the title
                    // also opens the site.
                    holder = new VisitSiteViewHolder(view);
                    // the title row has no icon to set up
                    return holder;
                case 1:
                    holder = new VisitSiteViewHolder(view);
                    holder.iconView.setAlpha(.50f);
                    drawableId = R.drawable.ic_open_in_new_black_24dp;
                    break;
                case 2:
                    holder = new OnViewHolder(view);
                    holder.iconView.setAlpha(.50f);
                    drawableId = R.drawable.ic_done_black_24dp;
                    break;
                case 3:
                    holder = new OffViewHolder(view);
                    holder.iconView.setColorFilter(Color.RED);
                    drawableId = R.drawable.ic_block_black_24dp;
                    break;
                case 4:
                    holder = new UnmanagedViewHolder(view);
                    final int filterUn = ContextCompat.getColor(context, R.color.filterunmanaged);
                    holder.iconView.setColorFilter(filterUn);
                    drawableId = R.drawable.ic_radio_button_unchecked_black_24dp;

                    break;
                default:
                    // An unknown type yields a null holder, so the icon set below is skipped and
                    // null is returned.
                    holder = null;
                    Logger.logWarn(TAG, "onCreateViewHolder unrecognized viewtype");
                    drawableId = R.drawable.ic_filter_unknown;
            }

            if (holder != null) {
                holder.iconView.setImageResource(drawableId);
            }
            return holder;
        }


        @Override
        public void onBindViewHolder(final BaseViewHolder holder, final int position) {
            final OptionItem item = items.get(position);
            // Rows built from a string show that text; all others show their string resource, so
            // the title row's resource id of 0 is never used.
            if (item.text != null) {
                holder.nameView.setText(item.text);
            } else {
                holder.nameView.setText(item.titleRes);
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(final int position) {
            // The item's type code doubles as the RecyclerView view type passed to
            // onCreateViewHolder.
            return items.get(position).type;
        }


        // --------------------------------------------------------------------------
        // generic view holders

        public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView nameView;

            public BaseViewHolder(final View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.txtOptionName);
                iconView = itemView.findViewById(R.id.imgOptionIcon);
                // getClickListener is called during construction, before any subclass constructor
                // body runs, so implementations must not rely on fields set there; the ones here
                // use only activity state.
                itemView.setOnClickListener(getClickListener());
            }

            public abstract View.OnClickListener getClickListener();

        }


        // --------------------------------------------------------------------------
        // specific viewholders

        protected class VisitSiteViewHolder extends BaseViewHolder {
            private VisitSiteViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            public View.OnClickListener getClickListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final Intent intentWeb = new Intent();
                        intentWeb.setAction(Intent.ACTION_VIEW);
                        // Opens the raw domain, scheme included, with whichever app handles
                        // ACTION_VIEW for it.
                        intentWeb.setData(Uri.parse(domain));
                        startActivity(intentWeb);
                    }
                };
            }
        }

        public abstract class OptionViewHolder extends BaseViewHolder {
            public OptionViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            public View.OnClickListener getClickListener() {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Each subclass only supplies the state string; all three send it through
                        // the same applyDomainState path.
                        applyDomainState(getState());
                    }
                };
            }

            public abstract String getState();
        }

        protected class OnViewHolder extends OptionViewHolder {
            private OnViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            public String getState() {
                return "On";
            }
        }

        protected class OffViewHolder extends OptionViewHolder {
            private OffViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            public String getState() {
                return "Off";
            }
        }

        protected class UnmanagedViewHolder extends OptionViewHolder {
            private UnmanagedViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            public String getState() {
                return "Unmanaged";
            }
        }

        // --------------------------------------------------------------------------
        // helpers

        private class OptionItem {
            /**
             * String resource id, used when text is null.
             */
            private int titleRes;
            /**
             * Literal text for the title row; null for resource-based rows.
             */
            private String text;
            private int type;

            private OptionItem(final int titleRes, final int type) {
                this.titleRes = titleRes;
                this.type = type;
                text = null;
            }

            private OptionItem(final String text, final int type) {
                this.text = text;
                this.type = type;
            }


        }

    }

    /**
     * Applies the chosen state on a background thread.
     */
    private class ApplyStateTask extends FragmentAsyncTask {

        private CircleProfile profile;
        private String site;
        /**
         * Holds the state string to apply ("On", "Off" or "Unmanaged"), not a web domain.
         */
        private String domain;
        private int catId;

        ApplyStateTask(final CircleProfile profile, final String site, final String domain,
                final int catId) {
            super();
            this.profile = profile;
            this.site = site;
            this.domain = domain;
            this.catId = catId;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // succeeded is set only by the add step's callbacks in doInBackground.
            if (!succeeded) {
                Toast.makeText(getApplicationContext(), R.string.cantconnecttocircle,
                        Toast.LENGTH_SHORT).show();
                // The activity also finishes on failure, with no result set.
                finish();
            } else {
                // Builds the message from the state that was applied, e.g. "Off" gives the
                // not-allowed text.
                final String message = getStatusMessage(domain);

                final Intent data = new Intent();
                data.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", message);
                data.putExtra("com.telleria.circlehome.EXTRA_COLOR", color);
                setResult(RESULT_OK, data);
                finish();
            }
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            // delete the custom switch, then add it back

            final RetryableCommand addStep = new RetryableCommand() {

                @Override
                public void onFailure(final String reason) {
                    Logger.logDebug(TAG, "onFailure addOrUpdateCustomSwitch");
                    // Sets succeeded before completed, so the result is already in place when
                    // completion is observed.
                    ApplyStateTask.this.succeeded = false;
                    ApplyStateTask.this.completed = true;
                }

                @Override
                public void onSuccess(final String reason) {
                    Logger.logDebug(TAG, "onSuccess addOrUpdateCustomSwitch");
                    ApplyStateTask.this.succeeded = true;
                    ApplyStateTask.this.completed = true;
                }
            };

            // The delete step cannot take constructor arguments as an anonymous class, so
            // configure stores the values and returns the same object for use inline.
            final RetryableCommand delStep = new RetryableCommand() {

                // These fields shadow the task's fields of the same names and receive the same
                // values through configure.
                private String site;
                private String domain;
                private int catId;
                private CircleProfile profile;
                private RetryableCommand next;

                @Override
                public void onFailure(final String reason) {
                    Logger.logDebug(TAG, "onFailure deleteCustomSwitch continue anyways");
                    // Failing to delete still moves on to add the switch, so the add result alone
                    // decides success.
                    CircleMediator.addSwitch(getApplicationContext(), profile, site,
                            catId, domain,
                            next);
                }

                @Override
                public void onSuccess(final String reason) {
                    Logger.logDebug(TAG, "onSuccess deleteCustomSwitch");
                    CircleMediator.addSwitch(getApplicationContext(), profile, site,
                            catId, domain,
                            next);
                }

                /**
                 * Stores the values used by the follow-up add step.
                 */
                public RetryableCommand configure(final String site, final String domain, final int catId,
                        final CircleProfile profile, final RetryableCommand next) {
                    this.site = site;
                    this.domain = domain;
                    this.catId = catId;
                    this.profile = profile;
                    this.next = next;
                    return this;
                }
            }.configure(site, domain, catId, profile, addStep);

            // The delete is issued first, and either of its callbacks starts the add, which passes
            // addStep as its callback.
            CircleMediator.deleteCustomSwitch(getApplicationContext(), profile, site, delStep);
            // Keeps doInBackground from returning until the chain ends; in this file, completed is
            // set only in addStep's callbacks, so onPostExecute sees the add result.
            blockUntilCompletion();
            return null;
        }

    }

}
