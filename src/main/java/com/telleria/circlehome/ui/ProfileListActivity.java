/*
 * Shows every cached profile as a row with a checkbox and returns the pid of the profile the user
 * picks for the device being edited. initContent loads the editable DeviceInfo and its current
 * owner, and onBindViewHolder compares each row with that owner to pre-check the owner's row, so
 * ownerProfile must be set before rows bind. onCreate builds the RecyclerView in code and adds it
 * to the layout container. Tapping an unchecked row unchecks the visible rows, checks the tapped
 * one, and either finishes with RESULT_OK and the pid extra or first asks for confirmation when
 * the device is an OUI device. Back press, the dialog's cancel button and unchecking the owner's
 * row all finish through onBackPressed with RESULT_CANCELED.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.DeviceInfo;

import java.util.ArrayList;

/**
 * Lets the user pick the profile that owns the device being edited.
 */
public class ProfileListActivity extends ToolbarBaseActivity {
    private static final String TAG = ProfileListActivity.class.getName();
    private ProfileAdapter profileAdapter;
    private RecyclerView profilesRecyclerView;
    private FrameLayout profilesContainer;
    /**
     * Current owner of deviceInfo, matched by integer pid against each row to choose which box
     * starts checked and which row gets the go-back-on-uncheck listener.
     */
    private CircleProfile ownerProfile;
    /**
     * Device being assigned; its uid drives the OUI check and its display name fills the warning
     * message.
     */
    private DeviceInfo deviceInfo;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_profilelist;
    }

    @Override
    protected void initContent() {
        Context context = getApplicationContext();
        // Both the device and its owner come from shared state (the editable instance and the
        // CacheMediator cache), not from the launching intent.
        deviceInfo = DeviceInfo.getEditableInstance(context);
        ownerProfile = CacheMediator.getInstance().getDeviceOwner(deviceInfo);
        applyProfileStyle(ownerProfile, R.string.assigndevices);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Every cancelling path ends here, so the caller gets RESULT_CANCELED with no pid extra.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        profilesContainer = findViewById(R.id.profilesListContainer);

        // setProfiles stores this reference without copying, so rows bind from whatever the list
        // holds when they are drawn.
        ArrayList<CircleProfile> profiles = CacheMediator.getInstance().getCachedProfiles();
        profilesRecyclerView = new RecyclerView(context);
        profileAdapter = new ProfileAdapter();
        profileAdapter.setRecyclerView(profilesRecyclerView);
        profileAdapter.setProfiles(profiles);
        profilesRecyclerView.setAdapter(profileAdapter);
        RecyclerView.LayoutManager manager =
                new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        profilesRecyclerView.setLayoutManager(manager);
        // The list view is created in code rather than inflated, so it is given MATCH_PARENT in
        // both directions here.
        profilesContainer.addView(profilesRecyclerView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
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
        // The status bar colour follows the owner profile and is reapplied on every resume.
        CircleUiUtils.applyStatusBarColorForProfile(this, ownerProfile, getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * ProfileAdapter lists the cached profiles, each with a checkbox.
     */
    public class ProfileAdapter
            extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {

        /**
         * Null until setProfiles is called; getItemCount then reports 0 and onBindViewHolder
         * returns early.
         */
        ArrayList<CircleProfile> profiles;
        /**
         * Set to true when the user taps an unchecked row, so that the loop's programmatic
         * unchecking of the owner's row is not mistaken for the user cancelling; it is only ever
         * set to true.
         */
        private boolean selectionInProgress = false;
        RecyclerView recyclerView;

        /**
         * Set the profiles list for the View.
         */
        public void setProfiles(ArrayList<CircleProfile> profiles) {
            this.profiles = profiles;
        }

        /**
         * Set the recycler view parent.
         */
        public void setRecyclerView(RecyclerView recycler) {
            recyclerView = recycler;
        }

        /**
         * ProfileViewHolder holds the Views associated with the individual
         * item_deviceassigned_onerow.xml layout.
         * 
         */
        public class ProfileViewHolder
                extends RecyclerView.ViewHolder {
            int defaultIconRes = R.drawable.ic_filter_unknown;
            TextView nameText;
            ImageView iconImage;
            TextView initialText;
            CheckBox assignedCheckBox;
            View.OnClickListener selectListener;

            public ProfileViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.txtDeviceOwnerName);
                iconImage = itemView.findViewById(R.id.imgDeviceOwnerProfileIcon);
                initialText = itemView.findViewById(R.id.txtInitialDevice);
                // Hidden by default; onBindViewHolder shows it only for a regular profile that has
                // no photo.
                initialText.setVisibility(View.INVISIBLE);
                assignedCheckBox = itemView.findViewById(R.id.cbDeviceOwnerAssigned);
                assignedCheckBox.setChecked(false);
                selectListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Must be set before the loop: unchecking the owner's row fires its change
                        // listener, which would otherwise re-check it and leave the screen.
                        selectionInProgress = true;
                        CheckBox cb = (CheckBox) view;
                        // The profile comes from the tag set in onBindViewHolder, so one listener
                        // per holder works for whatever profile the holder currently shows.
                        CircleProfile profile = (CircleProfile)cb.getTag();

                        // first uncheck all visible checkboxes
                        for(int i=0; i<profilesRecyclerView.getChildCount(); i++) {
                            View rootChild = profilesRecyclerView.getChildAt(i);
                            RecyclerView.ViewHolder vh =
                                    profilesRecyclerView.getChildViewHolder(rootChild);
                            ProfileAdapter.ProfileViewHolder profileVH =
                                    (ProfileAdapter.ProfileViewHolder)vh;
                            profileVH.assignedCheckBox.setChecked(false);
                        }
                        // The click has already toggled the box on, and the loop cleared it again
                        // if it was on screen, so it is re-checked here.
                        cb.setChecked(true);
                        // For OUI devices, display special message
                        CacheMediator cm = CacheMediator.getInstance();
                        // Profiles with pid "1" skip the OUI check; for others an OUI device uid
                        // leads to the confirmation dialog instead of finishing at once, and a
                        // null tag finishes with the unknown string.
                        if(profile != null &&
                                !profile.getPid().equals("1") &&
                                cm.isOUIDevice(deviceInfo.getUid()) ) {
                            showOuiDeviceWarning(outerActivity().deviceInfo, profile);
                        } else {
                            // send the choice back
                            finishWithProfile(profile);
                        }
                    }
                };
                assignedCheckBox.setOnClickListener(selectListener);

            }
        }

        /**
         * Returns the enclosing activity.
         */
        final ProfileListActivity outerActivity() {
            return ProfileListActivity.this;
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View childViewTop = inflater.inflate(
                    R.layout.item_deviceassigned_onerow, parent, false);
            // The row is inflated without attaching, then forced to full width and content height.
            childViewTop.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ProfileViewHolder viewHolder = new ProfileViewHolder(childViewTop);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ProfileViewHolder holder, int position) {
            if(this.profiles == null) {
                Logger.logWarn(TAG, "mProfiles == null!");
                return;
            }

            CircleProfile profile = this.profiles.get(position);

            if(profile == null) {
                Logger.logWarn(TAG, "profile == null!");
                return;
            }

            Context context = getApplicationContext();

            holder.initialText.setText(profile.getInitial());

            // The tag is how selectListener learns which profile a tapped box belongs to.
            holder.assignedCheckBox.setTag(profile);

            // Sizes are in dp and converted below: pid "0" gets 6 dp sides and 8 dp bottom, every
            // other profile 4 dp on all sides.
            int bottomPadding = 4;
            int otherPadding = 4;

            if("0".equals(profile.getPid())) {
                holder.iconImage.setImageResource(R.drawable.ic_home_white);
                bottomPadding = 8;
                otherPadding = 6;
            } else if("1".equals(profile.getPid())) {
                holder.iconImage.setImageResource(R.drawable.ic_devices);
            } else {
                // Regular profiles show a round photo, or, with no photo, an empty icon with the
                // initial text visible over it.
                if(profile.getPhotoBitmap() == null) {
                    Logger.logDebug(TAG,
                            "No photo bitmap for user " + profile.getName());
                    holder.iconImage.setImageDrawable(null);
                    holder.initialText.setVisibility(View.VISIBLE);
                } else {
                    holder.iconImage.setImageDrawable(CircleUiUtils
                            .makeRoundDrawableForProfile(context, profile.getPhotoBitmap(), profile));
                    holder.initialText.setVisibility(View.INVISIBLE);
                }
            }
            // dpToPx yields a float, and both values are truncated to whole pixels for setPadding.
            float scale = CircleUiUtils.dpToPx(context, bottomPadding);
            int otherPx = (int) CircleUiUtils.dpToPx(context, otherPadding);
            holder.iconImage.setPadding(otherPx, otherPx, otherPx, (int) scale);
            int id = profile.getFlatResIdForAgeCategory(getResources());
            holder.iconImage.setBackgroundResource(id);

            String name = profile.getName();
            if(name != null) {
                holder.nameText.setText(name);
            }

            boolean isCurrent = profile.getPidAsInt() == ownerProfile.getPidAsInt();
            // The change listener is cleared before setChecked so rebinding a recycled holder
            // cannot fire a listener left from its earlier binding.
            holder.assignedCheckBox.setOnCheckedChangeListener(null);
            holder.assignedCheckBox.setChecked(isCurrent);
            holder.assignedCheckBox.setContentDescription(profile.getName());
            // The owner's row gets only the change listener; every other row gets only
            // selectListener, so tapping the owner's row never selects.
            if(isCurrent) {
                holder.assignedCheckBox
                        .setOnCheckedChangeListener(
                                new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton,
                                            boolean isChecked) {
                                        // Example: tapping the owner's row unchecks it while
                                        // selectionInProgress is false, so it is re-checked and
                                        // the screen exits cancelled; unchecking it from another
                                        // row's click is ignored because the flag is already true.
                                        if (!isChecked && !selectionInProgress) {
                                            // must always have one
                                            // selection, so keep
                                            // the current value checked
                                            // and go back to
                                            // previous screen.
                                            holder.assignedCheckBox.setChecked(true);
                                            onBackPressed();
                                        }
                                    }
                                });
                holder.assignedCheckBox
                        .setOnClickListener(null);
            } else {
                holder.assignedCheckBox.setOnClickListener(holder.selectListener);
            }
        }

        @Override
        public int getItemCount() {
            return profiles == null ? 0 : profiles.size();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        /**
         * The message replaces the device-name placeholder with the device's display name;
         * Continue finishes with the chosen profile, and Cancel dismisses and exits cancelled.
         */
        private void showOuiDeviceWarning(DeviceInfo device, CircleProfile profile) {
            Context context = getApplicationContext();
            String msg = CircleUiUtils.getStringWithReplacement(context,
                    R.string.ouidevice_alert_msg,
                    R.string.textreplace_devicename, device.getDisplayName());
            showConfirmDialog(R.string.ouidevice_alert_title,
                    msg,
                    R.string.continue_caps,
                    R.string.cancel_caps,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithProfile(profile);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    });
        }

        /**
         * Returns the pid under EXTRA_PROFILE_PID with RESULT_OK; a null profile sends the
         * localized unknown string instead, so the extra may not be a pid.
         */
        private void finishWithProfile(CircleProfile profile) {
            String profileId;
            if(profile != null) {
                profileId = profile.getPid();
            } else {
                profileId = getString(R.string.unknown);
            }

            Intent intent = new Intent();
            intent.putExtra("com.telleria.circlehome.EXTRA_PROFILE_PID", profileId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
