/*
 * Shows five message-category counts for the logged-in user and opens a detail screen for each
 * category. onCreate wires up the views and then posts the count request, whose user_id is the
 * application's token. A response that passes CheckData.check_nodata is parsed by setCount into
 * the five labels. Tapping a row starts CarOrGoodsResourcePublic2Activity with a category URL and
 * title, and any return from it re-fetches the counts through onActivityResult. Requests are
 * queued under TAG so that onStop can cancel them.
 */
package com.bradano.xunhangwang;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonParser;
import com.bradano.application.UILApplication;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class MessgeCenterActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Shared by addToRequestQueue and cancelPendingRequests; both must use the same value for
	 * onStop to drop this screen's count request.
	 */
	String TAG = "MessgeCenterActivity";
	UILApplication application;

	/**
	 * Raw count strings from the last successful response; only setCount writes them.
	 */
	private String count1, count2, count3, count4, count5;
	private TextView news_message_textView, system_info_textView,
			person_info_textView, readed_info_textView, have_send_textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_center_fragment);
		// init runs first because getParams reads application and the response callback writes to
		// the TextViews that init looks up.
		init();
		get_msgcount();
	

	}

	private void init() {
		application = (UILApplication) this.getApplicationContext();

		news_message_textView = (TextView) findViewById(R.id.news_message_text);
		system_info_textView = (TextView) findViewById(R.id.system_info_text);
		person_info_textView = (TextView) findViewById(R.id.person_info_text);
		readed_info_textView = (TextView) findViewById(R.id.readed_info_text);
		have_send_textView = (TextView) findViewById(R.id.have_send_text);

		findViewById(R.id.relative_item1).setOnClickListener(this);
		findViewById(R.id.relative_item2).setOnClickListener(this);
		findViewById(R.id.relative_item3).setOnClickListener(this);
		findViewById(R.id.relative_item4).setOnClickListener(this);
		findViewById(R.id.relative_item5).setOnClickListener(this);

		findViewById(R.id.car_resourc_back).setVisibility(View.VISIBLE);
		findViewById(R.id.car_resourc_back).setOnClickListener(this);

	}

	private void get_msgcount() {

		String URL = "https://www.freight-platform.example/appapi.php/Feedback/msgcount";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// 安检数据
						System.out.println("onResponse-" + response);
						// Labels are updated only when check_nodata returns true; otherwise they
						// keep their previous text.
						boolean hasdata = CheckData.check_nodata(response);
						if (hasdata) {
							setCount(response);

						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are only logged, so the labels keep whatever they showed
						// before.
						System.out.println("VolleyError-" + error);

					}
				}, this) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				// The user_id parameter is filled with the application's token.
				params.put("user_id", application.getToken());

				return params;
			}

		};
		application.addToRequestQueue(stringRequest, TAG);
	}

	/**
	 * Expects a JSON object with keys count1 to count5 and reads each value as a string, parsing
	 * the whole response once per key.
	 */
	private void setCount(String data) {
		count1 = new JsonParser().parse(data).getAsJsonObject()
				.get("count1").getAsString();
		count2 = new JsonParser().parse(data).getAsJsonObject()
				.get("count2").getAsString();
		count3 = new JsonParser().parse(data).getAsJsonObject()
				.get("count3").getAsString();
		count4 = new JsonParser().parse(data).getAsJsonObject()
				.get("count4").getAsString();
		count5 = new JsonParser().parse(data).getAsJsonObject()
				.get("count5").getAsString();

		news_message_textView.setText(count1);
		// The mapping is not in key order: count3 goes to the system label and count2 to the
		// personal label, so {"count2":"1","count3":"3"} shows 3 under system and 1 under
		// personal.
		system_info_textView.setText(count3);
		person_info_textView.setText(count2);
		readed_info_textView.setText(count4);
		have_send_textView.setText(count5);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.car_resourc_back:
			// 返回按钮
			this.finish();
			break;
		case R.id.relative_item1:
			// 点击未读信息
			goToWebpage(R.id.relative_item1);
			
			break;
		case R.id.relative_item3:
			// 未读个人信息
			goToWebpage(R.id.relative_item3);
			break;
		case R.id.relative_item4:
			// 已读信息
			goToWebpage(R.id.relative_item4);
			break;
		case R.id.relative_item2:
			// 未读系统信息
			goToWebpage(R.id.relative_item2);
			break;
		case R.id.relative_item5:
			// 发件箱
			goToWebpage(R.id.relative_item5);
			break;
		}
	}

	/**
	 * Builds the detail URL as a fixed endpoint plus the token. The unread endpoint is filtered by
	 * /type/1 for personal and /type/2 for system, so relative_item3 with token abc gives
	 * .../inbox_list/type/1/user_id/abc.
	 */
	private void goToWebpage(int id) {
		Intent intent = new Intent(MessgeCenterActivity.this,
				CarOrGoodsResourcePublic2Activity.class);
		switch (id) {
		case R.id.relative_item1:

			// 点击未读信息
			intent.putExtra(
					"url",
					"https://www.freight-platform.example/appapi.php/Feedback/inbox_list/user_id/"
							+ application.getToken());
			intent.putExtra("text", "未读信息");

			break;
		case R.id.relative_item3:
			// 未读个人信息
			intent.putExtra(
					"url",
					"https://www.freight-platform.example/appapi.php/Feedback/inbox_list/type/1/user_id/"
							+ application.getToken());
			intent.putExtra("text", "未读信息个人信息");
			break;
		case R.id.relative_item4:
			// 已读信息
			intent.putExtra("url",
					"https://www.freight-platform.example/appapi.php/Feedback/look_list/user_id/"
							+ application.getToken());
			intent.putExtra("text", "已读信息");
			break;
		case R.id.relative_item2:
			// 未读系统信息
			intent.putExtra(
					"url",
					"https://www.freight-platform.example/appapi.php/Feedback/inbox_list/type/2/user_id/"
							+ application.getToken());
			intent.putExtra("text", "未读信息系统信息");
			break;
		case R.id.relative_item5:
			// 发件箱
			intent.putExtra("url",
					"https://www.freight-platform.example/appapi.php/Feedback/outbox_list/user_id/"
							+ application.getToken());
			intent.putExtra("text", "发件箱");
			break;

		}
		// Request code 200 is not checked on return; onActivityResult refreshes the counts for any
		// code.
		this.startActivityForResult(intent, 200);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key handling is delegated to BaseActivity's myonKeyDown.
		return super.myonKeyDown(keyCode, event);
	}

	protected void onStop() {

		// Cancels the count request still pending under TAG so its listener is not delivered after
		// the screen stops.
		application.cancelPendingRequests(TAG);
		super.onStop();
	}

	/**
	 * Public entry point that repeats the count request.
	 */
	public void updateData() {
		get_msgcount();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes the counts after any return from the detail screen, regardless of requestCode
		// or resultCode.
		updateData();

	}
}
