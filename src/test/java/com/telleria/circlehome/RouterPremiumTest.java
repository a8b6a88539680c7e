/*
 * Drives the app under Robolectric through router set-up: finding a router on the network, logging
 * in to it, walking the onboarding pager cards and choosing a plan. Each test gets a new AppDriver
 * joined to the "RouterNet" wifi, and tearDown puts the static BillingClientImpl switches back so
 * one test's billing settings do not reach the next. toLogin and detect walk from the crossroads
 * screen to whichever activity the router's state leads to, while toFeatureList fills the cache
 * and opens the plan card directly. find and shown search only the visible views of the top
 * window, by text or by id, and the assertions check both the screens reached and what the router,
 * device and licence hosts received.
 */
package com.telleria.circlehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.billingclient.api.BillingClientImpl;
import com.telleria.circlehome.Constants.OBCardRouter;
import com.telleria.circlehome.hosts.Http;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.AddProfileActivity;
import com.telleria.circlehome.ui.DetectCircleActivity;
import com.telleria.circlehome.ui.onboarding.CrossroadsActivity;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;
import com.telleria.circlehome.ui.router.ConfirmRouterCircleEnabledActivity;
import com.telleria.circlehome.ui.router.NGLoginActivity;
import com.telleria.circlehome.ui.router.NGOldFWActivity;
import com.telleria.circlehome.ui.router.OBFeatureListActivity;
import com.telleria.circlehome.ui.router.RouterCircleDisabledActivity;
import com.telleria.circlehome.ui.router.RouterCircleEnabledActivity;
import com.telleria.circlehome.ui.router.RouterCircleNotFoundActivity;

