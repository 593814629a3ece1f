/*
 * Robolectric tests for the location screen, the message centre, order management and the
 * publishing screen, plus static helpers that PersonCenterTest and MainScreenTest reuse.
 * placeDevice puts a fixed GPS fix and geocoder address into the shadows before a screen is built.
 * opens clicks a view and checks the intent it starts for CarOrGoodsResourcePublic2Activity; page
 * then builds that screen from the intent and downloads the address its web view loaded. The tests
 * seed tables with add on the inherited backend, build a screen, and wait for its counts. They
 * then use receiveResult to stand in for coming back from a page, so the screen loads its counts
 * again.
 */
package com.bradano.xunhangwang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.bradano.utils.Constants;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The location screen, the message centre and order management screens, and the publishing screen. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends BackendTest {
	/**
	 * This is the base that the expected page addresses are built from. It is package-visible so
	 * other test classes can import it statically.
	 */
	static final String API = "https://www.freight-platform.example/appapi.php/";

	/** Puts the device at a place: its GPS position, and the address that the geocoder gives for it. */
	static void placeDevice(double latitude, double longitude, String... parts) {
		// Both shadows are taken from the Robolectric application, so these are the services the
		// app code under test reaches.
		Application app = RuntimeEnvironment.getApplication();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The location manager's shadow hands this fix back as the last known GPS location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		// Exactly five parts are expected, and fewer throw: parts[0] admin area, [1] locality, [2]
		// sub-locality, [3] thoroughfare, [4] sub-thoroughfare. Screens show them joined, so
		// "广东省", "广州市", "天河区", "体育西路", "1号" reads "广东省广州市天河区体育西路1号".
		Address address = new Address(Locale.CHINA);
		address.setAdminArea(parts[0]);
		address.setLocality(parts[1]);
		address.setSubLocality(parts[2]);
		address.setThoroughfare(parts[3]);
		address.setSubThoroughfare(parts[4]);
		// The shadow of the geocoder that LocationClient.geocoder gives for the application
		// returns this one-address list from getFromLocation.
		shadowOf(LocationClient.geocoder(app)).setFromLocation(Collections.singletonList(address));
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Clicks the view and checks the page screen it opens: its address and title. */
	static Intent opens(View view, String url, String title) {
		// The started intent is read from the application's shadow rather than from one
		// activity's, so the helper needs only the View.
		view.performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CarOrGoodsResourcePublic2Activity.class.getName(), intent.getComponent().getClassName());
		// The extras "url" and "text" carry the page's address and title.
		assertEquals(url, intent.getStringExtra("url"));
		assertEquals(title, intent.getStringExtra("text"));
		return intent;
	}

	/** Opens the page screen and reads the page that its web view loads. */
	static String page(Intent intent) throws Exception {
		// The screen is built from the intent that was actually started, so the page it loads is
		// the one a user would get.
		CarOrGoodsResourcePublic2Activity screen = Robolectric
				.buildActivity(CarOrGoodsResourcePublic2Activity.class, intent).setup().get();
		String url = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
		// With the delimiter \A (start of input), the Scanner returns the whole stream as one
		// token. The try-with-resources block closes the stream, and an empty body makes next()
		// throw.
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/**
	 * Builds a row from alternating key and value strings, so ("to_id", "101", "type", "1") gives
	 * {to_id=101, type=1} in that order. The row is added to the named backend table and the same
	 * map object is returned. An odd number of arguments throws on pairs[i + 1].
	 */
	private Map<String, Object> add(String table, String... pairs) {
		Map<String, Object> record = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			record.put(pairs[i], pairs[i + 1]);
		}
		backend.table(table).add(record);
		return record;
	}

	@Test
	public void locationScreenShowsTheDevicesAddressAndRefreshes() throws Exception {
		placeDevice(23.13, 113.32, "广东省", "广州市", "天河区", "体育西路", "1号");
		LocationActivity screen = Robolectric.buildActivity(LocationActivity.class).setup().get();
		AppDriver.waitFor(() -> text(screen, R.id.location_text).equals("广东省广州市天河区体育西路1号"));
		// The map's location data must carry the placed longitude within 1e-9; one overlay marks
		// the position.
		assertEquals(113.32, screen.mBaiduMap.getLocationData().longitude, 1e-9);
		assertEquals(1, screen.mBaiduMap.getOverlays().size());

		placeDevice(22.54, 114.06, "广东省", "深圳市", "福田区", "深南大道", "6008号");
		// The device was moved first, so the refresh button has to read the new place and recentre
		// the map on it.
		screen.findViewById(R.id.refresh).performClick();
		AppDriver.waitFor(() -> text(screen, R.id.location_text).equals("广东省深圳市福田区深南大道6008号"));
		assertEquals(22.54, screen.mBaiduMap.getMapStatus().target.latitude, 1e-9);
		// The back button must finish the screen.
		screen.findViewById(R.id.car_resourc_back).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void messageCentreCountsOpenTheirListsAndRefreshOnReturn() throws Exception {
		AppDriver.signIn(backend, "13800000001");
		// Emptying the table makes the counts come only from the five rows below.
		backend.table("messages").clear();
		// Worked counts for user 101: rows one to three are unread to 101, giving 3 (two of type 1
		// for personal, one of type 2 for system). Row four is read, giving 1. Row five is from
		// 101, giving 1 sent.
		Map<String, Object> first = add("messages", "from_id", "103", "to_id", "101", "type", "1", "is_read", "0");
		add("messages", "from_id", "104", "to_id", "101", "type", "1", "is_read", "0");
		add("messages", "from_id", "0", "to_id", "101", "type", "2", "is_read", "0");
		add("messages", "from_id", "103", "to_id", "101", "type", "1", "is_read", "1");
		add("messages", "from_id", "101", "to_id", "103", "type", "1", "is_read", "0");
		MessgeCenterActivity screen = Robolectric.buildActivity(MessgeCenterActivity.class).setup().get();
		AppDriver.waitFor(() -> text(screen, R.id.news_message_text).equals("3"));
		assertEquals("2", text(screen, R.id.person_info_text));
		assertEquals("1", text(screen, R.id.system_info_text));
		assertEquals("1", text(screen, R.id.readed_info_text));
		assertEquals("1", text(screen, R.id.have_send_text));

		String inbox = API + "Feedback/inbox_list/";
		opens(screen.findViewById(R.id.relative_item3), inbox + "type/1/user_id/101", "未读信息个人信息");
		opens(screen.findViewById(R.id.relative_item2), inbox + "type/2/user_id/101", "未读信息系统信息");
		opens(screen.findViewById(R.id.relative_item4), API + "Feedback/look_list/user_id/101", "已读信息");
		opens(screen.findViewById(R.id.relative_item5), API + "Feedback/outbox_list/user_id/101", "发件箱");
		// The unread list is opened last, so its intent is the one whose return is simulated
		// below.
		Intent unread = opens(screen.findViewById(R.id.relative_item1), inbox + "user_id/101", "未读信息");
		// Marking the first row read before the return must move the counts: unread goes from 3 to
		// 2 and read from 1 to 2.
		first.put("is_read", "1");
		// Delivering a result for the page intent runs the screen's onActivityResult, which is
		// what makes it count again.
		shadowOf(screen).receiveResult(unread, Activity.RESULT_OK, null);
		AppDriver.waitFor(() -> text(screen, R.id.news_message_text).equals("2"));
		assertEquals("2", text(screen, R.id.readed_info_text));

		screen.findViewById(R.id.car_resourc_back).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void orderManagementCountsTheLoginTypesOrdersAndRefreshesOnReturn() throws Exception {
		AppDriver.signIn(backend, "13800000001");
		// Worked counts for driver 101: four orders with states 1, 2, 3, 3 give all 4, state 1
		// gives 1 (number_2), state 2 gives 1 (number_3) and state 3 gives 2 (number_4). The order
		// of driver 102 is not counted for 101.
		backend.table("orders").clear();
		for (String state : new String[] { "1", "2", "3", "3" }) {
			add("orders", "car_user_id", "101", "goods_user_id", "103", "state", state);
		}
		add("orders", "car_user_id", "102", "goods_user_id", "103", "state", "3");
		OrderManageActivity screen = Robolectric.buildActivity(OrderManageActivity.class).setup().get();
		AppDriver.waitFor(() -> text(screen, R.id.number_1).equals("4"));
		assertEquals("1", text(screen, R.id.number_2));
		assertEquals("1", text(screen, R.id.number_3));
		assertEquals("2", text(screen, R.id.number_4));
		opens(screen.findViewById(R.id.car_resouce_grid2), API + "Order/car_not_pay_order/user_id/101", "待付款订单");
		opens(screen.findViewById(R.id.car_resouce_grid3), API + "Order/car_confirmed_order/user_id/101", "待确认订单");
		opens(screen.findViewById(R.id.car_resouce_grid4), API + "Order/car_done_order/user_id/101", "已完成订单");
		Intent all = opens(screen.findViewById(R.id.car_resouce_grid1), API + "Order/car_order_list/user_id/101", "全部订单");
		// One more state 1 order for 101 must raise all to 5 and the not-paid count to 2 after the
		// return.
		add("orders", "car_user_id", "101", "goods_user_id", "104", "state", "1");
		shadowOf(screen).receiveResult(all, Activity.RESULT_OK, null);
		AppDriver.waitFor(() -> text(screen, R.id.number_1).equals("5"));
		assertEquals("2", text(screen, R.id.number_2));
		screen.findViewById(R.id.car_resourc_back).performClick();
		assertTrue(screen.isFinishing());

		// a shipper sees the goods side: the orders placed on its goods
		AppDriver.signIn(backend, "13800000003");
		// Shipper 103 counts by goods_user_id: the four orders of 101 and the one of 102 give 5,
		// and three of those have state 3. The order added for 104 is not counted.
		OrderManageActivity shipper = Robolectric.buildActivity(OrderManageActivity.class).setup().get();
		AppDriver.waitFor(() -> text(shipper, R.id.number_1).equals("5"));
		assertEquals("3", text(shipper, R.id.number_4));
		opens(shipper.findViewById(R.id.car_resouce_grid1), API + "Order/goods_order_list/user_id/103", "全部订单");
	}

	@Test
	public void publishingCellsOpenThePublishPageOfTheirTransportForTheLoginType() throws Exception {
		// cells, kinds and titles are parallel arrays; the wide cell car_resource_box1 is the
		// domestic one.
		int[] cells = { R.id.car_resource_box1, R.id.car_resouce_grid1, R.id.car_resouce_grid2,
				R.id.car_resouce_grid3, R.id.car_resouce_grid4, R.id.car_resouce_grid5, R.id.car_resouce_grid6 };
		String[] kinds = { "domestic", "pier", "zg", "international", "trade", "cargo", "guarantee" };
		String[] titles = { "国内专车运输", "码头拖柜运输", "中港专车运输", "国际海运", "内贸海运", "空运", "零担" };
		// Each user row holds the cellphone, the user id, the expected header text and the path
		// prefix of the publish pages: 102 publishes on the car side and 104 on the goods side.
		String[][] users = { { "13800000002", "102", "车源发布", "Carsource/" }, { "13800000004", "104", "货源发布", "Goodssource/" } };
		for (String[] user : users) {
			AppDriver.signIn(backend, user[0]);
			CarOrGoodsResourcePublicActivity screen = Robolectric.buildActivity(CarOrGoodsResourcePublicActivity.class)
					.setup().get();
			assertEquals(user[2], text(screen, R.id.public_text));
			for (int i = 0; i < cells.length; i++) {
				Intent intent = opens(screen.findViewById(cells[i]),
						Constants.HOST_URL + "/appapi.php/" + user[3] + kinds[i] + "/user_id/" + user[1], titles[i]);
				// Only the second cell's page (pier) is downloaded, where seeded content tells the
				// two users apart.
				if (i == 1) {
					// the seeded pier truck of 102 is on its page; 104 has published nothing there
					assertEquals(user[1].equals("102"), page(intent).contains("深圳蛇口 → 东莞"));
				}
			}
			screen.findViewById(R.id.car_resourc_back).performClick();
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void publishingsWideCellIsTwiceItsHeightPlusSixWide() {
		AppDriver.signIn(backend, "13800000002");
		View box = Robolectric.buildActivity(CarOrGoodsResourcePublicActivity.class).setup().get()
				.findViewById(R.id.car_resource_box1);
		// The width is left unspecified and the height fixed at 200. The expected width of 406 is
		// 2 × 200 + 6.
		box.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		assertEquals(406, box.getMeasuredWidth());
	}
}
