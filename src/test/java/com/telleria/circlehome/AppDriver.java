package com.telleria.circlehome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.telleria.circlehome.hosts.Hosts;
import com.telleria.circlehome.net.HttpCommand;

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
		hosts = Hosts.start();
		HttpCommand.ADDRESS_MAP.clear();
		HttpCommand.ADDRESS_MAP.putAll(hosts.addresses(false, Constants.serverPort));
	}

	public void stop() {
		HttpCommand.ADDRESS_MAP.clear();
		hosts.stop();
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

	/** Clicks a view of the top activity (or its dialog), then settles. */
	public Activity click(View view) {
		view.performClick();
		return settle();
	}

	/**
	 * Runs the main looper and the activity stack until nothing new is started or finished for a
	 * while; background threads (the app's network commands) run in real time meanwhile.
	 */
	public Activity settle() {
		int quiet = 0;
		for (int i = 0; i < 2000 && quiet < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			quiet = step() ? 0 : quiet + 1;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		return top();
	}

	/** Starts what the top activity asked for, or closes what finished; true when something changed. */
	private boolean step() {
		Activity top = top();
		ShadowActivity.IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
		Intent started = next != null ? next.intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (started != null) {
			open(started, next != null ? next.requestCode : -1);
			return true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).controller.get().isFinishing()) {
				close(i);
				return true;
			}
		}
		return false;
	}

	private void open(Intent intent, int requestCode) {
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
			if (e.requestCode >= 0) {
				ShadowActivity sa = shadowOf(a);
				shadowOf(parent.controller.get()).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
			}
			parent.controller.restart().resume();
		}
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
		if (!v.isShown()) return;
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
