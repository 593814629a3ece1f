/*
 * Robolectric tests for DriverPersonCenterActivity, the personal centre used by all four user
 * types. They cover the role text, title, availability state, message and order badges, head
 * picture, place, the state popup, and the links to pages and other screens. Native graphics mode
 * is used so decoded pictures have real pixels for colour to read. setUp empties messages and
 * orders, so each test's counts come only from the rows it adds. centre signs in, builds the
 * screen and waits until the user's name has loaded; ProfileUpdateTest reuses both helpers.
 */
package com.bradano.xunhangwang;

import static com.bradano.xunhangwang.OtherScreensTest.API;
import static com.bradano.xunhangwang.OtherScreensTest.opens;
import static com.bradano.xunhangwang.OtherScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/** The personal centre: what it shows, the state, and where its links go. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonCenterTest extends BackendTest {
	/** The colour of the seeded head picture of 101 (data.json). */
	static final int SEEDED_HEAD = 0xFF3366CC;

	@Before
	public void setUp() throws Exception {
		// Seeded messages and orders would otherwise add to the badge counts and show badges that
		// are expected to be hidden.
		backend.table("messages").clear();
		backend.table("orders").clear();
	}

	/** The colour that the image view shows, 0 while it shows no picture. */
	static int colour(Activity screen, int id) {
		ImageView view = (ImageView) screen.findViewById(id);
		// Only the top-left pixel of a bitmap drawable is read, which is enough because test
		// pictures are compared by colour. Any other drawable, or none, gives 0, so waiting on a
		// colour also waits for the picture to load.
		return view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) : 0;
	}

	static DriverPersonCenterActivity centre(Backend backend, String cellphone) throws Exception {
		AppDriver.signIn(backend, cellphone);
		DriverPersonCenterActivity centre = Robolectric.buildActivity(DriverPersonCenterActivity.class).setup().get();
		// The expected name is read from the user's backend row, so waiting on it means the
		// profile has loaded before any caller asserts.
		String name = Backend.text(backend.find("users", "cellphone", cellphone).get("user_name"));
		AppDriver.waitFor(() -> text(centre, R.id.company).equals(name));
		return centre;
	}

	/**
	 * Same pair-building as OtherScreensTest.add, without returning the row.
	 */
	private void add(String table, String... pairs) {
		Map<String, Object> record = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			record.put(pairs[i], pairs[i + 1]);
		}
		backend.table(table).add(record);
	}

	@Test
	public void centreShowsTheDriversNameRoleStateCountsPictureAndPlace() throws Exception {
		// Worked counts: two unread messages (types 1 and 2) give msg_count 2, the read one is not
		// counted, and the single order gives order_count 1.
		add("messages", "to_id", "101", "type", "1", "is_read", "0");
		add("messages", "to_id", "101", "type", "2", "is_read", "0");
		add("messages", "to_id", "101", "type", "1", "is_read", "1");
		add("orders", "car_user_id", "101", "goods_user_id", "103", "state", "3");
		OtherScreensTest.placeDevice(23.13, 113.32, "广东省", "广州市", "天河区", "体育西路", "1号");
		DriverPersonCenterActivity centre = centre(backend, "13800000001");
		assertEquals("车主个人中心", text(centre, R.id.top_text));
		assertEquals("司机", text(centre, R.id.only_one));
		assertEquals("有空", text(centre, R.id.show_state));
		assertEquals("2", text(centre, R.id.msg_count));
		assertEquals(View.VISIBLE, centre.findViewById(R.id.msg_count).getVisibility());
		assertEquals("1", text(centre, R.id.order_count));
		assertEquals(View.VISIBLE, centre.findViewById(R.id.order_count).getVisibility());
		// The head picture loads asynchronously, so its colour is waited for rather than asserted
		// at once.
		AppDriver.waitFor(() -> colour(centre, R.id.car_owner_pic) == SEEDED_HEAD);
		AppDriver.waitFor(() -> text(centre, R.id.location_text).equals("广东省广州市天河区体育西路1号"));
		assertEquals(23.13, centre.mBaiduMap.getLocationData().latitude, 1e-9);
	}

	@Test
	public void centreShowsEachOtherRoleAndHidesCountsAtZero() throws Exception {
		// Each row holds the cellphone, the role text, the state text (null where the state views
		// must be invisible) and the title. The emptied tables give zero counts, so both badges
		// must be hidden for every role.
		String[][] users = { { "13800000002", "物流公司", "忙碌", "车主个人中心" },
				{ "13800000003", "货主", null, "货主个人中心" }, { "13800000004", "公司", null, "货主个人中心" } };
		for (String[] user : users) {
			DriverPersonCenterActivity centre = centre(backend, user[0]);
			assertEquals(user[1], text(centre, R.id.only_one));
			assertEquals(user[3], text(centre, R.id.top_text));
			int stateShown = user[2] == null ? View.INVISIBLE : View.VISIBLE;
			assertEquals(stateShown, centre.findViewById(R.id.state).getVisibility());
			assertEquals(stateShown, centre.findViewById(R.id.show_state).getVisibility());
			if (user[2] != null) {
				assertEquals(user[2], text(centre, R.id.show_state));
			}
			assertEquals(View.INVISIBLE, centre.findViewById(R.id.msg_count).getVisibility());
			assertEquals(View.INVISIBLE, centre.findViewById(R.id.order_count).getVisibility());
		}
	}

	/** Chooses in the state popup: its first button is 有空, its second 忙碌. */
	private static void chooseState(DriverPersonCenterActivity centre, int button) {
		// Clicking the state text opens the popup; the latest popup window's content view holds
		// its buttons.
		centre.findViewById(R.id.show_state).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button)
				.performClick();
	}

	@Test
	public void stateChosenInThePopupShowsAtOnceIsSentAndStays() throws Exception {
		Map<String, Object> driver = backend.find("users", "id", "101");
		DriverPersonCenterActivity centre = centre(backend, "13800000001");
		// The item_popupwindows_Photo button picks 忙碌, which the backend keeps as user_state 2.
		// The camera button picks 有空, kept as 1.
		chooseState(centre, R.id.item_popupwindows_Photo);
		assertEquals("忙碌", text(centre, R.id.show_state));
		AppDriver.waitFor(() -> "2".equals(driver.get("user_state")));

		// A freshly built centre loads the state from the backend, so 忙碌 showing here proves the
		// choice was stored.
		DriverPersonCenterActivity next = centre(backend, "13800000001");
		assertEquals("忙碌", text(next, R.id.show_state));
		chooseState(next, R.id.item_popupwindows_camera);
		assertEquals("有空", text(next, R.id.show_state));
		AppDriver.waitFor(() -> "1".equals(driver.get("user_state")));
	}

	/** Clicks the view and checks the screen it starts. */
	private static Intent starts(Activity centre, int view, Class<?> screen) {
		// The click must start the given activity class; the intent is returned so a result can be
		// delivered for it.
		centre.findViewById(view).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void linksOpenTheirPagesForTheLoginTypeAndTheirScreens() throws Exception {
		// links, titles and each row of pages and shows are parallel arrays, with row 0 for the
		// driver and row 1 for the shipper. relative_item3 is left out because it opens the
		// password screen instead of a page.
		int[] links = { R.id.relative_item1, R.id.relative_item2, R.id.relative_item4, R.id.relative_item5, R.id.user_rank };
		String[] titles = { "我的发布", "我的收藏", "我的银行卡", "我的下订", "会员等级" };
		String[][] pages = { { "User/get_carsource_list", "Collect/collect_goods_list", "User/user_bank",
				"Carsource/goods_set_list", "User/user_rank" }, { "User/get_goodssource_list", "Collect/collect_car_list",
				"User/user_bank", "Goodssource/car_set_list", "User/user_rank" } };
		// what each page shows of the user's data: its source, the source it keeps, its bank, an order, its rank
		String[][] shows = { { "广州 → 长沙", "佛山 → 南昌", "6222000011112222", "5009", "银牌会员" },
				{ "佛山 → 南昌", "广州 → 长沙", "6228000055556666", "5009", "普通会员" } };
		// Order 5009 is placed between 101 and 103, so the order page of each user can show it.
		add("orders", "id", "5009", "car_user_id", "101", "goods_user_id", "103", "state", "1");
		String[][] users = { { "13800000001", "101" }, { "13800000003", "103" } };
		for (int u = 0; u < users.length; u++) {
			DriverPersonCenterActivity centre = centre(backend, users[u][0]);
			for (int i = 0; i < links.length; i++) {
				// The address is API + page + "/user_id/" + id, for example API +
				// "User/user_bank/user_id/101". The downloaded page must contain the matching
				// entry of shows.
				Intent page = opens(centre.findViewById(links[i]), API + pages[u][i] + "/user_id/" + users[u][1], titles[i]);
				assertTrue(OtherScreensTest.page(page).contains(shows[u][i]));
			}
			starts(centre, R.id.order_manage, OrderManageActivity.class);
			starts(centre, R.id.messge_center, MessgeCenterActivity.class);
			starts(centre, R.id.relative_item3, UpdatePasswordActivity.class);
			starts(centre, R.id.car_owner_pic, UploadHeadPictureAcitvity.class);
			starts(centre, R.id.detail, LocationActivity.class);
			centre.findViewById(R.id.car_resourc_back).performClick();
			assertTrue(centre.isFinishing());
		}

		Class<?>[] updates = { DriverPersonUpdateUserActivity.class, DriverCompanyUpdateUserActivity.class,
				OwnerPersonUpdateUserActivity.class, OwnerCompanyUpdateUserActivity.class };
		// Cellphones 13800000001 to 13800000004 go with user_type 1 to 4, and each type's edit
		// link must open updates[type - 1].
		for (int type = 1; type <= 4; type++) {
			DriverPersonCenterActivity centre = centre(backend, "1380000000" + type);
			Intent update = starts(centre, R.id.update_user, updates[type - 1]);
			// The name is changed in the backend before the result comes back, so the centre only
			// shows it if it loads the profile again on return.
			backend.find("users", "user_type", Integer.toString(type)).put("user_name", "新名字" + type);
			shadowOf(centre).receiveResult(update, Activity.RESULT_OK, null);
			String renamed = "新名字" + type;
			AppDriver.waitFor(() -> text(centre, R.id.company).equals(renamed));
		}
	}
}
