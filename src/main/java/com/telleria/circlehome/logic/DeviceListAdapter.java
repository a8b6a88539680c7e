/*
 * RecyclerView adapter that binds a replaceable list of Device objects to rows showing the name
 * and an enabled or disabled label. A row for an enabled device is clickable only when the adapter
 * was built with a CircleGoSummaryActivity as its context. A click hands the device name to that
 * activity's deactivateDevice.
 */
package com.telleria.circlehome.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.Device;
import com.telleria.circlehome.ui.CircleGoSummaryActivity;

import java.util.ArrayList;

/** The Go account's devices: name and whether filtering is on for it. */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
	private final Context context;
	private ArrayList<Device> devices = new ArrayList<Device>();

	public DeviceListAdapter(Context context) {
		this.context = context;
	}

	public void setDevices(ArrayList<Device> devices) {
		// Null becomes an empty list, so getItemCount never sees null. This setter does not notify
		// the adapter, so the caller has to refresh it.
		this.devices = devices != null ? devices : new ArrayList<Device>();
	}

	static class DeviceViewHolder extends RecyclerView.ViewHolder {
		final TextView nameText;
		final TextView statusText;

		DeviceViewHolder(View itemView) {
			super(itemView);
			nameText = (TextView) itemView.findViewById(R.id.txtGoDeviceName);
			statusText = (TextView) itemView.findViewById(R.id.txtGoDeviceStatus);
		}
	}

	@Override
	public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_godevice, parent, false);
		return new DeviceViewHolder(view);
	}

	@Override
	public void onBindViewHolder(DeviceViewHolder holder, int position) {
		Device device = devices.get(position);
		holder.nameText.setText(device.getName());
		holder.statusText.setText(device.isEnabled() ? R.string.circlego_device_enabled : R.string.circlego_device_disabled);
		// A tap on a filtered device stops Go filtering on it (the summary screen's deactivate card).
		final String name = device.getName();
		// Disabled devices get a null listener, so a recycled row never keeps the listener of an
		// earlier enabled device. The name is captured at bind time, so each listener refers to
		// the device its row was last bound to.
		holder.itemView.setOnClickListener(!device.isEnabled() || !(context instanceof CircleGoSummaryActivity) ? null
				: new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((CircleGoSummaryActivity) context).deactivateDevice(name, null);
					}
				});
	}

	@Override
	public int getItemCount() {
		return devices.size();
	}
}
