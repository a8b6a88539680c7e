/*
 * Tests adding, editing and deleting profiles, their filter level and category rules, and their
 * custom websites. setUp puts a tablet, an extra category 193 and two users with ids "2" and "3"
 * on the device, then sets up the app. Tests reach a screen through home() and profile(), act
 * through driver clicks that settle after each step, and then check the toasts together with what
 * the device stored for the user: name, ageCategory, categorySwitches, customSwitches, photo and
 * device owner. The photo picker lies outside the app, so choosePhoto delivers its result straight
 * to the activity. NATIVE graphics let png() encode a real bitmap and let the app decode it.
 */
package com.telleria.circlehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.telleria.circlehome.hosts.DeviceHost;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.AddProfileActivity;
import com.telleria.circlehome.ui.AssignDevicesActivity;
import com.telleria.circlehome.ui.BedTimeSummaryActivity;
import com.telleria.circlehome.ui.ConfirmActivity;
import com.telleria.circlehome.ui.ConfirmDeleteProfileActivity;
import com.telleria.circlehome.ui.CustomFilterActivity;
import com.telleria.circlehome.ui.DetectCircleActivity;
import com.telleria.circlehome.ui.EditProfileActivity;
import com.telleria.circlehome.ui.FilterSettingsActivity;
import com.telleria.circlehome.ui.HomeActivity;
import com.telleria.circlehome.ui.ProfileActivity;
import com.telleria.circlehome.ui.TimeLimitsActivity;

