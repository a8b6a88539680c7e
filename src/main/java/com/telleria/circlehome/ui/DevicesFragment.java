/*
 * Shows every cached device by attaching a DeviceListAdapter to the list container of the devices
 * layout. It also calls DeviceTypes.showMacRandDialog with an intent carrying a true boolean
 * extra. Each resume refreshes the adapter, which builds and posts a new list view.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.support.DeviceTypes;
import com.telleria.circlehome.R;

public class DevicesFragment extends SectionFragment {
	private static final String TAG = DevicesFragment.class.getCanonicalName();

	private RelativeLayout rootView = null;
	private DeviceListAdapter adapter;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_devices, container, false);
		RelativeLayout devicesListContainer = (RelativeLayout) rootView.findViewById(R.id.devicesListContainer);
		// The adapter adds its own RecyclerView to this container through a posted swap, so only
		// the container is passed.
		adapter = new DeviceListAdapter(getActivity(), devicesListContainer);

		Intent intent = new Intent();
		intent.putExtra("com.telleria.circlehome.EXTRA_SHOWMACRAND", true);
		DeviceTypes.showMacRandDialog(intent, getActivity(), getActivity().getClass());

		return rootView;
	}



	@Override
	public void onResume() {
		super.onResume();
		// On first display this follows the constructor's own rebuild, so two swaps are posted and
		// the second replaces the first.
		adapter.refresh();
	}

}
