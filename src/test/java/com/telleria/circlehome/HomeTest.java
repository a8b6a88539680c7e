package com.telleria.circlehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.telleria.circlehome.hosts.DeviceHost;
import com.telleria.circlehome.hosts.Http;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.AddProfileActivity;
import com.telleria.circlehome.ui.DetectCircleActivity;
import com.telleria.circlehome.ui.DevicesFragment;
import com.telleria.circlehome.ui.BedTimeSummaryActivity;
import com.telleria.circlehome.ui.EditProfileActivity;
import com.telleria.circlehome.ui.FilterSettingsActivity;
import com.telleria.circlehome.ui.HistoryActivity;
import com.telleria.circlehome.ui.InsightsActivity;
import com.telleria.circlehome.ui.OffTimeSummaryActivity;
import com.telleria.circlehome.ui.ProfileDevicesActivity;
import com.telleria.circlehome.ui.TimeLimitsActivity;
import com.telleria.circlehome.ui.HomeActivity;
import com.telleria.circlehome.ui.HomeFragment;
import com.telleria.circlehome.ui.ManageCircleFragment;
import com.telleria.circlehome.ui.OverScrollRecyclerView;
import com.telleria.circlehome.ui.PauseProgressFragment;
import com.telleria.circlehome.ui.ProfileActivity;
import com.telleria.circlehome.ui.router.OBFeatureListActivity;

