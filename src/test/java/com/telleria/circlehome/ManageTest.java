/*
 * Tests the Manage screen and every screen it opens. Each test calls manage(), which sets up the
 * device, launches the app, asserts it is home and opens Manage. Helpers find text in a showing
 * dialog first, then on the top activity, and click its nearest ancestor that has a click
 * listener. failOnce makes DeviceHost fail only the next matching request, so a test can check the
 * failure and then a retry that succeeds. Outcomes are read from DeviceHost getters, toasts,
 * CacheDatabase values, and the intents in driver.outside.
 */
package com.telleria.circlehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.telleria.circlehome.Constants.OBCardPhysical;
import com.telleria.circlehome.hosts.DeviceHost;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.ui.CountryListActivity;
import com.telleria.circlehome.ui.DetectCircleActivity;
import com.telleria.circlehome.ui.EditMyAccountActivity;
import com.telleria.circlehome.ui.EnableLockCodeActivity;
import com.telleria.circlehome.ui.HelpActivity;
import com.telleria.circlehome.ui.HomeActivity;
import com.telleria.circlehome.ui.SetLockCodeActivity;
import com.telleria.circlehome.ui.onboarding.CrossroadsActivity;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;
import com.telleria.circlehome.ui.onboarding.OBRestoreActivity;