/** Set-up on a NETGEAR router and choosing a plan. */
@RunWith(RobolectricTestRunner.class)
public class RouterPremiumTest {
	/**
	 * Product id placed in the purchase JSON that ownedSubscriptionMeetsLicenceRefusal adds to
	 * billing.
	 */
	private static final String MONTHLY = "com.meetcircle.circlehome.premium.monthly.netgear_0x0";
	/**
	 * Robolectric's application, used for string resources and for CacheDatabase reads and writes.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		driver.joinWifi("RouterNet");
	}

	@After
	public void tearDown() throws Exception {
		// The switches are static, so each one is set back to the values the other tests assume:
		// no test purchase, billing available, subscriptions supported.
		BillingClientImpl.addTestPurchase(null);
		BillingClientImpl.setBillingAvailable(true);
		BillingClientImpl.setSubscriptionsSupported(true);
		driver.stop();
	}

	/** From the launcher: the router screens, then the account cards, the plan and the subscription card, to the first profile. */
	@Test
	public void routerSetUpTurnsFilterOnThenAccountThenPlan() throws Exception {
		// Parental control starts on so the test can later see that the login turned it off; the
		// device is not discoverable, so the launcher lands on the crossroads screen.
		driver.hosts.router.setParentalControl(true);
		driver.hosts.device.setDiscoverable(false);
		assertTrue(driver.launch(DetectCircleActivity.class) instanceof CrossroadsActivity);
		Activity a = toLogin();
		login(a, "admin", "password");
		a = driver.settleUntil(ConfirmRouterCircleEnabledActivity.class);

		assertTrue(driver.hosts.router.isCircleEnabled());
		assertFalse(driver.hosts.router.isParentalControl());
		// The login caches the router's model and address; toFeatureList writes these same two
		// keys by hand to skip the login.
		assertEquals("0.0.0.0", CacheDatabase.getValue(ctx, "circleIpAddr"));
		assertEquals("RX1000", CacheDatabase.getValue(ctx, "routerModel"));
		// Set-up asked the device for its contact before the confirmation screen appeared.
		assertFalse(driver.hosts.device.requests("/api/QUERY/contact").isEmpty());
		assertTrue(driver.texts().contains(ctx.getString(R.string.confirmroutercircleenabled_title)));
		a = driver.click(a.findViewById(R.id.btnContinue));
		assertTrue(a instanceof OBPagerActivity);
		driver.click(find("GREAT!"));
		assertEquals(OBCardRouter.SETUPACCOUNT.ordinal(), driver.cardIndex());
		driver.typeOnCard(R.id.etName, "Pat Doe");
		driver.typeOnCard(R.id.etEmail, "pat@mail.example");
		driver.tapCard(R.id.btnContinue);
		assertEquals(OBCardRouter.PHONE.ordinal(), driver.cardIndex());
		driver.typeOnCard(R.id.etPhoneNumber, "555 555 0100");
		driver.tapCard(R.id.btnContinue);
		assertEquals(OBCardRouter.ACCOUNTAGREEMENT.ordinal(), driver.cardIndex());
		driver.tapCard(R.id.btnContinue);
		// the licence server refuses the router's serial: Skip goes on
		assertTrue(driver.texts().contains(ctx.getString(R.string.title_failed_sub)));
		driver.tapCard(R.id.btnSkip);
		assertEquals(OBCardRouter.PREMIUMSUB.ordinal(), driver.cardIndex());
		// The email typed on the account card reached the device as contact JSON, and the token
		// cached by the app is one the device issued.
		assertEquals("pat@mail.example", new JSONObject(driver.hosts.device.getContact()).getString("email"));
		assertTrue(driver.hosts.device.getTokens().contains(CacheDatabase.getValue(ctx, "token")));

		a = driver.click(find("Awesome!"));
		assertTrue(a instanceof OBFeatureListActivity);
		// The "BASIC" label sits inside a tab that takes the tap, so the loop climbs parents until
		// it reaches a clickable view.
		View tab = find(a.findViewById(R.id.tlOBFeatureList), "BASIC");
		while (!tab.isClickable()) tab = (View) tab.getParent();
		driver.click(tab);
		a = driver.click(find(ctx.getString(R.string.trybasic)));
		assertTrue(a instanceof OBPagerActivity);
		assertEquals(OBCardRouter.CONFIRMSUBCHOICE.ordinal(), driver.cardIndex());
		assertTrue(driver.texts().contains(ctx.getString(R.string.basicitis)));
		// Choosing the basic plan records the UX type and a sign-up date in the cache.
		assertEquals("basic", CacheDatabase.getValue(ctx, "uxType"));
		assertNotNull(CacheDatabase.getValue(ctx, "ngBasicSignUpDate"));
		assertTrue(driver.tapCard(R.id.btnContinue) instanceof AddProfileActivity);
	}

	/** A router that names its flag CircleEnable is seen enabled once the app has turned the filter on. */
	@Test
	public void routerWithTheOtherFlagName() {
		// The router reports its filter under this other key; set-up must still reach the
		// confirmation screen.
		driver.hosts.router.setEnabledKey("CircleEnable");
		driver.hosts.device.setDiscoverable(false);
		login(toLogin(), "admin", "password");
		assertTrue(driver.settleUntil(ConfirmRouterCircleEnabledActivity.class) instanceof ConfirmRouterCircleEnabledActivity);
	}

	@Test
	public void routerLoginChecksAndErrors() {
		Activity a = toLogin();
		login(a, "", "password");
		assertEquals(ctx.getString(R.string.toast_entervalidname), ShadowToast.getTextOfLatestToast());
		// Sixty-five NUL characters with each one replaced by 'a' give a 65-character name, long
		// enough to draw the too-long toast.
		login(a, new String(new char[65]).replace('\0', 'a'), "password");
		assertEquals(ctx.getString(R.string.toast_nametoolong), ShadowToast.getTextOfLatestToast());
		// A password of spaces only counts as empty.
		login(a, "admin", "   ");
		assertEquals(ctx.getString(R.string.toast_entervalidpw), ShadowToast.getTextOfLatestToast());
		// None of the three invalid forms sent anything to the router's SOAP path, so the input
		// checks run before any request.
		assertTrue(driver.hosts.router.requests("/soap/server_sa/").isEmpty());

		login(a, "admin", "wrong");
		assertTrue(driver.texts().contains(ctx.getString(R.string.ngloginerrormsg)));
		assertFalse(driver.hosts.router.isLoggedIn());
		// The error dialog is closed so the next login attempt starts with no dialog showing.
		ShadowDialog.getLatestDialog().dismiss();

		driver.hosts.router.setEmptyReplies(true);
		login(a, "admin", "password");
		// showedToast matches any toast shown so far, not just the latest one.
		assertTrue(ShadowToast.showedToast(ctx.getString(R.string.ngloginresponseinvalid)));
		assertFalse(driver.hosts.router.isCircleEnabled());
		assertTrue(driver.top() instanceof NGLoginActivity);
	}

