/*
 * Shows the profile's custom website switches in a RecyclerView and lets the user add a site
 * through the text field, cycle a site's toggle, and enter an edit mode in which rows expose a
 * delete control. Every change ends in queryCustomSwitchesWithListener, which blocks toggling,
 * asks CircleMediator to add and/or fetch the list, swaps the adapter's data and then unblocks
 * toggling. Edit mode and per-row delete reveals run ObjectAnimators on dummy targets whose
 * TypeEvaluators resize each row's delete icon and delete text frame by frame, so saveWidths must
 * run before a new animation to fix its starting sizes. The editing, toggleEnabled and animator
 * fields are shared with the listener and task classes, which read them to ignore taps while a
 * request or transition is under way.
 */
package com.telleria.circlehome.ui;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.CustomSwitch;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.utils.Validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import androidx.core.content.ContextCompat;

public class CustomFilterActivity extends ToolbarBaseActivity
{

	/**
	 * Log tag, also used by the companion listener and task classes in this package.
	 */
	static final String TAG = "com.telleria.circlehome.ui.CustomFilterActivity";

	
	/**
	 * Empty-state layout, inflated on first need and then reused; its tag holds the container it
	 * was added to.
	 */
	private LinearLayout emptyView;
	private FrameLayout listContainer;
	private RecyclerView recyclerView;

	
	/**
	 * Hint label, shown over the input only while the input's trimmed text is empty.
	 */
	private TextView hintText;
	private EditText filterInput;
	
	/**
	 * Root layout, used as the token view when hiding the keyboard and as the view that runs the
	 * posted reset after a refresh.
	 */
	private ViewGroup rootContainer;
	
	/**
	 * Adapter over the switch list; its getHolders map of position to holder is what every
	 * whole-list animation and reset walks.
	 */
	CustomSwitchAdapter adapter;

	
	/**
	 * For each row position, true while that row's delete text is revealed; applyEditState reads
	 * it to restore a rebound row, and setRowsDimmed resets each tracked row to false.
	 */
	HashMap<Integer, Boolean> switchStates = 
			new HashMap<Integer, Boolean>();

	
	/**
	 * True while edit mode is on; decides which of the edit and done labels is visible and makes
	 * ToggleClickListener ignore taps.
	 */
	boolean editing;

	
	/**
	 * False from the start of a list query until its result is handled; edit, done and toggle taps
	 * are ignored in the meantime.
	 */
	boolean toggleEnabled;
	

	
	/**
	 * Dummy object that the edit-mode ObjectAnimator targets; the layout work happens inside the
	 * evaluators, which receive each frame's fraction.
	 */
	private Object animTarget;
	/**
	 * Evaluators that drive the edit-mode enter and exit across every bound row; built in onCreate
	 * and also called by applyEditState at fraction 1.
	 */
	private TypeEvaluator<Float> enterEvaluator;
	private TypeEvaluator<Float> exitEvaluator;
	
	/**
	 * Current edit-mode animator; while it is started, row, delete and toggle taps return early,
	 * and each new edit transition cancels it first.
	 */
	ObjectAnimator animator;
		
	
	/**
	 * Loading fragment for the latest background task; each new task removes the previous fragment
	 * in the same transaction that adds its own.
	 */
	SyncLoadingFragment progressFragment;

	
	/**
	 * Task most recently handed to the loading fragment; the delete and toggle listeners assign it
	 * as well.
	 */
	FragmentAsyncTask backgroundTask;
	

