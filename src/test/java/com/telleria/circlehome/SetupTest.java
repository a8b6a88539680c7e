/*
 * Robolectric tests walk the app's set-up flow through AppDriver and the device and download hosts
 * it holds. They cover pairing over the device's hotspot, the admin account cards,
 * re-authorisation by passcode, and finishing set-up through the profile and home filter screens.
 * Each test gets a new driver with fine location granted, and the driver is stopped afterwards.
 * Tests move between onboarding cards by tapping. awaitCard and await then idle the main looper
 * until work off the main thread has shown the expected card or toast. Assertions check what the
 * screens show and also what reached the device host or CacheDatabase.
 */
package com.telleria.circlehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import com.telleria.circlehome.Constants.OBCardPhysical;
import com.telleria.circlehome.hosts.DownloadHost;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.AddProfileActivity;
import com.telleria.circlehome.ui.AssignDevicesActivity;
import com.telleria.circlehome.ui.BedTimeSummaryActivity;
import com.telleria.circlehome.ui.ConfirmFWUpdateActivity;
import com.telleria.circlehome.ui.CountryListActivity;
import com.telleria.circlehome.ui.CustomFilterActivity;
import com.telleria.circlehome.ui.DetectCircleActivity;
import com.telleria.circlehome.ui.FilterSettingsActivity;
import com.telleria.circlehome.ui.HomeActivity;
import com.telleria.circlehome.ui.TimeLimitsActivity;
import com.telleria.circlehome.ui.UnmanagedDevicesActivity;
import com.telleria.circlehome.ui.WifiKeyActivity;
import com.telleria.circlehome.ui.onboarding.CrossroadsActivity;
import com.telleria.circlehome.ui.onboarding.HomeFilterSettingsActivity;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;
import com.telleria.circlehome.ui.onboarding.ReauthorizeActivity;
import com.telleria.circlehome.ui.onboarding.WrongHWActivity;

