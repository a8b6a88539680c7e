/*
 * Runs end to end under Robolectric, through AppDriver and its DeviceHost: the chores, assistant
 * and automation connection screens, the Go account and device-scan flow, and the debug and
 * test-option screens. Each test gets a new driver in setUp, and tearDown stops it. Small helpers
 * read the latest toast, the visible tutorial action button and the URL a web view last loaded.
 * One helper fires web-view page callbacks by hand, so redirects the app waits for happen without
 * a network. Assertions compare what the screens show with what the device host recorded.
 */
package com.telleria.circlehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.telleria.circlehome.hosts.DeviceHost;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.ui.*;
import com.telleria.circlehome.ui.router.OBFeatureListActivity;

/** Screens from other versions (connections, Go screens, debug and test tools). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class OtherVersionsTest {
	/**
	 * Service id used to connect, disconnect and list connected pids on the device for the chores
	 * connection; the tests treat it as an opaque key.
	 */
	private static final String CHORES = "CHMON24052";
	/**
	 * Built fresh in every setUp; device is the driver's device host, kept as a shortcut for
	 * seeding and reading device state.
	 */
	private AppDriver driver;
	private DeviceHost device;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		device = driver.hosts.device;
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, even when an assertion failed, so each driver is
		// stopped.
		driver.stop();
	}

	/**
	 * Expected texts come from the app's own resources, so the checks follow the strings the
	 * screens use.
	 */
	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Returns null when no toast has been shown, so an assertEquals against an expected string
	 * fails with a message instead of a NullPointerException.
	 */
	private static String toast() {
		CharSequence t = ShadowToast.getTextOfLatestToast();
		return t == null ? null : t.toString();
	}

	/** A set-up device with one profile (level ageCategory), opened as the current profile. */
	private String profile(String ageCategory) {
		// addUser returns the new pid. The cached profile is looked up only after setUpDevice, and
		// made the editable instance, so screens opened next treat it as the current profile.
		String pid = device.addUser("Sam", ageCategory);
		driver.setUpDevice();
		CircleProfile.setEditableInstance(CacheMediator.getInstance().getCachedProfile(pid), RuntimeEnvironment.getApplication());
		return pid;
	}

	private String actionButton() {
		// Returns the button text only while it is visible; a hidden or gone button gives null,
		// which is how a screen without a connect option is detected.
		TextView b = driver.top().findViewById(R.id.btnTutorialAction);
		return b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
	}

	// ---- connections ----

	@Test
	public void connectsAndDisconnectsChores() {
		// The pid is kept because the connect URL must end with this profile's name and pid.
		String pid = profile("Kid");
		driver.launch(ConnectionsActivity.class);
		assertTrue(driver.click(R.id.tblRowChores) instanceof ChoresTutorialActivity);
		assertTrue(driver.click(R.id.openmothershpcontainer) instanceof ChoresActivity);
		assertEquals(str(R.string.connect_caps), actionButton());

		driver.click(R.id.btnTutorialAction);
		assertTrue(driver.texts().contains(str(R.string.choremonster_connect_title_first_time)));
		// Confirming the first-time dialog opens the chores web view; the token the app stored
		// under choresToken must appear in the URL it loads.
		Activity web = driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(String.valueOf(web), web instanceof ChoresWebViewActivity);
		String token = CacheDatabase.getValue(web, "choresToken");
		assertNotNull(token);
		// The URL carries the circle id, the stored token and the profile. The circle id is the
		// part before the first dash of the device's first token, so a token "abc-123" gives
		// circle_id=abc. The profile appears as name%3Apid, where %3A is an encoded colon.
		String url = web.getIntent().getStringExtra("com.telleria.circlehome.EXTRA_CONNECTIONURL");
		assertTrue(url, url.startsWith("https://www.choremonster.com/circle?circle_id="
				+ device.getTokens().iterator().next().split("-")[0] + "&circle_token=" + token));
		assertTrue(url, url.endsWith("&circle_profiles=Sam%3A" + pid));

		// The site links the profile, then shows its success page; the screen closes after a moment.
		device.connectService(CHORES, pid);
		// Firing the page callbacks on the success URL lets the web view close itself, leaving the
		// chores screen on top with the button now offering to disconnect.
		finishPage(web, "https://www.choremonster.com/circle/success");
		assertTrue(driver.top() instanceof ChoresActivity);
		assertEquals(str(R.string.disconnect_caps), actionButton());

		// Disconnecting asks first; after confirming, the device lists no connected pid for the
		// service and the button offers to connect again.
		driver.click(R.id.btnTutorialAction);
		assertTrue(driver.texts().contains(str(R.string.areyousure)));
		driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(device.getConnectedPids(CHORES).isEmpty());
		assertEquals(str(R.string.connect_caps), actionButton());
	}

	/**
	 * Calls the web view client's start and finish callbacks directly, in that order and with the
	 * given URL, because a Robolectric WebView loads no page of its own. The driver then settles
	 * so the resulting screen change can be seen.
	 */
	private void finishPage(Activity web, String url) {
		WebView view = web.findViewById(R.id.wvConnection);
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		driver.settle();
	}

	/**
	 * Fails unless the activity is a connection web view, then returns the URL it last asked its
	 * WebView to load.
	 */
	private static String shownUrl(Activity web) {
		assertTrue(String.valueOf(web), web instanceof ConnectionWebViewActivity);
		return shadowOf((WebView) web.findViewById(R.id.wvConnection)).getLastLoadedUrl();
	}

	@Test
	public void choresChecksLevelErrorPageAndOtherConnections() {
		// The error page leaves the web view open.
		profile("Kid");
		driver.launch(ConnectionsActivity.class);
		driver.click(R.id.tblRowChores);
		driver.click(R.id.openmothershpcontainer);
		driver.click(R.id.btnTutorialAction);
		Activity web = driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		finishPage(web, "https://www.choremonster.com/circle/error");
		assertSame(web, driver.top());
		// Three backs leave the web view, the chores screen and its tutorial, in that order,
		// returning to the connections list.
		driver.back();
		driver.back();
		driver.back();
		// The voice assistant and automation screens open their services' pages in a web view.
		assertTrue(driver.click(R.id.tblRowAssistant) instanceof AssistantActivity);
		// The action button opens a web view whose loaded URL must equal the resource string
		// exactly.
		assertEquals(str(R.string.uri_assistant_manage), shownUrl(driver.click(R.id.btnTutorialAction)));
		driver.back();
		driver.back();
		assertTrue(driver.click(R.id.tblRowAutomation) instanceof AutomationActivity);
		assertEquals(str(R.string.uri_automation_manage), shownUrl(driver.click(R.id.btnTutorialAction)));
		driver.back();
		assertTrue(driver.back() instanceof ConnectionsActivity);

		// The cloud refuses a Circle it gave no token: the state can't be read; the chores token
		// already held still opens the site.
		device.factoryReset();
		// The failed read shows only as the check-internet toast; the chores screen still opens
		// and its button still works.
		driver.launch(ChoresActivity.class);
		assertEquals(str(R.string.checkinternetconnection), toast());
		driver.click(R.id.btnTutorialAction);
		assertTrue(driver.dialogButton(DialogInterface.BUTTON_POSITIVE) instanceof ChoresWebViewActivity);
		driver.back();
		driver.back();

		// A profile at level None gets no connect button.
		CircleProfile.setEditableInstance(CacheMediator.getInstance().getCachedProfile("0"), RuntimeEnvironment.getApplication());
		// The level None profile is current here, so the button is not visible and actionButton
		// gives null.
		driver.launch(ChoresActivity.class);
		assertNull(actionButton());
	}

	// ---- the Go screens ----

	private String lastSmsCode(String phone) {
		// Takes the most recent SMS the device sent, which must read "phone:body", and returns the
		// body after the colon; the offset is the phone length plus one for the colon.
		List<String> sms = device.getSmsSent();
		String last = sms.get(sms.size() - 1);
		assertTrue(last, last.startsWith(phone + ":"));
		return last.substring(phone.length() + 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void goAccountPasscodeSubscribeAndScan() {
		// The device is set up, but no Go account exists yet.
		driver.setUpDevice();
		driver.launch(GoCrossroadsActivity.class);
		assertTrue(driver.click(R.id.btnNewAccount) instanceof GoSetupAccountActivity);
		driver.type(R.id.etName, "Alex");
		driver.type(R.id.etEmail, "alex@home.example");
		assertTrue(driver.click(R.id.btnNewAccount) instanceof GoSetupPhoneActivity);
		// Typed with a space; the account is then found under the number without it, so the app
		// strips the space before storing.
		driver.type(R.id.etPhoneNumber, "+1 5555550123");
		Activity passcode = driver.click(R.id.btnSendCode);
		assertTrue(String.valueOf(passcode), passcode instanceof GoPasscodeActivity);
		assertEquals("Alex", device.getGoAccount("+15555550123").get("name"));
		// The texts are joined and searched because the number sits inside a longer sentence,
		// followed by a full stop.
		assertTrue(driver.texts().toString(), String.join(" ", driver.texts()).contains("5555550123."));

		driver.type(R.id.etPasscode, lastSmsCode("+15555550123"));
		// Go is not authorised yet: the subscription is offered, and answers unpaid.
		assertTrue(String.valueOf(driver.top()), driver.click(R.id.btnContinue) instanceof GoSubscribeActivity);
		// Subscribe opens the feature list. Back returns to the offer, and Not now goes on to
		// home.
		assertTrue(driver.click(R.id.btnSubscribe) instanceof OBFeatureListActivity);
		assertTrue(driver.back() instanceof GoSubscribeActivity);
		assertTrue(String.valueOf(driver.top()), driver.click(R.id.txtNotNow) instanceof HomeActivity);

		// Scanning a device authorises Go on it and lists it.
		Activity prep = driver.launch(PrepScanActivity.class);
		driver.click(R.id.btnReadyToScan);
		// driver.outside collects intents the app sent outside itself; the last one must be the
		// scan request.
		Intent scan = driver.outside.get(driver.outside.size() - 1);
		assertEquals("com.telleria.circlehome.action.SCAN_DEVICE", scan.getAction());
		// The scan result goes straight back to the prep screen with an app id and a device id,
		// the same way a scanner app's reply would arrive.
		shadowOf(prep).receiveResult(scan, Activity.RESULT_OK, new Intent()
				.putExtra("com.telleria.circlehome.EXTRA_APPID", "go-app").putExtra("com.telleria.circlehome.EXTRA_DEVICEID", "phone-1"));
		Activity summary = driver.settle();
		assertTrue(String.valueOf(summary), summary instanceof CircleGoSummaryActivity);
		assertEquals("true", CacheDatabase.getValue(summary, "hasCircleGo"));
		// The summary counts filtered devices over all Go devices; one scanned device, enabled,
		// gives 1 of 1.
		assertEquals("1 of 1 devices are filtered on the go.",
				((TextView) summary.findViewById(R.id.txtCircleGoSummary)).getText().toString());

		// A tap on the filtered device stops Go filtering on it.
		driver.click(row(summary.getWindow().getDecorView(), "phone-1"));
		// The tap sets enabled to false on the first device in the Go account's device list, so
		// the summary drops to 0 of 1. The list is read through unchecked casts, which the test's
		// suppression covers.
		assertEquals(false, ((List<Map<String, Object>>) device.getGoAccount("+15555550123").get("devices")).get(0).get("enabled"));
		assertEquals("0 of 1 devices are filtered on the go.",
				((TextView) summary.findViewById(R.id.txtCircleGoSummary)).getText().toString());
	}

	/** The clickable row that shows text. */
	private static View row(View v, String text) {
		// Searches the tree depth first for a TextView whose text equals the given text exactly,
		// then climbs its parents until one has a click listener. Returns null when nothing in the
		// tree matches.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			while (!v.hasOnClickListeners()) v = (View) v.getParent();
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View r = row(g.getChildAt(i), text);
				if (r != null) return r;
			}
		}
		return null;
	}

	@Test
	public void goChecksInputAndPasscode() {
		driver.setUpDevice();
		driver.launch(GoSetupAccountActivity.class);
		driver.type(R.id.etEmail, "alex@home.example");
		driver.click(R.id.btnNewAccount);
		// With only an email, the name check refuses first and shows its toast.
		assertEquals(str(R.string.toast_entervalidname), toast());
		driver.type(R.id.etName, "Alex");
		driver.type(R.id.etEmail, "alex@home");
		// This address is refused with the valid-email toast, and the account screen stays on top.
		assertTrue(driver.click(R.id.btnNewAccount) instanceof GoSetupAccountActivity);
		assertEquals(str(R.string.toast_entervalidemail), toast());
		driver.type(R.id.etEmail, "alex@home.example");
		// The phone number is filled in from the SIM when it is valid.
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
				RuntimeEnvironment.getApplication().getSystemService(android.content.Context.TELEPHONY_SERVICE);
		// The SIM number, the SIM country and READ_PHONE_STATE are all set before moving on, so
		// the phone screen can read and fill in the number.
		shadowOf(tm).setLine1Number("+15555550199");
		shadowOf(tm).setSimCountryIso("us");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		driver.click(R.id.btnNewAccount);
		assertEquals("+15555550199", ((TextView) driver.top().findViewById(R.id.etPhoneNumber)).getText().toString());
		driver.type(R.id.etPhoneNumber, "+1 55");
		// A number this short is refused before any SMS is sent.
		assertTrue(driver.click(R.id.btnSendCode) instanceof GoSetupPhoneActivity);
		assertEquals(str(R.string.toast_entervalidphone), toast());
		assertTrue(device.getSmsSent().isEmpty());
		driver.type(R.id.etPhoneNumber, "+1 5555550123");
		driver.click(R.id.btnSendCode);

		// A wrong passcode is refused and the screen stays.
		String code = lastSmsCode("+15555550123");
		// Picks whichever of two fixed codes differs from the real one, so the passcode entered is
		// always wrong.
		driver.type(R.id.etPasscode, code.equals("1234") ? "4321" : "1234");
		assertTrue(driver.click(R.id.btnContinue) instanceof GoPasscodeActivity);
		assertEquals(str(R.string.invalidpasscode), toast());

		// With Go already authorised and no profile of one's own, a good code goes on to add one.
		CacheDatabase.storeValue(driver.top(), "hasCircleGo", "true");
		driver.type(R.id.etPasscode, code);
		assertTrue(String.valueOf(driver.top()), driver.click(R.id.btnContinue) instanceof AddProfileActivity);

		// Back on the subscription offer asks to log out; yes forgets the Go account.
		driver.launch(GoSubscribeActivity.class);
		// Back on the offer shows the log-out prompt rather than leaving.
		driver.back();
		assertTrue(driver.texts().contains(str(R.string.gopromptlogout_title)));
		assertTrue(driver.dialogButton(DialogInterface.BUTTON_POSITIVE) instanceof GoCrossroadsActivity);
		// Confirming removes both cached values the Go flow reads, and the crossroads screen
		// opens.
		assertNull(CacheDatabase.getValue(driver.top(), "admCert"));
		assertNull(CacheDatabase.getValue(driver.top(), "hasCircleGo"));
	}

	// ---- debug and test tools ----

	@Test
	public void debugScreenPairsAndTakesToken() throws Exception {
		// Seeds the home network the debug screen pairs with; a zero pair delay lets pairing
		// complete at once.
		device.addNetwork(AppDriver.HOME_SSID, 80, "secret");
		device.setPairDelayMs(0);
		Activity debug = driver.launch(DebugActivity.class);
		driver.click(R.id.btnScan);
		// driver.started records intents the app started; the scan request must ask the onboarding
		// pager to open on the Wi-Fi list card, passed as the enum's ordinal.
		Intent pick = driver.started.get(driver.started.size() - 1);
		assertEquals(Constants.OBCardPhysical.WIFILIST.ordinal(), pick.getIntExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", -1));
		// The Wi-Fi list card pairs by itself; no screen of this version hands an SSID back, so the
		// test does, as the other version's picker did.
		driver.top().setResult(Activity.RESULT_OK, new Intent().putExtra("com.telleria.circlehome.EXTRA_SSID", AppDriver.HOME_SSID));
		// Finishing the top screen with that result must return to the same debug screen instance
		// that launched it.
		driver.top().finish();
		assertSame(debug, driver.settle());
		driver.type(R.id.etWifiKey, "secret");
		driver.click(R.id.btnConnect);
		driver.click(R.id.btnCheckStatus);
		// Connect sends the typed key; check status then reads back paired.
		assertEquals("paired", ((TextView) debug.findViewById(R.id.txtWifiStatus)).getText().toString());

		// Android's service discovery finds the device on the home network.
		driver.click(R.id.btnDiscover);
		NsdServiceInfo info = new NsdServiceInfo();
		info.setServiceName("_circle");
		info.setHost(InetAddress.getByName("127.0.0.1"));
		// The resolve listener is a private field, reached by reflection so the test can call
		// onServiceResolved with a loopback host, as NsdManager would after discovery.
		Field resolver = DebugActivity.class.getDeclaredField("hostResolver");
		resolver.setAccessible(true);
		((android.net.nsd.NsdManager.ResolveListener) resolver.get(debug)).onServiceResolved(info);
		driver.settle();

		driver.type(R.id.etSetupAccountName, "Alex");
		driver.type(R.id.etEmail, "alex@home.example");
		driver.type(R.id.etPhone, "5555550100");
		// The contact's name, email and phone are sent to the device, which stores them.
		driver.click(R.id.btnUpdateContact);
		assertEquals("Alex", device.getContact().get("name"));
		driver.click(R.id.btnPasscode);
		// The passcode request texts the device's current passcode to the contact phone, as
		// "phone:code".
		assertEquals("5555550100:" + device.getPasscode(), device.getSmsSent().get(device.getSmsSent().size() - 1));
		driver.type(R.id.etPasscode, device.getPasscode());
		driver.click(R.id.btnGetToken);
		String token = ((TextView) debug.findViewById(R.id.txtToken)).getText().toString();
		// The token shown must be one the device has issued.
		assertTrue(device.getTokens().contains(token));
	}

	@Test
	public void testOptionsSetFlagsTheAppReads() {
		Activity options = driver.launch(TestOptionsActivity.class);
		// The flag starts unset; ticking writes "true", and unticking deletes the value instead of
		// storing false.
		assertNull(CacheDatabase.getValue(options, "showAllPlatforms"));
		driver.click(R.id.cbShowAllPlatforms);
		assertEquals("true", CacheDatabase.getValue(options, "showAllPlatforms"));
		driver.click(R.id.cbShowAllPlatforms);
		assertNull(CacheDatabase.getValue(options, "showAllPlatforms"));
		driver.click(R.id.rbRouterPremium);
		// The radio buttons set the UX type that CircleUiUtils reads back.
		assertEquals("premium", CircleUiUtils.getUxType(options));
		driver.click(R.id.rbVirtual);
		assertEquals("virtual", CircleUiUtils.getUxType(options));
		View trigger = options.findViewById(R.id.btnTriggerException);
		// The exception is thrown straight out of performClick, on the test thread, which is why
		// assertThrows catches it.
		assertThrows(IllegalStateException.class, trigger::performClick);

		// The start-up screen reports its load time while the flag is set.
		driver.click(R.id.cbDebugLoadTime);
		// The load-time flag is set before the device is set up and the start-up screen launches;
		// it then goes straight to home.
		driver.setUpDevice();
		assertTrue(driver.launch(DetectCircleActivity.class) instanceof HomeActivity);
		// Only the prefix is checked, because the elapsed milliseconds change from run to run.
		assertTrue(toast(), toast().startsWith("Startup MS: "));
	}
}
