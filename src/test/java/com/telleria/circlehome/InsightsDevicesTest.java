/*
 * Drives the app under Robolectric against a DeviceHost that setUp seeds with one category, a
 * tablet and a laptop, and two profiles, Sam and Ann, with only the tablet given to Sam. Each test
 * starts from home() and clicks through screens by visible text or content description, using tap,
 * choose and checkRow. It then checks both the texts on screen and what DeviceHost recorded:
 * profile rows, device fields, owners, timers and requests. Records, page sizes and refusals must
 * be given to DeviceHost before the screen that reads them loads.
 */
package com.telleria.circlehome;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.recyclerview.widget.RecyclerView;

import com.telleria.circlehome.hosts.DeviceHost;
import com.telleria.circlehome.hosts.Http;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.DetectCircleActivity;

/**
 * Insights and history from the profile screen, devices from the
 * drawer, against the device stand-in, whose logs come from the records each test gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class InsightsDevicesTest {
	/**
	 * Device MACs used as keys into DeviceHost; in setUp only TABLET gets an owner.
	 */
	private static final String TABLET = "02:00:00:00:00:01", LAPTOP = "00:1B:63:00:00:02";
	private AppDriver driver;
	private DeviceHost device;
	private String sam, ann;
	/**
	 * Fixed once per test instance, and records are placed relative to it in milliseconds: 60000L
	 * is one minute earlier and 86400000L is one day earlier.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		// A new AppDriver for each test; its hosts.device is the DeviceHost every test seeds and
		// inspects.
		driver = new AppDriver();
		device = driver.hosts.device;
		// Category "100" is named YouTube, so records with category "100" are expected to appear
		// as "YouTube" in Insights.
		device.addCategory("100", "YouTube", "4", "On");
		device.addDevice(TABLET, "192.168.1.20", "tablet", "Apple");
		device.addDevice(LAPTOP, "192.168.1.21", "laptop", "Apple");
		// addUser returns the profile id, which owners and row lookups are later compared against.
		sam = device.addUser("Sam", "Teen");
		ann = device.addUser("Ann", "Kid");
		// Sam owns only the tablet, so LAPTOP records must never count in Sam's Insights or
		// History.
		device.assignDevice(TABLET, sam);
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	/** A set-up device and app, started from the launcher: the app is at home. */
	private Activity home() {
		// The device is set up before the launch, the same order ManageTest.manage uses before it
		// asserts that the launch lands on HomeActivity.
		driver.setUpDevice();
		return driver.launch(DetectCircleActivity.class);
	}

	/** Opens a profile from home: its photo is described by the profile's name. */
	private Activity openProfile(String name) {
		return choose(name);
	}

	/** Clicks the view described by name (a profile's photo or check box). */
	private Activity choose(String name) {
		// photo=true matches by content description, so the profile's photo is found rather than a
		// TextView that happens to show the same name.
		View v = find(driver.top().getWindow().getDecorView(), name, true);
		assertNotNull("nothing described as " + name, v);
		return driver.click(v);
	}

	/** Clicks the view showing text (or its nearest clickable parent) on the top screen or its dialog. */
	private Activity tap(String text) {
		// The latest dialog is searched first when it is showing, so a dialog button wins over the
		// same text on the screen behind it; otherwise the top activity is searched.
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text, false) : null;
		if (v == null) v = find(driver.top().getWindow().getDecorView(), text, false);
		assertNotNull("no view showing " + text + " in " + driver.texts(), v);
		while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		return driver.click(v);
	}

	/**
	 * Pre-order depth-first search that returns the first match: with photo false, a TextView
	 * whose trimmed text equals the given text; with photo true, a view whose content description
	 * equals it. A subtree that is not shown is skipped whole, because isShown is false under any
	 * hidden ancestor.
	 */
	private static View find(View v, String text, boolean photo) {
		if (!v.isShown()) return null;
		if (!photo && v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
		if (photo && text.equals(String.valueOf(v.getContentDescription()))) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text, photo);
				if (f != null) return f;
			}
		}
		return null;
	}

	/**
	 * True when one row holds both pairs; equals is called on the String, so a stored value of
	 * another type, such as an Integer, never matches.
	 */
	private static boolean has(List<Map<String, Object>> rows, String key, String value, String key2, String value2) {
		for (Map<String, Object> r : rows) if (value.equals(r.get(key)) && value2.equals(r.get(key2))) return true;
		return false;
	}

	/**
	 * Unchecked cast of a profile's list entry to rows of maps; a mismatched element type shows up
	 * only when the rows are read.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> rows(String pid, String list) {
		return (List<Map<String, Object>>) device.getUser(pid).get(list);
	}

	/**
	 * Returns names such as "InsightsActivity", which the tests compare against.
	 */
	private String screen() {
		return driver.top().getClass().getSimpleName();
	}

	/**
	 * Scrolls far past the end (10000 px) so the list asks for its next page, then settles so the
	 * load and any toast finish before the next assertion.
	 */
	private void scrollDown(int listId) {
		((RecyclerView) driver.top().findViewById(listId)).scrollBy(0, 10000);
		driver.settle();
	}

	/** Checks the check box in the list row showing text. */
	private void checkRow(String text) {
		// Walks up from the row's text; the first ancestor holding any CheckBox has its first box
		// clicked, so the box in the same row is reached before boxes in other rows.
		View v = find(driver.top().getWindow().getDecorView(), text, false);
		assertNotNull(text, v);
		for (; v != null; v = (View) v.getParent()) {
			List<View> boxes = new java.util.ArrayList<>();
			if (v instanceof ViewGroup) collectBoxes((ViewGroup) v, boxes);
			if (!boxes.isEmpty()) {
				driver.click(boxes.get(0));
				return;
			}
		}
		fail("no check box by " + text);
	}

	/**
	 * Collects boxes in child order, descending only into ViewGroups.
	 */
	private static void collectBoxes(ViewGroup g, List<View> out) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (c instanceof android.widget.CheckBox) out.add(c);
			else if (c instanceof ViewGroup) collectBoxes((ViewGroup) c, out);
		}
	}

	@Test
	public void insightsShowUsageAndActOnPlatformAndSite() {
		// Sam's tablet: 45 min of YouTube and 20 min of category "3" today, and 10 min of category
		// "7" a day ago. The laptop's 30 min belong to nobody's profile here. So today's total is
		// 45 + 20 = 65 min, shown as "1h 5m".
		device.addRecord(TABLET, now - 60000L, "100", "youtube.example", 45, false);
		device.addRecord(TABLET, now - 120000L, "3", "games.example", 20, false);
		device.addRecord(TABLET, now - 86400000L, "7", "news.example", 10, false);
		device.addRecord(LAPTOP, now - 60000L, "3", "other.example", 30, false);
		home();
		openProfile("Sam");
		tap("Insights");
		List<String> t = driver.texts();
		assertTrue(t.toString(), t.contains("Sam spent 1h 5m online today."));
		// Each category's duration is the text just after its name, so the name's index plus one
		// equals the duration's index.
		assertEquals(t.indexOf("YouTube") + 1, t.indexOf("45m"));
		assertEquals(t.indexOf("Games") + 1, t.indexOf("20m"));
		assertFalse(t.contains("News"));
		// YESTERDAY holds only the day-old record (shown as News), and WEEK covers all three.
		tap("YESTERDAY");
		assertTrue(driver.texts().toString(), driver.texts().contains("News"));
		assertFalse(driver.texts().contains("YouTube"));
		tap("WEEK");
		assertTrue(driver.texts().toString(), driver.texts().contains("YouTube"));

		tap("YouTube");
		assertEquals("PlatformOptionsActivity", screen());
		// Blocking the platform stores a categorySwitches row for "100" with state Off and returns
		// to Insights with a confirmation.
		tap("Block");
		assertEquals("InsightsActivity", screen());
		assertTrue(has(rows(sam, "categorySwitches"), "category", "100", "state", "Off"));
		assertEquals("YouTube is now not allowed for Sam.", driver.lastConfirmMessage());

		tap("Games");
		// A category's sites appear once its row is tapped open.
		tap("games.example");
		assertEquals("DomainOptionsActivity", screen());
		tap("Visit website");
		// The newest intent the app sent outside; the domain is opened over http.
		Intent web = driver.outside.get(driver.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://games.example", web.getDataString());
		tap("Block");
		assertEquals("InsightsActivity", screen());
		assertTrue(rows(sam, "customSwitches").toString(), has(rows(sam, "customSwitches"), "site", "games.example", "toggle", "Off"));
		assertTrue(driver.lastConfirmMessage(), driver.lastConfirmMessage().contains("games.example"));

		// Counted first so the check below covers only this Allow. Allowing a site that is blocked
		// deletes its switch and then adds one whose toggle is On.
		int deletes = device.requests("/api/DELETE/users/user/customSwitches/switch").size();
		tap("games.example");
		assertTrue(driver.texts().toString(), driver.texts().contains("Allow"));
		assertFalse(driver.texts().contains("Block"));
		tap("Allow");
		assertEquals(deletes + 1, device.requests("/api/DELETE/users/user/customSwitches/switch").size());
		List<Http.Request> adds = device.requests("/api/ADD/users/user/customSwitches/switch");
		assertEquals("On", adds.get(adds.size() - 1).params.get("toggle"));
		assertTrue(has(rows(sam, "customSwitches"), "site", "games.example", "toggle", "On"));
	}

	@Test
	public void historyFilteredAndVisitedLoadsMoreUntilTheEnd() {
		// Today: one visited record and one filtered record (0 min, blocked). Two days ago: six
		// visited records a minute apart. setHistoryPage(4) sets the page size to 4.
		device.addRecord(TABLET, now - 60000L, "3", "games.example", 5, false);
		device.addRecord(TABLET, now - 120000L, "6", "blocked.example", 0, true);
		long old = now - 2 * 86400000L;
		for (int i = 0; i < 6; i++) device.addRecord(TABLET, old - 60000L * i, "7", "site" + i + ".example", 1, false);
		device.setHistoryPage(4);
		home();
		openProfile("Sam");
		tap("History");
		// Headers come from the same helper the app uses, so they match whatever format it gives
		// the date.
		String today = CircleUiUtils.getDayHeaderFromTimeMs(now), oldDay = CircleUiUtils.getDayHeaderFromTimeMs(old);
		// FILTERED shows only the blocked record; VISITED then hides it.
		tap("FILTERED");
		openDay(today, "blocked.example");
		assertTrue(driver.texts().toString(), driver.texts().contains("blocked.example"));
		assertFalse(driver.texts().contains("games.example"));
		tap("VISITED");
		openDay(oldDay, "site0.example");
		List<String> t = driver.texts();
		// a page of 4: games and site0..2
		assertTrue(t.toString(), t.contains("site2.example"));
		assertFalse(t.contains("site3.example"));
		// Reaching the end loads the next page; the header tap and openDay together leave the old
		// day open, now with site5.
		scrollDown(R.id.historyrecyclerview);
		tap(oldDay);
		openDay(oldDay, "site0.example");
		assertTrue(driver.texts().toString(), driver.texts().contains("site5.example"));
		// No toast yet, because the last load still found records; the next scroll finds none and
		// shows "No more history".
		assertNull(ShadowToast.getTextOfLatestToast());
		scrollDown(R.id.historyrecyclerview);
		assertEquals("No more history", ShadowToast.getTextOfLatestToast());
	}

	/** Shows a day's sites (a reload opens the newest day by itself; a tap toggles). */
	private void openDay(String header, String site) {
		// The header is tapped only when the site isn't already visible, because tapping an open
		// day closes it.
		if (!driver.texts().contains(site)) tap(header);
	}

	/** The drawer's Devices, the one-time private-MAC note, and the list of the devices the device holds. */
	private void openDevices() {
		// Opens the drawer, then its Devices row; the tests show MacRandActivity appearing first
		// and dismiss it with OK.
		driver.click(R.id.imgNavDrawerIcon);
		driver.click(R.id.trDevices);
	}

	@Test
	public void devicesPauseRenameChangeOwnerAndRemove() {
		home();
		openDevices();
		assertEquals("MacRandActivity", screen());
		tap("OK");
		assertTrue(driver.texts().toString(), driver.texts().containsAll(java.util.Arrays.asList("tablet", "laptop")));
		tap("tablet");
		assertEquals("DeviceSettingsActivity", screen());
		assertTrue(driver.texts().contains("Owner: Sam"));

		// Pausing sets the device's mode to "Pause", and the button then offers RESUME.
		driver.click(R.id.imgDevicePauseOff);
		assertEquals("Pause", device.getDevice(TABLET).get("mode"));
		assertTrue(driver.texts().contains("RESUME"));

		tap("Rename tablet");
		((EditText) driver.top().findViewById(R.id.etRenameDevice)).setText("kids tablet");
		driver.click(R.id.btnRenameDeviceSave);
		assertEquals("kids tablet", device.getDevice(TABLET).get("displayName"));
		assertTrue(driver.texts().contains("kids tablet"));

		// The owner picker is ProfileListActivity; choosing Ann moves the tablet to Ann and
		// returns to the device's settings.
		driver.click(R.id.assignedownercontainer);
		assertEquals("ProfileListActivity", screen());
		choose("Ann");
		assertEquals(ann, device.getOwner(TABLET));
		assertTrue(driver.texts().contains("Owner: Ann"));

		// Remove device opens a confirmation whose button is btnRemoveDevice; removing the last
		// device leaves an empty list, reported by a toast.
		tap("Remove device");
		driver.click(R.id.btnRemoveDevice);
		assertNull(device.getDevice(TABLET));
		assertFalse(driver.texts().contains("kids tablet"));
		tap("laptop");
		tap("Remove device");
		driver.click(R.id.btnRemoveDevice);
		assertNull(device.getDevice(LAPTOP));
		assertEquals("No devices found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileDevicesAssignAnotherDevice() {
		home();
		openProfile("Sam");
		tap("Devices");
		assertEquals("ProfileDevicesActivity", screen());
		// The profile's device list holds only devices Sam owns, so the laptop appears only under
		// See All Devices.
		assertTrue(driver.texts().contains("tablet"));
		assertFalse(driver.texts().contains("laptop"));
		tap("See All Devices");
		tap("laptop");
		driver.click(R.id.assignedownercontainer);
		choose("Sam");
		// the laptop's maker prefix is on the OUI list: the app asks first
		assertTrue(driver.texts().toString(), driver.texts().contains("Check this device"));
		// The positive button confirms, and only then does the laptop's owner become Sam.
		driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(sam, device.getOwner(LAPTOP));
		// Back from the device's settings returns to the profile's device list.
		driver.back();
		assertEquals("ProfileDevicesActivity", screen());
	}

	@Test
	public void deviceTimerHelpAndFailure() {
		// A 3600-second timer on the tablet already at start makes its settings show RESUME.
		device.addDeviceTimer(TABLET, 3600);
		home();
		openDevices();
		tap("OK");
		driver.click(R.id.imgDevices);
		assertEquals("HelpActivity", screen());
		assertTrue(driver.texts().contains("Devices"));
		driver.back();
		tap("tablet");
		assertTrue(driver.texts().contains("RESUME"));
		// change the timer to 15 minutes
		driver.click(R.id.imgDevicePauseTimer);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// List item 1 is the choice stored as 900 seconds. The old timer is replaced, so exactly
		// one remains, and the countdown reads 14:xx or 15:xx depending on how much time passed
		// before the check.
		d.getListView().setItemChecked(1, true);
		driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		List<Map<String, Object>> timers = device.getTimers();
		assertEquals(1, timers.size());
		assertEquals("900", timers.get(0).get("duration"));
		TextView left = driver.top().findViewById(R.id.txtDevicePauseTimer);
		assertTrue(left.getText().toString(), left.isShown() && left.getText().toString().matches("1[45]:\\d\\d"));
		// resume clears the timer
		driver.click(R.id.imgDevicePauseOn);
		assertTrue(device.getTimers().isEmpty());
		assertEquals("Filter", device.getDevice(TABLET).get("mode"));
		assertTrue(driver.texts().contains("PAUSE"));

		// DeviceHost refuses device updates from here on, so pausing fails: a toast, mode still
		// Filter, and the button still offers PAUSE.
		device.setRefusing("UPDATE/devices");
		driver.click(R.id.imgDevicePauseOff);
		assertEquals("Can't connect to Circle", ShadowToast.getTextOfLatestToast());
		assertEquals("Filter", device.getDevice(TABLET).get("mode"));
		assertTrue(driver.texts().contains("PAUSE"));

		// The help icon on device settings opens HelpActivity for this screen.
		driver.click(R.id.imgHelp);
		assertEquals("HelpActivity", screen());
		assertTrue(driver.texts().contains("Device settings"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void insightsAskBeforeTimeLimitsAndReportFailures() {
		// Two records give Insights a YouTube row and a Games row.
		device.addRecord(TABLET, now - 60000L, "100", "youtube.example", 45, false);
		device.addRecord(TABLET, now - 120000L, "3", "games.example", 20, false);
		home();
		openProfile("Sam");
		tap("Insights");
		tap("YouTube");
		// Time limits are off for Sam, so the app asks first; accepting sets the profile's
		// timeLimits toggle On and opens SetTimeLimitActivity. Two backs pass through
		// PlatformOptionsActivity to Insights.
		tap("Set a time limit");
		assertTrue(driver.texts().toString(), driver.texts().contains("Turn on time limits?"));
		driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("On", ((Map<String, Object>) device.getUser(sam).get("toggles")).get("timeLimits"));
		assertEquals("SetTimeLimitActivity", screen());
		driver.back();
		driver.back();
		assertEquals("InsightsActivity", screen());

		// With category adds refused, Block stays on PlatformOptionsActivity, stores no switch and
		// shows no confirmation.
		device.setRefusing("ADD/users/user/categorySwitches");
		tap("YouTube");
		tap("Block");
		assertEquals("PlatformOptionsActivity", screen());
		assertTrue(rows(sam, "categorySwitches").isEmpty());
		assertNull(driver.lastConfirmMessage());
		driver.back();

		// With site adds refused, Block still returns to Insights, but with a toast and no switch
		// stored.
		device.setRefusing("ADD/users/user/customSwitches");
		tap("Games");
		tap("games.example");
		tap("Block");
		assertEquals("InsightsActivity", screen());
		assertEquals("Can't connect to Circle", ShadowToast.getTextOfLatestToast());
		assertTrue(rows(sam, "customSwitches").isEmpty());
	}

	@Test
	public void assignDevicesToANewProfile() {
		home();
		driver.click(R.id.imgNavDrawerIcon);
		driver.click(R.id.trAddProfile);
		EditText name = driver.top().findViewById(R.id.etAddProfileName);
		name.setText("Max");
		// The keyboard's Done action submits the name, the same as a Done button would; settle
		// lets the next screen open.
		name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		driver.settle();
		driver.click(R.id.filterlevelnone);
		driver.click(R.id.txtDone);
		driver.click(R.id.txtDone);
		assertEquals("AssignDevicesActivity", screen());
		// Refuses adding a device to a profile, so the first Done fails after the confirmation and
		// stays on AssignDevicesActivity.
		device.setRefusing("ADD/users/user/relatedDevices");
		checkRow("laptop");
		driver.click(R.id.txtDone);
		// the laptop's maker prefix is on the OUI list: the app asks first
		assertTrue(driver.texts().toString(), driver.texts().contains("Check this device"));
		driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Could not update the profile", ShadowToast.getTextOfLatestToast());
		assertEquals("AssignDevicesActivity", screen());
		// The laptop's owner is still "1", not the new profile.
		assertEquals("1", device.getOwner(LAPTOP));

		// Clearing the refusal lets the second Done, confirmed again, give the laptop to Max and
		// go home.
		device.setRefusing(null);
		driver.click(R.id.txtDone);
		driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("HomeActivity", screen());
		assertEquals("Max", device.getUser(device.getOwner(LAPTOP)).get("name"));
	}
}