	@Test
	public void routerStatesLeadToTheirScreens() {
		// An unknown model leads to the not-found screen; btnContinue goes back to crossroads,
		// which detect then reuses as the top activity.
		driver.hosts.router.setModel("ZX9", "3.0");
		assertTrue(detect(RouterCircleNotFoundActivity.class));
		driver.click(driver.top().findViewById(R.id.btnContinue));

		// A known model with version 0.5 also counts as not found.
		driver.hosts.router.setModel("RX1000", "0.5");
		assertTrue(detect(RouterCircleNotFoundActivity.class));
		driver.click(driver.top().findViewById(R.id.btnContinue));

		driver.hosts.router.setModel("RX1000", "3.0");
		driver.hosts.router.setCircleEnabled(true);
		assertTrue(detect(RouterCircleEnabledActivity.class));
		driver.click(driver.top().findViewById(R.id.txtCancel));

		driver.hosts.router.setCircleEnabled(false);
		// With the filter off and old firmware reported, detection stops at the old-firmware
		// screen.
		driver.hosts.router.setOldFirmware("V2.0.0.1");
		assertTrue(detect(NGOldFWActivity.class));
	}

	@Test
	public void choosingPlanBuysNothingUnpaid() {
		Activity a = toFeatureList();
		// shown is needed because pager pages repeat ids; it returns the monthly button on the
		// visible page.
		driver.click(shown(R.id.btnContinueMonthly));
		a = driver.click(find("CONTINUE"));
		assertTrue(a instanceof OBFeatureListActivity);
		// Without a purchase, continuing sends nothing to the licence host and leaves the UX type
		// non-premium.
		assertTrue(driver.hosts.licence.requests().isEmpty());
		assertNotEquals("premium", CacheDatabase.getValue(ctx, "uxType"));
	}

