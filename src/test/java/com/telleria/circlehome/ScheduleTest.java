/*
 * Tests a profile's schedule screens end to end: time limits and weekend days, bedtime, off times
 * and rewards, each checked both on screen and in the user record held by the device host. setUp
 * marks the device's subscription paid and adds a user "Kid" whose pid is kept in kid; most tests
 * then call openProfile, which sets the device up, launches the app and opens that profile. seed
 * and seedOffTimes write schedules over HTTP straight to the device host's port before set-up, so
 * a test can begin from existing data. row, pick, time, menu and name work the widgets as a user
 * would, while entry, deviceList, userWrites and ext read back what the device stored or received.
 */
package com.telleria.circlehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import com.telleria.circlehome.hosts.DeviceHost;
import com.telleria.circlehome.hosts.Http;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.ui.*;

/**
 * Time limits, bedtime, off times and rewards, from a profile's screen (premium UX on a
 * hardware device with firmware 2.1), against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
	private AppDriver driver;
	private DeviceHost device;
	private Context ctx;
	/**
	 * Pid returned by addUser, used both in seeded requests and to look the user up on the device.
	 */
	private String kid;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		device = driver.hosts.device;
		ctx = RuntimeEnvironment.getApplication();
		// A paid subscription; openProfile asserts that the app then runs with the premium UX
		// type.
		device.setSubscriptionPaid(true);
		kid = device.addUser("Kid", "Kid");
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	/** Sets the device up, starts the app from its launcher and taps the profile's avatar at home. */
	private Activity openProfile(String name) {
		driver.setUpDevice();
		assertTrue(driver.launch(DetectCircleActivity.class) instanceof HomeActivity);
		assertEquals("premium", CacheDatabase.getValue(ctx, "uxType"));
		ArrayList<View> found = new ArrayList<>();
		// The avatar carries the profile name as its content description, not as visible text.
		driver.top().getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		Activity a = driver.click(found.get(0));
		assertTrue(a instanceof ProfileActivity);
		return a;
	}

	/** Gives a profile schedules on the device before set-up (no token needed yet). */
	private void seed(String path, String... kv) throws Exception {
		StringBuilder q = new StringBuilder();
		// kv holds key/value pairs and must have an even length. Each pair is added with a leading
		// '&', which substring(1) later drops; values are URL-encoded, so ("a","1","b","x y")
		// gives "a=1&b=x+y".
		for (int i = 0; i < kv.length; i += 2) q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + driver.hosts.devicePort + path + "?" + q.substring(1)).openConnection();
		try (InputStream in = c.getInputStream()) {
			// The seed counts as successful only when the reply body contains "success".
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("success"));
		}
	}

	private void seedOffTimes(String pid, String names, String types, String starts, String ends, String days) throws Exception {
		seed("/api/ADD/users/user/flexOffTimes/offTime", "user.pid", pid, "name", names, "type", types, "start", starts,
				"end", ends, "days", days, "id", names.replaceAll("[^,]+", "N"), "toggle", "On", "clear", "true");
	}

	/** The child of a list (or its descendant with id inner) whose texts include text. */
	private View row(int listId, String text, int inner) {
		ViewGroup list = driver.top().findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> t = new ArrayList<>();
			collect(list.getChildAt(i), t);
			// With inner set to 0 the whole row is returned; otherwise its descendant with that
			// id, which may be null. If no row matches, the error lists the visible texts.
			if (t.contains(text)) return inner == 0 ? list.getChildAt(i) : list.getChildAt(i).findViewById(inner);
		}
		throw new AssertionError("no row " + text + " in " + driver.texts());
	}

	private static void collect(View v, List<String> out) {
		// Texts are trimmed so that padded labels still compare equal.
		if (v instanceof TextView) out.add(((TextView) v).getText().toString().trim());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Sets a picker's value as a user's scroll ends: through its own setter that tells the listener. */
	private void pick(int pickerId, int value) throws Exception {
		NumberPicker np = driver.top().findViewById(pickerId);
		// NumberPicker's public setValue does not notify the value-change listener, so the private
		// setter is called with its notify argument set to true.
		Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		m.setAccessible(true);
		m.invoke(np, value, true);
		// Settling lets the listener's work run before the next step.
		driver.settle();
	}

	/** Turns a time picker (minutes in quarter-hour steps: 0..3). */
	private void time(int id, int hour, int quarter) {
		TimePicker tp = driver.top().findViewById(id);
		tp.setHour(hour);
		// A quarter index gives minutes on the quarter-hour picker: (21, 2) is shown as "9:30 PM"
		// and saved as "21:30".
		tp.setMinute(quarter);
	}

	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when no dialog exists or the latest one is closed, so assertNull(dialog())
		// means no prompt is up.
		return d != null && d.isShowing() ? d : null;
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> deviceList(String name) {
		// The named list in the device's record of kid, cast unchecked to a list of field maps.
		return (List<Map<String, Object>>) device.getUser(kid).get(name);
	}

	/** The device's entry of a list whose field has the value, or null. */
	private Map<String, Object> entry(List<Map<String, Object>> l, String field, String value) {
		// Returns the first match; comparing with value.equals also handles entries that lack the
		// field.
		for (Map<String, Object> m : l) if (value.equals(m.get(field))) return m;
		return null;
	}

	/**
	 * Request paths whose counts tell whether a save reached the device.
	 */
	private static final String LIMIT = "/api/ADD/users/user/timeLimits/limit", OFF = "/api/ADD/users/user/flexOffTimes/offTime";

	@Test
	public void timeLimitAndWeekendDays() throws Exception {
		openProfile("Kid");
		assertTrue(driver.click(R.id.tblRowTimeLimits) instanceof TimeLimitsActivity);
		assertTrue(driver.click(row(R.id.timelimitslistcontainer, "Games", 0)) instanceof SetTimeLimitActivity);
		ArrayList<View> tab = new ArrayList<>();
		driver.top().findViewById(R.id.tabTimeLimitDaysSwitch).findViewsWithText(tab, ctx.getString(R.string.weekdays), View.FIND_VIEWS_WITH_TEXT);
		// The weekdays label sits inside its tab, so the click goes to the label's parent.
		driver.click((View) tab.get(0).getParent());
		// Picker index 2 is saved on the device as "30" minutes for the category-3 entry created
		// from the Games row.
		pick(R.id.npTimeLimit, 2);
		driver.click(R.id.btnSetTimeLimit);
		Activity a = driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a instanceof TimeLimitsActivity);
		Map<String, Object> limit = entry(deviceList("timeLimits"), "category", "3");
		assertEquals("30", limit.get("minutes"));
		assertEquals("weekdays", limit.get("days"));
		assertEquals("On", ((Map<?, ?>) device.getUser(kid).get("toggles")).get("timeLimits"));
		List<String> t = new ArrayList<>();
		collect(row(R.id.timelimitslistcontainer, "Games", 0), t);
		assertTrue(t.toString(), t.contains("30 minutes"));

		assertTrue(driver.click(R.id.weekenddayscontainer) instanceof SetWeekendDaysActivity);
		driver.click(R.id.txtFri);
		assertTrue(driver.click(R.id.txtDone) instanceof TimeLimitsActivity);
		// Tapping Fri adds day 5 to the weekend, so the device's weekend string becomes "056".
		assertEquals("056", device.getUser(kid).get("weekend"));
	}

	@Test
	public void timeLimitSaveWaitsForAValueAsksFirstAndKeepsTheValueOnFailure() throws Exception {
		openProfile("Kid");
		driver.click(R.id.tblRowTimeLimits);
		driver.click(row(R.id.timelimitslistcontainer, "Games", 0));
		int before = device.requests(LIMIT).size();
		// With no value picked, saving sends nothing and shows no dialog.
		driver.click(R.id.btnSetTimeLimit);
		assertNull(dialog());

		pick(R.id.npTimeLimit, 4);
		driver.click(R.id.btnSetTimeLimit);
		// The confirmation text is the resource with its user placeholder replaced by the profile
		// name.
		assertTrue(driver.texts().contains(ctx.getString(R.string.enabletimelimits_msg)
				.replace(ctx.getString(R.string.textreplace_user), "Kid")));
		// Declining stays on the screen and sends no request.
		assertTrue(driver.dialogButton(DialogInterface.BUTTON_NEGATIVE) instanceof SetTimeLimitActivity);
		assertEquals(before, device.requests(LIMIT).size());

		// The next limit request fails: it is counted as received, but no entry is stored, a
		// can't-connect toast appears and the screen stays.
		device.failOnce("ADD/users/user/timeLimits/limit");
		driver.click(R.id.btnSetTimeLimit);
		Activity a = driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a instanceof SetTimeLimitActivity);
		assertEquals(ctx.getString(R.string.cantconnecttocircle), toast());
		assertEquals(before + 1, device.requests(LIMIT).size());
		assertNull(entry(deviceList("timeLimits"), "category", "3"));
		// A retry sends the value still picked.
		driver.click(R.id.btnSetTimeLimit);
		assertNotNull(entry(deviceList("timeLimits"), "category", "3"));
	}

	@Test
	public void bedtime() throws Exception {
		openProfile("Kid");
		assertTrue(driver.click(R.id.tblRowBedTime) instanceof BedTimeSummaryActivity);
		assertTrue(driver.click(R.id.switchBedTime) instanceof BedTimeDetailsActivity);
		time(R.id.tpBedTime, 21, 2);
		time(R.id.tpAwake, 7, 0);
		assertTrue(driver.click(R.id.txtDone) instanceof BedTimeSummaryActivity);
		// The summary and the profile screen both show the 12-hour form of 21:30.
		assertTrue(driver.texts().contains("9:30 PM"));
		assertTrue(driver.click(R.id.txtDone) instanceof ProfileActivity);
		assertEquals("9:30 PM", ((TextView) driver.top().findViewById(R.id.txtBedTimeMsg)).getText().toString());
		Map<String, Object> bt = entry(deviceList("flexOffTimes"), "type", "bedtime_weekday");
		assertEquals("21:30", bt.get("start"));
		assertEquals("07:00", bt.get("end"));
		// A new weekday bedtime covers all seven days unless days are removed.
		assertEquals("0123456", bt.get("days"));
	}

	@Test
	public void bedtimeNeedsADayAndTakesDaysFromTheOtherSchedule() throws Exception {
		openProfile("Kid");
		driver.click(R.id.tblRowBedTime);
		driver.click(R.id.switchBedTime);
		int[] days = {R.id.txtSun, R.id.txtMon, R.id.txtTue, R.id.txtWed, R.id.txtThu, R.id.txtFri, R.id.txtSat};
		// Each tap toggles one day, so one pass over all seven clears them and Done is refused
		// with a toast; a second pass turns them back on.
		for (int d : days) driver.click(d);
		assertTrue(driver.click(R.id.txtDone) instanceof BedTimeDetailsActivity);
		assertEquals(ctx.getString(R.string.bedtimenodaysmessage), toast());
		for (int d : days) driver.click(d);
		assertTrue(driver.click(R.id.txtDone) instanceof BedTimeSummaryActivity);

		// The weekend schedule gets its days; the weekday one gives them up.
		driver.click(R.id.switchBedTimeWeekend);
		assertTrue(driver.click(R.id.daysofweekcontainerweekend) instanceof BedTimeDetailsActivity);
		// Picking Thursday on the weekend schedule leaves "456" for the weekend and "0123" for the
		// weekday bedtime, as the assertions below check.
		driver.click(R.id.txtThu);
		time(R.id.tpBedTime, 22, 0);
		driver.click(R.id.txtDone);
		assertTrue(driver.click(R.id.txtDone) instanceof ProfileActivity);
		assertEquals("0123", entry(deviceList("flexOffTimes"), "type", "bedtime_weekday").get("days"));
		Map<String, Object> we = entry(deviceList("flexOffTimes"), "type", "bedtime_weekend");
		assertEquals("456", we.get("days"));
		assertEquals("22:00", we.get("start"));
	}

	@Test
	public void bedtimeOffAsksBeforeDroppingTonightsReward() throws Exception {
		// Two bedtime entries and, attached to the weekday one, an extension with startMinutes 30
		// dated 0, so today has a reward that depends on bedtime.
		seedOffTimes(kid, "BedTime,BedTime", "bedtime_weekday,bedtime_weekend", "21:00,21:00", "07:00,07:00", "0123456,N");
		String id = (String) entry(deviceList("flexOffTimes"), "type", "bedtime_weekday").get("id");
		seed("/api/ADD/users/user/extensions/offTimes/extension", "user.pid", kid, "offTimeId", id, "startMinutes", "30",
				"endMinutes", "0", "date", "0");
		openProfile("Kid");
		driver.click(R.id.tblRowBedTime);
		driver.click(R.id.switchBedTime);
		// Turning bedtime off while that reward exists routes through a confirmation screen;
		// confirming keeps the days with an "N" prefix and empties the off-time extensions.
		assertTrue(driver.click(R.id.txtDone) instanceof ConfirmRewardsAffectedActivity);
		assertTrue(driver.dialogButton(DialogInterface.BUTTON_POSITIVE) instanceof ProfileActivity);
		assertEquals("N0123456", entry(deviceList("flexOffTimes"), "type", "bedtime_weekday").get("days"));
		assertEquals("[]", ext(0).toString());
	}

	/** Opens a row's menu (its "more" button) and picks an item, as a tap on it would. */
	private Activity menu(String rowText, int itemId) {
		driver.click(row(R.id.rvOffTimeSummaryList, rowText, R.id.imgOffTimeItemEnabledMore));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the listener registered on the latest popup with the chosen item, the same path a
		// tap on that item would take, then returns the settled top activity.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		return driver.settle();
	}

	private void name(String n) {
		((EditText) driver.top().findViewById(R.id.etOffTimeName)).setText(n);
	}

	@Test
	public void offTimesCreateEditCloneDelete() throws Exception {
		String sib = device.addUser("Sib", "Kid");
		seedOffTimes(sib, "Dinner", "offtime", "18:00", "19:00", "0123456");
		openProfile("Kid");
		assertTrue(driver.click(R.id.tblRowOffTime) instanceof OffTimeSummaryActivity);
		assertTrue(driver.click(R.id.imgFABOffTimeSummary) instanceof OffTimeDetailsActivity);
		name("Homework");
		time(R.id.tpOffTimeStart, 16, 0);
		// (17, 2) ends the off time at "17:30", as the final assertions check.
		time(R.id.tpOffTimeEnd, 17, 2);
		assertTrue(driver.click(R.id.btnOffTimeSave) instanceof OffTimeSummaryActivity);
		assertTrue(driver.texts().contains("Homework"));

		assertTrue(menu("Homework", R.id.action_edit) instanceof OffTimeDetailsActivity);
		name("Study");
		driver.click(R.id.btnOffTimeSave);
		assertTrue(driver.texts().contains("Study"));
		assertFalse(driver.texts().contains("Homework"));
		// The row's switch turns the off time off, and on again.
		driver.click(row(R.id.rvOffTimeSummaryList, "Study", R.id.switchOffTimeItemEnabled));
		driver.click(row(R.id.rvOffTimeSummaryList, "Study", R.id.switchOffTimeItemDisabled));
		assertNotNull(row(R.id.rvOffTimeSummaryList, "Study", R.id.imgOffTimeItemEnabledMore));

		// Sib's off time is offered to copy; the copy opens filled in.
		assertTrue(driver.click(row(R.id.rvOffTimeSummaryList, "Dinner", R.id.txtOffTimeItemCloneCreate)) instanceof OffTimeDetailsActivity);
		assertEquals("Dinner", ((EditText) driver.top().findViewById(R.id.etOffTimeName)).getText().toString());
		driver.click(R.id.btnOffTimeSave);
		assertNotNull(row(R.id.rvOffTimeSummaryList, "Dinner", R.id.imgOffTimeItemEnabledMore));

		menu("Dinner", R.id.action_delete);
		// After the delete, Done leaves exactly one plain off time on the device, the edited
		// "Study".
		assertTrue(driver.click(R.id.txtDone) instanceof ProfileActivity);
		List<Map<String, Object>> offTimes = new ArrayList<>();
		for (Map<String, Object> m : deviceList("flexOffTimes")) if ("offtime".equals(m.get("type"))) offTimes.add(m);
		assertEquals(1, offTimes.size());
		assertEquals("Study", offTimes.get(0).get("name"));
		assertEquals("16:00", offTimes.get(0).get("start"));
		assertEquals("17:30", offTimes.get(0).get("end"));
		assertEquals("0123456", offTimes.get(0).get("days"));
	}

	@Test
	public void offTimeChecksInOrder() throws Exception {
		seedOffTimes(kid, "BedTime,BedTime,Dinner", "bedtime_weekday,bedtime_weekend,offtime", "21:00,21:00,18:00",
				"07:00,07:00,19:00", "0123456,N,0123456");
		openProfile("Kid");
		driver.click(R.id.tblRowOffTime);
		driver.click(R.id.imgFABOffTimeSummary);
		int before = device.requests(OFF).size();
		// Each step holds a name, a start hour, an end hour and the toast expected. The order
		// matters: every step passes the earlier checks and fails exactly one, for example " din
		// ner" counts as taken by the seeded "Dinner".
		Object[][] steps = {
				{"Piano", 17, 16, R.string.toast_offtimeentervalidtimes},
				{" ", 16, 17, R.string.toast_entervalidofftimename},
				{"din ner", 16, 17, R.string.toast_offtimenametaken},
				{"Piano", 16, 17, R.string.toast_offtimeselectoneday}};
		int[] days = {R.id.txtSun, R.id.txtMon, R.id.txtTue, R.id.txtWed, R.id.txtThu, R.id.txtFri, R.id.txtSat};
		for (Object[] step : steps) {
			name((String) step[0]);
			time(R.id.tpOffTimeStart, (Integer) step[1], 0);
			time(R.id.tpOffTimeEnd, (Integer) step[2], 0);
			// For the last step every day is tapped off, so the only remaining error is the
			// missing day.
			if ((Integer) step[3] == R.string.toast_offtimeselectoneday) for (int d : days) driver.click(d);
			assertTrue(driver.click(R.id.btnOffTimeSave) instanceof OffTimeDetailsActivity);
			assertEquals(ctx.getString((Integer) step[3]), toast());
		}
		// Monday only, 20:00 to 22:00, overlaps the seeded 21:00 weekday bedtime, so a warning
		// naming that bedtime appears; accepting it still sends nothing until Done.
		driver.click(R.id.txtMon);
		time(R.id.tpOffTimeStart, 20, 0);
		time(R.id.tpOffTimeEnd, 22, 0);
		driver.click(R.id.btnOffTimeSave);
		assertTrue(driver.texts().contains(ctx.getString(R.string.offtimename_weekdaybedtime)));
		assertTrue(driver.dialogButton(DialogInterface.BUTTON_POSITIVE) instanceof OffTimeSummaryActivity);
		assertEquals(before, device.requests(OFF).size());
		driver.click(R.id.txtDone);
		Map<String, Object> piano = entry(deviceList("flexOffTimes"), "name", "Piano");
		assertEquals("20:00", piano.get("start"));
		assertEquals("1", piano.get("days"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void rewardsGivenListedAndCancelled() throws Exception {
		// A 60-minute weekday limit for category 3, which gives the reward screen a Games row to
		// extend.
		seed(LIMIT, "user.pid", kid, "category", "3", "limit", "60", "days", "weekdays", "toggle", "On", "weekend", "");
		seedOffTimes(kid, "BedTime,BedTime,Dinner", "bedtime_weekday,bedtime_weekend,offtime", "21:00,21:00,18:00",
				"07:00,07:00,19:00", "0123456,N,0123456");
		openProfile("Kid");
		assertTrue(driver.click(R.id.imgProfileReward) instanceof RewardCreateActivity);
		assertTrue(driver.click(R.id.rewardtypeextendtimelimitcontainer) instanceof RewardExtendTimeLimitActivity);
		driver.click(row(R.id.rvRewardExtendTimeLimit, "Games", 0));
		pick(R.id.npTimeLimit, 2);
		assertTrue(driver.click(R.id.btnRewardExtendTimeLimitSend) instanceof ProfileActivity);
		Map<String, Object> ext = (Map<String, Object>) device.getUser(kid).get("extensions");
		// Picker index 2 again turns into a 30-minute extension for category 3, dated 0.
		assertEquals("[{category=3, minutes=30, date=0}]", ext.get("limits").toString());

		driver.click(R.id.imgProfileReward);
		assertTrue(driver.click(R.id.rewardtypedisableofftimecontainer) instanceof RewardDisableOffTimeActivity);
		driver.click(row(R.id.rvRewardDisableOffTime, "Dinner", 0));
		assertTrue(driver.click(R.id.btnRewardDisableOffTimeSend) instanceof ProfileActivity);
		String dinnerId = (String) entry(deviceList("flexOffTimes"), "name", "Dinner").get("id");
		// The off-time reward refers to Dinner by the id the device gave it.
		assertEquals(dinnerId, ((List<Map<String, Object>>) ext(0)).get(0).get("offTimeId"));

		driver.click(R.id.imgProfileReward);
		assertTrue(driver.click(R.id.rewardtypelatebedtimecontainer) instanceof RewardLateBedTimeActivity);
		pick(R.id.npRewardLateBedTime, 2);
		assertTrue(driver.click(R.id.btnRewardLateBedTimeSend) instanceof ProfileActivity);
		assertEquals(2, ((List<?>) ext(0)).size());
		// Late-bedtime index 2 moves the seeded 21:00 bedtime to 9:30 PM on the profile screen and
		// adds a second off-time extension.
		assertEquals("9:30 PM", ((TextView) driver.top().findViewById(R.id.txtBedTimeMsg)).getText().toString());

		assertTrue(driver.click(R.id.tblRowReward) instanceof RewardSummaryActivity);
		assertTrue(driver.texts().containsAll(java.util.Arrays.asList("Games", "Dinner", "9:30 PM")));
		// A long click starts multi-select with the Games reward chosen; deleting it empties the
		// limit extensions, leaves both off-time ones, and the rewards message counts 2.
		row(R.id.rewardsummaryrecyclerview, "Games", R.id.itemtimelimitplatformcontainer).performLongClick();
		driver.settle();
		driver.click(R.id.txtDeleteRewardMultiSelect);
		assertTrue(driver.click(R.id.txtDone) instanceof ProfileActivity);
		assertEquals("[]", ((Map<String, Object>) device.getUser(kid).get("extensions")).get("limits").toString());
		assertEquals(2, ((List<?>) ext(0)).size());
		assertEquals(ctx.getString(R.string.rewardstoday).replace(ctx.getString(R.string.rewardstoday_replace), "2"),
				((TextView) driver.top().findViewById(R.id.txtRewardMsg)).getText().toString());
	}

	/** The reward-sent screen leaves once for a tap's events, and not at all once the user has left it. */
	@Test
	public void rewardSentLeavesOnce() throws Exception {
		Intent intent = new Intent(ctx, RewardSentActivity.class).putExtra("com.telleria.circlehome.EXTRA_REWARDSSENT", 1);
		// This screen is paused and stopped before its timer fires; after a real 3.5-second wait
		// and an idle main looper, no profile screen has started.
		Robolectric.buildActivity(RewardSentActivity.class, intent).setup().pause().stop();
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, profileStarts());
		Activity sent = Robolectric.buildActivity(RewardSentActivity.class, intent).setup().get();
		// A down and an up event on a fresh instance start the profile screen exactly once.
		sent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		sent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(1, profileStarts());
	}

	private int profileStarts() {
		int n = 0;
		// Taking each queued start removes it, so every call counts only the starts since the
		// previous one.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (i.getComponent().getClassName().equals(ProfileActivity.class.getName())) n++;
		return n;
	}

	/** Opening a profile writes nothing, so today's reward stays; a rename is then sent and keeps it. */
	@Test
	@SuppressWarnings("unchecked")
	public void openingProfileWritesNothingThenRenameKeepsReward() throws Exception {
		seed(LIMIT, "user.pid", kid, "category", "3", "limit", "60", "days", "weekdays", "toggle", "On", "weekend", "");
		seed("/api/ADD/users/user/extensions/limits/extension", "user.pid", kid, "category", "3", "minutes", "30", "date", "0");
		// Request count before the app runs; userWrites reads from this point.
		int before = device.requests().size();
		openProfile("Kid");
		assertEquals("[]", userWrites(before).toString());
		assertEquals("[{category=3, minutes=30, date=0}]", ((Map<String, Object>) device.getUser(kid).get("extensions")).get("limits").toString());
		assertTrue(driver.click(R.id.txtEdit) instanceof EditProfileActivity);
		((EditText) driver.top().findViewById(R.id.etEditProfileName)).setText("Kiddo");
		// Going back with the changed name brings up a save prompt, which is accepted.
		driver.back();
		assertTrue(driver.dialogButton(DialogInterface.BUTTON_POSITIVE) instanceof ProfileActivity);
		// a change syncs the whole profile (CircleProfile.syncProfileWithCircle), the name with it; today's reward stays
		assertTrue(userWrites(before).contains("/api/UPDATE/users/user/name"));
		assertEquals("Kiddo", device.getUser(kid).get("name"));
		assertEquals("[{category=3, minutes=30, date=0}]", ((Map<String, Object>) device.getUser(kid).get("extensions")).get("limits").toString());
	}

	/** The paths of the profile changes the device received since request number from. */
	private List<String> userWrites(int from) {
		List<String> out = new ArrayList<>();
		// Keeps paths under /users/ but drops queries and logs, leaving only writes to profiles.
		for (Http.Request r : device.requests().subList(from, device.requests().size()))
			if (r.path.contains("/users/") && !r.path.startsWith("/api/QUERY") && !r.path.startsWith("/api/LOGS")) out.add(r.path);
		return out;
	}

	@SuppressWarnings("unchecked")
	private Object ext(int unused) {
		return ((Map<String, Object>) device.getUser(kid).get("extensions")).get("offTimes");
	}
}