/**
 * The drawer's Manage screen and what it opens, on a tall screen so
 * that all of Manage's rows are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ManageTest {
	private AppDriver driver;
	private DeviceHost device;

	@Before
	public void setUp() throws Exception {
		// A new AppDriver for each test, so DeviceHost state never carries from one test to the
		// next.
		driver = new AppDriver();
		device = driver.hosts.device;
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	/** A set-up device; the app starts, goes home, and the drawer's Manage is opened. */
	private void manage() {
		driver.setUpDevice();
		Activity home = driver.launch(DetectCircleActivity.class);
		assertTrue(String.valueOf(home), home instanceof HomeActivity);
		driver.click(home.findViewById(R.id.trManage));
		// find asserts the factory reset row is shown, so a Manage screen that did not open fails
		// here rather than in the test.
		find(str(R.string.manage_factoryreset));
	}

	/**
	 * Text comes from the app's resources, so the tests follow any wording change.
	 */
	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String toast() {
		// ShadowToast gives null when no toast has shown since the last reset.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the row or button showing this text on the top screen. */
	private Activity tap(String text) {
		return driver.click(find(text));
	}

	/** Taps the list item showing this text. */
	private Activity pick(String text) {
		// Climbs from the text to the direct child of the ListView, then fires the list's item
		// click with that row's position and id, which is how list items are chosen. Settling
		// afterwards lets the chosen item's result reach the screen.
		View v = find(driver.top().getWindow().getDecorView(), text);
		assertNotNull("no " + text + " in " + driver.texts(), v);
		while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
		ListView list = (ListView) v.getParent();
		int position = list.getPositionForView(v);
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
		return driver.settle();
	}

	/** The clickable view (or its nearest clickable parent) showing exactly this text. */
	private View find(String text) {
		// A showing dialog is searched first, so its buttons win over the same text behind it.
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
		if (v == null) v = find(driver.top().getWindow().getDecorView(), text);
		assertNotNull("no " + text + " in " + driver.texts(), v);
		return v;
	}

	/**
	 * A matching TextView climbs to the nearest ancestor with an OnClickListener; if none has one,
	 * the TextView itself is returned, not the root. Hidden subtrees are skipped, and the first
	 * match in pre-order wins.
	 */
	private static View find(View v, String text) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
			View t = v;
			while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
			return v.hasOnClickListeners() ? v : t;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Name, email and a phone number in another country reach the device. */
	@Test
	public void myAccount() {
		manage();
		assertTrue(tap(str(R.string.manage_myaccount)) instanceof EditMyAccountActivity);
		driver.type(R.id.etAccountName, "Robin");
		driver.type(R.id.etAccountEmail, "robin@mail.example");
		// The country list sets the phone prefix: Australia gives "+61", and the digits are
		// appended after it.
		assertTrue(driver.click(driver.top().findViewById(R.id.llcountryButton)) instanceof CountryListActivity);
		pick("Australia (+61)");
		EditText phone = driver.top().findViewById(R.id.etAccountPhone);
		assertEquals("+61", phone.getText().toString().trim());
		phone.append("491570006");
		tap(str(R.string.save_caps));
		// A successful save returns home; DeviceHost then holds country "au" and the phone with
		// the space removed.
		assertTrue(driver.top() instanceof HomeActivity);
		assertEquals("Robin", device.getContact().get("name"));
		assertEquals("robin@mail.example", device.getContact().get("email"));
		assertEquals("au", device.getContact().get("countryCode"));
		assertEquals("+61491570006", device.getContact().get("phone"));
	}

	/** Checks: blank or long name, invalid email or phone, and the device failing once. */
	@Test
	public void myAccountChecks() {
		manage();
		tap(str(R.string.manage_myaccount));
		// Each row holds a name, an email, a phone and the toast expected for them. The second
		// name is 65 'n' characters, made by replacing the 65 NULs of a fresh char array.
		String[][] cases = {
				{" ", "a@mail.example", "+1 5555550100", str(R.string.toast_entervalidname)},
				{new String(new char[65]).replace('\0', 'n'), "a@mail.example", "+1 5555550100", str(R.string.toast_nametoolong)},
				{"Robin", "robin@mail", "+1 5555550100", str(R.string.toast_entervalidemail)},
				{"Robin", "robin@mail.example", "+1 55a", str(R.string.toast_entervalidphone)}};
		for (String[] c : cases) {
			driver.type(R.id.etAccountName, c[0]);
			driver.type(R.id.etAccountEmail, c[1]);
			driver.type(R.id.etAccountPhone, c[2]);
			tap(str(R.string.save_caps));
			assertEquals(c[0], c[3], toast());
			assertTrue(driver.top() instanceof EditMyAccountActivity);
		}
		// None of the rejected saves reached DeviceHost, so the name is still "Alex".
		assertEquals("Alex", device.getContact().get("name"));
		// The last case left a valid name and email in place, so only the phone needs resetting
		// for the failing save.
		driver.type(R.id.etAccountPhone, "+1 5555550100");
		device.failOnce("UPDATE/contact");
		tap(str(R.string.save_caps));
		assertEquals(str(R.string.toast_failedtoupdatecontactinfo), toast());
		assertTrue(driver.top() instanceof EditMyAccountActivity);
		// After the failure the fields can still be edited, and the next save succeeds.
		assertTrue(driver.top().findViewById(R.id.etAccountName).isFocusable());
		assertEquals("Alex", device.getContact().get("name"));
		tap(str(R.string.save_caps));
		assertTrue(driver.top() instanceof HomeActivity);
		assertEquals("Robin", device.getContact().get("name"));
	}

	/** The types the device reports are listed; one turned on reaches the device. */
	@Test
	public void notifications() {
		manage();
		tap(str(R.string.manage_pushnotifications));
		// The label's parent row holds that type's toggle switch.
		View row = (View) find("Time limit reached").getParent();
		driver.click(row.findViewById(R.id.imgNotificationToggleSwitch));
		tap(str(R.string.save_caps));
		assertTrue(driver.top() instanceof HomeActivity);
		// The extra settle lets the save reach DeviceHost before its overall settings are read;
		// only the toggled type is listed.
		driver.settle();
		assertEquals("[{id=2}]", String.valueOf(device.getOverall().get("activeNotifications")));
	}

	/** A PIN entered twice is stored; once the app locks (screen off), it asks for it. */
	@Test
	public void lockPin() {
		manage();
		tap(str(R.string.manage_lockpin));
		// The switch opens SetLockCodeActivity. Four typed digits move the title to the verify
		// step, and a matching second entry saves without any button, storing the PIN in
		// CacheDatabase under "lockCode".
		Activity setLock = driver.click(driver.top().findViewById(R.id.switchLockCode));
		assertTrue(setLock instanceof SetLockCodeActivity);
		driver.type(R.id.etSetLockCode, "2468");
		assertEquals(str(R.string.lockcode_verify), ((TextView) setLock.findViewById(R.id.txtSetLockCodeTitle)).getText().toString());
		driver.type(R.id.etSetLockCode, "2468");
		driver.settle();
		assertEquals(str(R.string.toast_savedlockpin), toast());
		assertTrue(driver.top() instanceof EnableLockCodeActivity);
		assertTrue(((CompoundButton) driver.top().findViewById(R.id.switchLockCode)).isChecked());
		assertEquals("2468", CacheDatabase.getValue(driver.top(), "lockCode"));

		// A screen-off broadcast locks the app, so going back raises a PIN dialog. Setting its
		// text checks the PIN at once: a wrong PIN toasts and keeps the dialog, the right one
		// closes it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		driver.back();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		EditText code = prompt.findViewById(R.id.etAppLockCode);
		code.setText("1357");
		assertEquals(str(R.string.applock_wrongpin), toast());
		assertTrue(prompt.isShowing());
		code.setText("2468");
		assertFalse(prompt.isShowing());
	}

	/** Checks: a PIN that is not 4 digits, and a second entry that does not match. */
	@Test
	public void lockPinChecks() {
		manage();
		tap(str(R.string.manage_lockpin));
		Activity setLock = driver.click(driver.top().findViewById(R.id.switchLockCode));
		// "12" is too short once Continue is pressed. Then "1234" followed by "4321" mismatches
		// and sends the title back to the first step; backing out leaves the switch off and
		// nothing stored.
		driver.type(R.id.etSetLockCode, "12");
		driver.click(setLock.findViewById(R.id.btnSetLockCodeContinue));
		assertEquals(str(R.string.toast_enterlockpin), toast());
		driver.type(R.id.etSetLockCode, "1234");
		driver.type(R.id.etSetLockCode, "4321");
		assertEquals(str(R.string.toast_lockpinmismatch), toast());
		assertEquals(str(R.string.lockcode_set), ((TextView) setLock.findViewById(R.id.txtSetLockCodeTitle)).getText().toString());
		driver.back();
		assertTrue(driver.top() instanceof EnableLockCodeActivity);
		assertFalse(((CompoundButton) driver.top().findViewById(R.id.switchLockCode)).isChecked());
		assertNull(CacheDatabase.getValue(driver.top(), "lockCode"));
	}

	/** The device's passcode is shown and texted to the admin's phone; once the device fails. */
	@Test
	public void passcode() {
		manage();
		Activity screen = tap(str(R.string.manage_passcode));
		// The screen shows DeviceHost's passcode. The failed send texts nothing; the retry texts
		// it to the admin's number.
		assertEquals(device.getPasscode(), ((TextView) screen.findViewById(R.id.txtManagePasscode)).getText().toString());
		device.failOnce("PASSCODE");
		driver.click(screen.findViewById(R.id.btnSendPasscode));
		assertEquals(str(R.string.toast_failedtosendpasscode), toast());
		assertTrue(device.getSmsSent().isEmpty());
		driver.click(screen.findViewById(R.id.btnSendPasscode));
		assertEquals(str(R.string.toast_passcodesent), toast());
		assertEquals("[5555550100:" + device.getPasscode() + "]", device.getSmsSent().toString());
	}

	/** The signal the device measures on its paired Wi-Fi. */
	@Test
	public void wifiStrength() {
		// Added before manage() so the strength screen finds the home network at -72 dBm.
		device.addNetwork(AppDriver.HOME_SSID, -72, null);
		manage();
		Activity screen = tap(str(R.string.manage_wifistrength));
		assertEquals(AppDriver.HOME_SSID, ((TextView) screen.findViewById(R.id.txtSignalStrengthSSID)).getText().toString());
		assertEquals("Signal -72 dBm", ((TextView) screen.findViewById(R.id.txtSignalStrength)).getText().toString());
	}

	/** Filtering is turned off and on again; the disabled overlay follows. */
	@Test
	public void disableEnable() {
		manage();
		// Disabling asks for confirmation, sets enabled "false" and shows the overlay; the row
		// becomes Enable, and enabling reverses all three.
		tap(str(R.string.manage_disablecircle));
		tap(str(R.string.disable_caps));
		assertEquals("false", device.getOverall().get("enabled"));
		assertEquals(str(R.string.disablecircle_success), driver.lastConfirmMessage());
		assertTrue(driver.texts().contains(str(R.string.circledisabled_overlay)));
		tap(str(R.string.manage_enablecircle));
		tap(str(R.string.enable_allcaps));
		assertEquals("true", device.getOverall().get("enabled"));
		assertEquals(str(R.string.enablecircle_success), driver.lastConfirmMessage());
		assertFalse(driver.texts().contains(str(R.string.circledisabled_overlay)));
		find(str(R.string.manage_disablecircle));
	}

	/** Filtering off, reboot and reset with the device failing once: nothing changes and the screen says so. */
	@Test
	public void deviceFailingOnce() {
		manage();
		// The failure toasts and leaves enabled "true", with the Disable row still shown.
		device.failOnce("UPDATE/overall/enabled");
		tap(str(R.string.manage_disablecircle));
		tap(str(R.string.disable_caps));
		assertEquals(str(R.string.cantconnecttocircle), toast());
		assertEquals("true", device.getOverall().get("enabled"));
		find(str(R.string.manage_disablecircle));

		// Reset between cases so each toast check sees only its own toast.
		ShadowToast.reset();
		device.failOnce("REBOOT");
		tap(str(R.string.manage_rebootcircle));
		tap(str(R.string.reboot_caps));
		assertEquals(str(R.string.cantconnecttocircle), toast());
		// The failed reboot is not counted.
		assertEquals(0, device.getReboots());

		ShadowToast.reset();
		device.failOnce("RESET");
		tap(str(R.string.manage_factoryreset));
		tap(str(R.string.reset_caps));
		assertEquals(str(R.string.cantconnecttocircle), toast());
		// The failed reset leaves the device set up and the app home.
		assertTrue(device.isSetUp());
		assertTrue(driver.top() instanceof HomeActivity);
		find(str(R.string.manage_factoryreset));
	}

	/** The device reboots. */
	@Test
	public void reboot() {
		manage();
		tap(str(R.string.manage_rebootcircle));
		tap(str(R.string.reboot_caps));
		assertEquals(1, device.getReboots());
		assertEquals(str(R.string.rebootcircle_success), driver.lastConfirmMessage());
		assertTrue(driver.top() instanceof HomeActivity);
		find(str(R.string.manage_rebootcircle));
	}

	/** Remote support access on; the device failing once turns the switch back. */
	@Test
	public void remoteAccess() {
		manage();
		Activity screen = tap(str(R.string.manage_remoteaccess));
		CompoundButton remote = screen.findViewById(R.id.switchDebugAccess);
		// Off at first. A click turns it on; with the update failing once the switch springs back
		// to checked and DeviceHost stays "true"; the next click turns it off.
		assertFalse(remote.isChecked());
		driver.click(remote);
		assertEquals("true", device.getOverall().get("debugEnabled"));
		assertTrue(remote.isChecked());
		device.failOnce("UPDATE/overall/debugEnabled");
		driver.click(remote);
		assertTrue(remote.isChecked());
		assertEquals("true", device.getOverall().get("debugEnabled"));
		driver.click(remote);
		assertFalse(remote.isChecked());
		assertEquals("false", device.getOverall().get("debugEnabled"));
	}

	/** Checks: on the cloud relay the switch is refused and goes back. */
	@Test
	public void remoteAccessOnRelay() {
		manage();
		// Storing a relay address as circleIpAddr makes the switch refuse at once: a message, the
		// switch unchecked, and no request sent, as the unchanged request count shows.
		CacheDatabase.storeValue(driver.top(), "circleIpAddr", "remote.homefilter.example");
		Activity screen = tap(str(R.string.manage_remoteaccess));
		CompoundButton remote = screen.findViewById(R.id.switchDebugAccess);
		int before = device.requests().size();
		driver.click(remote);
		assertFalse(remote.isChecked());
		assertTrue(driver.texts().contains(str(R.string.remoteaccessunavailable_msg)));
		assertEquals("false", device.getOverall().get("debugEnabled"));
		assertEquals(before, device.requests().size());
	}

	/** The device is reset and the app starts again from the beginning. */
	@Test
	public void factoryReset() {
		manage();
		tap(str(R.string.manage_factoryreset));
		tap(str(R.string.reset_caps));
		assertFalse(device.isSetUp());
		assertEquals(str(R.string.resetcircle_success), driver.lastConfirmMessage());
		// back to start-up, which offers to set up the now new device
		assertTrue(driver.settleUntil(CrossroadsActivity.class) instanceof CrossroadsActivity);
		assertNull(CacheDatabase.getValue(driver.top(), "token"));
	}

	/**
	 * The device's settings are backed up to the phone from Manage; setting the device up
	 * again after a factory reset, the hotspot card offers the backup and restores it.
	 */
	@Test
	public void backupAndRestore() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Grants storage for writing the backup and location before the setup flow runs.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		manage();
		tap(str(R.string.manage_backupsettings));
		assertTrue(driver.texts().contains(str(R.string.circleprofilessaved_msg)));
		File backup = CircleHomeApplication.getBackupFile();
		// The backup file holds the contact's email, read back as UTF-8.
		assertTrue(new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains("alex@home.example"));
		tap(str(R.string.ok_allcaps));
		find(str(R.string.manage_restoresettings));

		// reset (the device, and the phone's stored state as a factory reset leaves it)
		device.factoryReset();
		CacheDatabase.resetConfig(app);
		device.addNetwork(AppDriver.HOME_SSID, -50, null);
		// Starts setup again with the fade-in extra; two cards, joining the device's own Wi-Fi,
		// one more card, then the restore offer.
		driver.launch(new Intent(app, OBPagerActivity.class).putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein));
		driver.tapCard(R.id.btnContinue);
		driver.tapCard(R.id.btnContinue);
		driver.joinWifi("Circle-1a2b");
		driver.tapCard(R.id.btnContinue);
		Activity offer = driver.settleUntil(OBRestoreActivity.class);
		assertTrue(offer instanceof OBRestoreActivity);
		driver.click(offer.findViewById(R.id.btnOBRestore));
		assertEquals(str(R.string.toast_restorecomplete), toast());
		assertEquals("alex@home.example", device.getContact().get("email"));
		assertEquals("Alex", device.getContact().get("name"));
		// After restoring, setup goes on in the pager at the WIFILIST card, and "restored" is
		// stored as "true".
		assertTrue(driver.top() instanceof OBPagerActivity);
		assertEquals(OBCardPhysical.WIFILIST.ordinal(), driver.cardIndex());
		assertEquals("true", CacheDatabase.getValue(app, "restored"));
	}

	/** Checks: no backup file (no restore row), and the device failing once on backup and on restore. */
	@Test
	public void backupChecks() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With no backup file, Manage lists no restore row; a failed backup also writes no file,
		// so the row stays hidden.
		assertFalse(CircleHomeApplication.getBackupFile().exists());
		manage();
		assertFalse(driver.texts().contains(str(R.string.manage_restoresettings)));
		device.failOnce("BACKUP");
		tap(str(R.string.manage_backupsettings));
		assertEquals(str(R.string.toast_backupfailed), toast());
		assertFalse(CircleHomeApplication.getBackupFile().exists());
		assertFalse(driver.texts().contains(str(R.string.manage_restoresettings)));

		tap(str(R.string.manage_backupsettings));
		tap(str(R.string.ok_allcaps));
		// A profile made after the backup; the failed restore leaves it in place and the app home.
		String pid = device.addUser("Sam", "Teen");
		device.failOnce("RESTORE");
		tap(str(R.string.manage_restoresettings));
		tap(str(R.string.yes));
		assertEquals(str(R.string.toast_restorefailed), toast());
		assertNotNull(device.getUser(pid));
		assertTrue(driver.top() instanceof HomeActivity);
	}

	/** The information rows, and the legal documents opened in the browser. */
	@Test
	public void informationAndLegal() {
		manage();
		List<String> texts = driver.texts();
		assertTrue(texts.toString(), texts.contains("App version 1.0"));
		// The information rows join a label and a value, such as the device ID from CacheDatabase
		// and the firmware from DeviceHost.
		assertTrue(texts.toString(), texts.contains("Device ID " + CacheDatabase.getDeviceId(driver.top())));
		assertTrue(texts.toString(), texts.contains("Firmware version " + device.getFirmwareVersion()));
		assertTrue(texts.toString(), texts.contains("Paired Wi-Fi " + AppDriver.HOME_SSID));
		tap(str(R.string.manage_licenseagreement));
		// Legal documents open outside the app, with the URIs taken from resources.
		assertEquals(Uri.parse(str(R.string.uri_licenseagreement)), last(driver.outside).getData());
		tap(str(R.string.manage_privacypolicy));
		assertEquals(Uri.parse(str(R.string.uri_privacypolicy)), last(driver.outside).getData());
		assertEquals(Intent.ACTION_VIEW, last(driver.outside).getAction());
	}

	/** The drawer's Help opens the help site; the Devices section's help icon explains the list. */
	@Test
	public void help() {
		manage();
		// The drawer's Help sends a view intent to the help site.
		driver.click(driver.top().findViewById(R.id.trHelp));
		assertEquals(Intent.ACTION_VIEW, last(driver.outside).getAction());
		assertEquals(Uri.parse("https://help.vendor.example/"), last(driver.outside).getData());
		driver.click(driver.top().findViewById(R.id.trDevices));
		driver.back(); // the one-time private address note
		// The Devices help shows header and body text but hides Learn more; back returns home.
		Activity help = driver.click(driver.top().findViewById(R.id.imgDevices));
		assertTrue(help instanceof HelpActivity);
		assertEquals(str(R.string.devicelist_header), ((TextView) help.findViewById(R.id.txtHeader)).getText().toString());
		assertEquals(str(R.string.devicelist_body), ((TextView) help.findViewById(R.id.txtBody)).getText().toString());
		assertFalse(help.findViewById(R.id.txtLearnMore).isShown());
		assertTrue(driver.back() instanceof HomeActivity);
	}

	/**
	 * The newest element; an empty list throws IndexOutOfBoundsException.
	 */
	private static <T> T last(List<T> l) {
		return l.get(l.size() - 1);
	}
}
