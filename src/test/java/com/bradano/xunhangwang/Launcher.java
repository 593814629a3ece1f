package com.bradano.xunhangwang;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here (README: mvn -B -ntp test -Dtest=Launcher):
 * starts the backend stand-in, launches StartActivity, follows each screen the app starts until it settles, then prints
 * the texts on the screen and writes its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {
	@Test
	public void start() throws Exception {
		AppDriver.mountStorage();
		AppDriver.startBackend();
		Activity screen = AppDriver.follow(Robolectric.buildActivity(StartActivity.class).setup().get());
		System.out.println("== " + screen.getClass().getSimpleName());
		for (String text : AppDriver.texts(screen)) {
			System.out.println(text);
		}
		System.out.println("== picture: " + AppDriver.snapshot(screen, "target/screen.png"));
	}
}
