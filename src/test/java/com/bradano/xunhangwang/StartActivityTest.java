package com.bradano.xunhangwang;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Test
	public void withoutSavedSignInTheLoginScreenComesUp() throws Exception {
		Activity screen = AppDriver.follow(Robolectric.buildActivity(StartActivity.class).setup().get());
		assertEquals(LoginActivity.class, screen.getClass());
	}
}
