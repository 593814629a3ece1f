/*
 * Robolectric tests of the main screen Xunhangwang3 against the backend inherited from
 * BackendTest. setUp signs in user 13800000001 before every test. Each test then builds the
 * activity through its full lifecycle setup and drives it by clicking views and running the main
 * looper. The first test walks the bottom bar. The second places the device before building the
 * activity, checks the home fragment's address, map and banner dots, then moves the device and
 * advances the clock. The third checks that tearing the activity down leaves no task queued on the
 * main looper.
 */
package com.bradano.xunhangwang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.bradano.fragment.Center_fragment;
import com.bradano.fragment.Messge_center_fragment;
import com.bradano.fragment.Order_manage_fragment;
import com.bradano.fragment.Set_and_help_fragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends BackendTest {

	@Before
	public void setUp() throws Exception {
		// Because this runs before each test, every activity built below starts already signed in
		// as this user.
		AppDriver.signIn(backend, "13800000001");
	}

	/**
	 * Returns whatever fragment currently occupies the R.id.main_fragment container, so tests can
	 * compare its class after each switch.
	 */
	private static Fragment shown(Xunhangwang3 main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
	}

	@Test
	public void opensOnHomeAndTheBottomBarSwitchesTabs() {
		Xunhangwang3 main = Robolectric.buildActivity(Xunhangwang3.class).setup().get();
		assertEquals(Center_fragment.class, shown(main).getClass());
		// tabs and fragments are parallel arrays: clicking tabs[i] must show fragments[i]. The
		// last entry goes back to the home tab, which checks that Center_fragment comes back after
		// the other tabs.
		int[] tabs = { R.id.message_relative, R.id.order_relative, R.id.set_relative, R.id.index_relative };
		Class<?>[] fragments = { Messge_center_fragment.class, Order_manage_fragment.class,
				Set_and_help_fragment.class, Center_fragment.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			// The transaction started by the click is applied only when the paused main looper
			// runs its queued work, so idle() has to come before the check.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(fragments[i], shown(main).getClass());
			// One child in the container shows that the new fragment replaced the old one rather
			// than being stacked on top of it.
			assertEquals(1, ((ViewGroup) main.findViewById(R.id.main_fragment)).getChildCount());
		}
	}

	/**
	 * Gives the drawable resource id that the i-th dot's ImageView was created from, which tells
	 * which dot image it shows.
	 */
	private static int dot(LinearLayout dots, int i) {
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void homeShowsBannerPositionAndOpensItsScreens() throws Exception {
		// The device is placed before the activity is built, so the first position and address the
		// screen receives are these.
		OtherScreensTest.placeDevice(23.1291, 113.2644, "广东省", "广州市", "越秀区", "中山五路", "33号");

		final Xunhangwang3 main = Robolectric.buildActivity(Xunhangwang3.class).setup().get();
		// two banner pages: the first one's dot is marked, and the banner turns by itself after 4 seconds
		final LinearLayout dots = (LinearLayout) main.findViewById(R.id.viewgroup);
		assertEquals(2, dots.getChildCount());
		assertEquals(R.drawable.home_banner_ico_2, dot(dots, 0));
		assertEquals(R.drawable.home_banner_ico_1, dot(dots, 1));
		final TextView location = (TextView) main.findViewById(R.id.location_text);
		// The address arrives asynchronously, so the test waits for the text to be filled before
		// comparing it.
		AppDriver.waitFor(() -> location.getText().length() > 0);
		assertEquals("广东省广州市越秀区中山五路33号", location.getText().toString());
		BaiduMap map = ((MapView) main.findViewById(R.id.bmapview)).getMap();
		assertEquals(23.1291, map.getLocationData().latitude, 1e-6);
		assertEquals(1, map.getOverlays().size());
		// the device moves: once the scan span has passed, the tab shows where it is now, with no click
		OtherScreensTest.placeDevice(22.54, 114.06, "广东省", "深圳市", "福田区", "深南大道", "6008号");
		// Moving the looper clock forward 5000 ms lets the timed work fire: the next location scan
		// and the banner's turn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		AppDriver.waitFor(() -> location.getText().toString().equals("广东省深圳市福田区深南大道6008号"));
		assertEquals(22.54, map.getLocationData().latitude, 1e-6);
		// After the turn the dot images swap: dot 1 now shows ico_2 and dot 0 shows ico_1, the
		// reverse of the start.
		AppDriver.waitFor(() -> dot(dots, 1) == R.drawable.home_banner_ico_2);
		assertEquals(R.drawable.home_banner_ico_1, dot(dots, 0));

		// buttons and screens are parallel arrays; both car_owner_pic and detail are expected to
		// open LocationActivity.
		int[] buttons = { R.id.car_or_goods_public, R.id.person_center, R.id.car_owner_pic, R.id.detail };
		Class<?>[] screens = { CarOrGoodsResourcePublicActivity.class, DriverPersonCenterActivity.class,
				LocationActivity.class, LocationActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each iteration sees only
			// the activity that its own click started.
			assertEquals(screens[i].getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void homeTabShownAgainKeepsOneBannerAndItsLocationStopsWithTheScreen() throws Exception {
		OtherScreensTest.placeDevice(23.1291, 113.2644, "广东省", "广州市", "越秀区", "中山五路", "33号");
		// The controller is kept so the lifecycle can be driven down to destroy later in the test.
		ActivityController<Xunhangwang3> controller = Robolectric.buildActivity(Xunhangwang3.class).setup();
		Xunhangwang3 main = controller.get();
		// Calling onCreateView again on the shown home fragment stands in for the tab being shown
		// once more. The dot count must stay 2, so the banner is not built a second time.
		shown(main).onCreateView(main.getLayoutInflater(), null, null);
		assertEquals(2, ((LinearLayout) main.findViewById(R.id.viewgroup)).getChildCount());
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		// idleFor runs everything that falls due within 6000 ms, which is past the banner's turn.
		// A next scheduled time of zero means no task is left, so the timers stopped together with
		// the activity.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