/**
 * Add a profile (drawer), edit it, its filter level and rules, its custom websites,
 * from the home screen of a set-up device, against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditTest {
	/**
	 * MAC address of the only device, used as its key both when adding it and when reading its
	 * owner.
	 */
	private static final String TABLET = "02:00:00:00:00:01";
	private AppDriver driver;
	private DeviceHost device;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		device = driver.hosts.device;
		// The device data goes in before setUpDevice, so the app's first sync already sees these
		// users and the category.
		device.addDevice(TABLET, "192.168.1.20", "tablet", "Apple");
		device.addCategory("193", "SafeSearch", "None", "Off");
		device.addUser("Lee", "Teen"); // pid 2
		device.addUser("Sam", "Kid"); // pid 3
		driver.setUpDevice();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	@Test
	public void addProfileFromDrawer() throws Exception {
		// The new profile is created on the device as soon as its name is submitted, as id "4"
		// after the two seeded ones; the flow then runs Filter, TimeLimits, BedTime, AssignDevices
		// and back to Home.
		Activity a = driver.click(home().findViewById(R.id.trAddProfile));
		assertTrue(a instanceof AddProfileActivity);
		a = choosePhoto(a, R.id.txtAddPhoto, png("kim.png"));
		a = type(a, R.id.etAddProfileName, "Kim");
		assertTrue(a instanceof FilterSettingsActivity);
		assertEquals("Kim", device.getUser("4").get("name"));
		a = driver.click(a.findViewById(R.id.filterlevelkid));
		a = driver.click(a.findViewById(R.id.txtDone));
		assertTrue(a instanceof TimeLimitsActivity);
		a = driver.click(a.findViewById(R.id.txtDone));
		assertTrue(a instanceof BedTimeSummaryActivity);
		a = driver.click(a.findViewById(R.id.txtDone));
		assertTrue(a instanceof AssignDevicesActivity);
		assertTrue(driver.texts().contains("tablet"));
		// Ticking the owner box assigns the tablet to the new profile, which getOwner reports as
		// "4".
		a = driver.click(a.findViewById(R.id.cbDeviceOwnerAssigned));
		a = driver.click(a.findViewById(R.id.txtDone));
		assertTrue(a instanceof HomeActivity);
		assertNotNull(byDesc(a, "Kim"));
		Map<String, Object> kim = device.getUser("4");
		assertEquals("Kid", kim.get("ageCategory"));
		assertEquals("4", device.getOwner(TABLET));
		assertNotNull(device.getPhoto("4"));
	}

	@Test
	public void addProfileNameChecksAndDeviceReplies() {
		Activity a = driver.click(home().findViewById(R.id.trAddProfile));
		((EditText) a.findViewById(R.id.etAddProfileName)).setText("Ki");
		// Recreating the activity keeps the text typed so far.
		a = driver.rotate();
		EditText name = a.findViewById(R.id.etAddProfileName);
		assertEquals("Ki", name.getText().toString());
		// A blank name is rejected with a toast; a 65-character name and a taken name are also
		// rejected, and both clear the field.
		type(a, R.id.etAddProfileName, "   ");
		assertEquals(a.getString(R.string.toast_entervalidname), ShadowToast.getTextOfLatestToast());
		type(a, R.id.etAddProfileName, "x".repeat(65));
		assertEquals(a.getString(R.string.toast_nametoolong), ShadowToast.getTextOfLatestToast());
		assertEquals("", name.getText().toString());
		type(a, R.id.etAddProfileName, "Lee");
		assertEquals(a.getString(R.string.toast_namealreadytaken), ShadowToast.getTextOfLatestToast());
		assertEquals("", name.getText().toString());
		// The next add request fails once, so the app shows cantconnecttocircle and stays on the
		// screen.
		device.failOnce("ADD/users/user");
		type(a, R.id.etAddProfileName, "Kim");
		assertEquals(a.getString(R.string.cantconnecttocircle), ShadowToast.getTextOfLatestToast());
		// A limit of two profiles, with two already present, makes the next add show the
		// max-profiles error inline, and no user "4" is created.
		device.setProfileLimit(2);
		a = type(a, R.id.etAddProfileName, "Kim");
		assertTrue(a instanceof AddProfileActivity);
		assertTrue(driver.texts().contains(a.getString(R.string.ngmaxprofileserror)));
		assertNull(device.getUser("4"));
	}

	@Test
	public void backingOutOfFilterDeletesNewProfile() {
		Activity a = driver.click(home().findViewById(R.id.trAddProfile));
		a = type(a, R.id.etAddProfileName, "Kim");
		assertTrue(a instanceof FilterSettingsActivity);
		assertNotNull(device.getUser("4"));
		// Backing out of the filter screen returns to AddProfileActivity and deletes the profile
		// that was just created.
		a = driver.back();
		assertTrue(a instanceof AddProfileActivity);
		assertNull(device.getUser("4"));
	}

	@Test
	public void editProfileRenameAndPhoto() throws Exception {
		Activity a = driver.click(profile("Lee").findViewById(R.id.txtEdit));
		assertTrue(a instanceof EditProfileActivity);
		a = choosePhoto(a, R.id.txtEditPhoto, png("lee.png"));
		((EditText) a.findViewById(R.id.etEditProfileName)).setText("Leo");
		// Back with unsaved changes opens a save dialog, and its positive button saves both the
		// new name and the photo.
		a = driver.back();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(driver.texts().contains(a.getString(R.string.savechanges)));
		a = driver.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(a instanceof ProfileActivity);
		assertTrue(driver.texts().contains("Leo"));
		assertEquals("Leo", device.getUser("2").get("name"));
		// The device holds the photo as MIME Base64, which is decoded and must form a valid
		// bitmap.
		byte[] photo = Base64.getMimeDecoder().decode(device.getPhoto("2"));
		assertNotNull(BitmapFactory.decodeByteArray(photo, 0, photo.length));
	}

	@Test
	public void editProfileClearPhoto() throws Exception {
		Activity a = driver.click(profile("Lee").findViewById(R.id.txtEdit));
		// The photo is saved first with Done, so the clear below removes a photo that is really
		// stored on the device.
		a = driver.click(choosePhoto(a, R.id.txtEditPhoto, png("lee.png")).findViewById(R.id.txtDone));
		assertNotNull(device.getPhoto("2"));
		a = driver.click(a.findViewById(R.id.txtEdit));
		a = driver.click(a.findViewById(R.id.txtEditPhoto));
		a = driver.click(a.findViewById(R.id.clearphotocontainer));
		assertEquals("Photo cleared for Lee", ShadowToast.getTextOfLatestToast());
		assertNull(device.getPhoto("2"));
	}

	@Test
	public void deleteProfileFromHome() {
		Activity a = driver.click(profile("Lee").findViewById(R.id.txtEdit));
		// Deleting goes through a confirm screen; confirming returns home, where only the other
		// profile's avatar is left.
		a = driver.click(a.findViewById(R.id.txtEditProfileDelete));
		assertTrue(a instanceof ConfirmDeleteProfileActivity);
		a = driver.click(a.findViewById(R.id.btnDeleteProfile));
		assertTrue(a instanceof HomeActivity);
		assertNull(device.getUser("2"));
		assertNull(byDesc(a, "Lee"));
		assertNotNull(byDesc(a, "Sam"));
	}

	@Test
	public void editProfileNameChecksAndBadPhoto() throws Exception {
		Activity a = driver.click(profile("Lee").findViewById(R.id.txtEdit));
		EditText name = a.findViewById(R.id.etEditProfileName);
		// On this screen a blank name clears the field, a too-long name stays at all 65
		// characters, and a taken name keeps EditProfileActivity on top.
		name.setText(" ");
		driver.click(a.findViewById(R.id.txtDone));
		assertEquals(a.getString(R.string.toast_entervalidname), ShadowToast.getTextOfLatestToast());
		assertEquals("", name.getText().toString());
		name.setText("x".repeat(65));
		driver.click(a.findViewById(R.id.txtDone));
		assertEquals(a.getString(R.string.toast_nametoolong), ShadowToast.getTextOfLatestToast());
		assertEquals(65, name.getText().length());
		name.setText("Sam");
		a = driver.click(a.findViewById(R.id.txtDone));
		assertEquals(a.getString(R.string.toast_namealreadytaken), ShadowToast.getTextOfLatestToast());
		assertTrue(a instanceof EditProfileActivity);
		// A text file named .jpg cannot be decoded as an image: the app shows a toast and the
		// device keeps the old name and no photo.
		File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.jpg");
		try (FileOutputStream out = new FileOutputStream(junk)) {
			out.write("not an image".getBytes("UTF-8"));
		}
		a = choosePhoto(a, R.id.txtEditPhoto, junk);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not read the image"));
		assertEquals("Lee", device.getUser("2").get("name"));
		assertNull(device.getPhoto("2"));
	}

	@Test
	public void filterLevelAndRules() {
		Activity a = driver.click(profile("Lee").findViewById(R.id.tblRowFilter));
		assertTrue(a instanceof FilterSettingsActivity);
		// The adult level is chosen first; one click on Games sets it to not allowed, and two
		// clicks on Video set it to unmanaged.
		a = driver.click(a.findViewById(R.id.filterleveladult));
		a = driver.click(stateButton(a, "Games"));
		assertEquals(a.getString(R.string.notallowed), stateButton(a, "Games").getText().toString());
		driver.click(stateButton(a, "Video"));
		a = driver.click(stateButton(a, "Video"));
		assertEquals(a.getString(R.string.unmanaged), stateButton(a, "Video").getText().toString());
		// SafeSearch opens a ConfirmActivity with the warning, and back returns to the filter
		// screen.
		a = driver.click(stateButton(a, "SafeSearch"));
		assertTrue(a instanceof ConfirmActivity);
		assertTrue(driver.texts().contains(a.getString(R.string.googlesafesearchwarning)));
		a = driver.back();
		a = driver.click(a.findViewById(R.id.txtDone));
		assertTrue(a instanceof ProfileActivity);
		assertTrue(driver.texts().contains("Adult"));
		Map<String, Object> lee = device.getUser("2");
		assertEquals("Adult", lee.get("ageCategory"));
		// The saved switches must hold category 3 Off, 4 Unmanaged and 193 On.
		List<?> switches = (List<?>) lee.get("categorySwitches");
		assertTrue(switches.toString(), switches.contains(Map.of("category", "3", "state", "Off")));
		assertTrue(switches.toString(), switches.contains(Map.of("category", "4", "state", "Unmanaged")));
		assertTrue(switches.toString(), switches.contains(Map.of("category", "193", "state", "On")));
	}

	@Test
	public void filterBackAsksToSave() {
		Activity a = driver.click(profile("Lee").findViewById(R.id.tblRowFilter));
		a = driver.click(stateButton(a, "Games"));
		// Back after a change asks to save; the negative button discards it, so the device's
		// switches stay empty.
		a = driver.back();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(driver.texts().contains(a.getString(R.string.savechanges)));
		a = driver.click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(a instanceof ProfileActivity);
		assertEquals("[]", device.getUser("2").get("categorySwitches").toString());
	}

	@Test
	public void customWebsites() {
		Activity a = filterScreenWithBanner();
		a = driver.click(a.findViewById(R.id.customfiltercontainer));
		assertTrue(a instanceof CustomFilterActivity);
		a = driver.enterWebsite("games.example");
		assertEquals(a.getString(R.string.customwebsiteadded), ShadowToast.getTextOfLatestToast());
		assertTrue(driver.texts().contains("games.example"));
		// A new site is stored with toggle On and an empty category; the toggle flips it to Off,
		// and delete in edit mode removes it.
		assertEquals("[{site=games.example, toggle=On, category=}]", device.getUser("2").get("customSwitches").toString());
		a = driver.click(a.findViewById(R.id.btnCustomSwitchToggle));
		assertTrue(driver.texts().contains(a.getString(R.string.notallowed)));
		assertEquals("[{site=games.example, toggle=Off, category=}]", device.getUser("2").get("customSwitches").toString());
		a = driver.click(a.findViewById(R.id.txtEdit));
		a = driver.click(a.findViewById(R.id.imgCustomSwitchDelete));
		a = driver.click(a.findViewById(R.id.txtCustomSwitchDelete));
		assertFalse(driver.texts().contains("games.example"));
		assertEquals("[]", device.getUser("2").get("customSwitches").toString());
	}

	@Test
	public void customWebsiteChecks() {
		Activity a = driver.click(filterScreenWithBanner().findViewById(R.id.customfiltercontainer));
		// A name without a domain form is rejected with a toast, and a forced failure of the add
		// request stores nothing.
		a = driver.enterWebsite("notasite");
		assertEquals(a.getString(R.string.couldntaddwebsite_msg), ShadowToast.getTextOfLatestToast());
		device.failOnce("ADD/users/user/customSwitches");
		a = driver.enterWebsite("games.example");
		assertEquals(a.getString(R.string.cantconnecttocircle), ShadowToast.getTextOfLatestToast());
		assertEquals("[]", device.getUser("2").get("customSwitches").toString());
	}

	// ---- helpers

	private Activity home() {
		// Each call pushes a new launch on the driver's stack and checks that it routes home.
		Activity a = driver.launch(DetectCircleActivity.class);
		assertTrue(a instanceof HomeActivity);
		return a;
	}

	/** Taps the profile's avatar on the home screen. */
	private Activity profile(String name) {
		Activity a = driver.click(byDesc(home(), name));
		assertTrue(a instanceof ProfileActivity);
		return a;
	}

	/**
	 * Lee's filter screen while the custom-filter banner shows: FilterSettingsActivity shows it
	 * only while CrashReporter.isFirstRun (onboarding not marked complete).
	 */
	private Activity filterScreenWithBanner() {
		Activity a = home();
		// Removing the onboarding flag after home is shown makes the filter screen, opened next,
		// treat this as a first run and show the banner.
		CacheDatabase.deleteValue(a, "onboardingComplete");
		a = driver.click(driver.click(byDesc(a, "Lee")).findViewById(R.id.tblRowFilter));
		assertTrue(a instanceof FilterSettingsActivity);
		return a;
	}

	/** Types text in a field and taps the toolbar's Done. */
	private Activity type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
		// a must still be on show, since txtDone is looked up on it and not on the new top
		// activity.
		return driver.click(a.findViewById(R.id.txtDone));
	}

	/** The photo button, Choose a photo, and the picker answers with the file. */
	private Activity choosePhoto(Activity a, int photoButton, File file) {
		// The photo button opens a choice screen, and choose photo sends an ACTION_CHOOSER intent
		// outside the app, which the driver records in outside.
		a = driver.click(driver.click(a.findViewById(photoButton)).findViewById(R.id.choosephotocontainer));
		Intent picker = driver.outside.get(driver.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		// The picker's answer is a RESULT_OK with the file's URI, delivered to the activity that
		// asked; settle then lets the app read and upload it.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return driver.settle();
	}

	private static File png(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// A 40×40 solid red PNG in the cache directory, so the app decodes a real image.
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static View byDesc(Activity a, String desc) {
		return byDesc(a.getWindow().getDecorView(), desc);
	}

	private static View byDesc(View v, String desc) {
		// String.valueOf turns a missing description into "null", so such views never match a real
		// name.
		if (desc.contentEquals(String.valueOf(v.getContentDescription()))) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = byDesc(((ViewGroup) v).getChildAt(i), desc);
				if (r != null) return r;
			}
		}
		return null;
	}

	/** The state button of a filter row by its name. */
	private static TextView stateButton(Activity a, String name) {
		return stateButton(a.getWindow().getDecorView(), name);
	}

	private static TextView stateButton(View v, String name) {
		if (!(v instanceof ViewGroup)) return null;
		ViewGroup g = (ViewGroup) v;
		TextView n = g.findViewById(R.id.txtFilterSettingName);
		// The name view must be a direct child of g, so an outer group holding the row deeper down
		// does not match; the button is then taken from that same row.
		if (n != null && n.getParent() == g && name.contentEquals(n.getText())) return g.findViewById(R.id.btnFilterSettingState);
		for (int i = 0; i < g.getChildCount(); i++) {
			TextView r = stateButton(g.getChildAt(i), name);
			if (r != null) return r;
		}
		return null;
	}
}
