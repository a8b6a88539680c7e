/*
 * Dialog that lets the user pick a pause duration from seven fixed choices and reports it in
 * seconds. The host context must implement TimedPauseDialogListener, which is checked when the
 * fragment attaches. The custom title is built in onCreate, so it exists before onCreateDialog
 * attaches it to the builder. Save reads the checked row from the dialog's list and maps it to
 * seconds. Cancel dismisses the dialog and notifies the host.
 */
package com.telleria.circlehome.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telleria.circlehome.R;

import app.support.Logger;

import java.util.HashMap;

public class TimedPauseFragment extends DialogFragment {

	private final static String TAG = TimedPauseFragment.class.getCanonicalName();
	
	/**
	 * Callbacks the host receives: the chosen duration in seconds on save, or a cancel notice.
	 */
	public interface TimedPauseDialogListener {
		public void onTimerSaved(DialogFragment dialog, int seconds);
		public void onTimerCancelled(DialogFragment dialog);
	}

	/**
	 * Chooses the title: "change pause timer" when true, "pause timer" when false.
	 */
	private boolean editing = false;
	
	// Use this instance of the interface to deliver action events
	TimedPauseDialogListener listener;
	TextView titleView;
	View customTitleView;

	// Override the Fragment.onAttach() method to instantiate the TimedPauseDialogListener
	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);
	    // Verify that the host context implements the listener interface
	    try {
	        // Instantiate the listener so we can send events to the host
	        listener = (TimedPauseDialogListener) context;
	    } catch (ClassCastException e) {
	        // The context doesn't implement the interface, throw exception
	        throw new ClassCastException(context.toString() + " must implement TimedPauseDialogListener");
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customTitleView = getLayoutInflater(savedInstanceState).inflate(R.layout.item_alertdialogcustomtitle, null);
		titleView = (TextView)customTitleView.findViewById(R.id.txtCustomTitle);
		// Requires an arguments bundle; without one getArguments() returns null and this line
		// throws. A missing key reads as false.
		editing = getArguments().getBoolean("com.telleria.circlehome.ARG_PAUSETIMER_EDIT");
		int titleRes = editing ? R.string.changepausetimer : R.string.pausetimer;
		titleView.setText(titleRes);
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
    	final String[] items = new String[]{"5 mins", "15 mins", "30 mins", "1 hour", "1 hour 30 minutes", "2 hours", "3 hours"};
    	// Maps list position to seconds, parallel to items. For example, position 4 ("1 hour 30
    	// minutes") gives 90 × 60 = 5400.
    	final HashMap<Integer,Integer> durations = new HashMap<Integer,Integer>(){{ put(0,300); put(1,900); put(2,1800); put(3,3600); put(4,5400); put(5,7200); put(6,10800); } };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(customTitleView);
		// Position 0 (5 mins) starts checked, so Save always has a checked row to read even if the
		// user never taps one.
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.logDebug(TAG, "onClick which: " + which + ", " + durations.get(which));
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Send the negative button event back to the host activity
				dialog.dismiss();
				// The dialog is dismissed before the host is told, so the host sees it already
				// closing.
				listener.onTimerCancelled(TimedPauseFragment.this);
			}
		});
		builder.setPositiveButton(R.string.save_caps, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
					Logger.logDebug(TAG, "onClick which: " + id + ", " + durations.get(id));
				   AlertDialog castDialog = (AlertDialog)dialog;
				   ListView lw = castDialog.getListView();
				   String checkedItem = (String) lw.getAdapter().getItem(lw.getCheckedItemPosition());
				   // The checked row index indexes both items and durations. Picking "2 hours"
				   // gives position 5, and the host receives 7200.
				   int pos = lw.getCheckedItemPosition();
				   Logger.logDebug(TAG, "checkedItem: " + checkedItem + ", pos: " + pos);
				   listener.onTimerSaved(TimedPauseFragment.this, durations.get(pos));
			   }
		});
		return builder.create();
    }
	
}
