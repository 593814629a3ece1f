package com.bradano.xunhangwang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import backend.Backend;

import com.bradano.application.UILApplication;

import java.util.Map;

/** Drives the app under Robolectric as the launcher would: follows the screens it starts, reads and draws them. */
public final class AppDriver {
	private AppDriver() {
	}

	/** A fresh backend stand-in on a free port, which the app's hosts now reach. */
	public static Backend startBackend() throws IOException {
		return new Backend(0).start().useAsProxy();
	}

	/** Saves a seeded user's sign-in in the app, as a password login does. */
	public static UILApplication signIn(Backend backend, String cellphone) {
		Map<String, Object> user = backend.find("users", "cellphone", cellphone);
		String userType = Backend.text(user.get("user_type"));
		String type = userType.equals("1") || userType.equals("2") ? "1" : "2";
		UILApplication application = (UILApplication) RuntimeEnvironment.getApplication();
		application.setToken(Backend.text(user.get("id")));
		application.setUser_type(userType);
		application.setType(type);
		application.setLogin_select_type(type);
		application.setCellphone(cellphone);
		application.setPassword(Backend.text(user.get("password")));
		return application;
	}

	/** The card is in, as on a device. */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the main looper, the app's clock and its background answers for a while. */
	public static void settle() {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(25);
		}
	}

	/** Runs the main looper until the condition holds, at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); ) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not get there in time");
			}
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	/** The activity that the app shows once it has started every screen it wanted to. */
	public static Activity follow(Activity current) throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 20; i++) {
			settle();
			Activity next = startNext(app);
			if (next == null) {
				return current;
			}
			current = next;
		}
		return current;
	}

	/** Builds the next app screen that was started, or null when there is none. */
	public static Activity startNext(Application app) throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null) {
				Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				return Robolectric.buildActivity(c, intent).setup().get();
			}
		}
		return null;
	}

	/** The texts on the screen, a hint in brackets where a field is empty. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				out.add(text.getText().toString());
			} else if (text.getHint() != null) {
				out.add("[" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the screen into a PNG file. */
	public static File snapshot(Activity activity, String path) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
