/*
 * RecyclerView adapter that shows one row for each string resource id it was given, numbering the
 * rows from one. The ids arrive as varargs and become text only when a row is bound, so the row
 * count is simply the length of the array.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telleria.circlehome.R;

/** The numbered steps under a connection screen's header, one string each. */
class TutorialStepsAdapter extends RecyclerView.Adapter<TutorialStepsAdapter.StepViewHolder> {
	private final Context context;
	private final int[] stepRes;

	TutorialStepsAdapter(Context context, int... stepRes) {
		this.context = context;
		this.stepRes = stepRes;
	}

	/**
	 * Holds the two text views of an item_tutorialstep row, looked up once when the row is
	 * created.
	 */
	static class StepViewHolder extends RecyclerView.ViewHolder {
		final TextView numberText;
		final TextView stepText;

		StepViewHolder(View itemView) {
			super(itemView);
			numberText = (TextView) itemView.findViewById(R.id.txtTutorialStepNumber);
			stepText = (TextView) itemView.findViewById(R.id.txtTutorialStep);
		}
	}

	@Override
	public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to its parent itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tutorialstep, parent, false);
		return new StepViewHolder(view);
	}

	@Override
	public void onBindViewHolder(StepViewHolder holder, int position) {
		// Positions start at 0, so the first row shows 1.
		holder.numberText.setText(String.valueOf(position + 1));
		holder.stepText.setText(context.getString(stepRes[position]));
	}

	@Override
	public int getItemCount() {
		return stepRes.length;
	}
}
