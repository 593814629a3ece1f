package com.bradano.xunhangwang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class MessageAndOrderTabsTest extends BackendTest {

	/** The main screen on a tab, once its counts have come: the texts of the count views. */
	private static String counts(Xunhangwang3 main, int tab, final int... views) throws Exception {
		main.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final TextView last = (TextView) main.findViewById(views[views.length - 1]);
		AppDriver.waitFor(() -> last.getText().length() > 0);
		return shown(main, views);
	}

	private static String shown(Xunhangwang3 main, int... views) {
		String[] out = new String[views.length];
		for (int i = 0; i < views.length; i++) {
			out[i] = ((TextView) main.findViewById(views[i])).getText().toString();
		}
		return String.join(" ", out);
	}

	/** Back from the page that the intent opened, the tab counts again and shows the server's counts. */
	private static void backFrom(Xunhangwang3 main, Intent page, String counts, int... views) throws Exception {
		shadowOf(main).receiveResult(page, Activity.RESULT_CANCELED, null);
		AppDriver.waitFor(() -> counts.equals(shown(main, views)));
	}

	/** Clicks each row and checks the page it opens: its address and title. */
	private static Intent opens(Xunhangwang3 main, int[] rows, String[] urls, String[] titles) {
		Intent intent = null;
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			intent = shadowOf(main).getNextStartedActivity();
			assertEquals(CarOrGoodsResourcePublic2Activity.class.getName(), intent.getComponent().getClassName());
			assertEquals(urls[i], intent.getStringExtra("url"));
			assertEquals(titles[i], intent.getStringExtra("text"));
		}
		return intent;
	}

	/** Opens the page screen as the user would and counts the items of the page it loads. */
	private static int itemsOnPage(Intent intent) throws Exception {
		CarOrGoodsResourcePublic2Activity page = Robolectric
				.buildActivity(CarOrGoodsResourcePublic2Activity.class, intent).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		Scanner in = new Scanner(new URL(url).openStream(), "UTF-8");
		String html = in.useDelimiter("\\A").next();
		in.close();
		return html.split("<li>", -1).length - 1;
	}

	@Test
	public void messagesTabShowsTheUsersCountsAndOpensEachList() throws Exception {
		AppDriver.signIn(backend, "13800000001");
		Xunhangwang3 main = Robolectric.buildActivity(Xunhangwang3.class).setup().get();
		int[] numbers = { R.id.news_message_text, R.id.person_info_text, R.id.system_info_text,
				R.id.readed_info_text, R.id.have_send_text };
		// unread 4 (personal 3, system 1), read 2, sent 5
		assertEquals("4 3 1 2 5", counts(main, R.id.message_relative, numbers));
		String at = "https://www.freight-app.example/appapi.php/Feedback/";
		Intent last = opens(main,
				new int[] { R.id.relative_item1, R.id.relative_item3, R.id.relative_item2, R.id.relative_item4,
						R.id.relative_item5 },
				new String[] { at + "inbox_list/user_id/101", at + "inbox_list/type/1/user_id/101",
						at + "inbox_list/type/2/user_id/101", at + "look_list/user_id/101",
						at + "outbox_list/user_id/101" },
				new String[] { "未读信息", "未读信息个人信息", "未读信息系统信息", "已读信息", "发件箱" });
		assertEquals(5, itemsOnPage(last));
		// one unread personal message is read while the page is open
		backend.find("messages", "id", "1").put("is_read", "1");
		backFrom(main, last, "3 2 1 3 5", numbers);
	}

	@Test
	public void ordersTabCountsAndListsTheOrdersOfTheUsersGroup() throws Exception {
		AppDriver.signIn(backend, "13800000001");
		Xunhangwang3 main = Robolectric.buildActivity(Xunhangwang3.class).setup().get();
		int[] numbers = { R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4 };
		assertEquals("6 1 2 3", counts(main, R.id.order_relative, numbers));
		String at = "https://www.freight-portal.example/appapi.php/Order/";
		int[] cells = { R.id.car_resouce_grid1, R.id.car_resouce_grid2, R.id.car_resouce_grid3,
				R.id.car_resouce_grid4 };
		String[] titles = { "全部订单", "待付款订单", "待确认订单", "已完成订单" };
		Intent last = opens(main, cells,
				new String[] { at + "car_order_list/user_id/101", at + "car_not_pay_order/user_id/101",
						at + "car_confirmed_order/user_id/101", at + "car_done_order/user_id/101" },
				titles);
		assertEquals(3, itemsOnPage(last));

		// a shipper (user_type 3) counts and lists his orders as the goods side
		AppDriver.signIn(backend, "13800000003");
		main = Robolectric.buildActivity(Xunhangwang3.class).setup().get();
		assertEquals("4 1 1 2", counts(main, R.id.order_relative, numbers));
		last = opens(main, cells,
				new String[] { at + "goods_order_list/user_id/103", at + "goods_not_pay_order/user_id/103",
						at + "goods_confirmed_order/user_id/103", at + "goods_done_order/user_id/103" },
				titles);
		assertEquals(2, itemsOnPage(last));
		// an order goes from not paid to be confirmed while the page is open
		backend.find("orders", "id", "5001").put("state", "2");
		backFrom(main, last, "4 0 2 2", numbers);
	}
}