/** The home dashboard, pausing everyone, and the profile screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Made anew by prepare in each test, so every test gets fresh hosts and a freshly reset app
	 * state.
	 */
	private AppDriver driver;
	private DeviceHost device;

	@After
	public void tearDown() {
		// The null check covers a test that failed before prepare created a driver.
		if (driver != null) driver.stop();
	}

	/** A set-up device holding the given profiles (name, age category pairs); the app started from its launcher. */
	private Activity start(String... profiles) throws Exception {
		// Shorthand for tests that have nothing to add to the device between preparing and
		// launching.
		prepare(profiles);
		return launch();
	}

	/**
	 * profiles must hold an even count of (name, age category) pairs: ("Maya","Kid","Sam","Teen")
	 * adds two users, while an odd count would index past the end of the array.
	 */
	private void prepare(String... profiles) throws Exception {
		driver = new AppDriver();
		device = driver.hosts.device;
		for (int i = 0; i < profiles.length; i += 2) device.addUser(profiles[i], profiles[i + 1]);
	}

	private Activity launch() {
		// setUpDevice runs only here, after prepare, so whatever a test changed on the device in
		// between (router mode, firmware, timers, records) is already in place when the app first
		// syncs.
		driver.setUpDevice();
		Activity a = driver.launch(DetectCircleActivity.class);
		// The message includes the activity and its shown texts, so a launch that lands anywhere
		// but home shows where it ended up.
		assertTrue(a + " " + driver.texts(), a instanceof HomeActivity);
		return a;
	}

	/**
	 * Fails the test at once instead of returning null, which keeps the later alpha and visibility
	 * assertions from failing with a NullPointerException.
	 */
	private View view(int id) {
		View v = driver.top().findViewById(id);
		assertNotNull(v);
		return v;
	}

	/** The avatar of a profile on the dashboard, or null. */
	private View avatar(String name) {
		// Matches on content description inside the current home section's view only;
		// String.valueOf turns a missing description into "null", so a view without one never
		// equals a real profile name.
		return find(section().getView(), v -> name.equals(String.valueOf(v.getContentDescription())));
	}

	private Fragment section() {
		// The fragment in the home container is the drawer section on show, so tests compare its
		// type to tell which section a drawer click opened.
		return ((FragmentActivity) driver.top()).getSupportFragmentManager().findFragmentById(R.id.container_home);
	}

	/** The progress screen over the home section, if one is shown. */
	private Fragment progress() {
		// Searches every fragment of the top activity, not only the container, and isAdded limits
		// the result to one that is attached right now.
		for (Fragment f : ((FragmentActivity) driver.top()).getSupportFragmentManager().getFragments())
			if (f instanceof PauseProgressFragment && f.isAdded()) return f;
		return null;
	}

	private String lastValue(String path) {
		// The device logs every request by path; the value parameter of the newest one is what the
		// app sent most recently, or null when the path was never called.
		List<Http.Request> l = device.requests(path);
		return l.isEmpty() ? null : l.get(l.size() - 1).params.get("value");
	}

	/** Picks a choice of the timer dialog and saves it. */
	private Activity chooseTimer(String choice) {
		// The timer choices appear in the latest dialog, and items are compared with equals, so
		// choice must match a label exactly, e.g. "15 mins".
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ListView list = d.getListView();
		int pos = -1;
		// pos stays -1 when nothing matches; when several match, the last one wins.
		for (int i = 0; i < list.getCount(); i++) if (choice.equals(list.getItemAtPosition(i))) pos = i;
		// The row view is passed only when the list has laid that child out, otherwise null; the
		// click selects the choice, and the positive button then saves it and settles.
		list.performItemClick(list.getChildCount() > pos ? list.getChildAt(pos) : null, pos, pos);
		return driver.click(d.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Drags a list down far past its top, as a pull to refresh. */
	private void pull(View list) {
		// Every event shares the down time t. The moves go from y=120 to 2100 in steps of 20,
		// which is 100 moves and a drag of 2000 px below the press at y=100, far beyond any top
		// edge.
		long t = SystemClock.uptimeMillis();
		float x = 100;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		for (int y = 120; y <= 2100; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x, 2100, 0));
		// Settling lets the refresh's query reach the device and its reply come back before the
		// test counts requests.
		driver.settle();
	}

	/**
	 * Depth-first, parent before children; returns the first match, or null when no view in the
	 * tree matches.
	 */
	private static View find(View v, java.util.function.Predicate<View> match) {
		if (match.test(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = find(((ViewGroup) v).getChildAt(i), match);
				if (t != null) return t;
			}
		return null;
	}

	// ---- the dashboard

	@Test
	public void dashboardShowsProfilesAndDrawerOpensSections() throws Exception {
		// Profiles and the tablet are added before launch, so the first sync already holds them.
		prepare("Maya", "Kid", "Sam", "Teen");
		device.addDevice("02:00:00:00:00:01", "192.168.1.20", "tablet", "Apple");
		launch();
		assertNotNull(avatar("Maya"));
		assertNotNull(avatar("Sam"));
		assertNull(avatar("Unmanaged"));
		// Each avatar also shows its first letter, so "M" and "S" appear among the shown texts.
		assertTrue(driver.texts().containsAll(List.of("M", "S")));

		driver.click(R.id.imgNavDrawerIcon);
		driver.click(R.id.trDevices);
		assertTrue(driver.back() instanceof HomeActivity); // the one-time MAC address notice
		assertTrue(section() instanceof DevicesFragment);
		// A pull to refresh must send exactly one more /api/QUERY/all than before the drag.
		int queries = device.requests("/api/QUERY/all").size();
		pull(find(section().getView(), v -> v instanceof OverScrollRecyclerView));
		assertEquals(queries + 1, device.requests("/api/QUERY/all").size());
		assertTrue(driver.texts().contains("tablet"));

		driver.click(R.id.trManage);
		assertTrue(section() instanceof ManageCircleFragment);
		driver.back(); // back from a section shows Home, back on Home leaves for the Android home screen
		assertTrue(section() instanceof HomeFragment);
		driver.back();
		// The home intent has no component, so the driver only records it in outside and keeps
		// HomeActivity on its stack; that is why the drawer can still be clicked afterwards.
		assertTrue(driver.outside.get(driver.outside.size() - 1).hasCategory(Intent.CATEGORY_HOME));
		driver.click(R.id.trHome);
		assertTrue(section() instanceof HomeFragment);

		driver.click(R.id.trHelp);
		// Help also leaves the app: the newest outside intent is an ACTION_VIEW.
		Intent help = driver.outside.get(driver.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, help.getAction());

		// Opening and closing AddProfileActivity has to trigger at least one more overall query on
		// the return.
		int beats = device.requests("/api/QUERY/overall").size();
		assertTrue(driver.click(R.id.trAddProfile) instanceof AddProfileActivity);
		assertTrue(driver.back() instanceof HomeActivity);
		assertTrue(device.requests("/api/QUERY/overall").size() > beats);
	}

	@Test
	public void dashboardShowsPausedDisabledAndNotConnected() throws Exception {
		start("Maya", "Kid");
		// At the start the paused title is fully transparent and there is no disabled overlay.
		assertEquals(0f, view(R.id.txtTitlePaused).getAlpha(), 0.01f);
		assertNull(driver.top().findViewById(R.id.disableoverlay));

		// These two changes are made on the device only; the app learns of them from its next
		// query.
		device.setOverall("mode", "Pause");
		device.setOverall("enabled", "false");
		driver.click(R.id.imgNavDrawerIcon);
		driver.click(R.id.trAddProfile);
		// the cache still said enabled: the new screen's heartbeat shows the overlay
		assertNotNull(driver.top().findViewById(R.id.disableoverlay));
		driver.back();
		driver.click(R.id.imgNavDrawerIcon);
		driver.click(R.id.trHome);
		// Reshowing the Home section draws the pause state: the on image is opaque and the
		// emphasis is at full scale.
		assertEquals(1f, view(R.id.imgPauseMainOn).getAlpha(), 0.01f);
		assertEquals(1f, view(R.id.pauseEmphasis0).getScaleX(), 0.01f);
		assertNotNull(driver.top().findViewById(R.id.disableoverlay));
		assertTrue(driver.texts().contains(driver.top().getString(R.string.circledisabled_overlay)));

		// the device goes away: after some failed commands (each section shown queries it) the
		// dashboard offers to reconnect
		String notConnected = driver.top().getString(R.string.notconnectedtocircle);
		assertFalse(driver.texts().contains(notConnected));
		device.stop();
		// Six rounds bound the loop so it cannot run forever; the assertion below prints the texts
		// if the message never appeared.
		for (int i = 0; i < 6 && !driver.texts().contains(notConnected); i++) {
			driver.click(R.id.imgNavDrawerIcon);
			driver.click(R.id.trHome);
		}
		assertTrue(driver.texts().toString(), driver.texts().contains(notConnected));
		// The reconnect button is found by its shown text rather than by id, so it is the visible
		// control carrying that string.
		View reconnect = find(driver.top().getWindow().getDecorView(),
				v -> v instanceof android.widget.TextView && v.isShown() && driver.top().getString(R.string.reconnect_caps).contentEquals(((android.widget.TextView) v).getText()));
		driver.click(reconnect);
		assertFalse(driver.texts().contains(notConnected));
	}

	// ---- pause everyone

	@Test
	public void pauseEveryoneWithTimerAndResume() throws Exception {
		start("Maya", "Kid");
		// Both the request the app sent and the mode the device stored are checked, so an
		// optimistic UI alone would not pass.
		driver.click(R.id.imgPauseMainOff);
		assertEquals("Pause", lastValue("/api/UPDATE/overall/mode"));
		assertEquals("Pause", device.getOverall().get("mode"));
		assertEquals(1f, view(R.id.imgPauseMainOn).getAlpha(), 0.01f);
		assertEquals(1f, view(R.id.pauseEmphasis0).getScaleX(), 0.01f);

		driver.click(R.id.imgPauseMainTimer);
		// 15 mins is stored as one networkPause timer with duration "900", i.e. 15 × 60 seconds.
		chooseTimer("15 mins");
		List<Map<String, Object>> timers = device.getTimers();
		assertEquals(1, timers.size());
		assertEquals("networkPause", timers.get(0).get("type"));
		assertEquals("900", timers.get(0).get("duration"));

		view(R.id.imgPauseMainOn).performClick(); // a timed pause: the timer is deleted behind a progress screen
		// Only the main looper is idled, not settled, so the progress fragment is still on show
		// while the timer delete runs in the background; settle then waits for it to finish and go
		// away.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progress() instanceof PauseProgressFragment);
		driver.settle();
		assertNull(progress());
		assertTrue(device.getTimers().isEmpty());
		assertEquals("Filter", device.getOverall().get("mode"));
		assertEquals(0f, view(R.id.imgPauseMainOn).getAlpha(), 0.01f);
	}

	@Test
	public void pauseRollsBackWhenDeviceFails() throws Exception {
		start("Maya", "Kid");
		device.factoryReset(); // the app's token is no longer valid
		// The device stays marked as set up, so the only difference is that the app's token is no
		// longer valid.
		device.setSetUp(true);
		driver.click(R.id.imgPauseMainOff);
		// The request is sent but the device keeps Filter, so the UI falls back to the off state
		// and hides the timer button.
		assertEquals("Pause", lastValue("/api/UPDATE/overall/mode"));
		assertEquals("Filter", device.getOverall().get("mode"));
		assertEquals(0f, view(R.id.imgPauseMainOn).getAlpha(), 0.01f);
		assertEquals(View.INVISIBLE, view(R.id.imgPauseMainTimer).getVisibility());
		// A second click sends a second update, which shows the rollback left the pause control
		// usable.
		driver.click(R.id.imgPauseMainOff);
		assertEquals(2, device.requests("/api/UPDATE/overall/mode").size());
		assertEquals("Pause", lastValue("/api/UPDATE/overall/mode"));
	}

	// ---- a profile

	@Test
	public void profileShowsUsageAndPausesAndResumes() throws Exception {
		prepare("Maya", "Kid", "Sam", "Teen");
		device.addDevice("02:00:00:00:00:01", "192.168.1.20", "tablet", "Apple");
		// The first added profile gets id "2", so the tablet and its usage record belong to the
		// first profile.
		device.assignDevice("02:00:00:00:00:01", "2");
		// A record from one minute ago with 25 as its amount, which the profile shows as "25m
		// today".
		device.addRecord("02:00:00:00:00:01", System.currentTimeMillis() - 60000, "3", "games.example", 25, false);
		launch();
		assertTrue(driver.click(avatar("Maya")) instanceof ProfileActivity);
		// Opening the profile fetches category usage for that profile's id.
		Http.Request usage = device.requests("/api/LOGS/usage/categories").get(0);
		assertEquals("2", usage.params.get("user"));
		List<String> texts = driver.texts();
		assertTrue(texts.toString(), texts.contains("Maya"));
		assertTrue(texts.toString(), texts.contains("25m today"));

		driver.click(R.id.imgProfilePauseOff);
		assertEquals("Pause", device.getUser("2").get("mode"));
		driver.click(R.id.imgProfilePauseOn);
		assertEquals("Filter", device.getUser("2").get("mode"));

		// Pairs of row id and the activity it opens; every row is clicked and then backed out of,
		// returning to ProfileActivity.
		Object[][] rows = {{R.id.tblRowFilter, FilterSettingsActivity.class}, {R.id.tblRowDevices, ProfileDevicesActivity.class},
				{R.id.tblRowInsights, InsightsActivity.class}, {R.id.tblRowTimeLimits, TimeLimitsActivity.class},
				{R.id.tblRowBedTime, BedTimeSummaryActivity.class}, {R.id.tblRowOffTime, OffTimeSummaryActivity.class},
				{R.id.tblRowHistory, HistoryActivity.class}, {R.id.txtEdit, EditProfileActivity.class}};
		for (Object[] row : rows) {
			assertEquals(row[1], driver.click((Integer) row[0]).getClass());
			assertTrue(driver.back() instanceof ProfileActivity);
		}
	}

	@Test
	public void homeAvatarOpensProfileZeroAndTimedPauseChanges() throws Exception {
		prepare("Maya", "Kid");
		// A 600-second pause timer for profile "2" already exists on the device before launch.
		device.addPauseTimer("2", 600);
		launch();
		// The avatar labelled with the nav_home string opens a ProfileActivity whose usage query
		// is for user "0".
		assertTrue(driver.click(avatar(RuntimeEnvironment.getApplication().getString(R.string.nav_home))) instanceof ProfileActivity);
		assertEquals("0", device.requests("/api/LOGS/usage/categories").get(0).params.get("user"));
		assertTrue(driver.texts().contains("Home"));
		driver.back();

		driver.click(avatar("Maya"));
		View timer = view(R.id.imgProfilePauseTimer);
		assertEquals(View.VISIBLE, timer.getVisibility());
		driver.click(timer);
		// "1 hour" adds a timer of 3600 seconds and pauses the profile.
		chooseTimer("1 hour");
		assertEquals("Pause", device.getUser("2").get("mode"));
		assertTrue(device.getTimers().stream().anyMatch(t -> "3600".equals(t.get("duration"))));

		driver.click(R.id.imgProfilePauseOn);
		// Resuming leaves no timers on the device, including the 600-second one seeded before
		// launch.
		assertTrue(device.getTimers().isEmpty());
		assertEquals("Filter", device.getUser("2").get("mode"));
	}

	@Test
	public void basicUxOffersPremiumAndHidesScheduleRows() throws Exception {
		prepare("Maya", "Kid");
		device.setRouterMode(driver.hosts.router.getModel()); // a router without the premium subscription
		// The router model is also stored in the app's cache, so the app already knows it at
		// launch.
		CacheDatabase.storeValue(RuntimeEnvironment.getApplication(), "routerModel", driver.hosts.router.getModel());
		launch();
		assertEquals(View.VISIBLE, view(R.id.trPremium).getVisibility());
		driver.click(avatar("Maya"));
		// In the basic UX these four schedule rows are gone from the profile screen.
		for (int id : new int[]{R.id.tblRowInsights, R.id.tblRowTimeLimits, R.id.tblRowBedTime, R.id.tblRowOffTime})
			assertEquals(View.GONE, view(id).getVisibility());
		assertTrue(driver.click(R.id.tblRowPremium) instanceof OBFeatureListActivity);
		driver.back();
		// Two backs: from the feature list to the profile, then from the profile to home.
		driver.back();
		assertTrue(driver.click(R.id.trPremium) instanceof OBFeatureListActivity);
	}

	@Test
	public void profileRowsFollowFirmwareAndFilterLevel() throws Exception {
		prepare("Maya", "None");
		// An older firmware version is set before launch, so the app sees it from the first sync.
		device.setFirmwareVersion("1.3.0");
		launch();
		driver.click(avatar("Maya"));
		// On this firmware these rows are dimmed to half alpha, and clicking one leaves the
		// profile screen on top.
		assertEquals(0.5f, view(R.id.tblRowInsights).getAlpha(), 0.01f);
		assertEquals(0.5f, view(R.id.tblRowTimeLimits).getAlpha(), 0.01f);
		assertEquals(0.5f, view(R.id.tblRowHistory).getAlpha(), 0.01f);
		assertTrue(driver.click(R.id.tblRowInsights) instanceof ProfileActivity);
		assertEquals(View.GONE, view(R.id.tblRowPremium).getVisibility());

		// Bed time shows an upgrade-required dialog over the profile instead of opening a new
		// screen.
		driver.click(R.id.tblRowBedTime);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertTrue(driver.texts().contains(driver.top().getString(R.string.upgraderequired_title)));
		assertTrue(driver.top() instanceof ProfileActivity);
	}
}
