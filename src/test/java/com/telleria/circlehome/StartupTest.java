/*
 * Robolectric tests of how start-up routes the user, each from a fresh driver with the phone
 * already on the home Wi-Fi. Every test arranges the device host's state, launches
 * DetectCircleActivity and checks the activity it ends on, sometimes also the requests the device
 * or router received or what CacheDatabase holds. The states covered are set up with a token,
 * nothing stored, a device built into the router, a device another phone owns, and a set-up device
 * that is switched off.
 */
package com.telleria.circlehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.telleria.circlehome.hosts.DeviceHost;
import com.telleria.circlehome.hosts.Http;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.DetectCircleActivity;
import com.telleria.circlehome.ui.DetectFailedActivity;
import com.telleria.circlehome.ui.HomeActivity;
import com.telleria.circlehome.ui.onboarding.CrossroadsActivity;
import com.telleria.circlehome.ui.onboarding.HWCrossroadsActivity;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;
import com.telleria.circlehome.ui.onboarding.PrepNewAdminActivity;
import com.telleria.circlehome.ui.router.NGPrepActivity;

/** Start-up finds the device and routes the user; the set-up choice. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	private AppDriver driver;
	private DeviceHost device;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		device = driver.hosts.device;
		// Joined before every launch, because detection on the home network is what every test
		// here goes through.
		driver.joinWifi(AppDriver.HOME_SSID);
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	/** A set-up phone finds its device by ping/pong, loads it with its token and goes home. */
	@Test
	public void setUpPhoneFindsDeviceAndGoesHome() {
		driver.setUpDevice();
		// Requests are counted before the launch so only the ones this launch sent are inspected.
		int before = device.requests().size();
		Activity screen = driver.launch(DetectCircleActivity.class);
		assertEquals(HomeActivity.class, screen.getClass());
		String token = CacheDatabase.getValue(RuntimeEnvironment.getApplication(), "token");
		List<Http.Request> sent = device.requests().subList(before, device.requests().size());
		// The request list is the failure message, so a failing run shows what was sent. Both the
		// version and the full query must carry the cached token.
		assertTrue(sent.toString(), sent.stream().anyMatch(r -> r.path.equals("/api/QUERY/version") && token.equals(r.params.get("token"))));
		assertTrue(sent.toString(), sent.stream().anyMatch(r -> r.path.equals("/api/QUERY/all") && token.equals(r.params.get("token"))));
		assertEquals("127.0.0.1", CacheDatabase.getValue(RuntimeEnvironment.getApplication(), "circleIpAddr"));
	}

	/** No device found and no token gives the set-up choice; each path opens its set-up. */
	@Test
	public void setUpChoiceOpensDeviceOrRouterSetUp() {
		Activity screen = driver.launch(DetectCircleActivity.class);
		assertEquals(CrossroadsActivity.class, screen.getClass());
		// the router check found the router stand-in, so the NETGEAR-first layout shows
		assertFalse(driver.hosts.router.requests("/currentsetting.htm").isEmpty());
		// The router was found, yet the device-setup option still leads to the hardware choice and
		// then the welcome card.
		screen = driver.click(screen.findViewById(R.id.retailcircleob));
		assertEquals(HWCrossroadsActivity.class, screen.getClass());
		screen = driver.click(screen.findViewById(R.id.btnContinue));
		assertEquals(OBPagerActivity.class, screen.getClass());
		assertEquals(Constants.OBCardPhysical.WELCOME.ordinal(), driver.cardIndex());
		driver.tapCard(R.id.btnContinue);
		assertEquals(Constants.OBCardPhysical.PLUGIN.ordinal(), driver.cardIndex());
		assertTrue(driver.texts().contains("Plug in your Circle"));

		// back: the welcome card, then the hardware choice, then the set-up choice
		for (int i = 0; i < 3; i++) screen = driver.back();
		assertEquals(CrossroadsActivity.class, screen.getClass());
		screen = driver.click(screen.findViewById(R.id.btnCRSetupCircleOnNetgear));
		assertEquals(NGPrepActivity.class, screen.getClass());
	}

	/** A router with the filter built in and no token here: set-up starts at its welcome card. */
	@Test
	public void routerWithoutTokenOpensWelcomeCard() {
		// Gives the device the router host's model, so it reports itself as a router. With no
		// token on this phone, start-up opens the router welcome card.
		device.setRouterMode(driver.hosts.router.getModel());
		Activity screen = driver.launch(DetectCircleActivity.class);
		assertEquals(OBPagerActivity.class, screen.getClass());
		assertEquals(Constants.OBCardRouter.WELCOME.ordinal(), driver.cardIndex());
		assertTrue(driver.texts().contains("Let's set up Circle on your router."));
	}

	/** A device another phone set up answers "invalid token": this phone is asked to become an admin. */
	@Test
	public void deviceOfAnotherAdminAsksForReauthorisation() {
		device.setPaired(AppDriver.HOME_SSID);
		// Paired and marked set up, but this phone holds no token, so the device refuses it. The
		// app asks to become an admin and caches no token.
		device.setSetUp(true);
		Activity screen = driver.launch(DetectCircleActivity.class);
		assertEquals(PrepNewAdminActivity.class, screen.getClass());
		assertNull(CacheDatabase.getValue(RuntimeEnvironment.getApplication(), "token"));
	}

	/** A set-up device that is not found shows "can't find Circle"; Try again finds it once it is back. */
	@Test
	public void setUpDeviceNotFoundShowsDetectFailedThenRetries() {
		driver.setUpDevice();
		// Switched off, the device answers neither discovery nor its API, so start-up ends on
		// DetectFailedActivity.
		device.setPoweredOn(false);
		Activity screen = driver.launch(DetectCircleActivity.class);
		assertEquals(DetectFailedActivity.class, screen.getClass());
		assertTrue(driver.texts().contains("Darn, can't find Circle"));
		device.setPoweredOn(true);
		// Power comes back before Try again, so this time detection succeeds and goes home.
		screen = driver.click(screen.findViewById(R.id.btnOBCardPrimary));
		assertEquals(HomeActivity.class, screen.getClass());
	}
}