/** Pairing, the admin account, re-authorisation and finishing set-up. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * HOME comes from AppDriver so that the driver's home Wi-Fi and these tests agree. HOTSPOT is
	 * the SSID the phone joins before Continue on the hotspot card, and KEY is the home network
	 * key typed on the key screen.
	 */
	private static final String HOME = AppDriver.HOME_SSID, HOTSPOT = "Circle-1a2b", KEY = "secret99";
	/**
	 * A new driver is built for each test in setUp and stopped in tearDown.
	 */
	private AppDriver driver;
	private Application app;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		app = RuntimeEnvironment.getApplication();
		// Fine location is granted by default because the hotspot card checks it before it moves
		// on; hotspotChecks denies it again to reach the refusal path.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	// ---- pairing ----

	@Test
	public void pairing() throws Exception {
		// The device's scan will list both networks, so the list card must show the neighbour's
		// network as well as the home one.
		driver.hosts.device.addNetwork(HOME, 80, KEY);
		driver.hosts.device.addNetwork("Neighbour", 40, "other");
		// welcomeFromLauncher goes through start-up and the crossroads screen to the welcome card,
		// and the two Continue taps then reach the hotspot card.
		welcomeFromLauncher();
		driver.tapCard(R.id.btnContinue);
		driver.tapCard(R.id.btnContinue);
		// A new phone knows no hotspot yet: the default name is shown.
		assertTrue(cardTexts().contains(app.getString(R.string.hotspotssid)
				.replace(app.getString(R.string.hotspotssid_replace), app.getString(R.string.hotspotssid_default))));
		// The phone must be on the hotspot, with the change broadcast, before Continue; otherwise
		// the card only shows a toast, as hotspotChecks shows.
		onWifi(HOTSPOT);
		driver.tapCard(R.id.btnContinue);
		awaitCard(OBCardPhysical.WIFILIST);
		assertTrue(cardTexts().contains("Neighbour"));
		// Choosing the home network opens WifiKeyActivity, and after the key is confirmed the
		// device reports "paired" and the reconnect card names the home SSID.
		pickNetwork(HOME, KEY);
		awaitCard(OBCardPhysical.RECONNECTWIFI);
		assertEquals("paired", driver.hosts.device.getWifiStatus());
		assertTrue(String.join(" ", cardTexts()).contains(HOME));
		// The phone must be back on home Wi-Fi before Continue here, or the card shows the
		// connect-to-home toast instead, as pairingChecks shows.
		onWifi(HOME);
		driver.tapCard(R.id.btnContinue);
		awaitCard(OBCardPhysical.CONFIRMPAIRED);
		driver.tapCard(R.id.btnContinue);
		awaitCard(OBCardPhysical.SETUPACCOUNT);
		assertEquals("127.0.0.1", CacheDatabase.getValue(app, "circleIpAddr"));
		assertEquals(HOME, CacheDatabase.getValue(app, "pairedSSID"));
	}

	/** Hotspot card: location permission refused, VPN active, not on the hotspot, wrong hardware. */
	@Test
	public void hotspotChecks() throws Exception {
		// This undoes the grant from setUp, so the first Continue on the hotspot card shows the
		// permission dialog.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		welcome();
		driver.tapCard(R.id.btnContinue);
		driver.tapCard(R.id.btnContinue);
		assertEquals(app.getString(R.string.pairwithwifi_permission), dialogMessage());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The positive button makes the activity request the permission; the test answers that
		// request itself with a denial under the same request code and expects the
		// grant-permission toast.
		ShadowActivity.PermissionsRequest asked = shadowOf(driver.top()).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		driver.top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		assertToast(R.string.toast_grantpermission_wifi);

		// With the permission granted again, an added VPN network makes the next Continue show the
		// disable-VPN dialog.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Network vpn = vpnOn();
		driver.tapCard(R.id.btnContinue);
		assertEquals(app.getString(R.string.disable_vpn), dialogTitle());
		// While the VPN network exists, the positive button shows a toast and leaves the dialog
		// open; once the network is removed, a second press gets past the check.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertToast(R.string.vpn_still_active);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(connectivity()).removeNetwork(vpn);
		clickDialog(AlertDialog.BUTTON_POSITIVE);

		// The phone has not joined the hotspot, so Continue only shows a toast. The toast is
		// awaited because it follows background work, and the card stays at CONNCIRCLEAP.
		driver.tapCard(R.id.btnContinue);
		await(() -> app.getString(R.string.toast_connecttocircleap).equals(toast()));
		assertEquals(OBCardPhysical.CONNCIRCLEAP.ordinal(), driver.cardIndex());

		// With this hardware version set on the device, joining the hotspot and continuing leads
		// to WrongHWActivity instead of the scan list.
		driver.hosts.device.setHardwareVersion("Circle v2");
		onWifi(HOTSPOT);
		driver.tapCard(R.id.btnContinue);
		assertTrue(driver.settleUntil(WrongHWActivity.class) instanceof WrongHWActivity);
	}

	/** An older device takes the firmware the app fetched at start-up, then asks to rejoin the hotspot. */
	@Test
	public void firmwareUpdate() throws Exception {
		// The device reports 2.0.5. Going through start-up with welcomeFromLauncher lets the app
		// fetch the firmware before the hotspot card continues.
		driver.hosts.device.setFirmwareVersion("2.0.5");
		welcomeFromLauncher();
		driver.tapCard(R.id.btnContinue);
		driver.tapCard(R.id.btnContinue);
		onWifi(HOTSPOT);
		driver.tapCard(R.id.btnContinue);
		assertTrue(driver.settleUntil(ConfirmFWUpdateActivity.class) instanceof ConfirmFWUpdateActivity);
		// The bytes uploaded to the device must equal the image the download host builds for the
		// version it serves.
		assertArrayEquals(DownloadHost.firmwareImage(driver.hosts.download.getFirmwareVersion()),
				driver.hosts.device.getFirmwareUpload());
	}

	/** After the hotspot: empty scan, home Wi-Fi not rejoined, no pong. */
	@Test
	public void pairingChecks() throws Exception {
		// No networks were added to the device, so the scan is empty and the list card shows the
		// cantconnecttocircle toast.
		welcome();
		driver.tapCard(R.id.btnContinue);
		driver.tapCard(R.id.btnContinue);
		onWifi(HOTSPOT);
		driver.tapCard(R.id.btnContinue);
		awaitCard(OBCardPhysical.WIFILIST);
		await(() -> app.getString(R.string.cantconnecttocircle).equals(toast()));

		// Once a network is added, Back and then Continue on the hotspot card run the scan again.
		driver.hosts.device.addNetwork(HOME, 80, KEY);
		driver.back();
		driver.tapCard(R.id.btnContinue);
		awaitCard(OBCardPhysical.WIFILIST);
		pickNetwork(HOME, KEY);
		awaitCard(OBCardPhysical.RECONNECTWIFI);
		// The phone is still on the hotspot, so Continue shows the connect-to-home toast with the
		// home SSID put into its placeholder, and the card does not move.
		driver.tapCard(R.id.btnContinue);
		await(() -> app.getString(R.string.toast_connecttohomessid).replace(app.getString(R.string.textreplace_HOMENETWORK), HOME).equals(toast()));
		assertEquals(OBCardPhysical.RECONNECTWIFI.ordinal(), driver.cardIndex());

		onWifi(HOME);
		driver.tapCard(R.id.btnContinue);
		awaitCard(OBCardPhysical.CONFIRMPAIRED);
		driver.hosts.device.factoryReset(); // off the home network: no pong
		driver.tapCard(R.id.btnContinue);
		// Detection runs off the main thread, so the toast is awaited; the card index then shows
		// the flow stayed on CONFIRMPAIRED.
		await(() -> app.getString(R.string.toast_couldnotdetectcircle).equals(toast()));
		assertEquals(OBCardPhysical.CONFIRMPAIRED.ordinal(), driver.cardIndex());
	}

	// ---- the admin account ----

	@Test
	public void account() throws Exception {
		// paired() readies the device without walking the pairing cards, so the pager is opened
		// straight at SETUPACCOUNT.
		paired();
		Activity pager = driver.launch(cardIntent(OBCardPhysical.SETUPACCOUNT));
		driver.typeOnCard(R.id.etName, "Pat Doe");
		driver.typeOnCard(R.id.etEmail, "pat@mail.example");
		driver.tapCard(R.id.btnContinue);
		assertEquals(OBCardPhysical.PHONE.ordinal(), driver.cardIndex());
		// The loop keeps the last row whose text contains United Kingdom. Clicking it must return
		// to the very same pager instance, which assertSame checks.
		driver.tapCard(R.id.llcountryButton);
		Activity countries = driver.top();
		assertTrue(countries instanceof CountryListActivity);
		ListView list = countries.findViewById(R.id.lvCountries);
		int uk = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).contains("United Kingdom")) uk = i;
		list.performItemClick(null, uk, uk);
		assertSame(pager, driver.settle());
		// The number is typed with a space; the contact sent to the device ends in the digits
		// alone, as the endsWith check shows.
		driver.typeOnCard(R.id.etPhoneNumber, "7700 900123");
		driver.tapCard(R.id.btnContinue);
		assertEquals(OBCardPhysical.ACCOUNTAGREEMENT.ordinal(), driver.cardIndex());
		// Continue on the agreement card sends the contact and gets a token off the main thread,
		// hence awaitCard for the passcode card.
		driver.tapCard(R.id.btnContinue);
		awaitCard(OBCardPhysical.CONFIRMPASSCODE);
		JSONObject contact = new JSONObject(driver.hosts.device.getContact());
		assertEquals("Pat Doe", contact.getString("name"));
		assertEquals("pat@mail.example", contact.getString("email"));
		// Picking the United Kingdom row stores the lower-case country code "gb" in the contact.
		assertEquals("gb", contact.getString("countryCode"));
		assertTrue(contact.getString("phone").endsWith("7700900123"));
		// The token the app cached must be one the device issued.
		assertTrue(driver.hosts.device.getTokens().contains(CacheDatabase.getValue(app, "token")));
		assertTrue(cardTexts().contains(app.getString(R.string.confirmpasscode)));
	}

	/** Account cards: invalid email, blank and over-long name, invalid phone, the SIM's country. */
	@Test
	public void accountChecks() throws Exception {
		paired();
		// The phone-state permission and a SIM country of "GB" set the phone card's country. The
		// stored values below show "gb" and a +44 prefix without any country picked by hand.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("GB");
		driver.launch(cardIntent(OBCardPhysical.SETUPACCOUNT));
		driver.typeOnCard(R.id.etName, "Pat");
		driver.typeOnCard(R.id.etEmail, "pat@mail");
		driver.tapCard(R.id.btnContinue);
		assertToast(R.string.toast_entervalidemail);
		driver.typeOnCard(R.id.etEmail, "pat@mail.example");
		// A name of only spaces is refused as blank.
		driver.typeOnCard(R.id.etName, "  ");
		driver.tapCard(R.id.btnContinue);
		assertToast(R.string.toast_entervalidname);
		// new char[65] holds 65 NUL chars, and replace turns them into 65 'a's; that length gets
		// the too-long toast.
		driver.typeOnCard(R.id.etName, new String(new char[65]).replace('\0', 'a'));
		driver.tapCard(R.id.btnContinue);
		assertToast(R.string.toast_nametoolong);
		// Each refusal above leaves the flow on SETUPACCOUNT.
		assertEquals(OBCardPhysical.SETUPACCOUNT.ordinal(), driver.cardIndex());
		driver.typeOnCard(R.id.etName, "Pat");
		driver.tapCard(R.id.btnContinue);
		// "12" is refused as a phone number, and the card stays on PHONE.
		driver.typeOnCard(R.id.etPhoneNumber, "12");
		driver.tapCard(R.id.btnContinue);
		assertToast(R.string.toast_entervalidphone);
		assertEquals(OBCardPhysical.PHONE.ordinal(), driver.cardIndex());
		driver.typeOnCard(R.id.etPhoneNumber, "7700 900123");
		driver.tapCard(R.id.btnContinue);
		// "7700 900123" with the SIM's GB country is stored as +447700900123: the space is gone
		// and +44 is put in front.
		assertEquals("gb", CacheDatabase.getValue(app, "countryCode"));
		assertEquals("+447700900123", CacheDatabase.getValue(app, "phone"));
	}

	// ---- re-authorisation ----

	@Test
	public void reauthorise() throws Exception {
		// "%2B" is the URL encoding of "+", so the device holds +15551234567, which appears in the
		// SMS log below.
		setUpByAnotherPhone("%2B15551234567");
		welcome();
		// Help on the welcome card leads through the screens named in the comments below to
		// ReauthorizeActivity, whose send button makes the device text a passcode.
		driver.tapCard(R.id.txtHelp);
		driver.click(driver.top().findViewById(R.id.btnOBCardPrimary)); // Find Circle
		driver.click(driver.top().findViewById(R.id.btnOBCardPrimary)); // Continue (PrepNewAdmin)
		driver.click(driver.top().findViewById(R.id.txtAction)); // I'm the only admin
		driver.click(driver.top().findViewById(R.id.btnOBCardPrimary)); // Send passcode
		assertTrue(driver.top() instanceof ReauthorizeActivity);
		assertToast(R.string.toast_passcodesent);
		// The device keeps the passcode it sent; each SMS log entry is the phone number and the
		// code joined by a colon.
		String code = driver.hosts.device.getPasscode();
		assertEquals(List.of("+15551234567:" + code), driver.hosts.device.getSmsSent());
		((EditText) driver.top().findViewById(R.id.etEnterPasscode)).setText(code);
		assertTrue(driver.settle() instanceof HomeActivity);
		// Two tokens: the other phone's and the one this app now caches.
		assertEquals(2, driver.hosts.device.getTokens().size());
		assertTrue(driver.hosts.device.getTokens().contains(CacheDatabase.getValue(app, "token")));
		assertEquals(HOME, CacheDatabase.getValue(app, "pairedSSID"));
	}

	/** Passcode screen: resend failing, invalid passcode, a passcode the device refuses. */
	@Test
	public void reauthoriseChecks() throws Exception {
		// The contact is updated with an empty phone value.
		setUpByAnotherPhone(""); // no phone: the device cannot text a passcode
		// The address is stored directly because this test opens ReauthorizeActivity without the
		// pairing or detection screens that would store it.
		CacheDatabase.storeValue(app, "circleIpAddr", "127.0.0.1");
		Intent sms = new Intent(app, ReauthorizeActivity.class).putExtra("com.telleria.circlehome.EXTRA_MESSAGE", true);
		Activity screen = driver.launch(sms);
		// Resend fails with the failed-to-send toast because the device holds no phone number to
		// text.
		driver.click(screen.findViewById(R.id.txtAction)); // Resend passcode
		assertToast(R.string.toast_failedtosendpasscode);
		EditText field = screen.findViewById(R.id.etEnterPasscode);
		// "12a4" contains a letter and is refused with the invalid-passcode toast.
		field.setText("12a4");
		driver.settle();
		assertToast(R.string.toast_entervalidpasscode);
		// This picks a four-digit code sure to differ from the device's: 2222 if the device holds
		// 1111, else 1111.
		String wrong = driver.hosts.device.getPasscode().equals("1111") ? "2222" : "1111";
		field.setText(wrong);
		// A refused code leaves the same screen, clears the field and adds no token, so only the
		// other phone's token remains.
		assertSame(screen, driver.settle());
		assertToast(R.string.toast_failedtoverifypasscode);
		assertEquals("", field.getText().toString());
		assertEquals(1, driver.hosts.device.getTokens().size());
	}

	// ---- finishing set-up ----

	/**
	 * From the launcher with the account made and set-up not finished: the passcode card, the
	 * first profile, the save dialog, then the cards that end set-up, to home.
	 */
	@Test
	public void finishSetup() throws Exception {
		// The three devices are told apart below by name. The tablet goes to the new profile "2".
		// The printer, the only row left checked on the unmanaged screen, ends in profile "1", and
		// the tv ends in profile "0".
		driver.hosts.device.addDevice("02:00:00:00:00:01", "192.168.1.20", "tablet", "Apple");
		driver.hosts.device.addDevice("02:00:00:00:00:02", "192.168.1.21", "printer", "HP");
		driver.hosts.device.addDevice("02:00:00:00:00:03", "192.168.1.22", "tv", "Sony");
		// setUpDevice gives the device an admin, and deleting onboardingComplete makes the
		// launcher path resume at the passcode card.
		driver.setUpDevice();
		CacheDatabase.deleteValue(app, "onboardingComplete");
		driver.launch(DetectCircleActivity.class);
		awaitCard(OBCardPhysical.CONFIRMPASSCODE);
		driver.tapCard(R.id.btnContinue);
		assertTrue(driver.top() instanceof AddProfileActivity);
		driver.type(R.id.etAddProfileName, "Kim");
		// Each Done opens the next profile screen; choosing filterlevelkid makes the device store
		// ageCategory "Kid" for the new profile.
		assertTrue(driver.click(R.id.txtDone) instanceof FilterSettingsActivity);
		driver.click(R.id.filterlevelkid);
		assertTrue(driver.click(R.id.txtDone) instanceof TimeLimitsActivity);
		assertTrue(driver.click(R.id.txtDone) instanceof BedTimeSummaryActivity);
		Activity assign = driver.click(R.id.txtDone);
		assertTrue(assign instanceof AssignDevicesActivity);
		// Only the tablet's row is clicked, so the new profile's related devices are exactly
		// ...:01.
		for (View row : views(assign.getWindow().getDecorView(), CheckBox.class))
			if ("tablet".equals(rowText(row, R.id.txtDeviceOwnerName))) driver.click(row);
		driver.click(R.id.txtDone);
		assertEquals(app.getString(R.string.ob_saveprofile_msg), dialogMessage());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		awaitCard(OBCardPhysical.CONFIRMADDPROFILE);
		assertEquals("Kid", driver.hosts.device.getUser("2").get("ageCategory"));
		assertEquals("02:00:00:00:00:01", uids("2"));
		// "I'm finished" goes home at once while the phone has a network, else on through these cards.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		driver.tapCard(R.id.btnImFinished);
		assertEquals(OBCardPhysical.UNMANAGEDINSTRUCTIONS.ordinal(), driver.cardIndex());
		driver.tapCard(R.id.btnContinue);
		Activity devices = driver.top();
		assertTrue(devices instanceof UnmanagedDevicesActivity);
		// A row is clicked when its checked state differs from whether it is the printer.
		// Afterwards only the printer is checked, whatever state each row started in.
		for (View row : views(devices.getWindow().getDecorView(), CheckBox.class)) {
			if (((CheckBox) row).isChecked() != "printer".equals(rowText(row, R.id.txtDeviceOwnerName))) driver.click(row);
		}
		driver.click(devices.findViewById(R.id.txtDone));
		// settleUntil brings the pager back to the top, and awaitCard waits until the device
		// update is done and HOMEPROFILE is shown.
		driver.settleUntil(OBPagerActivity.class);
		awaitCard(OBCardPhysical.HOMEPROFILE);
		assertEquals("02:00:00:00:00:03", uids("0"));
		assertEquals("02:00:00:00:00:02", uids("1"));
		driver.tapCard(R.id.btnContinue);
		Activity filter = driver.top();
		assertTrue(filter instanceof HomeFilterSettingsActivity);
		assertTrue(driver.click(R.id.customfiltercontainer) instanceof CustomFilterActivity);
		// enterWebsite adds a site on CustomFilterActivity, and Back must return to the same
		// filter screen instance.
		driver.enterWebsite("games.example");
		assertEquals(app.getString(R.string.customwebsiteadded), toast());
		assertSame(filter, driver.back());
		driver.click(filter.findViewById(R.id.filterlevelteen));
		driver.click(filter.findViewById(R.id.txtDone));
		driver.settleUntil(OBPagerActivity.class);
		awaitCard(OBCardPhysical.SETUPCOMPLETE);
		assertEquals("Teen", driver.hosts.device.getUser("0").get("ageCategory"));
		// The custom switch is compared as the toString of the device's stored list of maps, so
		// key order and spacing in that string matter.
		assertEquals("[{site=games.example, toggle=On, category=}]", driver.hosts.device.getUser("0").get("customSwitches").toString());
		driver.tapCard(R.id.btnContinue);
		assertTrue(driver.top() instanceof HomeActivity);
	}

	// ---- helpers ----

	/** The welcome card as the app reaches it in the "new" state: start-up, "Set up a Circle device", Continue. */
	private void welcomeFromLauncher() {
		// The launcher's activity in the new state settles on CrossroadsActivity.
		driver.launch(DetectCircleActivity.class);
		Activity crossroads = driver.settleUntil(CrossroadsActivity.class);
		// The set-up option is found by its visible text rather than an id. contentEquals compares
		// the CharSequence the TextView holds, which need not be a String.
		for (View v : views(crossroads.getWindow().getDecorView(), TextView.class))
			if (app.getString(R.string.setupcircledevice).contentEquals(((TextView) v).getText())) driver.click(v);
		driver.click(driver.top().findViewById(R.id.btnContinue));
		assertEquals(OBCardPhysical.WELCOME.ordinal(), driver.cardIndex());
	}

	/** The welcome card opened as HWCrossroadsActivity opens it. */
	private void welcome() {
		// Only the fade-in extra is set, and the pager opens at the welcome card without the
		// launcher screens.
		driver.launch(new Intent(app, OBPagerActivity.class).putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein));
	}

	/** OBPagerActivity at a card, as the app's screens open it (DetectCircleActivity, AssignDevicesActivity). */
	private Intent cardIntent(OBCardPhysical card) {
		// The card is passed as its enum ordinal, the same number cardIndex() is compared with.
		return new Intent(app, OBPagerActivity.class).putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", card.ordinal());
	}

	/** The device paired with the home Wi-Fi and found there, no admin yet. */
	private void paired() {
		// pairDevice readies the device, and the broadcast lets the app's receivers see the Wi-Fi
		// state the driver set.
		driver.pairDevice();
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	/** The device set up by another phone (which holds a token), with the given contact phone. */
	private void setUpByAnotherPhone(String phone) throws Exception {
		// The device host answers HTTP on loopback at devicePort; the test calls its API as a
		// second phone would.
		String base = "http://127.0.0.1:" + driver.hosts.devicePort + "/api/";
		// The appid otherphone gets its own token, so the device holds one token before this app
		// asks for any.
		String token = new JSONObject(get(base + "TOKEN?appid=otherphone")).getString("token");
		get(base + "UPDATE/contact?token=" + token + "&name=Pat&email=pat@mail.example&countryCode=us&phone=" + phone);
		// Marking the device paired with home and joining home make it look already set up on the
		// home network.
		driver.hosts.device.setPaired(HOME);
		onWifi(HOME);
	}

	private static String get(String url) throws Exception {
		// try-with-resources closes the stream; the body is read whole and decoded as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Picks the network on the scan list and types its key. */
	private void pickNetwork(String ssid, String key) {
		// The first visible ListView on the card is the scan list. Each row holding a CheckBox is
		// matched by its SSID text, and clicking it opens WifiKeyActivity.
		ListView list = views(driver.card(), ListView.class).get(0);
		for (View row : views(list, CheckBox.class)) {
			if (ssid.equals(rowText(row, R.id.txtSSID))) driver.click(row);
		}
		Activity keyScreen = driver.top();
		assertTrue(keyScreen instanceof WifiKeyActivity);
		((EditText) keyScreen.findViewById(R.id.etWifiKey)).setText(key);
		// Pairing goes on in the background after OK, so callers await the next card.
		driver.click(keyScreen.findViewById(R.id.btnWifiKeyOk));
	}

	/** The phone joins the Wi-Fi ssid; Android announces the change. */
	private void onWifi(String ssid) {
		driver.joinWifi(ssid);
		// The broadcast is what tells the app's receivers that the connection changed after
		// joinWifi.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private Network vpnOn() {
		// The Network gets VPN transport and is registered with the current active network info.
		// The hotspot card's VPN check sees it until hotspotChecks removes it.
		Network vpn = ShadowNetwork.newInstance(99);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
		shadowOf(connectivity()).addNetwork(vpn, connectivity().getActiveNetworkInfo());
		shadowOf(connectivity()).setNetworkCapabilities(vpn, caps);
		return vpn;
	}

	private List<String> cardTexts() {
		List<String> out = new ArrayList<>();
		// views() skips hidden views, so only texts the user could see are collected.
		for (View v : views(driver.card(), TextView.class)) out.add(((TextView) v).getText().toString());
		return out;
	}

	/** The text of the view id in the list row that holds v. */
	private static String rowText(View v, int id) {
		while (v.findViewById(id) == null) v = (View) v.getParent();
		// The loop above climbs from v through its parents until one holds the id, so v may be a
		// checkbox deep inside its row.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String uids(String pid) {
		// Each related device's uid is appended in list order, with commas between: one device
		// gives "02:00:00:00:00:01", two give "a,b".
		StringBuilder sb = new StringBuilder();
		for (Object d : (List<?>) driver.hosts.device.getUser(pid).get("relatedDevices"))
			sb.append(sb.length() > 0 ? "," : "").append(((java.util.Map<?, ?>) d).get("uid"));
		return sb.toString();
	}

	private static String toast() {
		// Only the latest toast is read, so each check must follow the action that shows it.
		return ShadowToast.getTextOfLatestToast();
	}

	private void assertToast(int res) {
		assertEquals(app.getString(res), toast());
	}

	private static String dialogTitle() {
		// String.valueOf turns a null title into "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private static String dialogMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private void clickDialog(int which) {
		// The button is taken from the latest dialog, so the dialog under test must be the last
		// one shown.
		driver.click(ShadowAlertDialog.getLatestAlertDialog().getButton(which));
	}

	/** Runs the main looper while the app's background work goes on, until the card is shown. */
	private void awaitCard(OBCardPhysical card) {
		// The card index is checked only while the pager is on top.
		await(() -> driver.top() instanceof OBPagerActivity && driver.cardIndex() == card.ordinal());
	}

	/**
	 * This runs up to 2000 rounds of 100 ms looper time plus a 20 ms real sleep, that is 200 s of
	 * looper time and at least 40 s of real time. The sleeps let background threads run between
	 * idles.
	 */
	private void await(BooleanSupplier done) {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt stops the waiting early, and the assertion below still decides.
				break;
			}
		}
		assertTrue("timed out", done.getAsBoolean());
		// After the condition holds, settle runs whatever the last round scheduled.
		driver.settle();
	}

	/**
	 * The tree is searched depth first with parents before children, and only views that are shown
	 * count. A match is still searched below for nested matches.
	 */
	private static <T extends View> List<T> views(View v, Class<T> cls) {
		List<T> out = new ArrayList<>();
		if (cls.isInstance(v) && v.isShown()) out.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), cls));
		return out;
	}
}
