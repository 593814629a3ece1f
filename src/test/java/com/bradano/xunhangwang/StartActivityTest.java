/*
 * Checks where the splash screen leads: the login screen without a saved sign-in, with the server
 * down or when the server refuses the saved details, and otherwise the main screen after the
 * splash delay.
 */
package com.bradano.xunhangwang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bradano.application.UILApplication;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends BackendTest {

	@Test
	public void withoutSavedSignInTheLoginScreenComesUp() throws Exception {
		assertEquals(LoginActivity.class,
				AppDriver.follow(Robolectric.buildActivity(StartActivity.class).setup().get()).getClass());
	}

	@Test
	public void aSavedSignInOpensTheMainScreenOnceTheSplashEnds() throws Exception {
		// The token is cleared, so the test can wait for the splash's sign-in to save 101 again.
		AppDriver.signIn(backend, "13800000001").setToken("");
		Robolectric.buildActivity(StartActivity.class).setup();
		UILApplication app = (UILApplication) RuntimeEnvironment.getApplication();
		AppDriver.waitFor(() -> app.getToken().equals("101") && shadowOf(Looper.getMainLooper()).isIdle());
		// After 2500 ms nothing has started, yet 600 ms later the main screen has. So the delay
		// ends between those two points, counted from the sign-in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(Xunhangwang3.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withTheServerDownItSaysSoAndGoesToTheLoginScreen() throws Exception {
		backend.stop();
		// The saved sign-in is present but cannot reach the server.
		AppDriver.signIn(backend, "13800000001");
		Activity screen = AppDriver.follow(Robolectric.buildActivity(StartActivity.class).setup().get());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.volley_no_internet),
				ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class, screen.getClass());
	}

	@Test
	public void aRefusedSavedSignInGoesToTheLoginScreen() throws Exception {
		// The changed password makes the server refuse the saved sign-in.
		AppDriver.signIn(backend, "13800000003").setPassword("changed");
		assertEquals(LoginActivity.class,
				AppDriver.follow(Robolectric.buildActivity(StartActivity.class).setup().get()).getClass());
	}
}
