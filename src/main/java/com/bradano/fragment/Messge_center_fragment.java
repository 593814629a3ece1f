/*
 * Shows a message centre with five counts fetched from the server, and five rows that each open
 * the same list screen with a different list address and title. onCreateView binds the rows and
 * starts a POST through get_msgcount, whose listeners fill in the counts and close any loading
 * dialog. DialogupdateData shows that dialog before fetching, while updateData refetches silently.
 * The user id sent with each request comes from UILApplication.getToken().
 */
package com.bradano.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonParser;
import com.bradano.application.UILApplication;
import com.bradano.http.StringRequest;
import com.bradano.widget.LoadingDialog;
import com.bradano.xunhangwang.CarOrGoodsResourcePublic2Activity;
import com.bradano.xunhangwang.R;

import java.util.HashMap;
import java.util.Map;

public class Messge_center_fragment extends Fragment implements View.OnClickListener{
	private View view;
	/**
	 * Tag passed with every request added to the application's request queue.
	 */
	String TAG = "Messge_center_fragment";
	UILApplication application;
	LoadingDialog loading_dialog = null;
	
	private TextView have_send_textView;
	private TextView readed_info_textView;
	private TextView person_info_textView;
	private TextView system_info_textView;
	private TextView news_message_textView;
	
	private String count1;
	private String count2;
	private String count3;
	private String count4;
	private String count5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated only once and then reused, but the view lookups, click listeners
		// and count request run on every call.
		if (view == null) {
			view = inflater.inflate(R.layout.message_center_fragment, container, false);
		}
		
		news_message_textView = (TextView) view.findViewById(R.id.news_message_text);
		system_info_textView = (TextView) view.findViewById(R.id.system_info_text);
		person_info_textView = (TextView) view.findViewById(R.id.person_info_text);
		readed_info_textView = (TextView) view.findViewById(R.id.readed_info_text);
		have_send_textView = (TextView) view.findViewById(R.id.have_send_text);
		
		view.findViewById(R.id.relative_item1).setOnClickListener(this);
		view.findViewById(R.id.relative_item2).setOnClickListener(this);
		view.findViewById(R.id.relative_item3).setOnClickListener(this);
		view.findViewById(R.id.relative_item4).setOnClickListener(this);
		view.findViewById(R.id.relative_item5).setOnClickListener(this);
		
		application = (UILApplication) getActivity().getApplicationContext();
		get_msgcount();
		return view;
	}
	
	private void get_msgcount() {
		// The body is parsed only when it contains both braces; otherwise the counts keep their
		// old text, but the dialog is still closed.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,"https://www.freight-app.example/appapi.php/Feedback/msgcount",new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("onResponse-" +response);
				if (check_nodata(response)) {
					// Each count comes from a separate parse of the same body; with Gson, a
					// missing key makes get return null, and getAsString then throws.
					count1 = new JsonParser().parse(response)
					.getAsJsonObject().get("count1")
					.getAsString();
					count2 = new JsonParser().parse(response)
					.getAsJsonObject().get("count2")
					.getAsString();
					count3 = new JsonParser().parse(response)
					.getAsJsonObject().get("count3")
					.getAsString();
					count4 = new JsonParser().parse(response)
					.getAsJsonObject().get("count4")
					.getAsString();
					count5 = new JsonParser().parse(response)
					.getAsJsonObject().get("count5")
					.getAsString();
					
					// Keys map to rows out of numeric order: count3 goes to the system-info row
					// and count2 to the personal-info row.
					news_message_textView.setText(count1);
					system_info_textView.setText(count3);
					person_info_textView.setText(count2);
					readed_info_textView.setText(count4);
					have_send_textView.setText(count5);
				}
				DialogDismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("VolleyError-" +error);
				DialogDismiss();
			}
		},getActivity()) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// The application's token is sent as user_id in the POST body.
				params.put("user_id", application.getToken());
				return params;
			}
		};
		application.addToRequestQueue(stringRequest, TAG);
}
	
	private Boolean check_nodata(String data) {
		// Only checks that a '{' and a '}' appear somewhere in the text; e.g. a plain-text error
		// body has no braces, so the result is false and parsing is skipped.
		if (data.indexOf("{") != -1 && data.indexOf("}") != -1) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// Each row passes a list address built from the token, plus a title; row 2 opens the inbox
		// filtered to type 2 (system messages) and row 3 the one filtered to type 1 (personal
		// messages).
		case R.id.relative_item1:
			intent = new Intent(getActivity(),CarOrGoodsResourcePublic2Activity.class);
			intent.putExtra("url", "https://www.freight-app.example/appapi.php/Feedback/inbox_list/user_id/"+application.getToken());
			intent.putExtra("text", "未读信息");
			break;
		case R.id.relative_item3:
			intent = new Intent(getActivity(),CarOrGoodsResourcePublic2Activity.class);
			intent.putExtra("url", "https://www.freight-app.example/appapi.php/Feedback/inbox_list/type/1/user_id/"+application.getToken());
			intent.putExtra("text", "未读信息个人信息");
			break;
		case R.id.relative_item4:
			intent = new Intent(getActivity(),CarOrGoodsResourcePublic2Activity.class);
			intent.putExtra("url", "https://www.freight-app.example/appapi.php/Feedback/look_list/user_id/"+application.getToken());
			intent.putExtra("text", "已读信息");
			break;
		case R.id.relative_item2:
			intent = new Intent(getActivity(),CarOrGoodsResourcePublic2Activity.class);
			intent.putExtra("url", "https://www.freight-app.example/appapi.php/Feedback/inbox_list/type/2/user_id/"+application.getToken());
			intent.putExtra("text", "未读信息系统信息");
			break;
		case R.id.relative_item5:
			intent = new Intent(getActivity(),CarOrGoodsResourcePublic2Activity.class);
			intent.putExtra("url", "https://www.freight-app.example/appapi.php/Feedback/outbox_list/user_id/"+application.getToken());
			intent.putExtra("text", "发件箱");
			break;
		}
		// Each of the five row ids sets intent before this call; the result is requested with code
		// 200.
		startActivityForResult(intent, 200);
	}
	
	public void DialogupdateData() {
		ShowDialog();
		get_msgcount();
	}
	
	private void ShowDialog() {
		// A new dialog is created only when there is none or the last one is hidden, so repeated
		// calls during a load do not stack dialogs.
		if (loading_dialog == null || !loading_dialog.isShowing()) {
			loading_dialog = new LoadingDialog(getActivity());
			loading_dialog.setText("加载中...");
			loading_dialog.show();
			System.out.println("---ShowDialog");
		}
	}
	
	private void DialogDismiss() {
		// Does nothing when no dialog has ever been created, as when the first fetch comes from
		// onCreateView or updateData.
		if (loading_dialog != null) {
			loading_dialog.dismiss();
			System.out.println("---DialogDismiss");
		}
	}
	
	/**
	 * 刷新数据
	 */
	public void updateData() {
		// Refetches the counts without a loading dialog; the response still calls DialogDismiss.
		get_msgcount();
	}
}