	@Test
	public void billingUnavailableOrWithoutSubscriptions() {
		toFeatureList();
		driver.click(shown(R.id.btnContinueMonthly));
		// Billing unavailable and subscriptions unsupported each show their own toast, and neither
		// case contacts the licence host.
		BillingClientImpl.setBillingAvailable(false);
		driver.click(find("CONTINUE"));
		assertEquals(ctx.getString(R.string.toast_tryagainlater), ShadowToast.getTextOfLatestToast());

		BillingClientImpl.setBillingAvailable(true);
		BillingClientImpl.setSubscriptionsSupported(false);
		driver.click(find("CONTINUE"));
		assertEquals(ctx.getString(R.string.toast_subscriptions_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(driver.hosts.licence.requests().isEmpty());
	}

	@Test
	public void ownedSubscriptionMeetsLicenceRefusal() throws Exception {
		// An owned, acknowledged monthly purchase with token "play-token-1", so continuing goes on
		// to register it with the licence host.
		BillingClientImpl.addTestPurchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + MONTHLY + "\",\"purchaseToken\":\"play-token-1\","
				+ "\"purchaseState\":1,\"acknowledged\":true,\"autoRenewing\":true}");
		toFeatureList();
		driver.click(shown(R.id.btnContinueMonthly));
		driver.click(find("CONTINUE"));
		// Registration happens asynchronously: the loop settles up to 30 times until the first
		// licence request appears, and one more settle lets the reply be handled.
		for (int i = 0; i < 30 && driver.hosts.licence.requests().isEmpty(); i++) driver.settle();
		driver.settle();

		List<Http.Request> sent = driver.hosts.licence.requests();
		assertEquals("/api/v1.0/register", sent.get(0).path);
		assertTrue(sent.get(0).body.contains("play-token-1"));
		assertTrue(sent.get(0).body.contains(driver.hosts.device.getDevId()));
		// After the licence refusal, no licence reaches the device or the cache, the UX type is
		// not premium and the plan screen stays on top.
		assertTrue(driver.hosts.device.requests("/api/LICENSE/store").isEmpty());
		assertNull(driver.hosts.device.getLicencePasscode());
		assertNull(CacheDatabase.getValue(ctx, "licensePasscode"));
		assertNotEquals("premium", CacheDatabase.getValue(ctx, "uxType"));
		assertTrue(driver.top() instanceof OBFeatureListActivity);
	}

	/** Crossroads' NETGEAR path to the router login, as a router with the filter off leads there. */
	private Activity toLogin() {
		assertTrue(detect(RouterCircleDisabledActivity.class));
		return driver.click(driver.top().findViewById(R.id.btnContinue));
	}

	/** From the set-up choice through the prep screen to the screen the router check leads to. */
	private boolean detect(Class<? extends Activity> expected) {
		// Reuses a crossroads screen already on top, for example after a previous detect's
		// btnContinue; otherwise launches one.
		Activity a = driver.top() instanceof CrossroadsActivity ? driver.top() : driver.launch(CrossroadsActivity.class);
		// the NETGEAR-first layout shows when start-up has just found the router
		View netgear = a.findViewById(R.id.netgearob);
		// The other layout offers the same path through btnCRSetupCircleOnNetgear.
		a = driver.click(netgear != null ? netgear : a.findViewById(R.id.btnCRSetupCircleOnNetgear));
		driver.click(a.findViewById(R.id.btnContinue));
		// settleUntil can stop on another screen, so the result is a boolean for the caller to
		// assert rather than a failure raised here.
		return expected.isInstance(driver.settleUntil(expected));
	}

	private void login(Activity a, String name, String password) {
		((EditText) a.findViewById(R.id.etName)).setText(name);
		((EditText) a.findViewById(R.id.etPassword)).setText(password);
		// Clicks without checking the result; callers assert the screen, toast or dialog that
		// follows.
		driver.click(a.findViewById(R.id.btnContinue));
	}

	/** The router onboarding at its plan card (as DetectCircleActivity resumes it), then the plan choice. */
	private Activity toFeatureList() {
		CacheDatabase.storeValue(ctx, "routerModel", "RX1000");
		CacheDatabase.storeValue(ctx, "circleIpAddr", "0.0.0.0");
		// The extra opens the pager straight at the premium-subscription card, as
		// DetectCircleActivity does when it resumes onboarding.
		driver.launch(new Intent(ctx, OBPagerActivity.class).putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", OBCardRouter.PREMIUMSUB.ordinal()));
		Activity a = driver.click(find("Awesome!"));
		assertTrue(a instanceof OBFeatureListActivity);
		return a;
	}

	private View find(String text) {
		View v = find(driver.top().getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("no view '" + text + "' in " + driver.texts());
		return v;
	}

	private static View find(View v, String text) {
		// Hidden views and their whole subtrees are skipped, so text on off-screen pager pages
		// never matches.
		if (!v.isShown()) return null;
		// contentEquals compares the String with the view's CharSequence, so styled text still
		// matches.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** The shown view with this id on the top screen (pager pages repeat ids). */
	private View shown(int id) {
		List<View> out = new ArrayList<>();
		collect(driver.top().getWindow().getDecorView(), id, out);
		if (out.isEmpty()) throw new AssertionError("no shown view " + id);
		// The first match in depth-first, parent-before-child order.
		return out.get(0);
	}

	private static void collect(View v, int id, List<View> out) {
		if (!v.isShown()) return;
		if (v.getId() == id) out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
	}
}
