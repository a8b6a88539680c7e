/*
 * Shows a profile's browsing history grouped by day, with a filtered tab (position 0) and a
 * visited tab (position 1). Selecting a tab calls refreshData, which fetches day offset 0 through
 * CircleMediator.getHistory and replaces the adapter's data. Scrolling past the bottom makes
 * HistoryLayoutManager call loadMoreHistory, which runs refreshDataAppend: a background task waits
 * for the fetch callback and appends to the adapter, while a loading fragment is shown and
 * dispatchTouchEvent drops all touches. The loadingMore and showingEmpty flags gate both appending
 * and the anchor view, which pins the expanded day's header at the top and collapses that day when
 * tapped. Tapping a site opens DomainOptionsActivity, and its result is passed on to a
 * confirmation screen.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.TimeSlot;
import com.telleria.circlehome.net.CircleMediator;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class HistoryActivity extends ToolbarBaseActivity {
	private static final String TAG = HistoryActivity.class.getName();
	protected HistoryActivity instance;
	protected RelativeLayout historyListContainer;
	protected LinearLayout historyEmptyView;
	protected RecyclerView historyRecyclerView;
	protected HistoryRVAdapter historyAdapter;
	protected TabLayout tabLayout;
	protected ImageView helpButton;
	protected TextView helpText, anchorText;
	protected LinearLayout anchorContainer;
	protected ImageView anchorIndicator;
	protected Fragment fragment;
	/**
	 * loadingMore is true while an append or a collapse is running, and scrollVerticallyBy starts
	 * no new append while it is set. showingEmpty is true while no list is shown (during a reload
	 * or for an empty result), which turns off both load-more and the anchor view.
	 */
	protected boolean loadingMore, showingEmpty = false;
	/**
	 * selectedTab holds the tab position, 0 for filtered and 1 for visited. It also decides
	 * whether getHistory is asked for filtered entries (selectedTab == 0) and which help and empty
	 * texts appear.
	 */
	protected int selectedTab, accentColor;
	// day of year of the last full refresh
	protected int dayOfYear;
	/**
	 * showToast creates this lazily and reuses it, so a new message replaces the one showing
	 * rather than stacking on it.
	 */
	private Toast toast;
	private static ArrayList<TimeSlot> cachedHistoryA = new ArrayList<>(),
										 cachedHistoryB = new ArrayList<>();

	// the running append task; touch input is ignored while it runs
	protected transient FragmentAsyncTask appendTask;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		accentColor = getResources().getColor(R.color.historyblue);
        super.onCreate(savedInstanceState);

        this.instance = this;
		
		//initialize recycler views
		historyRecyclerView = (RecyclerView) findViewById(R.id.historyrecyclerview);
		// The custom manager notices an attempt to scroll past the last row and uses that to load
		// older history.
		LinearLayoutManager layoutManager = new HistoryLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		historyRecyclerView.setLayoutManager(layoutManager);
		historyAdapter = new HistoryRVAdapter(this, historyRecyclerView);
		historyRecyclerView.setAdapter(historyAdapter);
		// Each scroll step recomputes whether the anchor header is shown and how far it is
		// shifted.
		historyRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				updateAnchorView();
			}
		});

		// initialize expandedSites hashset
		expandedSites = new HashSet<>();

		int accent = getResources().getColor(R.color.historyblue);

		// initialize tab layout
		tabLayout = findViewById(R.id.tabHistorySwitch);
		tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.filtered_caps)));
		tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.visited_caps)));
		tabLayout.setBackgroundResource(R.drawable.ripple_grayonwhite);
		int inactiveTint = getResources().getColor(R.color.lightgray);
		// Unselected tab titles are light gray and the selected one uses the accent color.
		tabLayout.setTabTextColors(inactiveTint, accent);
		tabLayout.setSelectedTabIndicatorColor(accent);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				Logger.logDebug(TAG, "onTabReselected tab:" + tab.getText());
				selectedTab = tab.getPosition();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				Logger.logDebug(TAG, "onTabUnselected tab:" + tab.getText());
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Only a real change of tab reloads the data; reselecting the current tab just
				// records its position.
				selectedTab = tab.getPosition();
				Logger.logDebug(TAG, "onTabSelected tab:" + tab.getText() + ", pos: " + selectedTab);
				updateHelpText();
				refreshData();
			}
		});

		historyListContainer = findViewById(R.id.historylistcontainer);

		// initialize anchor container
		anchorContainer = findViewById(R.id.historyanchorcontainer);
		anchorContainer.setVisibility(View.GONE);
		anchorContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Keeps scrollVerticallyBy from starting an append while this handler changes the
				// list.
				loadingMore = true;
				long expandedKey = historyAdapter.getExpandedKey();
				// An expanded key of -1 means no day is expanded, so a visible anchor has nothing
				// to collapse and is simply hidden.
				if (expandedKey >= 0) {
					anchorContainer.setVisibility(View.GONE);
					int position = historyAdapter.getExpandedPosition();
					Long thisGroupKey;
					ArrayList<TimeSlot> thisList = null;
					// buildFlatKeys maps each adapter position to a day key. If the expanded
					// position lies past its end, thisList stays null and nothing is collapsed.
					ArrayList<Long> flatDays = historyAdapter.buildFlatKeys();
					if (flatDays != null && !flatDays.isEmpty() && position <= flatDays.size() - 1) {
						thisGroupKey = flatDays.get(position);

						thisList = historyAdapter.getHistoryByDay().get(thisGroupKey);

						Logger.logDebug(TAG, "mAnchorContainer onClick position=" + position + " thisGroupKey=" + thisGroupKey);
					}

					// collapse the expanded group; if its header is still on screen reset it here,
					// otherwise let the adapter rebind it

					if (thisList != null) {
						// Removes the child rows that follow the header, as many as that day has
						// entries. For example, a header at position 3 with 4 entries removes
						// positions 4 to 7.
						historyAdapter.notifyItemRangeRemoved(position + 1, thisList.size());
						historyAdapter.setExpandedKey(-1L);
						// If the header is still bound, its arrow and divider are reset directly.
						// Otherwise notifyItemChanged makes the adapter rebind it in its collapsed
						// state.
						RecyclerView.ViewHolder gvh = historyRecyclerView.findViewHolderForAdapterPosition(position);
						if (gvh != null) {
							Logger.logDebug(TAG, "mAnchorContainer onClick group vh STILL visible");
							HistoryRVAdapter.HeaderViewHolder holder = (HistoryRVAdapter.HeaderViewHolder) gvh;
							holder.expandToggle.setImageResource(R.drawable.expand_more);
							holder.bottomDivider.setAlpha(1f);
						} else {
							Logger.logDebug(TAG, "mAnchorContainer onClick group vh NOT visible");
							historyAdapter.notifyItemChanged(historyAdapter.getExpandedPosition());
						}
					}
				} else {
					Logger.logWarn(TAG, "mAnchorContainer onClick Illegal state historyHashMapKey -1 and anchor view is visible");
					anchorContainer.setVisibility(View.GONE);
				}
				loadingMore = false;
			}
		});

		// help button
		helpButton = findViewById(R.id.btnHelp);
		helpButton.setBackground(getResources().getDrawable(R.drawable.ripple_grayonlightgray_round));
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CircleUiUtils.openHelpActivityWithUrl(getApplicationContext(), R.string.helphistory_header, R.string.helphistory_msg, R.string.helphistory_url);
			}
		});

		helpText = findViewById(R.id.txtHistoryHelp);
		anchorText = findViewById(R.id.txtHistoryAnchor);
		anchorIndicator = findViewById(R.id.imgHistoryAnchorIndicator);

		// Starts on the visited tab. tab.select() fires onTabSelected, and that runs the first
		// refreshData, so no data loads if the tab is null.
		selectedTab = 1;
		TabLayout.Tab tab = tabLayout.getTabAt(1);
		if (tab != null) {
			Logger.logDebug(TAG, "onCreate tab.select()");
			tab.select();
		} else {
			Logger.logDebug(TAG, "onCreate tab null");
		}

		// Sets the help text for selectedTab even when the listener did not fire.
		updateHelpText();


		AppEventProxy.logEvent(AppEventProxy.EventType.CREATE_ACTIVITY_HISTORY);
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
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
    protected void onResume() {
        super.onResume();
		CircleUiUtils.setStatusBarColor(this, accentColor);
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_history;
	}

	@Override
	protected void initContent() {
		// initialize toolbar
		setStyleWithText(R.color.historyblue, R.drawable.ripple_historyblueonwhite, R.string.history);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// if the append task is running then ignore all touch input
		if (appendTask != null && appendTask.getStatus() != AsyncTask.Status.FINISHED) {
			return false;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * Scans the fully visible positions from top to bottom and returns the first day header, or
	 * null if no header is fully on screen.
	 */
	private HistoryRVAdapter.HeaderViewHolder findGroupViewHolder(LinearLayoutManager newManager) {
		HistoryRVAdapter.HeaderViewHolder foundHolder = null;
		int firstCompletelyVisiblePosition = newManager.findFirstCompletelyVisibleItemPosition();
		int lastCompletelyVisiblePosition = newManager.findLastCompletelyVisibleItemPosition();
		for (int i = firstCompletelyVisiblePosition; i <= lastCompletelyVisiblePosition; i++) {
			RecyclerView.ViewHolder someHolder = historyRecyclerView.findViewHolderForLayoutPosition(i);
			if (someHolder instanceof HistoryRVAdapter.HeaderViewHolder) {
				foundHolder = (HistoryRVAdapter.HeaderViewHolder) someHolder;
				break;
			}
		}
		return foundHolder;
	}

	private void updateAnchorView() {
		if(showingEmpty) {
			anchorContainer.setVisibility(View.GONE);
			return;
		}
		LinearLayoutManager newManager = (LinearLayoutManager) historyRecyclerView.getLayoutManager();
		// The topmost item counts even when it is only partly visible.
		int firstCompletelyVisiblePosition = newManager.findFirstVisibleItemPosition();

		RecyclerView.ViewHolder firstVisibleViewHolder = historyRecyclerView.findViewHolderForLayoutPosition(firstCompletelyVisiblePosition);
		// if we find a visible site holder then find the top most group holder visible if any
		// that group holder's position shifts the anchor view
		if (firstVisibleViewHolder instanceof HistoryRVAdapter.ItemViewHolder) {
			long expandedKey = historyAdapter.getExpandedKey();
			// if expanded group is -1 we don't show the anchor view
			if (expandedKey == -1) {
				anchorContainer.setVisibility(View.GONE);
				anchorContainer.setY(0);
				return;
			}

			HistoryRVAdapter.HeaderViewHolder foundHolder = findGroupViewHolder(newManager);

			if (foundHolder != null) {
				// calculate shift of anchor view for our visual effect
				float anchorViewBottom = anchorContainer.getBottom();
				float groupVHTop = foundHolder.itemView.getTop();
				// The shift is the header top minus the anchor bottom, capped at 0, so the anchor
				// only moves up as the next header reaches it. For example, anchor bottom 48 and
				// header top 30 gives -18; header top 100 gives 0, so no shift.
				float newY = CircleUiUtils.clamp(groupVHTop - anchorViewBottom, -Float.MAX_VALUE, 0f);
				anchorContainer.setTranslationY(newY);
			}

			String headerTitle = CircleUiUtils.getDayHeaderFromTimeMs(expandedKey);
			anchorText.setText(headerTitle);

			anchorContainer.setVisibility(View.VISIBLE);
			anchorContainer.invalidate();
		}
		// if the first visible VH is a group header VH then it is possible that this group is the expanded group
		else if (firstVisibleViewHolder instanceof HistoryRVAdapter.HeaderViewHolder) {
			HistoryRVAdapter.HeaderViewHolder holder = (HistoryRVAdapter.HeaderViewHolder) firstVisibleViewHolder;
			final ArrayList<Long> flatKeys = historyAdapter.buildFlatKeys();
			// The Long key is unboxed for the == comparison with the long expanded key, so values,
			// not references, are compared.
			Long groupKey = flatKeys.get(holder.getAdapterPosition());
			// this is the expanded group VH so we use the anchor view
			if (groupKey == historyAdapter.getExpandedKey()) {
				Logger.logDebug(TAG, "first visible VH is the expanded group VH");
				String headerTitle = CircleUiUtils.getDayHeaderFromTimeMs(historyAdapter.getExpandedKey());
				anchorText.setText(headerTitle);
				anchorContainer.setVisibility(View.VISIBLE);
				anchorContainer.invalidate();
			}
			// this group is not the expanded one
			else {
				anchorContainer.setVisibility(View.GONE);
				anchorContainer.setY(0f);
			}
		} else {
			// Neither a header nor a child row is bound at the top, so the anchor is left as it
			// is.
			Logger.logDebug(TAG, "error first visible viewholder is null");
		}

	}

	private void updateHelpText() {
		// Puts the profile name in place of the placeholder text that appears in the help message.
		String replaceWithName = CircleProfile.getEditableInstance(getApplicationContext()).getName();
		String replaceIt = getResources().getString(R.string.textreplace_user);
		// Tab 1 gets the visited help; any other position gets the filtered help.
		int helpResource = selectedTab == 1 ? R.string.visitedhelp_msg : R.string.filteredhelp_msg;
		String helpMsg = getResources().getString(helpResource);
		helpMsg = helpMsg.replace(replaceIt, replaceWithName);
		helpText.setText(helpMsg);
	}

	public class HistoryLayoutManager extends LinearLayoutManager {

		HistoryLayoutManager(Context context, int orientation, boolean reverseLayout) {
			super(context, orientation, reverseLayout);
		}

		@Override
		public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
			// super returns how far the list actually moved, so a positive dy - displacement means
			// a downward scroll ran out of content. For example, dy 40 and displacement 12 leaves
			// 28 and triggers a load; an upward scroll (dy -40, displacement -12) gives -28 and
			// never does.
			int displacement = super.scrollVerticallyBy(dy, recycler, state);

			// check if rv has scrolled to the end
			if (!loadingMore && !showingEmpty && dy - displacement > 0) {
				// The flag is set before the load starts, so the following scroll events cannot
				// queue more appends. doInBackground clears it when the fetch ends.
				loadingMore = true;
				loadMoreHistory();
			}
			return displacement;
		}
	}

	protected void showEmptyView() {
		// Posted to the UI thread so it can be called from any thread, such as the command
		// callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The empty layout is inflated once and reused. It is removed before each add
				// because Android will not add a view that already has a parent.
				if (historyEmptyView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					historyEmptyView = (LinearLayout) inflater.inflate(R.layout.item_history_empty, historyListContainer, false);
				}

				removeEmptyView();
				historyListContainer.addView(historyEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// The tag records the container so removeEmptyView can detach the view from it.
				historyEmptyView.setTag(historyListContainer);
				ImageView imageView = (ImageView) historyEmptyView.findViewById(R.id.imgHistoryEmpty);
				TextView txtHistoryEmpty = (TextView) historyEmptyView.findViewById(R.id.txtHistoryEmpty);
				if (selectedTab == 0) {
					imageView.setImageResource(R.drawable.ic_history_blocked_empty);
					txtHistoryEmpty.setText(R.string.historyblockedempty_msg);
				} else {
					imageView.setImageResource(R.drawable.ic_history_allowed_empty);
					txtHistoryEmpty.setText(R.string.historyallowedempty_msg);
				}
				historyRecyclerView.setVisibility(View.GONE);
				showingEmpty = true;
			}
		});
	}

	protected void loadMoreHistory() {
		Logger.logDebug(TAG, "getMoreHistory");
		// Continues from the day offset and end time that the adapter tracks for the data it
		// already holds.
		refreshDataAppend(historyAdapter.getDayOffset(), historyAdapter.getAppendEndTime());
	}

	/**
	 * Hides both the empty view and the list until a result decides which one to show.
	 */
	protected void resetListView() {
		removeEmptyView();
		historyRecyclerView.setVisibility(View.GONE);

	}

	/**
	 * As a side effect, empty day lists visited before the first non-empty one are removed from
	 * the map; lists visited after it stay. Since HashMap order is unspecified, which empty days
	 * get dropped can vary.
	 */
	protected boolean isHistoryEmpty(HashMap<Long, ArrayList<TimeSlot>> historyHashMap) {
		// if the hashmap is empty its certainly empty
		if (historyHashMap.isEmpty()) {
			Logger.logDebug(TAG, "isHistoryEmpty TRUE historyHashMap.isEmpty()");
			return true;
		}
		// if there are some it still may be all site lists are empty
		else {
			Collection<ArrayList<TimeSlot>> siteLists = historyHashMap.values();
			for (Iterator<ArrayList<TimeSlot>> iterator = siteLists.iterator(); iterator.hasNext(); ) {
				ArrayList<TimeSlot> siteList = iterator.next();
				// if one siteList is not empty then return false
				if (!siteList.isEmpty()) {
					Logger.logDebug(TAG, "isHistoryEmpty FALSE !siteList.isEmpty()");
					return false;
				}
				// otherwise remove the empty siteList from the iterator before we go on
				else {
					iterator.remove();
				}
			}
			// if no siteLists are non-empty return true
			Logger.logDebug(TAG, "isHistoryEmpty TRUE all sitelists are empty");
			return true;
		}
	}

	protected void refreshData() {
		Logger.logDebug(TAG, "refreshData");
		resetListView();
		// Marked empty while loading so that neither load-more nor the anchor reacts to the hidden
		// list.
		showingEmpty = true;
		CircleProfile profile = CircleProfile.getEditableInstance(HistoryActivity.this);

		final RetryableCommand command = new RetryableCommand() {
			@Override
			public void onFailure(String error) {
				Logger.logDebug(TAG, "refreshData onFailure");
				showEmptyView();
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(String msg) {
				Logger.logDebug(TAG, "refreshData onSuccess");
				// The command's result is cast unchecked to a map of day keys to entries.
				HashMap<Long, ArrayList<TimeSlot>> historyHashMap = result != null
						? (HashMap<Long, ArrayList<TimeSlot>>) result
						: null;
				// With a null result, no view is made visible and the adapter keeps its data.
				if (historyHashMap == null) {
					Logger.logDebug(TAG, "Null history from query");
					return;
				}

				// check if history is empty
				// if yes then show the empty view
				// if no then show the recyclerview
				if (isHistoryEmpty(historyHashMap)) {
					showEmptyView();
					// For an empty result, the adapter is handed null rather than the empty map.
					historyHashMap = null;
				} else {
					showingEmpty = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							resetListView();
							historyRecyclerView.setVisibility(View.VISIBLE);
						}
					});
				}

				// Records the day of the year of this full refresh.
				dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				// replace the current history data
				historyAdapter.replaceHistory(historyHashMap);
			}
		};
		// Asks for the selected tab's history from day offset 0 up to 23:59. The callbacks decide
		// between the empty view and the list.
		CircleMediator.getHistory(this, selectedTab == 0, 0, "23:59", 5000, command, profile);
	}

	protected void refreshDataAppend(final int day, final String time) {
		Logger.logDebug(TAG, String.format("refreshDataAppend day: %s time: %s", day, time));

    	// The task is handed to SyncLoadingFragment below. While its status is not FINISHED,
    	// dispatchTouchEvent ignores touches.
    	appendTask = new FragmentAsyncTask(null) {
			// volatile because the callbacks write these flags while the loop below reads them,
			// possibly from another thread.
			private volatile boolean responded = false, gotResult = false;

			@Override
			protected Void doInBackground(Void... params) {
				responded = false;
				gotResult = false;

				final CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());

				// blocking refresh setup
				CircleMediator.getHistory(getApplicationContext(), selectedTab == 0, day, time, 5000, new RetryableCommand() {
					@Override
					public void onFailure(String error) {
						Logger.logDebug(TAG, "onFailure error=" + error);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast(R.string.toast_failedtosyncmorehistory);
							}
						});
						responded = true;

					}

					@Override
					@SuppressWarnings("unchecked")
					public void onSuccess(String msg) {
						Logger.logDebug(TAG, "refreshDataAppend onSuccess");
						gotResult = true;
						responded = true;
						HashMap<Long, ArrayList<TimeSlot>> historyHashMap = result != null
								? (HashMap<Long, ArrayList<TimeSlot>>) result
								: null;
						if (historyHashMap == null) {
							Logger.logDebug(TAG, "Null history from query");
							return;
						}

						// append the fetched history
						historyAdapter.addHistory(historyHashMap);
					}
				}, profile);

				// block until a response is received
				while (!responded) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						Logger.logDebugThrowable(TAG, "", e);
					}
				}

				Logger.logDebug(TAG, "doInBackground END TIME: " + System.currentTimeMillis());
				// Cleared here, after either callback, so the next overscroll can start another
				// append even when this fetch failed.
				loadingMore = false;
				return null;
			}
		};

    	// The loading fragment is laid over the list container while the append runs.
    	fragment = new SyncLoadingFragment(appendTask);
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
				.add(R.id.historylistcontainer, fragment)
				.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled options screen shows no confirmation.
		if (resultCode == RESULT_CANCELED)
			return;

		// Codes 29 (visited tab) and 30 (filtered tab) are the ones domainClickListener starts
		// DomainOptionsActivity with.
		if (requestCode == 29 || requestCode == 30) {
			// Show the returned message in a confirmation screen
			String message = data.getStringExtra("com.telleria.circlehome.EXTRA_MESSAGE");
			// A missing or blank message is only logged; the confirmation screen is still opened
			// with it.
			if (message == null || message.trim().length() == 0) {
				Logger.logWarn(TAG, "Missing message for confirmation dialog");
			}
			Intent intent = new Intent();
			intent.setClass(HistoryActivity.this, ConfirmActivity.class);
			intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", message);
			intent.putExtra("com.telleria.circlehome.EXTRA_COLOR", accentColor);
			startActivity(intent);
		}
	}

	protected void removeEmptyView() {
		if (historyEmptyView == null) {
			Logger.logWarn(TAG, "Tried to remove null history empty layout");
			return;
		} else if (historyListContainer == null) {
			Logger.logWarn(TAG, "No valid view available to remove historyemptyview");
			return;
		} else {
			Logger.logDebug(TAG, "Removing historyEmptyView from historylistcontainer");
			historyListContainer.removeView(historyEmptyView);
			// The tag is the container that showEmptyView recorded when it added the view.
			ViewGroup historyRoot = (ViewGroup) historyEmptyView.getTag();
			if(historyRoot != null) {
				Logger.logDebug(TAG, "Removing historyEmptyView from parent");
				historyRoot.removeView(historyEmptyView);
			}
		}
	}

	protected HashSet<Integer> expandedSites;
	public View.OnClickListener domainClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			String site = ((TextView)view.findViewById(R.id.txtSiteDomain)).getText().toString();
			String domain = site;
			if (!domain.contains("http")) {
				domain = "http://" + domain;
			}
			// Find the id of category for this site
			java.util.Map<String, Integer> catMap = historyAdapter.getCategoryMap();
			// The category id is looked up by the displayed site text in the adapter's category
			// map.
			int catid = catMap.get(site);

			// Display window with site options
			Intent intent = new Intent();
			intent.setClass(HistoryActivity.this, DomainOptionsActivity.class);
			intent.putExtra("com.telleria.circlehome.EXTRA_SITE", site);
			intent.putExtra("com.telleria.circlehome.EXTRA_DOMAIN", domain);
			intent.putExtra("com.telleria.circlehome.EXTRA_CATID", catid);
			intent.putExtra("com.telleria.circlehome.EXTRA_COLOR", androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.historyblue));
			// The request code tells the results apart: 29 for the visited tab, or 30 plus the
			// filtered-site flag for the filtered tab.
			int returnCode = 29;
			if (tabLayout.getSelectedTabPosition() == 0) {
				intent.putExtra("com.telleria.circlehome.EXTRA_FILTEREDSITE", true);
				returnCode = 30;
			}
			startActivityForResult(intent, returnCode);
		}
	};

	public void showEndOfHistory() {
		Logger.logDebug(TAG, "showEndOfHistory");
		// Posted to the UI thread so it can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(R.string.toast_reachedendofhistory);
			}
		});
	}

	protected void showToast(int ResourceId) {
		Logger.logDebug(TAG, "showToast");
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		}
		// setText on the shared toast replaces any message that is still showing.
		toast.setText(ResourceId);
		toast.show();
	}

}
