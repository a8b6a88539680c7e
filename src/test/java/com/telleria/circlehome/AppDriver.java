package com.telleria.circlehome;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import com.telleria.circlehome.hosts.Hosts;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.ui.CircleHomeApplication;

/**
 * Runs the app under Robolectric as Android would: starts the host stand-ins, points the address
 * setting at them, and keeps a stack of activities, starting the ones the app asks for, handing
 * results back to the activity that asked, and moving the main looper's clock on.
 */
public class AppDriver {
	public final Hosts hosts;
	private final List<Entry> stack = new ArrayList<>();

	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	public AppDriver() throws Exception {
		freshProcess();
		hosts = Hosts.start();
		HttpCommand.ADDRESS_MAP.clear();
		HttpCommand.ADDRESS_MAP.putAll(hosts.addresses(Constants.serverPort));
	}

	public void stop() {
		HttpCommand.ADDRESS_MAP.clear();
		hosts.stop();
		freshProcess();
	}

	/** AsyncTask.execute()'s queue of this "process": a task the test before left running can't hold it up. */
	private static ThreadPoolExecutor serial;

	/**
	 * Robolectric gives each test a new Android (and data directory) but keeps the app's own
	 * static state from the test before: this puts back what a new process starts with (the open
	 * config database, app id, caches, lock and resync flags, AsyncTask's serial queue).
	 */
	private static void freshProcess() {
		if (serial != null) serial.shutdownNow();
		serial = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		AsyncTask.setDefaultExecutor(serial);
		String[][] fields = {
				{"com.telleria.circlehome.model.CacheDatabase", "instance"},
				{"app.support.AppIdentity", "sAppId"},
				{"com.telleria.circlehome.logic.DeepLinkHandler", "instance"},
				{"com.telleria.circlehome.model.CircleProfile", "editableInstance"},
				{"com.telleria.circlehome.model.DeviceInfo", "editableInstance"},
				{"com.telleria.circlehome.ui.router.RouterState", "userName"},
				{"com.telleria.circlehome.ui.router.RouterState", "password"},
				{"com.telleria.circlehome.ui.BaseActivity", "startedCount"},
				{"com.telleria.circlehome.ui.BaseActivity", "backgroundSince"},
				{"com.telleria.circlehome.ui.BaseActivity", "processLocked"},
				{"com.telleria.circlehome.ui.AppLock", "locked"},
				{"com.telleria.circlehome.ui.CircleBaseActivity", "shouldReSync"},
				{"com.telleria.circlehome.ui.HomeActivity", "lastUpdatePromptTime"},
				{"com.telleria.circlehome.ui.CircleHomeApplication", "sNewAdmin"}};
		try {
			for (String[] f : fields) {
				Field field = Class.forName(f[0]).getDeclaredField(f[1]);
				field.setAccessible(true);
				Class<?> t = field.getType();
				field.set(null, t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : t == boolean.class ? (Object) false : null);
			}
			Field registry = Class.forName("com.telleria.circlehome.logic.InstanceRegistry").getDeclaredField("instances");
			registry.setAccessible(true);
			((Map<?, ?>) registry.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		CircleHomeApplication.cacheMediator = new CacheMediator();
	}

	/** The home Wi-Fi of setUpDevice(). */
	public static final String HOME_SSID = "HomeNet";

	/**
	 * The stored state of a set-up device and phone, so that launch(DetectCircleActivity.class)
	 * routes home: the device paired with HOME_SSID, the phone on that Wi-Fi, and the app holding
	 * the device's address, the paired SSID, the admin account (sent to the device by the app's
	 * own contact update), the token (taken by the app's own /api/TOKEN call, which also loads the
	 * device's state) and a finished onboarding. Call before launch().
	 */
	public void setUpDevice() {
		final Context ctx = RuntimeEnvironment.getApplication();
		pairDevice();
		final String[] account = {"Alex", "alex@home.example", "5555550100", "us"};
		CacheDatabase.storeValue(ctx, "name", account[0]);
		CacheDatabase.storeValue(ctx, "email", account[1]);
		CacheDatabase.storeValue(ctx, "phone", account[2]);
		CacheDatabase.storeValue(ctx, "countryCode", account[3]);
		await(l -> CircleMediator.updateContactInfo(ctx, l, account[0], account[1], account[2], account[3]));
		await(l -> CircleMediator.syncNewAdmin(ctx, l, null));
		CacheDatabase.storeValue(ctx, "onboardingComplete", "true");
	}

	/**
	 * The device paired with HOME_SSID and found there, no admin yet: the phone on that Wi-Fi and
	 * the app holding the device's address and the paired SSID. Call before launch().
	 */
	public void pairDevice() {
		Context ctx = RuntimeEnvironment.getApplication();
		hosts.device.setPaired(HOME_SSID);
		joinWifi(HOME_SSID);
		CacheDatabase.storeValue(ctx, "circleIpAddr", "127.0.0.1");
		CacheDatabase.storeValue(ctx, "pairedSSID", HOME_SSID);
	}

	/** Joins the phone to the Wi-Fi ssid, as the app reads it from WifiManager. */
	public void joinWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		// The lease: gateway 0 reads as "0.0.0.0", which the address setting maps to the device.
		shadowOf(wifi).setDhcpInfo(new DhcpInfo());
	}

	/** Runs one of the app's device commands to its callback; throws when it fails. */
	private void await(Consumer<RetryableCommand> command) {
		final AtomicReference<String> ok = new AtomicReference<>(), failed = new AtomicReference<>();
		command.accept(new RetryableCommand() {
			@Override
			public void onSuccess(String response) {
				ok.set(String.valueOf(response));
			}

			@Override
			public void onFailure(String e) {
				failed.set(String.valueOf(e));
			}
		});
		for (int i = 0; i < 1000 && ok.get() == null && failed.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (ok.get() == null) throw new IllegalStateException("device command failed: " + failed.get());
	}

	/** Starts an activity as the launcher would, then runs until the screen settles. */
	public Activity launch(Class<? extends Activity> cls) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	public Activity launch(Intent intent) {
		open(intent, -1);
		return settle();
	}

	/** The activity on top of the stack. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Presses back on the top activity, then settles. */
	public Activity back() {
		top().onBackPressed();
		return settle();
	}

	/** Recreates the top activity, as a rotation does, then settles. */
	public Activity rotate() {
		stack.get(stack.size() - 1).controller.recreate();
		return settle();
	}

	/** Clicks a view of the top activity (or its dialog), then settles. */
	public Activity click(View view) {
		view.performClick();
		return settle();
	}

	/** Clicks the view with this id on the top activity, then settles. */
	public Activity click(int id) {
		View v = top().findViewById(id);
		assertNotNull("no view " + id + " on " + top(), v);
		return click(v);
	}

	/** Types text into the text field with this id on the top activity. */
	public void type(int id, String text) {
		((EditText) top().findViewById(id)).setText(text);
	}

	/** Presses a button of the dialog on show (appcompat's AlertDialog is one too), then settles. */
	public Activity dialogButton(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("no dialog on show", d != null && d.isShowing());
		return click(((AlertDialog) d).getButton(which));
	}

	/**
	 * Runs the main looper and the activity stack until nothing new is started or finished for a
	 * while; background threads (the app's network commands) run in real time meanwhile, and
	 * while they run the screen does not count as settled.
	 */
	public Activity settle() {
		int quiet = 0;
		for (int i = 0; i < 2000 && quiet < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			quiet = step() ? 0 : busy() ? quiet : quiet + 1;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				break;
			}
		}
		return top();
	}

	/** True while the app's background work (network commands, AsyncTasks) runs or waits to run. */
	private static boolean busy() {
		for (Executor e : new Executor[]{HttpCommand.getExecutor(), AsyncTask.THREAD_POOL_EXECUTOR, serial}) {
			ThreadPoolExecutor p = (ThreadPoolExecutor) e;
			if (p.getActiveCount() > 0 || !p.getQueue().isEmpty()) return true;
		}
		return false;
	}

	/** Settles until the top activity is cls, for screens that wait or poll in real time (at most about 60 s). */
	public Activity settleUntil(Class<? extends Activity> cls) {
		for (int i = 0; i < 200 && (top() == null || top().getClass() != cls); i++) settle();
		return top();
	}

	/**
	 * Starts what the app asked for (in the order asked), or closes what finished; true when
	 * something changed. Robolectric logs each start in two lists (plain and for-result, each
	 * popped newest first): this takes them from the for-result one and drops the other copy.
	 */
	private boolean step() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
		for (ShadowActivity.IntentForResult n; (n = app.getNextStartedActivityForResult()) != null; ) starts.add(0, n);
		app.clearNextStartedActivities();
		for (ShadowActivity.IntentForResult n : starts) open(n.intent, n.requestCode);
		if (!starts.isEmpty()) return true;
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).controller.get().isFinishing()) {
				close(i);
				return true;
			}
		}
		return false;
	}

	/** Intents the app sent outside itself (browser, permission requests, home), oldest first. */
	public final List<Intent> outside = new ArrayList<>();

	/** Intents of the app's own screens started so far, oldest first (screens that close at once, too). */
	public final List<Intent> started = new ArrayList<>();

	/** The message of the last ConfirmActivity started (it closes itself after a moment), or null. */
	public String lastConfirmMessage() {
		for (int i = started.size() - 1; i >= 0; i--)
			if (started.get(i).getComponent().getClassName().endsWith(".ConfirmActivity"))
				return started.get(i).getStringExtra("com.telleria.circlehome.EXTRA_MESSAGE");
		return null;
	}

	private void open(Intent intent, int requestCode) {
		if (intent.getComponent() == null) {
			outside.add(intent);
			return;
		}
		started.add(intent);
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity " + intent.getComponent(), e);
		}
		int flags = intent.getFlags();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) close(stack.size() - 1);
		} else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().getClass() == cls) {
					while (stack.size() > i + 1) close(stack.size() - 1);
					Entry e = stack.get(i);
					e.controller.get().setIntent(intent);
					e.controller.restart().newIntent(intent).resume();
					return;
				}
			}
		}
		if (!stack.isEmpty()) stack.get(stack.size() - 1).controller.pause().stop();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(new Entry(c, intent, requestCode));
		c.setup();
	}

	private void close(int i) {
		Entry e = stack.remove(i);
		Activity a = e.controller.get();
		boolean wasTop = i == stack.size();
		e.controller.pause().stop().destroy();
		if (wasTop && !stack.isEmpty()) {
			Entry parent = stack.get(stack.size() - 1);
			// As documented for onActivityResult: after the restart, just before onResume (a
			// stopped activity's fragments would refuse the transactions it commits there).
			parent.controller.restart();
			if (e.requestCode >= 0) {
				ShadowActivity sa = shadowOf(a);
				shadowOf(parent.controller.get()).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
			}
			parent.controller.resume();
		}
	}

	/** The index of the set-up card on show (the top activity is an OBPagerActivity). */
	public int cardIndex() {
		return ((ViewPager) top().findViewById(R.id.pagerCircleOB)).getCurrentItem();
	}

	/** The view of the set-up card on show (the top activity is an OBPagerActivity). */
	public View card() {
		ViewPager p = top().findViewById(R.id.pagerCircleOB);
		return ((FragmentPagerAdapter) p.getAdapter()).getItem(p.getCurrentItem()).getView();
	}

	/** Clicks the view with this id on the set-up card on show, then settles. */
	public Activity tapCard(int id) {
		return click(card().findViewById(id));
	}

	/** Types text into the text field with this id on the set-up card on show. */
	public void typeOnCard(int id, String text) {
		((EditText) card().findViewById(id)).setText(text);
	}

	/** Types a website into CustomFilterActivity's field and presses Done on the keyboard, then settles. */
	public Activity enterWebsite(String site) {
		EditText field = top().findViewById(R.id.etCustomFilter);
		field.setText(site);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return settle();
	}

	/** The texts shown on the top activity and its dialog, in view order. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		Activity a = top();
		if (a != null) collect(a.getWindow().getDecorView(), out);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown() || v.getAlpha() == 0f) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/** Draws the top activity into a PNG file (needs @GraphicsMode(NATIVE)). */
	public void savePng(String path) throws Exception {
		View decor = top().getWindow().getDecorView();
		int w = 1080, h = 1920;
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
