/*
 * Lets the user pick an age filter level for the profile being edited, adjust per-category and
 * per-platform states, and save both to that profile. The cached categories response is parsed
 * into a list of CategoryInfo items and shown through the nested FilterSettingsAdapter, which
 * flattens the list and inserts one description row under the row the user expanded. Picking a
 * level rebuilds the list for that level and recolours the toolbar. Tapping a state button changes
 * the FilterSetting objects held in that shared list, and saveFilterSettings later reads them
 * back. Back navigation either discards a profile being added, asks to save dirty changes, or just
 * leaves. While resumed, a local broadcast receiver offers to reload when the category cache
 * changes.
 */
package com.telleria.circlehome.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
import app.support.CrashReporter;
import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.AgeCategoryDescription;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CategoryDescription;
import com.telleria.circlehome.model.CategoryInfo;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.FilterSetting;
import com.telleria.circlehome.model.TutorialList;
import com.telleria.circlehome.model.TutorialManager;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.RouterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * The Save action is ignored until levelSelected is true, and only the level picker row's
 * selectFilterLevelRing sets it.
 */
public class FilterSettingsActivity
  extends ToolbarBaseActivity
{
  private static final String TAG = FilterSettingsActivity.class.getName();
  /**
   * True when started with the add-profile extra. Back then deletes the new profile instead of
   * prompting, and setupComplete is forced false, so saving moves on to the next setup screen
   * instead of finishing.
   */
  protected boolean addingProfile;
  protected FilterSettingsAdapter adapter;
  /**
   * Non-translated name of the chosen level. It starts as the none level in onCreate and is
   * replaced by setFilterLevel; saveFilterSettings writes it into the profile and uses it to
   * decide which categories count as visible.
   */
  protected String ageCategory;
  private BroadcastReceiver cacheUpdateReceiver;
  /**
   * Shared with the adapter: setCategories stores this same list, so state changes made through
   * the rows are exactly what saveFilterSettings reads. It stays null until a successful
   * categories response arrives.
   */
  protected ArrayList<CategoryInfo> categoryList;
  protected ViewGroup customFilterContainer;
  private IntentFilter cacheUpdateFilter;
  /**
   * Last successful categories response. Each level switch rebuilds categoryList from it, so it
   * must be set before any level can be applied.
   */
  protected JSONObject categoriesResponse;
  protected ColorDrawable headerBackground;
  /**
   * Set false in onCreate and true by selectFilterLevelRing; the Save action does nothing while it
   * is false.
   */
  protected boolean levelSelected;
  /**
   * Holds the previous list view between building its replacement and removing it on the UI
   * thread.
   */
  protected RecyclerView oldRecyclerView;
  /**
   * Set by any level or state tap. When true, back opens the save-changes dialog instead of
   * leaving.
   */
  protected boolean filterSettingsDirty;
  protected RelativeLayout optionsContainer;
  /**
   * True when at least one profile is cached and no profile is being added. In that case saving
   * just finishes instead of starting the next setup screen.
   */
  protected boolean setupComplete;
  /**
   * Colour of the current level. It tints the status bar and toolbar, and onResume compares it
   * with the none colour to decide the custom filter strip's alpha.
   */
  protected int statusBarColor;
  /**
   * True when more than two profiles are cached. It is passed to list building and keeps the
   * instruction arrows under the level rings hidden.
   */
  protected boolean hasMultipleProfiles;
  /**
   * Set when the safe-search confirmation returns, so the next onResume repaints the status bar
   * and custom filter strip from the saved profile.
   */
  protected boolean backgroundNeedsRefresh;
  protected RecyclerView recyclerView;
  /**
   * Tracks whether the activity is between onResume and onPause; the cache-update receiver shows
   * its dialog only while this is true.
   */
  private boolean resumed;

  /**
   * Reads the visibility of the first tutorial overlay. While it shows, the current level is not
   * applied automatically and the status bar is forced to blue.
   */
  private boolean isTutorialVisible()
  {
    RelativeLayout tutorial1 = findViewById(R.id.tutorial1);
    return tutorial1.getVisibility() == View.VISIBLE;
  }

  /**
   * Rebuilds the whole list from a categories response. A failed response returns early and leaves
   * categoryList, the adapter and the existing list view untouched. Otherwise a fresh RecyclerView
   * and adapter are built, and the previous view is swapped out on the UI thread.
   */
  private void handleCategoriesResponse(JSONObject response)
  {
    Logger.logDebug(TAG, "Query categories response: " + response);
    if (!ResponseParser.isSuccessResponse(response)) {
      return;
    }
    this.categoriesResponse = response;

    final boolean tutorialVisible = isTutorialVisible();

    // Tutorial visibility is read once and captured, so the UI-thread block below uses the same
    // value that built the list.
    this.categoryList = ResponseParser.makeFilterSettingList(this.categoriesResponse, getApplicationContext(), tutorialVisible);

    // The old view is kept so it can be removed on the UI thread; without this step the new list
    // would be stacked on top of the previous one.
    this.oldRecyclerView = this.recyclerView;
    this.recyclerView = new RecyclerView(getApplicationContext());

    this.adapter = new FilterSettingsAdapter();
    this.adapter.setHasStableIds(true);
    this.adapter.setContext(getApplicationContext());
    this.adapter.setRecyclerView(this.recyclerView);
    // setCategories runs flattenData, so flatItems is filled before the adapter is attached.
    // getItemCount would fail on a null flatItems otherwise.
    this.adapter.setCategories(this.categoryList);

    this.recyclerView.setAdapter(this.adapter);
    this.recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), 1, false));

    // View changes go to the UI thread. When already on it, as in the call from onCreate,
    // runOnUiThread runs the block at once.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (FilterSettingsActivity.this.oldRecyclerView != null)
        {
          FilterSettingsActivity.this.optionsContainer.removeView(FilterSettingsActivity.this.oldRecyclerView);
          FilterSettingsActivity.this.oldRecyclerView = null;
        }
        // Full width of the container, with height wrapping the rows.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        FilterSettingsActivity.this.optionsContainer.addView(FilterSettingsActivity.this.recyclerView, layoutParams);
        // Adding the list puts it last in z-order, so the custom filter strip is brought to the
        // front again to stay above it.
        FilterSettingsActivity.this.customFilterContainer.bringToFront();
        FilterSettingsActivity.this.optionsContainer.invalidate();

        // Outside the tutorial, the profile's saved level is applied through the adapter. The list
        // is then rebuilt for that level, with the profile's stored switches laid over the level
        // defaults.
        if (!tutorialVisible) {
          String existingLevel = CircleProfile.getEditableInstance(FilterSettingsActivity.this.getApplicationContext()).getAgeCategory();
          FilterSettingsActivity.this.adapter.clickCurrentFilterLevel(existingLevel);
        }
      }
    });
  }

  /**
   * Any earlier receiver is unregistered first, so calling with true twice never leaves two
   * receivers; with false this only unregisters. onResume registers and onPause unregisters.
   */
  private void registerForAsyncUpdates(boolean register) {
    Logger.logDebug(TAG, "registerForAsyncUpdates mCacheUpdatedReceiver " + register);

    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(CircleHomeApplication.context);
    if (this.cacheUpdateReceiver != null) {
      Logger.logDebug(TAG, "unregister previous receiver");
      localBroadcastManager.unregisterReceiver(this.cacheUpdateReceiver);
    }
    this.cacheUpdateReceiver = null;
    this.cacheUpdateFilter = null;
    if (register) {
      this.cacheUpdateReceiver = new CacheUpdateReceiver();
      this.cacheUpdateFilter = new IntentFilter("com.telleria.circlehome.ACTION_NOTIFYCACHEUPDATED");
      localBroadcastManager.registerReceiver(this.cacheUpdateReceiver, this.cacheUpdateFilter);
    }
  }

  /**
   * Writes the chosen level and the category states to the editable profile, then picks the next
   * screen.
   */
  private void saveFilterSettings() {
    Context applicationContext = getApplicationContext();

    CircleProfile profile = CircleProfile.getEditableInstance(applicationContext);
    ArrayList catStateMapList = new ArrayList();
    HashMap platformStateMap = profile.getPlatformStateMap();

    if (this.categoryList != null) {
      for (CategoryInfo category : this.categoryList) {
        if ((category instanceof FilterSetting)) {
          FilterSetting categorySetting = (FilterSetting)category;

          // Each FilterSetting is sorted by visibility. Rows visible for the chosen level go into
          // the list stored as the profile's filter settings. So do rows shown by default for
          // every level, as long as they are not on request and have a non-negative id. On-request
          // rows with a non-negative id are put into the platform state map under their id as text
          // instead; for example id 42 in state Off becomes key "42" mapped to Off. All other rows
          // are only logged.
          boolean isChangeableForFilterLevel = categorySetting.isVisibleForFilterLevel(this.ageCategory);
          boolean isVisibleOnRequest = categorySetting.isVisibleOnRequest();
          boolean isDefaultForAnyLevel = (!isVisibleOnRequest) && (category.getId() >= 0) && (categorySetting.isVisibleByDefault());
          Logger.logDebug(TAG, "isDefaultForAnyLevel=" + isDefaultForAnyLevel);

          if ((isChangeableForFilterLevel) || (isDefaultForAnyLevel)) {
            catStateMapList.add(category);
          } else if ((isVisibleOnRequest) && (category.getId() >= 0)) {
            platformStateMap.put(String.valueOf(category.getId()), categorySetting.getState());
          } else {
            Logger.logDebug(TAG, "platform is not default or platformSwitch " + category.getId());
          }
        }
      }
    }
    // Level and list are written before any navigation starts.
    profile.setAgeCategory(this.ageCategory);
    profile.setFilterSettingsList(catStateMapList);

    // Route after saving. An account that is already set up just finishes. Otherwise, when not on
    // a router or on a premium router, a none level leads to the bedtime summary and any other
    // level to time limits, both flagged as adding a profile. On a plain router the flow goes to
    // device assignment.
    if (this.setupComplete) {
      finish();
    } else if ((!RouterUtils.isOnRouter(applicationContext)) || (RouterUtils.isOnPremiumRouter(applicationContext))) {
      Intent intent = new Intent();
      if ("None".equalsIgnoreCase(this.ageCategory)) {
        intent.setClass(this, BedTimeSummaryActivity.class);
      } else {
        intent.setClass(this, TimeLimitsActivity.class);
      }
      intent.putExtra("com.telleria.circlehome.EXTRA_ADDPROFILE_FLAG", true);
      startActivity(intent);
    } else {
      Intent intent = new Intent();
      intent.setClass(this, AssignDevicesActivity.class);
      startActivity(intent);
    }
    // Runs in each of the three branches, after navigation was started or finish was requested.
    CrashReporter.saveSettings(applicationContext);
  }

  private void setFilterSettingsDirty(boolean dirty) {
    Logger.logDebug(TAG, "setFilterSettingsDirty dirty? " + dirty);
    this.filterSettingsDirty = dirty;
  }

  /**
   * Called from the cache-update dialog. It re-reads the cached categories and rebuilds the list
   * for the current level, returning false and changing nothing when the cache does not hold a
   * success response. It does not run refreshListForNewFilterLevel, so states stay as the parser
   * built them. setCategories also collapses any expanded row.
   */
  private boolean reloadFilterSettings() {
    Context applicationContext = getApplicationContext();

    this.categoriesResponse = CrashReporter.getCachedCategories(applicationContext);
    if (ResponseParser.isSuccessResponse(this.categoriesResponse)) {
      this.categoryList = ResponseParser.makeAgeFilterList(this.categoriesResponse, this.ageCategory, applicationContext, 
        this.hasMultipleProfiles);
      this.adapter.setCategories(this.categoryList);
      this.adapter.notifyDataSetChanged();
      return true;
    }
    return false;
  }

  /**
   * Sets the toolbar colours and title. Back goes through onBackPressed so the add-profile and
   * dirty checks apply, and Save only saves after a level was selected.
   */
  @Override
  protected void initContent() {
    setStyleWithTextRes(R.color.blue, R.drawable.ripple_blueonwhite, R.string.filtersettings, 
      R.string.save_caps);

    this.backImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FilterSettingsActivity.this.onBackPressed();
      }
    });
    this.doneText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (FilterSettingsActivity.this.isLevelSelected())
          FilterSettingsActivity.this.saveFilterSettings();
      }
    });
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Action 0 is the touch-down event. Each down is logged before normal dispatch, and the
    // dispatch result is returned unchanged.
    if (ev.getAction() == 0) {
      AppEventProxy.logEvent(AppEventProxy.EventType.TOUCH_DOWN_ACTIVITY);
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Gate for the Save button; it is true only once selectFilterLevelRing has run.
   */
  protected boolean isLevelSelected() {
    Logger.logDebug(TAG, "isLevelSelected:" + this.levelSelected);
    return this.levelSelected;
  }

  @Override
  protected int getContentLayoutId()
  {
    return R.layout.activity_filtersettings;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Request 31 comes from the safe-search confirmation. Request 55 comes from the save-changes
    // dialog.
    if (requestCode == 31) {
      // Only flags the refresh; the repaint itself happens in the next onResume.
      this.backgroundNeedsRefresh = true;
    } else if (requestCode == 55)
      if (resultCode == RESULT_OK) {
        // An OK result saves and may leave the screen. Any other result clears the dirty flag and
        // re-enters onBackPressed, which then takes the plain back path unless a profile is being
        // added.
        Logger.logDebug(TAG, "Filter Settings SAVE changes");
        saveFilterSettings();
      } else {
        Logger.logDebug(TAG, "Filter Settings DON'T SAVE changes");
        this.filterSettingsDirty = false;
        onBackPressed();
      }
  }

  @Override
  public void onBackPressed()
  {
    Logger.logDebug(TAG, "onBackPressed dirty? " + this.filterSettingsDirty);
    // While adding, the new profile is removed from the local cache at once and deleted on the
    // server. Back completes only in the callback: on success after clearing that profile's cache,
    // and on failure after resetting the editable profile and reporting the exception.
    if (this.addingProfile)
    {
      Logger.logDebug(TAG, "Deleting added user, user canceled add process");
      final Context context = getApplicationContext();
      final CacheMediator cacheMediator = CacheMediator.getInstance();
      final CircleProfile profile = CircleProfile.getEditableInstance(context);
      final String pid = profile.getPid();
      cacheMediator.removeProfile(this, pid);
      CircleMediator.deleteUser(context, profile, new RetryableCommand()
      {
        @Override
        public void onSuccess(String result) {
          cacheMediator.removeProfileCacheWithPid(pid);
          Logger.logDebug(FilterSettingsActivity.TAG, "Delete userpid: " + pid + " success");
          FilterSettingsActivity.super.onBackPressed();
        }

        @Override
        public void onFailure(String tag) {
          Logger.logWarn(FilterSettingsActivity.TAG, "Delete user failure");
          CircleProfile.resetEditableInstance(context);
          CrashReporter.reportException(new Exception("Failed to delete user"));
          FilterSettingsActivity.super.onBackPressed();
        }
      });
    }
    else if (this.filterSettingsDirty) {
      // Dirty edits ask first. The answer comes back in onActivityResult under request 55.
      Logger.logDebug(TAG, "mFilterSettingsDirty");
      showSaveChangesDialog(55);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The shared list view cache is emptied before this screen builds its own list.
    CacheMediator.getInstance().getListViewCache().clear();
    // Any cached profile means setup was done before. With one cached profile, for example, saving
    // will just finish, unless the add-profile extra overrides this below.
    setupComplete = (CacheMediator.getInstance().getCachedProfileCount() > 0);

    this.addingProfile = getIntent().getBooleanExtra("com.telleria.circlehome.EXTRA_ADDPROFILE_FLAG", false);
    // Save stays disabled until the level picker marks a level.
    setLevelSelected(false);
    Resources resources = getResources();
    if (this.addingProfile) {
      Logger.logDebug(TAG, "Overriding setup complete flag, adding new profile");
      this.setupComplete = false;

      this.statusBarColor = resources.getColor(R.color.blue);
      this.headerBackground = new ColorDrawable(resources.getColor(R.color.blue));
    }
    else {
      this.statusBarColor = resources.getColor(R.color.filternone);
      this.headerBackground = new ColorDrawable(resources.getColor(R.color.filternone));
    }

    Context applicationContext = getApplicationContext();

    int profileCount = CacheMediator.getInstance().getCachedProfileCount();
    // Two cached profiles still count as not multiple. Three or more set the flag, which keeps the
    // instruction arrows hidden.
    if (profileCount > 2) {
      this.hasMultipleProfiles = true;
    }

    this.customFilterContainer = ((ViewGroup)findViewById(R.id.customfiltercontainer));
    // Tapping the custom filter strip opens the custom filter screen without waiting for a result.
    this.customFilterContainer.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        Logger.logDebug(FilterSettingsActivity.TAG, "onClick mCustomFilterContainer");
        Intent intent = new Intent();
        intent.setClass(FilterSettingsActivity.this.getApplicationContext(), CustomFilterActivity.class);
        FilterSettingsActivity.this.startActivity(intent);
      }
    });
    // Starts fully transparent. setFilterLevel raises it to 0.95 for any level other than the none
    // id.
    this.customFilterContainer.setAlpha(0.0F);

    boolean isFirstRun = CrashReporter.isFirstRun(applicationContext);
    // The strip is hidden while adding a profile, and on any run after the first.
    if ((this.addingProfile) || (!isFirstRun)) {
      this.customFilterContainer.setVisibility(View.GONE);
    }

    this.oldRecyclerView = null;
    this.categoriesResponse = null;
    this.categoryList = null;
    // Defaults to the none level until a level is applied, and the colour fields are reset to
    // match it.
    this.ageCategory = getString(R.string.filternone_notranslate);
    this.statusBarColor = resources.getColor(R.color.filternone);
    this.headerBackground = new ColorDrawable(resources.getColor(R.color.filternone));

    // Must be set before the handleCategoriesResponse call at the end, which adds the list view to
    // this container.
    this.optionsContainer = ((RelativeLayout)findViewById(R.id.filteroptionslistcontainer));

    View rootView = findViewById(16908290);
    TutorialList.TutorialType tutorialType = TutorialList.TutorialType.FILTER;
    // Registers the activity's root view for the filter tutorial.
    TutorialManager.getInstance().setView(rootView, tutorialType);

    AppEventProxy.logEvent(AppEventProxy.EventType.CREATE_ACTIVITY_FILTER);
    // The first-time filter event fires only after the first run and with at most three cached
    // profiles; with four profiles, for example, it is skipped.
    if ((!isFirstRun) && (profileCount <= 3)) {
      Logger.logDebug(TAG, "AppEventProxy show first tutorial bubble or second");
      AppEventProxy.logEvent(AppEventProxy.EventType.SHOW_FILTER_FIRST_TIME);
    }

    JSONObject categoryListResponse = CrashReporter.getCachedCategories(applicationContext);
    Logger.logDebug(TAG, "onCreate cache sNewAdmin=" + CircleHomeApplication.sNewAdmin);
    // The new-admin flag is cleared once it has been seen here.
    if (CircleHomeApplication.sNewAdmin) {
      CircleHomeApplication.sNewAdmin = false;
    }

    // Builds the list from the cached categories. If the cache does not hold a success response,
    // the screen stays without a list.
    handleCategoriesResponse(categoryListResponse);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // resumed is cleared before unregistering, so no dialog is shown once the screen is paused.
    super.onPause();
    this.resumed = false;
    registerForAsyncUpdates(false);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Cache broadcasts reach this screen only between here and onPause.
    registerForAsyncUpdates(true);
    this.resumed = true;

    CircleUiUtils.hideSoftKeyboard(this, this.optionsContainer);
    int statusBarWarningColor;
    // After the safe-search confirmation, colours come from the profile's saved level. The strip
    // takes that level's white ripple; it is made transparent when the status bar colour equals
    // the none colour, and set to 0.95 alpha otherwise.
    if (this.backgroundNeedsRefresh) {
      this.backgroundNeedsRefresh = false;
      Context applicationContext = getApplicationContext();
      CircleProfile profile = CircleProfile.getEditableInstance(applicationContext);
      String ageCategory = profile.getAgeCategory();

      int rippleBackgroundId = CircleUiUtils.getWhiteRippleResIdForAgeCategory(applicationContext, ageCategory);

      CircleUiUtils.setStatusBarColor(this, this.statusBarColor);
      this.customFilterContainer.setBackgroundResource(rippleBackgroundId);
      if (this.statusBarColor == getResources().getColor(R.color.statusbarnone)) {
        this.customFilterContainer.setAlpha(0.0F);
      } else {
        this.customFilterContainer.setAlpha(0.95F);
      }
    } else {
      // Otherwise the status bar takes the level colour, or blue while the tutorial overlay shows.
      final boolean tutorialVisible = isTutorialVisible();
      statusBarWarningColor = tutorialVisible ? ContextCompat.getColor(getApplicationContext(), R.color.blue) : this.statusBarColor;
      CircleUiUtils.setStatusBarColor(this, statusBarWarningColor);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Each stop stores the learned flag as the text true in the cache database.
    CacheDatabase.storeValue(getApplicationContext(), "learnedFilterSettings", "true");
  }

  /**
   * Sets each FilterSetting's state for the current level and pushes the list to the adapter. With
   * useExistingSettings true, the level defaults apply; with it false, the switches stored in the
   * profile override them. Description rows and negative ids are skipped, and every other row is
   * cast to FilterSetting, so the list may hold only those.
   */
  protected void refreshListForNewFilterLevel(boolean useExistingSettings)
  {
    Logger.logDebug(TAG, "refreshListForNewFilterLevel setDefaults: " + useExistingSettings);
    // A pending onResume repaint is dropped, because setFilterLevel, the caller, has just set the
    // colours.
    this.backgroundNeedsRefresh = false;

    Context applicationContext = getApplicationContext();
    CircleProfile circleProfile = CircleProfile.getEditableInstance(applicationContext);

    // Key sets of the stored category and platform maps; they answer the lookups below by id text.
    Set catStateSet = new HashSet();
    Set platformStateSet = new HashSet();

    HashMap catStateSwitches = circleProfile.getCategoryStateMap();
    HashMap platformSwitches = circleProfile.getPlatformStateMap();
    if ((catStateSwitches != null) && (catStateSwitches.size() > 0)) {

      Logger.logDebug(TAG, "refreshListForNewFilterLevel catStateSwitches count " + catStateSwitches.size());
      for (String stateId : (Set<String>) catStateSwitches.keySet()) {
        Logger.logDebug(TAG, "catStateSet add " + stateId);
        catStateSet.add(stateId);
      }
    } else {
      Logger.logDebug(TAG, "refreshListForNewFilterLevel category switch count=0");
    }
    if ((platformSwitches != null) && (platformSwitches.size() > 0)) {

      Logger.logDebug(TAG, "refreshListForNewFilterLevel platformSwitches count " + platformSwitches.size());
      for (String stateId : (Set<String>) platformSwitches.keySet()) {
        Logger.logDebug(TAG, "platformStateSet add " + stateId);
        platformStateSet.add(stateId);
      }
    } else {
      Logger.logDebug(TAG, "refreshListForNewFilterLevel platformSwitches count=0");
    }

    for (int i = 0; i < this.categoryList.size(); i++) {
      CategoryInfo category = this.categoryList.get(i);
      if ((category.getViewType() != 4) && (category.getId() >= 0)) {
        FilterSetting filterSetting = (FilterSetting)category;
        // Worked defaults: with useExistingSettings true and the setting default-off for the
        // level, id 200 becomes On and id 30 becomes Off. In every other case id 200 starts Off
        // and id 30 starts On.
        int categoryId = filterSetting.getId();
        // Privacy and safety categories (ids 192-255) use the opposite default states
        if ((useExistingSettings) && (filterSetting.isDefaultOffForFilterLevel(this.ageCategory))) {
          Logger.logDebug(TAG, "refreshListForNewFilterLevel category off, default off for age level " + category.getName());
          if ((categoryId >= 192) && (categoryId <= 255))
            filterSetting.setState("On");
          else
            filterSetting.setState("Off");
        }
        else if ((categoryId >= 192) && (categoryId <= 255)) {
          filterSetting.setState("Off");
        } else {
          filterSetting.setState("On");
        }

        // The stored switches win only when useExistingSettings is false, and the category map is
        // checked first, so an id present in both maps takes the category value. Example: a stored
        // category map of {"30": "Off"} turns id 30 from its default On to Off.
        if ((!useExistingSettings) && (catStateSet.contains(String.valueOf(category.getId())))) {
          Logger.logDebug(TAG, "refreshListForNewFilterLevel category custom user setting" + category.getName());
          filterSetting.setState((String)catStateSwitches.get(String.valueOf(category.getId())));
        } else if ((!useExistingSettings) && (platformStateSet.contains(String.valueOf(category.getId())))) {
          Logger.logDebug(TAG, "refreshListForNewFilterLevel platform custom user setting" + category.getName());
          filterSetting.setState((String)platformSwitches.get(String.valueOf(category.getId())));
        } else {
          Logger.logDebug(TAG, "refreshListForNewFilterLevel unknown category " + category.getName());
        }
      }
    }if (this.adapter == null)
      Logger.logDebug(TAG, "refreshListForNewFilterLevel mFilterSettingsRVAdapter null");
    else {
      Logger.logDebug(TAG, "refreshListForNewFilterLevel mFilterSettingsRVAdapter notifyDataSetChanged");
      // setCategories also reflattens and collapses any expanded row before the full refresh.
      this.adapter.setCategories(this.categoryList);
      this.adapter.notifyDataSetChanged();
    }
  }

  protected void setLevelSelected(boolean selected) {
    Logger.logDebug(TAG, "setLevelSelected " + selected);
    this.levelSelected = selected;
  }

  /**
   * Reacts to the category cache update broadcast by offering a reload dialog, shown only while
   * resumed. The receiver is unregistered in onPause, so broadcasts sent while paused are not
   * handled.
   */
  private class CacheUpdateReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      Logger.logDebug(FilterSettingsActivity.TAG, "FilterSettingsActivity onReceive platformsupdated");
      DialogInterface.OnClickListener nowListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Now reloads the list. dismiss is called here only when reloading fails.
          if (!FilterSettingsActivity.this.reloadFilterSettings()) {
            dialog.dismiss();
          }
        }
      };
      DialogInterface.OnClickListener laterListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      };
      String message = FilterSettingsActivity.this.getString(R.string.platformsupdated_message);
      if (FilterSettingsActivity.this.resumed) {
        FilterSettingsActivity.this.showConfirmDialog(R.string.platformsupdated_title, message, R.string.now, R.string.later, nowListener,
          laterListener);
      }
    }
  }

  /**
   * Feeds the list. categories holds the parsed items, and flatItems holds the displayed rows with
   * at most one description child inserted after the expanded setting. View types: 0 header, 1
   * platform row with icon, 2 category row, 3 and 6 level descriptions, 4 description child, and 5
   * the level picker. Any other type binds as a blanked setting row.
   */
  public class FilterSettingsAdapter
                extends RecyclerView.Adapter<FilterSettingsActivity.FilterSettingsAdapter.FilterBaseViewHolder>
  {
    /**
     * Views of the level picker row. Each FilterLevelsViewHolder constructor stores its views
     * here, so these fields point at the most recently created picker row.
     */
    protected LinearLayout prekLayout;
    protected LinearLayout kidLayout;
    protected LinearLayout teenLayout;
    protected LinearLayout adultLayout;
    protected LinearLayout noneLayout;
    private ImageView prekRing;
    private ImageView kidRing;
    private ImageView teenRing;
    private ImageView adultRing;
    private ImageView noneRing;
    private TextView prekText;
    private TextView kidText;
    private TextView teenText;
    private TextView adultText;
    private TextView noneText;
    private ImageView prekArrow;
    private ImageView kidArrow;
    private ImageView teenArrow;
    private ImageView noneArrow;
    /**
     * Position in flatItems and id of the expanded setting, or -1 when nothing is expanded;
     * setCategories resets both.
     */
    private int expandedPosition = -1;
    private int expandedId = -1;
    Context context;
    RecyclerView recyclerView;
    ArrayList<CategoryInfo> categories;
    ArrayList<FilterListItem> flatItems;

    /**
     * Maps a level name to the matching picker view id, comparing case-insensitively. A null name
     * does nothing and an unknown name selects none. The level is applied with the profile's
     * stored switches, and no ring is marked here.
     */
    private void clickCurrentFilterLevel(String ageCategory) {
      Logger.logDebug(FilterSettingsActivity.TAG, "clickCurrentFilterLevel");
      if (ageCategory == null) {
        return;
      }
      Logger.logDebug(FilterSettingsActivity.TAG, "clickCurrentFilterLevel ageLevel: " + ageCategory);

      int level = 0;

      if (FilterSettingsActivity.this.getString(R.string.filterprek_notranslate).equalsIgnoreCase(ageCategory))
        level = R.id.filterlevelprek;
      else if (FilterSettingsActivity.this.getString(R.string.filterkid_notranslate).equalsIgnoreCase(ageCategory))
        level = R.id.filterlevelkid;
      else if (FilterSettingsActivity.this.getString(R.string.filterteen_notranslate).equalsIgnoreCase(ageCategory)) {
        Logger.logDebug(FilterSettingsActivity.TAG, "clickCurrentFilterLevel teen profile");
        level = R.id.filterlevelteen;
      } else if (FilterSettingsActivity.this.getString(R.string.filteradult_notranslate).equalsIgnoreCase(ageCategory)) {
        level = R.id.filterleveladult;
      } else {
        Logger.logDebug(FilterSettingsActivity.TAG, "unrecognized age category: " + ageCategory);
        level = R.id.filterlevelnone;
      }
      setFilterLevelById(level);
    }

    /**
     * Reuses the list instance once created, so flattenData always refills the same object.
     */
    private void clearFlatItems() {
      if (this.flatItems == null)
        this.flatItems = new ArrayList();
      else
        this.flatItems.clear();
    }

    /**
     * Passes setDefaults true, which reaches refreshListForNewFilterLevel as false, so the
     * profile's stored switches are reapplied.
     */
    private void setFilterLevelById(int levelId) {
      setFilterLevel(levelId, true);
    }

    /**
     * Rebuilds categoryList from categoriesResponse for the level behind a picker view id, then
     * recolours the toolbar, status bar and custom filter strip. setDefaults is inverted on its
     * way to refreshListForNewFilterLevel: picker taps pass false, so only the level defaults
     * apply.
     */
    private void setFilterLevel(int id, boolean setDefaults) {
      Logger.logDebug(FilterSettingsActivity.TAG, "setFilterLevel");
      Resources resources = FilterSettingsActivity.this.getResources();

      String levelName = null;
      boolean hasMultipleProfiles = FilterSettingsActivity.this.hasMultipleProfiles;
      // The adult case sits after default, which does not change matching. Only ids that match no
      // case, including the none id, reach default.
      switch (id) {
      case R.id.filterlevelprek:
        FilterSettingsActivity.this.categoryList = ResponseParser.makeAgeFilterList(FilterSettingsActivity.this.categoriesResponse, resources.getString(R.string.filterprek_notranslate), this.context, hasMultipleProfiles);
        FilterSettingsActivity.this.ageCategory = resources.getString(R.string.filterprek_notranslate);
        FilterSettingsActivity.this.statusBarColor = resources.getColor(R.color.statusbarprek);
        FilterSettingsActivity.this.headerBackground = new ColorDrawable(resources.getColor(R.color.filterprek));
        levelName = "Pre-K";
        break;
      case R.id.filterlevelkid:
        FilterSettingsActivity.this.categoryList = ResponseParser.makeAgeFilterList(FilterSettingsActivity.this.categoriesResponse, resources.getString(R.string.filterkid_notranslate), this.context, hasMultipleProfiles);
        FilterSettingsActivity.this.ageCategory = resources.getString(R.string.filterkid_notranslate);
        FilterSettingsActivity.this.statusBarColor = resources.getColor(R.color.statusbarkid);
        FilterSettingsActivity.this.headerBackground = new ColorDrawable(resources.getColor(R.color.filterkid));
        levelName = "Kid";
        break;
      case R.id.filterlevelteen:
        Logger.logDebug(FilterSettingsActivity.TAG, "setFilterLevel filterlevelteen");
        FilterSettingsActivity.this.categoryList = ResponseParser.makeAgeFilterList(FilterSettingsActivity.this.categoriesResponse, resources.getString(R.string.filterteen_notranslate), this.context, hasMultipleProfiles);
        FilterSettingsActivity.this.ageCategory = resources.getString(R.string.filterteen_notranslate);
        FilterSettingsActivity.this.statusBarColor = resources.getColor(R.color.statusbarteen);
        FilterSettingsActivity.this.headerBackground = new ColorDrawable(resources.getColor(R.color.filterteen));
        levelName = "Teen";
        break;
      default:
        FilterSettingsActivity.this.categoryList = ResponseParser.makeAgeFilterList(FilterSettingsActivity.this.categoriesResponse, resources.getString(R.string.filternone_notranslate), this.context, hasMultipleProfiles);
        FilterSettingsActivity.this.ageCategory = resources.getString(R.string.filternone_notranslate);
        FilterSettingsActivity.this.statusBarColor = resources.getColor(R.color.statusbarnone);
        FilterSettingsActivity.this.headerBackground = new ColorDrawable(resources.getColor(R.color.filternone));
        levelName = "None";
        break;
      case R.id.filterleveladult:
        FilterSettingsActivity.this.categoryList = ResponseParser.makeAgeFilterList(FilterSettingsActivity.this.categoriesResponse, resources.getString(R.string.filteradult_notranslate), this.context, hasMultipleProfiles);
        FilterSettingsActivity.this.ageCategory = resources.getString(R.string.filteradult_notranslate);
        FilterSettingsActivity.this.statusBarColor = resources.getColor(R.color.statusbaradult);
        FilterSettingsActivity.this.headerBackground = new ColorDrawable(resources.getColor(R.color.filteradult));
        levelName = "Adult";
        break;
      }
      // The readable level name, such as Teen, selects the ripple drawables.
      int backgroundId = CircleUiUtils.getWhiteRippleResIdForAgeCategory(FilterSettingsActivity.this.getApplicationContext(), levelName);
      int foregroundId = CircleUiUtils.getRippleResIdForAgeCategory(FilterSettingsActivity.this.getApplicationContext(), levelName);

      FilterSettingsActivity.this.backImage.setColorFilter(FilterSettingsActivity.this.statusBarColor, PorterDuff.Mode.SRC_IN);

      FilterSettingsActivity.this.titleText.setTextColor(FilterSettingsActivity.this.statusBarColor);
      FilterSettingsActivity.this.doneText.setTextColor(FilterSettingsActivity.this.statusBarColor);

      FilterSettingsActivity.this.backImage.setBackgroundResource(foregroundId);
      FilterSettingsActivity.this.doneText.setBackgroundResource(foregroundId);
      CircleUiUtils.setStatusBarColor(FilterSettingsActivity.this, FilterSettingsActivity.this.statusBarColor);

      FilterSettingsActivity.this.customFilterContainer.setBackgroundResource(backgroundId);
      FilterSettingsActivity.this.customFilterContainer.setContentDescription(levelName);
      // Transparent only for the none id. An unknown id also gets the none colours but stays at
      // 0.95 alpha.
      if (id == R.id.filterlevelnone)
        FilterSettingsActivity.this.customFilterContainer.setAlpha(0.0F);
      else {
        FilterSettingsActivity.this.customFilterContainer.setAlpha(0.95F);
      }

      FilterSettingsActivity.this.refreshListForNewFilterLevel(!setDefaults);
    }

    /**
     * Rebuilds flatItems from categories, skipping null entries. Platform rows get their icon by
     * category id, and setting rows keep their description for the row-tap check. A type 4
     * description child is added right after the setting whose id equals expandedId, when that
     * setting has a description. Example: categories [header, A id 7, B id 9] with expandedId 7
     * and A described give four rows: header, A, A's description, B.
     */
    protected void flattenData()
    {
      Logger.logDebug(FilterSettingsActivity.TAG, "flattenData");
      clearFlatItems();

      for (CategoryInfo category : this.categories) {
        if (category == null) {
          continue;
        }
        int viewType = category.getViewType();
        FilterListItem addMe = new FilterListItem();
        Logger.logDebug(FilterSettingsActivity.TAG, "flattenData " + category.getName());

        if (viewType == 1)
        {
          Drawable icon = PlatformIconMap.getPlatformIcon(FilterSettingsActivity.this.getApplicationContext(), category.getId());
          addMe.icon = icon;
        }

        addMe.info = category;
        if ((category instanceof FilterSetting)) {
          addMe.description = ((FilterSetting)category).getDescription();
        }

        this.flatItems.add(addMe);
        Logger.logDebug(FilterSettingsActivity.TAG, "flattenData addMe=" + addMe.toString());

        if ((viewType == 1) || (viewType == 2)) {
          // Types 1 and 2 are cast to FilterSetting, so rows of those types must be settings.
          FilterSetting setting = (FilterSetting)category;
          int categoryId = category.getId();

          if (categoryId == this.expandedId) {
            Logger.logDebug(FilterSettingsActivity.TAG, "flattenData " + category.getName() + " mExpandedId: " + this.expandedId);
            if (setting.getDescription() != null)
            {
              FilterListItem child = new FilterListItem();

              // The child reuses the parent's id, and its fixed name keeps its stable id apart
              // from the parent's.
              CategoryInfo childInfo = new CategoryDescription(setting.getId(), "FILTERITEMNAME_CATEGORYDESCRIPTION", setting.getDescription());
              childInfo.setViewType(4);
              child.info = childInfo;

              this.flatItems.add(child);
              Logger.logDebug(FilterSettingsActivity.TAG, "flattenData adding description as child");
            } else {
              Logger.logDebug(FilterSettingsActivity.TAG, "flattenData null description: " + setting.getName());
            }
          }
        }
      }
      Logger.logDebug(FilterSettingsActivity.TAG, "flattenData mData.size():" + this.categories.size());
      Logger.logDebug(FilterSettingsActivity.TAG, "flattenData mFlatData.size():" + this.flatItems.size());
    }

    /**
     * Binds by view type. Setting rows map their state to a label, text colour and ripple. Ids 192
     * to 194 show On or Off, with Off styled like an allowed row. Other ids show allowed, not
     * allowed or unmanaged, and unmanaged rows are drawn at half alpha.
     */
    @Override
    public void onBindViewHolder(FilterBaseViewHolder baseHolder, int position) {
      float itemAlpha = 1.0F;
      int textColor;
      int bgResId;

      int viewType = getItemViewType(position);
      FilterListItem holderData = (FilterListItem)this.flatItems.get(position);
      Resources resources = FilterSettingsActivity.this.getResources();
      Logger.logDebug(FilterSettingsActivity.TAG, "onBindViewHolder: " + holderData.info.getName());

      switch (viewType) {
      // The picker needs no binding; its rings are set when it is created and by its own click
      // listener.
      case 5:
        FilterLevelsViewHolder holder = (FilterLevelsViewHolder)baseHolder;
        break;
      case 0:
        HeaderViewHolder header = (HeaderViewHolder)baseHolder;
        header.headerText.setText(holderData.info.getName());

        header.headerText.setContentDescription(holderData.info.getName());
        // The divider is hidden on the header whose name equals the filter level string.
        if (holderData.info.getName().equalsIgnoreCase(resources.getString(R.string.filterlevel)))
        {
          header.divider.setAlpha(0.0F);
        }

        break;
      case 6:
        LevelDescriptionViewHolder levelDescriptionHolder = (LevelDescriptionViewHolder)baseHolder;
        AgeCategoryDescription levelInfo = (AgeCategoryDescription)holderData.info;
        levelDescriptionHolder.descriptionText.setText(levelInfo.getDescription());
        break;
      case 3:
        LevelDescriptionViewHolder  filterLevelDescriptionViewHolder = (LevelDescriptionViewHolder)baseHolder;
        AgeCategoryDescription ageInfo = (AgeCategoryDescription)holderData.info;
        filterLevelDescriptionViewHolder.descriptionText.setText(ageInfo.getDescription());
        break;
      case 4:
        CategoryDescriptionViewHolder descriptionViewHolder = (CategoryDescriptionViewHolder)baseHolder;
        CategoryDescription childInfo = (CategoryDescription)holderData.info;
        if ((descriptionViewHolder != null) && (descriptionViewHolder.descriptionText != null))
          descriptionViewHolder.descriptionText.setText(childInfo.getDescription());
        break;
      case 1:
      case 2:
        FilterSetting setting = (FilterSetting)holderData.info;
        SettingViewHolder itemHolder = (SettingViewHolder)baseHolder;

        itemHolder.nameText.setText(setting.getName());

        itemHolder.nameText.setContentDescription(setting.getName());
        String stateText;
        // This check covers ids 192 to 194 only, while the state toggle treats 192 to 255 as one
        // range; ids 195 to 255 therefore bind through the allowed, not allowed and unmanaged
        // labels.
        if ((setting.getId() >= 192) && (setting.getId() <= 194)) {
          Logger.logDebug(FilterSettingsActivity.TAG, String.format(Locale.US, "Privacy/Safety Category: getState=%s, getId=%d, getName=%s, getParentCatId=%d viewType=%d", new Object[] { setting.getState(), Integer.valueOf(setting.getId()), setting.getName(), Integer.valueOf(setting.getParentCatId()), Integer.valueOf(setting.getViewType()) }));

          if (setting.isOff()) {
            stateText = resources.getString(R.string.off);
            textColor = CircleUiUtils.getThemeColorForAgeCategory(this.context, FilterSettingsActivity.this.ageCategory);
            bgResId = CircleUiUtils.getAllowedRippleResId(this.context, FilterSettingsActivity.this.ageCategory);
          } else {
            stateText = resources.getString(R.string.on);
            textColor = resources.getColor(R.color.white);
            bgResId = CircleUiUtils.getFilteredRippleForAgeCategory(this.context, FilterSettingsActivity.this.ageCategory);
          }
        } else if (setting.isOn()) {
          stateText = resources.getString(R.string.allowed);
          textColor = CircleUiUtils.getThemeColorForAgeCategory(this.context, FilterSettingsActivity.this.ageCategory);
          bgResId = CircleUiUtils.getAllowedRippleResId(this.context, FilterSettingsActivity.this.ageCategory);
        } else if (setting.isOff()) {
          stateText = resources.getString(R.string.notallowed);
          textColor = resources.getColor(R.color.white);
          bgResId = CircleUiUtils.getFilteredRippleForAgeCategory(this.context, FilterSettingsActivity.this.ageCategory);
        } else {
          stateText = resources.getString(R.string.unmanaged);
          textColor = resources.getColor(R.color.white);
          bgResId = R.drawable.ripple_filter_unmanaged;
          itemAlpha = 0.5F;
        }
        itemHolder.stateButton.setContentDescription(setting.getName() + " state " + setting.getState());
        itemHolder.stateButton.setText(stateText);
        itemHolder.stateButton.setTextColor(textColor);
        itemHolder.stateButton.setBackgroundResource(bgResId);

        if (viewType == 1) {
          // The drawable and its alpha are set only when it differs from the cached one, so
          // rebinding the same platform skips the image update.
          if (itemHolder.iconDrawable != holderData.icon) {
            itemHolder.iconDrawable = holderData.icon;
            itemHolder.icon.setImageDrawable(holderData.icon);
            itemHolder.icon.setAlpha(itemAlpha);
          }
        }
        itemHolder.nameText.setAlpha(itemAlpha);

        break;
      // Unknown types are bound as setting rows with every part made invisible.
      default:
        SettingViewHolder viewHolder = (SettingViewHolder)baseHolder;
        viewHolder.nameText.setVisibility(View.INVISIBLE);
        if (viewHolder.icon != null) {
          viewHolder.icon.setVisibility(View.INVISIBLE);
        }
        viewHolder.stateButton.setVisibility(View.INVISIBLE);
      }
    }

    /**
     * Inflates one layout per view type; type 2 and any unknown type share the category layout.
     */
    @Override
    public FilterBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View layout = null;
      FilterBaseViewHolder holder = null;

      LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      switch (viewType)
      {
      case 5:
        layout = inflater.inflate(R.layout.item_filterlevels, parent, false);
        holder = new FilterLevelsViewHolder(layout);
        // Outside the tutorial, the new picker marks the current level at once, which also enables
        // Save.
        if (!FilterSettingsActivity.this.isTutorialVisible())
        {
          ((FilterLevelsViewHolder)holder).selectFilterLevelRing();
        }

        Logger.logDebug(FilterSettingsActivity.TAG, "onCreateViewHolder VIEWTYPE_FILTERLEVELS");

        break;
      case 4:
        layout = inflater.inflate(R.layout.item_filtercategorydescription, parent, false);
        holder = new CategoryDescriptionViewHolder(layout);
        break;
      case 0:
        layout = inflater.inflate(R.layout.item_filterlistheader, parent, false);
        holder = new HeaderViewHolder(layout);
        break;
      case 6:
        layout = inflater.inflate(R.layout.item_filterdescriptionwhite, parent, false);
        holder = new LevelDescriptionViewHolder(layout);
        break;
      case 3:
        layout = inflater.inflate(R.layout.item_filterdescriptionblue, parent, false);
        holder = new LevelDescriptionViewHolder(layout);
        break;
      case 1:
        layout = inflater.inflate(R.layout.item_filterplatform, parent, false);
        holder = new SettingViewHolder(layout);
        break;
      case 2:
      default:
        layout = inflater.inflate(R.layout.item_filtercategory, parent, false);
        holder = new SettingViewHolder(layout);
      }

      return holder;
    }

    public void setContext(Context context) {
      this.context = context;
    }

    /**
     * Replacing the data collapses any expansion and reflattens, but does not notify.
     * reloadFilterSettings and refreshListForNewFilterLevel call notifyDataSetChanged after it.
     */
    public void setCategories(ArrayList<CategoryInfo> categories) {
      this.categories = categories;
      this.expandedPosition = -1;
      this.expandedId = -1;
      flattenData();
    }

    public void setRecyclerView(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount()
    {
      return this.flatItems.size();
    }

    /**
     * The stable id is the hash of the id followed by the name; for id 12 named Games the hashed
     * string is 12Games. A description child differs from its parent only by its fixed name.
     */
    @Override
    public long getItemId(int position)
    {
      FilterListItem flatItem = (FilterListItem)this.flatItems.get(position);
      CategoryInfo category = flatItem.info;

      String idString = category.getId() + category.getName();
      return idString.hashCode();
    }

    /**
     * The row type comes straight from the item's CategoryInfo, including the 4 set on description
     * children.
     */
    @Override
    public int getItemViewType(int position)
    {
      FilterListItem item = (FilterListItem)this.flatItems.get(position);
      return item.info.getViewType();
    }

    public class FilterBaseViewHolder
                  extends RecyclerView.ViewHolder
    {
      public FilterBaseViewHolder(View itemView)
      {
        super(itemView);
      }
    }

    /**
     * One displayed row: the category info, a platform icon for type 1, and the setting's
     * description, which stays empty for rows that are not settings.
     */
    public class FilterListItem
    {
      public int indent = 0;
      public CategoryInfo info = new CategoryInfo();
      public Drawable icon = null;

      public String description = "";

      @Override
      public String toString() { return String.format("FilterListItem (%s, %d, %d, %s) %s", new Object[] { Integer.valueOf(this.info.getId()), Integer.valueOf(this.info.getViewType()), Integer.valueOf(this.indent), this.description, this.info.getName() }); }

    }

    /**
     * Level picker row. Its constructor stores its views in the adapter's fields and wires every
     * level view to one listener.
     */
    private class FilterLevelsViewHolder extends FilterBaseViewHolder
    {
      /**
       * A tap marks the settings dirty, clears the rings, applies the tapped level with its
       * defaults, and then marks the ring for the new ageCategory. The ring step reads
       * ageCategory, so it must come after setFilterLevel.
       */
      public View.OnClickListener levelClickListener =
        new View.OnClickListener()
      {
        @Override
        public void onClick(View view) {
          Logger.logDebug(FilterSettingsActivity.TAG, "mFilterLevel onClick " + view);

          FilterSettingsActivity.this.setFilterSettingsDirty(true);
          int id = view.getId();
          Logger.logDebug(FilterSettingsActivity.TAG, "mFilterLevel id: " + id);
          FilterSettingsActivity.FilterSettingsAdapter.FilterLevelsViewHolder.this.deselectFilterLevels();
          FilterSettingsActivity.FilterSettingsAdapter.this.setFilterLevel(id, false);
          FilterSettingsActivity.FilterSettingsAdapter.FilterLevelsViewHolder.this.selectFilterLevelRing();
        }
      };

      public FilterLevelsViewHolder(View itemView) {
        super(itemView);
        Logger.logDebug(FilterSettingsActivity.TAG, "FilterLevelsViewHolder ctr");
        FilterSettingsActivity.FilterSettingsAdapter.this.prekLayout = ((LinearLayout)itemView.findViewById(R.id.filterlevelprek));
        FilterSettingsActivity.FilterSettingsAdapter.this.kidLayout = ((LinearLayout)itemView.findViewById(R.id.filterlevelkid));
        FilterSettingsActivity.FilterSettingsAdapter.this.teenLayout = ((LinearLayout)itemView.findViewById(R.id.filterlevelteen));
        FilterSettingsActivity.FilterSettingsAdapter.this.adultLayout = ((LinearLayout)itemView.findViewById(R.id.filterleveladult));
        FilterSettingsActivity.FilterSettingsAdapter.this.noneLayout = ((LinearLayout)itemView.findViewById(R.id.filterlevelnone));

        FilterSettingsActivity.FilterSettingsAdapter.this.prekRing = ((ImageView)itemView.findViewById(R.id.imgFilterRingPreK));
        FilterSettingsActivity.FilterSettingsAdapter.this.kidRing = ((ImageView)itemView.findViewById(R.id.imgFilterRingKid));
        FilterSettingsActivity.FilterSettingsAdapter.this.teenRing = ((ImageView)itemView.findViewById(R.id.imgFilterRingTeen));
        FilterSettingsActivity.FilterSettingsAdapter.this.adultRing = ((ImageView)itemView.findViewById(R.id.imgFilterRingAdult));
        FilterSettingsActivity.FilterSettingsAdapter.this.noneRing = ((ImageView)itemView.findViewById(R.id.imgFilterRingNone));

        FilterSettingsActivity.FilterSettingsAdapter.this.prekText = ((TextView)itemView.findViewById(R.id.txtFilterPreK));
        FilterSettingsActivity.FilterSettingsAdapter.this.kidText = ((TextView)itemView.findViewById(R.id.txtFilterKid));
        FilterSettingsActivity.FilterSettingsAdapter.this.teenText = ((TextView)itemView.findViewById(R.id.txtFilterTeen));
        FilterSettingsActivity.FilterSettingsAdapter.this.adultText = ((TextView)itemView.findViewById(R.id.txtFilterAdult));
        FilterSettingsActivity.FilterSettingsAdapter.this.noneText = ((TextView)itemView.findViewById(R.id.txtFilterNone));

        FilterSettingsActivity.FilterSettingsAdapter.this.prekArrow = ((ImageView)itemView.findViewById(R.id.imgFilterSettingsInstructionsArrowPreK));
        FilterSettingsActivity.FilterSettingsAdapter.this.kidArrow = ((ImageView)itemView.findViewById(R.id.imgFilterSettingsInstructionsArrowKid));
        FilterSettingsActivity.FilterSettingsAdapter.this.teenArrow = ((ImageView)itemView.findViewById(R.id.imgFilterSettingsInstructionsArrowTeen));
        FilterSettingsActivity.FilterSettingsAdapter.this.noneArrow = ((ImageView)itemView.findViewById(R.id.imgFilterSettingsInstructionsArrowNone));

        // Rings, arrows and dimmed labels all start cleared. The hide helpers call each view
        // directly, so every one of them must exist in the layout, including the four arrows.
        deselectFilterLevels();

        Logger.logDebug(FilterSettingsActivity.TAG, "FilterLevelsViewHolder set click listeners");
        FilterSettingsActivity.FilterSettingsAdapter.this.prekLayout.setOnClickListener(this.levelClickListener);
        FilterSettingsActivity.FilterSettingsAdapter.this.kidLayout.setOnClickListener(this.levelClickListener);
        FilterSettingsActivity.FilterSettingsAdapter.this.teenLayout.setOnClickListener(this.levelClickListener);
        FilterSettingsActivity.FilterSettingsAdapter.this.adultLayout.setOnClickListener(this.levelClickListener);
        FilterSettingsActivity.FilterSettingsAdapter.this.noneLayout.setOnClickListener(this.levelClickListener);
      }

      private void deselectFilterLevels()
      {
        Logger.logDebug(FilterSettingsActivity.TAG, "deselectFilterLevels");

        hideLevelRings();
        resetLevelTextAlpha();
        hideLevelArrows();
      }

      /**
       * Clears all indicators, enables Save and logs the click events. It then shows the ring and
       * a full-alpha label for ageCategory, compared case-insensitively against Pre-K, Kid, Teen
       * and Adult; anything else marks none. Arrows appear only when hasMultipleProfiles is false,
       * and adult has no arrow.
       */
      private void selectFilterLevelRing() {
        Logger.logDebug(FilterSettingsActivity.TAG, "selectFilterLevelRing");
        deselectFilterLevels();

        FilterSettingsActivity.this.setLevelSelected(true);

        String ageLevel = FilterSettingsActivity.this.ageCategory;
        // A null level is treated as the none level.
        if (ageLevel == null) {
          ageLevel = FilterSettingsActivity.this.getString(R.string.filternone_notranslate);
        }

        AppEventProxy.logEvent(AppEventProxy.EventType.CLICK_FILTER_LEVEL);
        // The second event is logged for every level except one named None.
        if (!ageLevel.equalsIgnoreCase("None")) {
          AppEventProxy.logEvent(AppEventProxy.EventType.CLICK_FILTER_LEVEL_WITH_PLATFORMS);
        }

        Logger.logDebug(FilterSettingsActivity.TAG, "selectFilterLevelRing ageLevel: " + ageLevel);
        boolean hasMultipleProfiles = FilterSettingsActivity.this.hasMultipleProfiles;

        if (ageLevel.equalsIgnoreCase("Pre-K")) {
          if (FilterSettingsActivity.FilterSettingsAdapter.this.prekRing != null)
            FilterSettingsActivity.FilterSettingsAdapter.this.prekRing.setVisibility(View.VISIBLE);
          else {
            Logger.logDebug(FilterSettingsActivity.TAG, "selectFilterLevelRing mImgRingPrek null");
          }
          if (FilterSettingsActivity.FilterSettingsAdapter.this.prekText != null)
            FilterSettingsActivity.FilterSettingsAdapter.this.prekText.setAlpha(1.0F);
          if ((FilterSettingsActivity.FilterSettingsAdapter.this.prekArrow != null) && 
            (!hasMultipleProfiles))
            FilterSettingsActivity.FilterSettingsAdapter.this.prekArrow.setVisibility(View.VISIBLE);
        }
        else if (ageLevel.equalsIgnoreCase("Kid")) {
          if (FilterSettingsActivity.FilterSettingsAdapter.this.kidRing != null)
            FilterSettingsActivity.FilterSettingsAdapter.this.kidRing.setVisibility(View.VISIBLE);
          if (FilterSettingsActivity.FilterSettingsAdapter.this.kidText != null)
            FilterSettingsActivity.FilterSettingsAdapter.this.kidText.setAlpha(1.0F);
          if ((FilterSettingsActivity.FilterSettingsAdapter.this.kidArrow != null) && 
            (!hasMultipleProfiles))
            FilterSettingsActivity.FilterSettingsAdapter.this.kidArrow.setVisibility(View.VISIBLE);
        }
        else if (ageLevel.equalsIgnoreCase("Teen")) {
          if (FilterSettingsActivity.FilterSettingsAdapter.this.teenRing != null)
            FilterSettingsActivity.FilterSettingsAdapter.this.teenRing.setVisibility(View.VISIBLE);
          if (FilterSettingsActivity.FilterSettingsAdapter.this.teenText != null)
            FilterSettingsActivity.FilterSettingsAdapter.this.teenText.setAlpha(1.0F);
          if ((FilterSettingsActivity.FilterSettingsAdapter.this.teenArrow != null) && 
            (!hasMultipleProfiles))
            FilterSettingsActivity.FilterSettingsAdapter.this.teenArrow.setVisibility(View.VISIBLE);
        }
        else if (ageLevel.equalsIgnoreCase("Adult")) {
          if (FilterSettingsActivity.FilterSettingsAdapter.this.adultRing != null)
            FilterSettingsActivity.FilterSettingsAdapter.this.adultRing.setVisibility(View.VISIBLE);
          if (FilterSettingsActivity.FilterSettingsAdapter.this.adultText != null)
            FilterSettingsActivity.FilterSettingsAdapter.this.adultText.setAlpha(1.0F);
        }
        else {
          if (FilterSettingsActivity.FilterSettingsAdapter.this.noneRing != null)
            FilterSettingsActivity.FilterSettingsAdapter.this.noneRing.setVisibility(View.VISIBLE);
          if (FilterSettingsActivity.FilterSettingsAdapter.this.noneText != null)
            FilterSettingsActivity.FilterSettingsAdapter.this.noneText.setAlpha(1.0F);
          if ((FilterSettingsActivity.FilterSettingsAdapter.this.noneArrow != null) && 
            (!hasMultipleProfiles))
            FilterSettingsActivity.FilterSettingsAdapter.this.noneArrow.setVisibility(View.VISIBLE);
        }
      }
      /**
       * Unselected labels sit at half alpha; the selected one is raised to 1.
       */
      protected void resetLevelTextAlpha() {
        FilterSettingsActivity.FilterSettingsAdapter.this.prekText.setAlpha(0.5F);
        FilterSettingsActivity.FilterSettingsAdapter.this.kidText.setAlpha(0.5F);
        FilterSettingsActivity.FilterSettingsAdapter.this.teenText.setAlpha(0.5F);
        FilterSettingsActivity.FilterSettingsAdapter.this.adultText.setAlpha(0.5F);
        FilterSettingsActivity.FilterSettingsAdapter.this.noneText.setAlpha(0.5F);
      }
      protected void hideLevelRings() {
        FilterSettingsActivity.FilterSettingsAdapter.this.prekRing.setVisibility(View.INVISIBLE);
        FilterSettingsActivity.FilterSettingsAdapter.this.kidRing.setVisibility(View.INVISIBLE);
        FilterSettingsActivity.FilterSettingsAdapter.this.teenRing.setVisibility(View.INVISIBLE);
        FilterSettingsActivity.FilterSettingsAdapter.this.adultRing.setVisibility(View.INVISIBLE);
        FilterSettingsActivity.FilterSettingsAdapter.this.noneRing.setVisibility(View.INVISIBLE);
      }
      protected void hideLevelArrows() {
        FilterSettingsActivity.FilterSettingsAdapter.this.prekArrow.setVisibility(View.INVISIBLE);

        FilterSettingsActivity.FilterSettingsAdapter.this.kidArrow.setVisibility(View.INVISIBLE);

        FilterSettingsActivity.FilterSettingsAdapter.this.teenArrow.setVisibility(View.INVISIBLE);

        FilterSettingsActivity.FilterSettingsAdapter.this.noneArrow.setVisibility(View.INVISIBLE);
      }
    }
    /**
     * Used for both level description types, 3 and 6, which differ only in layout.
     */
    public class LevelDescriptionViewHolder extends FilterBaseViewHolder
    {
      public TextView descriptionText;

      public LevelDescriptionViewHolder(View itemView)
      {
        super(itemView);

        this.descriptionText = ((TextView)itemView.findViewById(R.id.txtFilterLevelDescription));
      }
    }

    /**
     * Holder for the description child inserted under an expanded setting.
     */
    public class CategoryDescriptionViewHolder extends FilterBaseViewHolder
    {
      public TextView descriptionText;

      public CategoryDescriptionViewHolder(View itemView)
      {
        super(itemView);
        this.descriptionText = ((TextView)itemView.findViewById(R.id.txtFilterCategoryDescription));
      }
    }

    public class HeaderViewHolder extends FilterBaseViewHolder
    {
      public TextView headerText;
      public View divider;

      public HeaderViewHolder(View itemView)
      {
        super(itemView);
        this.headerText = ((TextView)itemView.findViewById(R.id.txtFilterListHeader));
        this.divider = itemView.findViewById(R.id.filterLevelDivider);
      }
    }

    /**
     * Row for a platform or category setting; only the platform layout has an icon. Tapping the
     * row expands or collapses its description, and tapping the button cycles the state.
     */
    public class SettingViewHolder extends FilterBaseViewHolder
    {
      public TextView nameText;
      public Button stateButton;
      public ImageView icon;
      public Drawable iconDrawable;
      /**
       * Expand and collapse flow. Tapping the expanded row notifies removal of the row after it
       * and clears the expansion. Tapping any other row notifies removal after the old expanded
       * row, records the new one and notifies insertion after it. Example: with nothing expanded,
       * tapping row 3 inserts a description at 4.
       */
      private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          int pos = SettingViewHolder.this.getAdapterPosition();
          Logger.logDebug(FilterSettingsActivity.TAG, "container onClick pos=" + pos);

          FilterListItem itemToExpand = (FilterListItem)FilterSettingsActivity.FilterSettingsAdapter.this.flatItems.get(pos);
          String description = itemToExpand.description;

          // Empty means null or the empty string. Such rows make no child in flattenData, so there
          // would be nothing to insert.
          if ((description == null) || (description.equalsIgnoreCase("")))
          {
            Logger.logDebug(FilterSettingsActivity.TAG, "Don't expand platform with empty desc");
            return;
          }

          int newExpandId = -1;
          int newExpandPos = -1;

          FilterListItem itemToCollapse = null;

          if (FilterSettingsActivity.FilterSettingsAdapter.this.expandedPosition >= 0) {
            itemToCollapse = (FilterListItem)FilterSettingsActivity.FilterSettingsAdapter.this.flatItems.get(FilterSettingsActivity.FilterSettingsAdapter.this.expandedPosition);
            Logger.logDebug(FilterSettingsActivity.TAG, "container onClick itemToCollapse=" + itemToCollapse);
          }

          Logger.logDebug(FilterSettingsActivity.TAG, "container onClick itemToExpand=" + itemToExpand);

          if (itemToExpand.info.getId() == FilterSettingsActivity.FilterSettingsAdapter.this.expandedId) {
            Logger.logDebug(FilterSettingsActivity.TAG, "container onClick notifyItemRangeRemoved=" + (pos + 1) + "-" + itemToExpand.info.getName());

            FilterSettingsActivity.FilterSettingsAdapter.this.notifyItemRangeRemoved(pos + 1, 1);
            FilterSettingsActivity.FilterSettingsAdapter.this.expandedId = -1;
            FilterSettingsActivity.FilterSettingsAdapter.this.expandedPosition = -1;
          }
          else {
            if ((FilterSettingsActivity.FilterSettingsAdapter.this.expandedPosition >= 0) && (itemToCollapse != null)) {
              Logger.logDebug(FilterSettingsActivity.TAG, "container onClick notifyItemRangeRemoved=" + (pos + 1) + "-" + itemToExpand.info.getName());

              FilterSettingsActivity.FilterSettingsAdapter.this.notifyItemRangeRemoved(FilterSettingsActivity.FilterSettingsAdapter.this.expandedPosition + 1, 1);
            }

            newExpandId = itemToExpand.info.getId();

            newExpandPos = FilterSettingsActivity.FilterSettingsAdapter.SettingViewHolder.this.getAdapterPosition();

            FilterSettingsActivity.FilterSettingsAdapter.this.expandedId = newExpandId;
            FilterSettingsActivity.FilterSettingsAdapter.this.expandedPosition = newExpandPos;

            FilterSettingsActivity.FilterSettingsAdapter.this.notifyItemRangeInserted(FilterSettingsActivity.FilterSettingsAdapter.this.expandedPosition + 1, 1);

            Logger.logDebug(FilterSettingsActivity.TAG, "container onClick notifyItemRangeInserted=" + (pos + 1) + "-" + itemToExpand.info.getName());
          }

          AudioManager audioManager = (AudioManager)FilterSettingsActivity.this.getSystemService(Context.AUDIO_SERVICE);
          audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
          // flatItems is rebuilt only after the notifications, from the new expandedId.
          FilterSettingsActivity.FilterSettingsAdapter.this.flattenData();
        }
      };

      /**
       * Cycles the tapped setting in place and restyles the button directly, without rebinding.
       * Ids 192 to 255 toggle between On and Off, and turning id 193 on also opens the safe-search
       * confirmation under request 31. Other ids cycle On to Off to Unmanaged and back to On, with
       * Unmanaged dimmed to half alpha. A category at Off, for example, becomes Unmanaged and
       * shows the unmanaged label.
       */
      private View.OnClickListener stateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          int pos = FilterSettingsActivity.FilterSettingsAdapter.SettingViewHolder.this.getAdapterPosition();
          Logger.logDebug(FilterSettingsActivity.TAG, "mBtnState onClick pos=" + pos);

          Button clickedButton = (Button)view;
          // This FilterSetting is the same object held in categoryList, so the change is what
          // saveFilterSettings later reads.
          FilterSetting setting = (FilterSetting)((FilterListItem)FilterSettingsActivity.FilterSettingsAdapter.this.flatItems.get(pos)).info;

          int detailTextAlert = 0;
          int detailTextColor = 0;
          int detailButtonBackgroundResource = 0;
          float detailIconAlpha = 1.0F;

          Resources resources = FilterSettingsActivity.this.getResources();
          int categoryId = setting.getId();

          if ((categoryId >= 192) && (categoryId <= 255)) {
            if (setting.isOn()) {
              setting.setState("Off");
              detailTextAlert = R.string.off;
              detailTextColor = CircleUiUtils.getThemeColorForAgeCategory(FilterSettingsActivity.FilterSettingsAdapter.this.context, FilterSettingsActivity.this.ageCategory);

              detailButtonBackgroundResource = CircleUiUtils.getAllowedRippleResId(FilterSettingsActivity.FilterSettingsAdapter.this.context, FilterSettingsActivity.this.ageCategory);
            } else {
              setting.setState("On");
              detailTextAlert = R.string.on;
              detailTextColor = resources.getColor(R.color.white);
              detailButtonBackgroundResource = CircleUiUtils.getFilteredRippleForAgeCategory(FilterSettingsActivity.FilterSettingsAdapter.this.context, FilterSettingsActivity.this.ageCategory);

              if (193 == categoryId) {
                Intent intent = new Intent();
                intent.setClass(FilterSettingsActivity.this, ConfirmActivity.class);
                intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", resources.getString(R.string.googlesafesearchwarning));
                intent.putExtra("com.telleria.circlehome.EXTRA_TITLE", resources.getString(R.string.safesearch));
                FilterSettingsActivity.this.startActivityForResult(intent, 31);
              }
            }
          }
          else if (setting.isOn()) {
            setting.setState("Off");
            detailTextAlert = R.string.notallowed;
            detailTextColor = resources.getColor(R.color.white);
            detailButtonBackgroundResource = CircleUiUtils.getFilteredRippleForAgeCategory(FilterSettingsActivity.FilterSettingsAdapter.this.context, FilterSettingsActivity.this.ageCategory);
          } else if (setting.isOff()) {
            setting.setState("Unmanaged");
            detailTextAlert = R.string.unmanaged;
            detailTextColor = resources.getColor(R.color.white);
            detailButtonBackgroundResource = R.drawable.ripple_filter_unmanaged;
            detailIconAlpha = 0.5F;
          } else {
            setting.setState("On");
            detailTextAlert = R.string.allowed;
            detailTextColor = CircleUiUtils.getThemeColorForAgeCategory(FilterSettingsActivity.FilterSettingsAdapter.this.context, FilterSettingsActivity.this.ageCategory);

            detailButtonBackgroundResource = CircleUiUtils.getAllowedRippleResId(FilterSettingsActivity.FilterSettingsAdapter.this.context, FilterSettingsActivity.this.ageCategory);
          }

          clickedButton.setContentDescription(setting.getName() + " state " + setting.getState());

          clickedButton.setText(resources.getString(detailTextAlert));
          clickedButton.setTextColor(detailTextColor);
          clickedButton.setBackgroundResource(detailButtonBackgroundResource);

          if (FilterSettingsActivity.FilterSettingsAdapter.SettingViewHolder.this.icon != null) {
            FilterSettingsActivity.FilterSettingsAdapter.SettingViewHolder.this.icon.setAlpha(detailIconAlpha);
          }
          FilterSettingsActivity.FilterSettingsAdapter.SettingViewHolder.this.nameText.setAlpha(detailIconAlpha);

          AudioManager am = (AudioManager)FilterSettingsActivity.this.getSystemService(Context.AUDIO_SERVICE);
          am.playSoundEffect(AudioManager.FX_KEY_CLICK);
          clickedButton.requestLayout();
          clickedButton.invalidate();

          // Marked dirty after the new state is shown, so back will ask to save.
          FilterSettingsActivity.this.setFilterSettingsDirty(true);
        }
      };

      public SettingViewHolder(View itemView)
      {
        super(itemView);

        this.nameText = ((TextView)itemView.findViewById(R.id.txtFilterSettingName));
        this.stateButton = ((Button)itemView.findViewById(R.id.btnFilterSettingState));
        this.icon = ((ImageView)itemView.findViewById(R.id.imgFilterSettingIcon));
        // Only the platform layout has an icon, and it is drawn with a software layer.
        if (this.icon != null) {
          this.icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // No drawable is cached yet, so the first bind always sets the icon.
        this.iconDrawable = null;

        // Both listeners are set once per holder and read the adapter position at tap time, so a
        // recycled holder acts on its current row.
        this.stateButton.setOnClickListener(this.stateClickListener);
        itemView.setOnClickListener(this.rowClickListener);
      }
    }
  }
}