	// ==================================================

	
	private void showEmptyView()
	{
		// Runs on the UI thread so background callbacks can call it. The empty layout is inflated
		// once and reused; removing it first keeps addView from failing when the layout still has
		// a parent, and the tag records the parent for removeEmptyView.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (emptyView == null)
				{
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					emptyView = (LinearLayout) inflater.inflate(R.layout.item_customfilter_empty, listContainer, false);
				}
				removeEmptyView();
				listContainer.addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				emptyView.setTag(listContainer);
			}
		});
	}


	// ==================================================

	
	private void removeEmptyView()
	{
		// Detaches the empty layout from the list container and from the parent recorded in its
		// tag; a null layout, meaning it was never shown, only logs a warning.
		if (emptyView == null)
		{
			Logger.logWarn(TAG, "Tried to remove null mEmptyView layout");
			return;
		}
		if (listContainer != null)
		{
			Logger.logDebug(TAG, "Removing mEmptyView from mListContainer");
			listContainer.removeView(emptyView);
			ViewGroup p = (ViewGroup) emptyView.getTag();
			if (p != null)
			{
				Logger.logDebug(TAG, "Removing mEmptyView from parent");
				p.removeView(emptyView);
			}
		}
	}


	// ==================================================

	
	private void clearRowClickListeners()
	{
		// Drops each bound row's site-text listener, which a revealed delete text installs so that
		// a tap hides it again.
		HashMap<Integer, CustomFilterViewHolder> holders = adapter.getHolders();

		Iterator<Integer> iter = holders.keySet().iterator();
		while (iter.hasNext())
		{
			int pos = iter.next();
			CustomFilterViewHolder holder = holders.get(pos);
			holder.siteText.setOnClickListener(null);
		}

		return;
	}


	// ==================================================

	
	private void setRowsDimmed(boolean allEnabled)
	{
		// True sets every toggle button to full opacity and false dims them to half, e.g.
		// stopEditing passes true for 1.0 and startEditing passes false for 0.5. Each visited
		// row's switchStates entry is also reset to false, so afterwards no row counts as
		// revealed.
		float alpha = (allEnabled) ? 1.0f : 0.5f;

		HashMap<Integer, CustomFilterViewHolder> holders = adapter.getHolders();

		Iterator<Integer> iter = holders.keySet().iterator();
		while (iter.hasNext())
		{
			int pos = iter.next();
			CustomFilterViewHolder holder = holders.get(pos);
			holder.toggleButton.setAlpha(alpha);
			switchStates.put(holder.position, false);
		}

		return;
	}


	// ==================================================

	
	final void queryCustomSwitches(final CustomSwitch addedSwitch)
	{
		// Refreshes the list and passes addedSwitch through, so that the add is part of the same
		// request; a non-null switch also triggers the "added" toast on success.
		queryCustomSwitchesWithListener(addedSwitch, null);
		return;
	}


	// ==================================================

	
	final void queryCustomSwitchesWithListener(final CustomSwitch addedSwitch, final RetryableCommand resultListener)
	{
		// Blocks edit, done and toggle taps until onSuccess's posted runnable or onFailure turns
		// this flag back on.
		toggleEnabled = false;

		// The anonymous command needs the added switch inside onSuccess; withSwitch stores it and
		// returns the command, so the command can be built in one expression.
		RetryableCommand command = new RetryableCommand()
		{

			private CustomSwitch customSwitch = null;

			
			RetryableCommand withSwitch(CustomSwitch cs)
			{
				customSwitch = cs;
				return this;
			}

			
			@Override
			public void onSuccess(String response)
			{
				Logger.logDebug(TAG, "onSuccess queryCustomSwitches result=" + response);

				// Only an ArrayList result replaces the adapter data and clears the list view
				// cache; a null result or any other type leaves the list as it was, but the input
				// is still reset below.
				Object result = getResult();
				if (result != null && result instanceof ArrayList<?>)
				{
					Logger.logDebug(TAG, "onSuccess queryCustomSwitches updated backing list");
					adapter.setSwitches((ArrayList<CustomSwitch>) result);
					CacheMediator.getInstance().getListViewCache().clear();
					
					// View changes run on the UI thread: with zero items the empty layout is shown
					// and the list made transparent, otherwise the empty layout is removed and the
					// list made fully opaque. editing is cleared here, so the edit label is back
					// after every successful refresh.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Logger.logDebug(TAG, "queryCustomSwitches Replacing with new list");
							listContainer.requestLayout();
							editing = false;
							updateListVisibility();
							if (adapter.getItemCount() <= 0)
							{
								Logger.logDebug(TAG, "queryCustomSwitches EMPTY");
								showEmptyView();
								recyclerView.setAlpha(0.0f);
							} else
							{
								Logger.logDebug(TAG, "queryCustomSwitches NOT empty, customSwitches exist");
								removeEmptyView();
								recyclerView.setAlpha(1.0f);
							}
						}
					});
				}

				
				// Posted on the root view so the keyboard hide, input clear and toast run on the
				// UI thread; toggleEnabled turns back on only when this runs, not when onSuccess
				// returns.
				rootContainer.post(new Runnable()
				{
					@Override
					public void run()
					{
						CircleUiUtils.hideSoftKeyboard(CustomFilterActivity.this, rootContainer);
						filterInput.setText(R.string.empty);
						
						if (customSwitch != null)
						{
							Toast.makeText(getApplicationContext(), R.string.customwebsiteadded, Toast.LENGTH_SHORT).show();
						}
						toggleEnabled = true;						
					}
				});

				Logger.logDebug(TAG, "queryCustomSwitches success resultListener=" + resultListener);
				// The caller's listener is called right after the UI work is posted, so it may run
				// before that work has finished; the background tasks use it to end their wait
				// loops.
				if (resultListener != null)
				{
					Logger.logDebug(TAG, "queryCustomSwitches propagating result success");
					resultListener.onSuccess(response);
				}

				return;
			}

			
			@Override
			public void onFailure(String response)
			{
				Logger.logDebug(TAG, "onFailure error=" + response);
				
				// On failure the list is left as it was and taps are allowed again at once.
				toggleEnabled = true;

				
				Logger.logDebug(TAG, "queryCustomSwitches failure resultListener=" + resultListener);
				if (resultListener != null)
				{
					Logger.logDebug(TAG, "queryCustomSwitches propagating result failure");
					resultListener.onFailure(response);
				}
			}
		}.withSwitch(addedSwitch);

		// Passes the switch, which may be null, together with the editable profile; the outcome
		// comes back through the command built above.
		CircleProfile circleProfile = CircleProfile.getEditableInstance(getApplicationContext());
		CircleMediator.addAndOrGetCustomSwitches(getApplicationContext(), command, circleProfile, addedSwitch);

		return;
	}


	// ==================================================

	
	private void saveRowLayouts()
	{
		// Records each bound row's current delete icon and text sizes, so the next animation
		// starts from what is on screen, even in the middle of a transition.
		HashMap<Integer, CustomFilterViewHolder> holders = adapter.getHolders();

		Iterator<Integer> iter = holders.keySet().iterator();
		while (iter.hasNext())
		{
			int pos = iter.next();
			CustomFilterViewHolder holder = holders.get(pos);
			holder.saveWidths();
		}

		return;
	}


	// ==================================================

	
	private void updateListVisibility()
	{
		// Shows edit outside edit mode and done inside it; the edit-mode evaluators call this
		// every frame, so the labels match editing from the first frame.
		if (editing)
		{
			editText.setVisibility(View.GONE);
			doneText.setVisibility(View.VISIBLE);
		} else
		{
			editText.setVisibility(View.VISIBLE);
			doneText.setVisibility(View.GONE);
		}
	}


	// ==================================================

	
	private void startEditing()
	{

		Logger.logDebug(TAG, "startEditing");

		// editing is set first, so the toggle listener rejects taps at once and the done label
		// shows during the animation. Sizes are saved before the animation starts because the
		// enter evaluator interpolates from them.
		editing = true;
		saveRowLayouts();
		setRowsDimmed(false);

		// A running edit animator is cancelled, so the enter and exit evaluators don't both resize
		// the rows at the same time.
		if (animator != null && animator.isStarted())
		{
			animator.cancel();
		}
		// Runs the enter evaluator from fraction 0 to 1 over 300 ms; the animated value only
		// carries the fraction, and the evaluator does the resizing.
		animator = ObjectAnimator.ofFloat(animTarget, "foo", 0.0f, 1.0f);
		animator.setEvaluator(enterEvaluator);
		animator.setDuration(300);
		animator.start();

		return;
	}


	// ==================================================

	
	private void stopEditing()
	{

		Logger.logDebug(TAG, "stopEditing");

		// Leaving edit mode restores full toggle opacity, clears the revealed states and removes
		// the site-text listeners, so a tap can't replay a hide animation on a collapsed row.
		editing = false;
		saveRowLayouts();
		setRowsDimmed(true);
		clearRowClickListeners();

		if (animator != null && animator.isStarted())
		{
			animator.cancel();
		}
		// Same 300 ms run as startEditing but with the exit evaluator, which shrinks every delete
		// icon, its margin and the delete text to zero from their saved sizes.
		animator = ObjectAnimator.ofFloat(animTarget, "foo", 0.0f, 1.0f);
		animator.setEvaluator(exitEvaluator);
		animator.setDuration(300);
		animator.start();

		return;
	}
	

    // ==================================================
    //
	public CustomFilterViewHolder createViewHolder(View itemView)
	{
		// Builds a row holder; its constructor wires that row's evaluators and click handlers.
		return new CustomFilterViewHolder(itemView);
	}

	
    // ==================================================
    //
    class CustomFilterViewHolder
    		extends RecyclerView.ViewHolder
    {
    	
    	// --- layout
    	//
    	public Context context;
    	/**
    	 * Delete icon, tinted red and started at width 0; edit mode widens it.
    	 */
    	public ImageView deleteIcon = null;
    	public Button toggleButton = null;
    	public TextView siteText = null;
    	public TextView deleteText = null;
    	
    	// --- animation
    	//
    	public Object animTarget = new Object();
    	
    	/**
    	 * This row's own reveal and hide animator, kept apart from the activity's edit-mode
    	 * animator.
    	 */
    	public ObjectAnimator animator = null;
    	
    	/**
    	 * Evaluators for revealing (show) and hiding this row's delete text; applyEditState also
    	 * calls them at fraction 1 to jump straight to an end state.
    	 */
    	public TypeEvaluator<Float> showEvaluator;
    	public TypeEvaluator<Float> hideEvaluator;
    	
    	// --- temp widths
    	//
    	public int savedWidth;
    	/**
    	 * Saved delete-icon left margin; together with savedWidth and savedDeleteWidth these are
    	 * the start sizes the evaluators interpolate from, filled by saveWidths.
    	 */
    	public int savedMargin;
    	public int savedDeleteWidth;
    	
    	/**
    	 * Adapter position of this row; it keys switchStates and selects the switch in
    	 * ToggleClickListener.
    	 */
    	public int position;

    	
		// ==================================================

    	// Your holder should contain a member variable
        // for any view that will be set as you render a row
		//
        public CustomFilterViewHolder(View itemView)
        {
            
        	// We pass the entire view to the base class
        	super(itemView);

            // Setup evaluators
            //
            showEvaluator = new TypeEvaluator<Float>()
            {
            	// Full delete-text width, 100 dp in pixels, computed on the first frame and reused
            	// after that.
            	private float fullSiteRightMargin = 0.0f;
            	
				@Override
				public Float evaluate(float fraction, Float startValue, Float endValue)
				{
					if (fullSiteRightMargin <= 0.0f)
					{
						fullSiteRightMargin = 
							CircleUiUtils.dpToPx(context, 100);
					}
					
                    // The icon's width and margin shrink from their saved values to zero while the
                    // delete text widens from zero to full width, e.g. with savedWidth 72 and
                    // fraction 0.25, w is 54 and the text alpha is 0.0625.
                    float invFraction = 1.0f - fraction;
                    
                    float w = ((float) savedWidth) * invFraction;
                    float l = ((float) savedMargin) * invFraction;

                    float rightMargin = fullSiteRightMargin * fraction;
                    
                    
					// --- delete icon
                    //
                    LinearLayout.LayoutParams params
                    	= (LinearLayout.LayoutParams) deleteIcon.getLayoutParams();
                    
                    params.width = (int) w;
                    
                    params.leftMargin = (int) l;
                    

                    // Padding is reapplied every frame as 8 px on each side.
                    int padding = 8;
                    deleteIcon.setPadding(padding, padding, padding, padding);
					
					
			        deleteIcon.setLayoutParams(params);

					
					// --- delete text
			        //
			        LinearLayout.LayoutParams params2
		    			= (LinearLayout.LayoutParams) deleteText.getLayoutParams();
			        params2.width = (int) rightMargin;
			        
			        deleteText.setLayoutParams(params2);
			        deleteText.setAlpha(fraction * fraction);
					

					// force the entire view to get laid out again
					//
					itemView.requestLayout();
					// Layout and redraw are requested so the new widths show in this frame.
					itemView.invalidate();

					// Return the fraction
					// which is used as the fraction Float
					//
					return fraction;
				}
            	
            };
            
            hideEvaluator = new TypeEvaluator<Float>()
            {
            	
            	// Full icon width of 36 dp and margin of 16 dp, converted to pixels once on the
            	// first frame.
            	private float fullWidth = 0.0f;
            	private float fullRightMargin = 0.0f;
            	
				@Override
				public Float evaluate(float fraction, Float startValue, Float endValue)
				{

					if (fullWidth <= 0.0f)
					{
						fullWidth = 
								CircleUiUtils.dpToPx(context, 36);
					}

					if (fullRightMargin <= 0.0f)
					{
						fullRightMargin = 
							CircleUiUtils.dpToPx(context, 16);
					}
					
                    // The icon grows from zero to full width and margin, whatever its saved width
                    // was, while the delete text shrinks from its saved width to zero, e.g. at
                    // fraction 0.5 the icon is half of 36 dp and the text alpha is 0.25.
                    float invFraction = 1.0f - fraction;
                    
                    float w = fullWidth * fraction;
                    float l = (fullRightMargin) * fraction;
                    
                    float delWidth = savedDeleteWidth * invFraction;
                    
                    
					// --- delete icon
                    //
                    LinearLayout.LayoutParams params
                    	= (LinearLayout.LayoutParams) deleteIcon.getLayoutParams();
                    
                    params.width = (int) w;
                    
                    params.leftMargin = (int) l;
                    

                    int padding = 8;
                    deleteIcon.setPadding(padding, padding, padding, padding);
					
					
			        deleteIcon.setLayoutParams(params);

					
					// --- delete text
			        //
			        LinearLayout.LayoutParams params2
		    			= (LinearLayout.LayoutParams) deleteText.getLayoutParams();
			        params2.width = (int) delWidth;
			        
			        deleteText.setLayoutParams(params2);
			        deleteText.setAlpha(invFraction * invFraction);
					

					// force the entire view to get laid out again
					//
					itemView.requestLayout();
					itemView.invalidate();
                    
					
					// Return the fraction
					// which is used as the fraction Float
					//
					return fraction;
				}
            	
            };

            
            // original site text
            //
            siteText = (TextView) itemView.findViewById(R.id.txtCustomSwitchSite);
            
            
            
            // hidden delete view
            //
            deleteText = (TextView) itemView.findViewById(R.id.txtCustomSwitchDelete);
            deleteIcon = (ImageView) itemView.findViewById(R.id.imgCustomSwitchDelete);
            
            // Setup clicks
            //
            toggleButton = (Button) itemView.findViewById(R.id.btnCustomSwitchToggle);

            
            // Tint the delete icon red
            //
            deleteIcon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            
            
            // Collapse the delete icon and text
            //
            ViewGroup.LayoutParams params = deleteIcon.getLayoutParams();
            // The icon and the delete text both start collapsed to width 0, which is the
            // normal-mode layout.
            params.width = 0;
            deleteIcon.setLayoutParams(params);

            
            params = deleteText.getLayoutParams();
            params.width = 0;
            deleteText.setLayoutParams(params);
            
            // The delete text sends the delete request and the toggle button cycles the switch
            // state; both listeners get this holder through withRow.
            deleteText.setOnClickListener(
            		new DeleteClickListener(this, CustomFilterActivity.this).withRow(this));
            
            toggleButton.setOnClickListener(
            		new ToggleClickListener(this, CustomFilterActivity.this).withRow(this));

            
            // Setup row
            //
            deleteIcon.setOnClickListener(new View.OnClickListener()
            {
            	// Row this listener acts on, set through withRow because an anonymous class has no
            	// constructor.
            	CustomFilterViewHolder row = null;

            	
            	View.OnClickListener withRow(CustomFilterViewHolder row)
            	{
            		this.row = row;
            		return this;
            	}
            	

            	@Override
                public void onClick(View v)
                {
                    Logger.logDebug(TAG, "onClick v=" + (v.hashCode() % 1000));

                    Logger.logDebug(TAG, "Showing delete text");

                    // Sizes are saved first, so the reveal begins from the row's current layout.
                    saveWidths();

                    // The row's own animation is cancelled before the edit-mode check, so a tap
                    // during an edit transition stops any row animation but starts none.
                    if (row.animator != null && row.animator.isStarted())
                    {
                    	row.animator.cancel();
                    }
                    
                    if (CustomFilterActivity.this.animator != null && CustomFilterActivity.this.animator.isStarted())
                    {
                    	Logger.logDebug(TAG, "canceling click, animating edit mode");
                    	return;
                    }

                    // Reveals the delete text over 300 ms, marks the row as revealed, and arms a
                    // site-text tap that reverses the reveal.
                    row.animator = ObjectAnimator.ofFloat(row.animTarget, "foo", 0.0f, 1.0f);
                    row.animator.setEvaluator(row.showEvaluator);
                    row.animator.setDuration(300);
                    row.animator.start();
                    
                    switchStates.put(position, true);
                    
                    siteText.setOnClickListener(new View.OnClickListener()
                    {
                    	CustomFilterViewHolder row = null;

                    	
                    	View.OnClickListener withRow(CustomFilterViewHolder row)
                    	{
                    		this.row = row;
                    		return this;
                    	}
                    	
                    	
						@Override
						public void onClick(View v) 
						{
		                    Logger.logDebug(TAG, "Hiding delete text");
		                    
		                    // Mirrors the reveal: the hide evaluator widens the icon back and
		                    // collapses the text, the row is marked not revealed, and the listener
		                    // removes itself after one use.
		                    saveWidths();

		                    if (row.animator != null && row.animator.isStarted())
		                    {
		                    	row.animator.cancel();
		                    }
		                    
		                    if (CustomFilterActivity.this.animator != null && CustomFilterActivity.this.animator.isStarted())
		                    {
		                    	Logger.logDebug(TAG, "canceling click, animating edit mode");
		                    	return;
		                    }

		                    row.animator = ObjectAnimator.ofFloat(row.animTarget, "foo", 0.0f, 1.0f);
		                    row.animator.setEvaluator(row.hideEvaluator);
		                    row.animator.setDuration(300);
		                    row.animator.start();
		                    
		                    switchStates.put(position, false);
		                    
		                    siteText.setOnClickListener(null);
		                    
						}
                    	
                    }.withRow(row));
                    
                    
                    itemView.setTag(CustomFilterViewHolder.this);

                }
                
            }.withRow(this));
            
        }
        

		// ==================================================

        public void saveWidths()
        {
            // Reads the layout params rather than the measured sizes, so the values are whatever
            // the evaluators or the constructor set last; a collapsed icon gives a savedWidth of
            // 0.
            LinearLayout.LayoutParams delParams = (LinearLayout.LayoutParams) deleteIcon.getLayoutParams();
            
            savedWidth = delParams.width;

            savedMargin = delParams.leftMargin;

            savedDeleteWidth = ((LinearLayout.LayoutParams) deleteText.getLayoutParams()).width;
            
            return;
        }

        
		// ==================================================

        
        public void applyEditState()
        {
        	// Apply the end state directly instead of animating
        	//
        	
        	Boolean state = switchStates.get(position);

        	// state is read above because this call resets every row's entry to false. Outside
        	// edit mode, the exit evaluator at fraction 1 collapses every bound row, not just this
        	// one, and full opacity returns; in edit mode this row jumps to revealed or hidden
        	// according to its saved state.
        	setRowsDimmed(false);
        	
        	if (editing == false)
        	{
        		exitEvaluator.evaluate(1.0f, 0.0f, 1.0f);
        		setRowsDimmed(true);
        	} else
        	{
        		if (state != null && state.booleanValue() == true)
        		{
            		showEvaluator.evaluate(1.0f, 0.0f, 1.0f);
        		} else
        		{
            		hideEvaluator.evaluate(1.0f, 0.0f, 1.0f);
        		}
        	}
        	
        	return;
        }

    }

	// ==================================================

	
    @Override
	protected int getContentLayoutId()
    {
		return R.layout.activity_customfilter;

	}

	
	// ==================================================

	
	@Override
	protected void initContent()
	{
		// Sets the toolbar color, ripple and title, and the done and edit labels, from resources.
		setStyleWithTextResAndIcons(
				R.color.customfilterorange,
				R.drawable.ripple_teen,
				R.string.customfilter,
				R.string.done_caps,
				R.string.edit_allcaps);

		
		// Setup nav bar
		//
		backImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		
		// --- handle click edit
		//
		editText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps are ignored while a list query is in flight.
				if (!toggleEnabled)
				{
					Logger.logWarn(TAG, "mTxtEdit onClick canceling, refreshing list ");
					return;
				}
				
				startEditing();
			}
		});

		
		// --- handle click done
		//
		doneText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!toggleEnabled)
				{
					Logger.logWarn(TAG, "mTxtDone onClick canceling, refreshing list ");
					return;
				}
				
				stopEditing();
			}
		});
		
		
		// Both labels start visible; the first successful refresh calls updateListVisibility,
		// which hides one of them.
		editText.setVisibility(View.VISIBLE);
		
		doneText.setVisibility(View.VISIBLE);

		return;
	}

	
	// ==================================================

	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


    // ==================================================
    //
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// No task or loading fragment exists yet; the add, delete and toggle flows check
		// progressFragment before replacing it.
		progressFragment = null;
		backgroundTask = null;

        editing = false;
        
        toggleEnabled = true;
        
        rootContainer = (ViewGroup) findViewById(R.id.customfilterrootcontainer);

        // The shared list view cache is cleared, so rows are built fresh.
        CacheMediator.getInstance().getListViewCache().clear();
        
        listContainer = (FrameLayout) findViewById(R.id.customswitchlistcontainer);
        
        // The RecyclerView is created in code and added to the container, which also hosts the
        // empty layout.
        recyclerView = new RecyclerView(CustomFilterActivity.this);
        
        adapter = new CustomSwitchAdapter(CustomFilterActivity.this);
        recyclerView.setAdapter(adapter);
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(CustomFilterActivity.this);
        recyclerView.setLayoutManager(layoutManager);

        listContainer.addView(recyclerView);
        
        
        // -- site input
		//
        filterInput = (EditText) findViewById(R.id.etCustomFilter);
        hintText = (TextView) findViewById(R.id.txtCustomFilter);

		filterInput.setText("");

        
		// -- listener
		//
		filterInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable arg0)
			{
				
				Logger.logDebug(TAG, "afterTextChanged");
				
			}


			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int after)
			{
				
				Logger.logDebug(TAG, "beforeTextChanged");
				
			}


			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

				// Hides the hint once the trimmed text is non-empty; whitespace alone, such as "
				// ", trims to length 0 and keeps the hint shown.
				String site = filterInput.getText().toString();
				site = site.trim();
				
				if (site.length() > 0)
				{
					hintText.setAlpha(0.0f);
				} else
				{
					hintText.setAlpha(1.0f);
				}

				Logger.logDebug(TAG, "onTextChanged website=" + site);
				
			}

		});

		
		// -- editor action listener
		//
		filterInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Any of the five listed IME actions submits the site; other actions return false,
				// so their default handling runs.
				if ((actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_ACTION_NEXT)
						|| (actionId == EditorInfo.IME_ACTION_GO)
						|| (actionId == EditorInfo.IME_ACTION_SEND)
						|| (actionId == EditorInfo.IME_ACTION_SEARCH))
				{

					// Get the site string
					//
					String site = filterInput.getText().toString();
					site = site.trim();

					
					// Validation
					//
					boolean valid = Validation.isValidDottedName(site);
					// A name that fails isValidDottedName shows a toast and returns false, leaving
					// the text in place for correction.
					if (!valid)
					{
						Toast.makeText(getApplicationContext(), R.string.couldntaddwebsite_msg,
								Toast.LENGTH_LONG).show();
						return false;
					}

					// Proceed with custom switch add request
					//
					Logger.logDebug(TAG, "Add website: " + site);

					// Background task that adds the site as a switch set to "On" and then blocks,
					// polling done every 300 ms; done is volatile so the loop sees the write made
					// by the callbacks.
					backgroundTask = new FragmentAsyncTask()
					{
						private String website;
						private volatile boolean done = false;
						
						
						@Override
						protected Void doInBackground(Void... params)
						{
							// The query adds the site and refreshes the list itself; its result
							// listener only sets done, and on failure it also shows the connection
							// toast on the UI thread.
							queryCustomSwitchesWithListener(new CustomSwitch(website, "On"), new RetryableCommand()
							{

								@Override
								public void onSuccess(String response)
								{
									done = true;
								}

								@Override
								public void onFailure(String error)
								{
									done = true;
									
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											// failed. show failed message
											Toast.makeText(getApplicationContext(),
													R.string.cantconnecttocircle, Toast.LENGTH_SHORT)
													.show();
										}
									});
								}

							});

							// An interrupt is only logged; the loop keeps waiting until a callback
							// sets done.
							while (!done)
							{
								try
								{
									Thread.sleep(300);
								} catch (InterruptedException e)
								{
									Logger.logDebug(TAG, "new switch query sleep interrupted");
								}
							}

							return null;
						}

						// Stores the site and resets done; it must run before the task executes,
						// because doInBackground reads website.
						protected FragmentAsyncTask withSite(String site)
						{
							this.website = site;
							this.done = false;
							
							return this;
						}

					}.withSite(site);

					// Show progress
					//
					SyncLoadingFragment fragment = progressFragment;
					// The new loading fragment replaces any previous one in a single fade
					// transaction and is added over the content view.
					progressFragment = new SyncLoadingFragment(backgroundTask);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setCustomAnimations(
							R.anim.frag_fadein, R.anim.frag_fadeout);
					if (fragment != null)
					{
						transaction.remove(fragment);
					}
					transaction.add(android.R.id.content, progressFragment).commit();

					
					// Hide the keyboard
					//
					CircleUiUtils.hideSoftKeyboard(getApplicationContext(), filterInput);

					// Returning true consumes the action, so the IME does not handle it as well.
					return true;
				}

				return false;
			}
		});

		
		// ==================================================
		
		
        animTarget = new Object();
        
        // The enter evaluator walks every bound row each frame: the icon width moves from its
        // saved width to 36 dp, the margin grows from 0 to 16 dp, and the delete text shrinks from
        // its saved width to 0. For example, with a full width of 72 px, a savedWidth of 0 and
        // fraction 0.5, the icon is 36 px wide.
        enterEvaluator = new TypeEvaluator<Float>()
        {

        	private float fullWidth = 0.0f;
        	private float fullMargin = 0.0f;
        	
            @Override
            public Float evaluate(float fraction, Float startValue, Float endValue)
            {
            	
            	if (fullWidth <= 0.0f)
            	{
            		fullWidth = 
                			CircleUiUtils.dpToPx(CustomFilterActivity.this, 36);
            	}

            	if (fullMargin <= 0.0f)
            	{
            		fullMargin = 
                			CircleUiUtils.dpToPx(CustomFilterActivity.this, 16);
            	}
            	
                float invFraction = 1.0f - fraction;

        		for (CustomFilterViewHolder holder : adapter.getHolders().values())
        		{
                    LinearLayout.LayoutParams params
                    	= (LinearLayout.LayoutParams) holder.deleteIcon.getLayoutParams();
                    
                    int interpolatedWidth = 
                    		(int) ((fullWidth - holder.savedWidth) * fraction + holder.savedWidth);

                    int interpolatedMargin =
                    		(int) (fullMargin * fraction);
                    
                    params.width = interpolatedWidth;
                    
                    params.leftMargin = interpolatedMargin;
                    
                    
                    int padding = 8;
                    holder.deleteIcon.setPadding(padding, padding, padding, padding);


                    
                    holder.deleteIcon.setLayoutParams(params);
        			
                    
                    float delWidth = holder.savedDeleteWidth * invFraction;
                    
                    LinearLayout.LayoutParams params2
                		= (LinearLayout.LayoutParams) holder.deleteText.getLayoutParams();
                    params2.width = (int) delWidth;
                    
                    holder.deleteText.setLayoutParams(params2);
                    
        			holder.itemView.requestLayout();
        			holder.itemView.invalidate();
        		}
        		

                // The edit and done labels are matched to editing and the container is redrawn on
                // every frame.
                updateListVisibility();
                
                listContainer.invalidate();

                

                // Return the fraction
                // which is used as the fraction Float
                //
                return fraction;
            }
            
        };
                
        
        
        // The exit evaluator scales each row's saved icon width, margin and delete-text width by 1
        // − fraction, so they reach zero at the end; the text alpha falls with the square, e.g.
        // 0.25 at fraction 0.5.
        exitEvaluator = new TypeEvaluator<Float>()
        {

            @Override
            public Float evaluate(float fraction, Float startValue, Float endValue)
            {
            	
				float invFraction = 1.0f - fraction;

                
        		for (CustomFilterViewHolder holder : adapter.getHolders().values())
        		{
                    LinearLayout.LayoutParams params
                    	= (LinearLayout.LayoutParams) holder.deleteIcon.getLayoutParams();
                    
                    int interpolatedWidth = (int) (holder.savedWidth * invFraction);

                    int interpolatedMargin =
                    		(int) (holder.savedMargin * invFraction);
                    
                    params.width = interpolatedWidth;
                    
                    params.leftMargin = interpolatedMargin;
                    
                    
                    int padding = 8;
                    holder.deleteIcon.setPadding(padding, padding, padding, padding);


                    
                    holder.deleteIcon.setLayoutParams(params);
        			
                    
                    float delWidth = holder.savedDeleteWidth * invFraction;
                    
                    LinearLayout.LayoutParams params2
                		= (LinearLayout.LayoutParams) holder.deleteText.getLayoutParams();
                    params2.width = (int) delWidth;
                    
                    holder.deleteText.setLayoutParams(params2);
                    holder.deleteText.setAlpha(invFraction * invFraction);
                    
        			holder.itemView.requestLayout();
        			holder.itemView.invalidate();
        		}
        		
        		
                updateListVisibility();
                
                listContainer.invalidate();
                
                // Return the fraction
                // which is used as the fraction Float
                //
                return fraction;
            }
            
        };
        
        
        
		
		// The first fetch runs last, once the views and evaluators that its callbacks use have
		// been set up.
		queryCustomSwitches(null);

		return;

	}

	
	// ==================================================
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	
	// ==================================================
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	
	// ==================================================
	
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	
	// ==================================================
	
	
	@Override
	protected void onResume()
	{
		super.onResume();

        // Every resume recolors the status bar to the screen's orange and hides the keyboard.
        CircleUiUtils.setStatusBarColor(
        		this,
                ContextCompat.getColor(getApplicationContext(), R.color.customfilterorange));
        
        CircleUiUtils.hideSoftKeyboard(CustomFilterActivity.this, rootContainer);
        
		return;
	}

	
	// ==================================================
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}


	// ==================================================

	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

}
