/*
 * RecyclerView adapter that lists devices, each with its owner's icon or initials, a name, an
 * optional description and a checkbox. Check state lives on each DeviceInfo, and the checkbox
 * listener writes it back into the shared devices list. The checkedDevices set holds devices to be
 * marked checked the first time they are bound, after which each is dropped from the set;
 * collectCheckedDevices builds such a set from a list. The row layout depends on
 * RouterUtils.isOnRouter for the parent's context.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.net.RouterUtils;

import java.util.ArrayList;
import java.util.HashSet;

import app.support.Logger;

public class DeviceAssignedAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String logTag =
            "com.telleria.circlehome.ui.g";
    private Context context;
    private ArrayList<DeviceViewHolder> viewHolders;
    /**
     * Held by reference from the caller; the checkbox listener writes check state into these same
     * DeviceInfo objects.
     */
    private ArrayList<DeviceInfo> devices;
    /**
     * Devices still waiting to be marked checked; onBindViewHolder removes each one as it applies
     * it. Matching uses DeviceInfo's equals and hashCode.
     */
    private HashSet<DeviceInfo> checkedDevices;
    private FrameLayout container;

    public DeviceAssignedAdapter(Context ctx, FrameLayout container,
                                 ArrayList<DeviceInfo> devices,
                                 HashSet<DeviceInfo> checkedDevices) {
        this.context = ctx;

        this.devices = devices;
        this.viewHolders = new ArrayList<DeviceViewHolder>();
        this.container = container;
        this.checkedDevices = checkedDevices;
    }

    /**
     * Returns a new set of the devices whose flag is checked; a null or empty list gives an empty
     * set, never null.
     */
    public static HashSet<DeviceInfo> collectCheckedDevices(ArrayList<DeviceInfo> deviceList) {
        HashSet<DeviceInfo> checkedDevices = new HashSet<DeviceInfo>();
        if (deviceList != null && deviceList.size() > 0) {
            for (DeviceInfo dev : deviceList) {
                if (dev.getChecked()) {
                    Logger.logDebug(logTag, "Inserting checked devices: " + dev.getDisplayName());
                    checkedDevices.add(dev);
                }
            }
        } else
            Logger.logDebug(logTag, "deviceList is empty");
        return checkedDevices;
    }

    public void setCheckedDevices(HashSet<DeviceInfo> checkedDevices) {
        this.checkedDevices = checkedDevices;
    }

    /**
     * Both setters only replace the reference and call no notify method, so the RecyclerView is
     * not told to rebind.
     */
    public void setDevices(ArrayList<DeviceInfo> sm) {
        devices = sm;
    }

    @Override
    public int getItemCount() {
        int cnt = 0;
        if (devices != null)
            cnt = devices.size();
        return cnt;
    }

    /**
     * A null or empty list gives type 0; otherwise the device's own view type is used, so position
     * must be within the list.
     */
    @Override
    public int getItemViewType(int position) {
        Logger.logDebug(logTag, "getItemViewType pos:" + position);
        if (devices == null || devices.isEmpty())
            return 0;
        else return devices.get(position).getViewType();
    }

    /**
     * Type 1 rows are left unbound. Every other type is treated as a device row and cast to
     * DeviceViewHolder, which is the only holder onCreateViewHolder creates.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 int position) {
        int viewType = getItemViewType(position);
        Logger.logDebug(logTag, "onBindViewHolder type=" + viewType);
        switch (viewType) {
            case 1:
                Logger.logDebug(logTag, "onBindViewHolder VIEWTYPE_EMPTY_STATE");
                return;
        }

        final DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
        final DeviceInfo device = devices.get(position);
        // The owner icon depends on the profile. Pid 0 shows the home icon with 6 dp padding on
        // three sides and 8 dp at the bottom, and pid 1 shows the devices icon. Any other pid
        // shows its photo as a round drawable, or the initials when there is no photo. With no
        // owner profile, the row gets the devices icon and the unmanaged-devices description.
        CircleProfile profile = CacheMediator.getInstance().getDeviceOwner(device);
        if (profile != null) {
            String ownerInitials = profile.getInitial();
            deviceHolder.initialText.setText(ownerInitials);
            float bmpDpPh;
            int bmpDpM;
            // Initials start hidden and are shown only for a profile without a photo bitmap.
            deviceHolder.initialText.setVisibility(View.INVISIBLE);
            if ("0".equals(profile.getPid())) {
                deviceHolder.ownerIcon.setImageResource
                        (R.drawable.ic_home_white);
                bmpDpPh = CircleUiUtils.dpToPx
                        (context, 8);
                bmpDpM = (int) CircleUiUtils.dpToPx
                        (context, 6);
                deviceHolder.ownerIcon.setPadding(bmpDpM, bmpDpM, bmpDpM,
                        (int) bmpDpPh);
            } else if ("1".equals(profile.getPid())) {
                deviceHolder.ownerIcon.setImageResource
                        (R.drawable.ic_devices);
            } else {
                Bitmap bmp = profile.getPhotoBitmap();

                if (bmp == null) {
                    Logger.logDebug(logTag, "No photo bitmap for user " +
                            profile.getName());
                    deviceHolder.ownerIcon.setImageDrawable(null);
                    deviceHolder.initialText.setVisibility(View.VISIBLE);
                } else {
                    final Drawable drawable =
                            CircleUiUtils.makeRoundDrawableForProfile(
                                    context,
                                    bmp, profile);
                    deviceHolder.ownerIcon.setImageDrawable(drawable);
                    deviceHolder.initialText.setVisibility(View.INVISIBLE);
                }
            }
            // The icon background comes from the owner's age category, and the checkbox's
            // accessibility description is the owner's name.
            int resIdForAgeCategory = profile.getFlatResIdForAgeCategory(context.getResources());
            deviceHolder.ownerIcon.setBackgroundResource(resIdForAgeCategory);
            deviceHolder.assignedCheckBox.setContentDescription(profile.getName());
        } else {
            deviceHolder.ownerIcon.setImageResource(
                    R.drawable.ic_devices);
            deviceHolder.initialText.setVisibility(View.INVISIBLE);
            deviceHolder.assignedCheckBox.setContentDescription
                    (context.getResources().getString(R.string.unmanageddevices));
        }
        deviceHolder.boundPosition = position;
        deviceHolder.ownerNameText.setText(device.getDisplayName());
        // A device in the pending set is marked checked once and dropped from the set. Later binds
        // use only the device's own flag, which the checkbox listener keeps current.
        if (checkedDevices.contains(device)) {
            device.setChecked(true);
            checkedDevices.remove(device);
        }
        deviceHolder.assignedCheckBox.setChecked(device.getChecked());
        TextView descText = deviceHolder.ownerDescText;
        // The null check allows a row layout that has no description view.
        if (descText != null)
            descText.setText(CircleUiUtils.getDeviceDescription(device, context));
    }

    /**
     * viewType does not pick the layout. Every row, type 1 included, uses a device layout: two-row
     * when RouterUtils.isOnRouter is true for the parent's context, one-row otherwise.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.logDebug(logTag, "onCreateViewHolder viewType:" + viewType);
        // create a new view
        Context ctx = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View itemView;
        if (RouterUtils.isOnRouter(ctx)) {

            itemView = inflater.inflate(
                    R.layout.item_deviceassigned_tworows, parent, false);
        } else {
            itemView = inflater.
                    inflate(R.layout.item_deviceassigned_onerow,
                            parent, false);
        }
        DeviceViewHolder vh = new DeviceViewHolder(itemView);
        viewHolders.add(vh);
        return vh;
    }

    /**
     * Holds the views of one device row; its checkbox listener writes each change to the device at
     * the holder's current layout position.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView ownerNameText;
        TextView ownerDescText;
        ImageView ownerIcon;
        TextView initialText;
        CheckBox assignedCheckBox;

        int defaultIconRes = R.drawable.ic_filter_unknown;

        /**
         * Stays -1 until bound. It is set to the bound position in onBindViewHolder and to the
         * layout position on each checkbox change.
         */
        int boundPosition = -1;

        DeviceViewHolder(View v) {
            super(v);
            ownerNameText = (TextView)
                    v.findViewById(R.id.txtDeviceOwnerName);
            ownerDescText = (TextView)
                    v.findViewById(R.id.txtDeviceOwnerDesc);
            ownerIcon = (ImageView)
                    v.findViewById(R.id.imgDeviceOwnerProfileIcon);
            initialText = (TextView) v.findViewById(R.id.txtInitialDevice);
            initialText.setVisibility(View.INVISIBLE);
            assignedCheckBox = (CheckBox) v.findViewById(R.id.cbDeviceOwnerAssigned);
            assignedCheckBox.setOnCheckedChangeListener
                    (new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // NO_POSITION means the holder has no place in the current layout, so
                            // no device is updated.
                            boundPosition = getLayoutPosition();
                            if (boundPosition != RecyclerView.NO_POSITION)
                                devices.get(boundPosition).setChecked(isChecked);
                        }
                    });
        }
    }
}
