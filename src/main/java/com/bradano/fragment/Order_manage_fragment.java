/*
 * Shows four order counts (all, unpaid, awaiting confirmation, done) and opens a list screen for
 * each category. onCreateView inflates the layout once, queues a POST for the counts, sets the
 * four grids as click targets and binds the four count TextViews. The response listener parses the
 * counts into those TextViews and dismisses any loading dialog. DialogupdateData refetches with a
 * loading dialog, while updateData refetches without one.
 */
package com.bradano.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradano.application.UILApplication;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;
import com.bradano.widget.LoadingDialog;
import com.bradano.xunhangwang.CarOrGoodsResourcePublic2Activity;
import com.bradano.xunhangwang.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Order_manage_fragment extends Fragment implements View.OnClickListener {
	
	private View view;
	UILApplication application;
	String TAG = "Order_manage_fragment";
	private TextView all_count_View,not_pay_count_View,confirmed_count_View,done_count_View;
	private String all_count,not_pay_count,confirmed_count,done_count;
	private String preurl;
	LoadingDialog loading_dialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in a field, so later onCreateView calls reuse it instead of
		// inflating again.
		if (view == null) {
			view = inflater.inflate(R.layout.order_manage, container, false);
		}
		
		// The application must be set before get_order_count runs, because the count URL and the
		// user_id parameter both come from it.
		application = (UILApplication) getActivity().getApplicationContext();
		
		get_order_count();
		view.findViewById(R.id.car_resouce_grid1).setOnClickListener(this);
		view.findViewById(R.id.car_resouce_grid2).setOnClickListener(this);
		view.findViewById(R.id.car_resouce_grid3).setOnClickListener(this);
		view.findViewById(R.id.car_resouce_grid4).setOnClickListener(this);
		// These lookups run after the request is queued, so the response handler depends on the
		// fields being assigned before it is called.
		all_count_View = (TextView)view.findViewById(R.id.number_1);
		not_pay_count_View = (TextView)view.findViewById(R.id.number_2);
		confirmed_count_View = (TextView)view.findViewById(R.id.number_3);
		done_count_View = (TextView)view.findViewById(R.id.number_4);
		return view;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Each grid chooses its list endpoint by user type: types "1" and "2" get car order URLs
		// and "3" and "4" get goods order URLs. preurl is a field, so any other type keeps the URL
		// from the previous click.
		switch (v.getId()) {
		case R.id.car_resouce_grid1:
			intent = new Intent(getActivity(),
					CarOrGoodsResourcePublic2Activity.class);
			if (application.getUser_type().equals("1")||application.getUser_type().equals("2")) {
				preurl = "https://www.freight-portal.example/appapi.php/Order/car_order_list";
			}
			if (application.getUser_type().equals("3")||application.getUser_type().equals("4")) {
				preurl = "https://www.freight-portal.example/appapi.php/Order/goods_order_list";
			}
			// The token is appended as a path segment. For example, token "abc" on a car account
			// gives ".../Order/car_order_list/user_id/abc". The "text" extra carries the title for
			// the list screen.
			intent.putExtra("url", preurl+"/user_id/" + application.getToken());
			intent.putExtra("text", "全部订单");
			break;
		case R.id.car_resouce_grid2:
			intent = new Intent(getActivity(),
					CarOrGoodsResourcePublic2Activity.class);
			if (application.getUser_type().equals("1")||application.getUser_type().equals("2")) {
				preurl = "https://www.freight-portal.example/appapi.php/Order/car_not_pay_order";
			}
			if (application.getUser_type().equals("3")||application.getUser_type().equals("4")) {
				preurl = "https://www.freight-portal.example/appapi.php/Order/goods_not_pay_order";
			}
			intent.putExtra("url", preurl+"/user_id/"
					+ application.getToken());
			intent.putExtra("text", "待付款订单");
			break;
		case R.id.car_resouce_grid3:
			intent = new Intent(getActivity(),
					CarOrGoodsResourcePublic2Activity.class);
			if (application.getUser_type().equals("1")||application.getUser_type().equals("2")) {
				preurl = "https://www.freight-portal.example/appapi.php/Order/car_confirmed_order";
			}
			if (application.getUser_type().equals("3")||application.getUser_type().equals("4")) {
				preurl = "https://www.freight-portal.example/appapi.php/Order/goods_confirmed_order";
			}
			intent.putExtra("url", preurl+"/user_id/" + application.getToken());
			intent.putExtra("text", "待确认订单");
			break;
		case R.id.car_resouce_grid4:
			intent = new Intent(getActivity(),
					CarOrGoodsResourcePublic2Activity.class);
			if (application.getUser_type().equals("1")||application.getUser_type().equals("2")) {
				preurl = "https://www.freight-portal.example/appapi.php/Order/car_done_order";
			}
			if (application.getUser_type().equals("3")||application.getUser_type().equals("4")) {
				preurl = "https://www.freight-portal.example/appapi.php/Order/goods_done_order";
			}
			intent.putExtra("url", preurl+"/user_id/" + application.getToken());
			intent.putExtra("text", "已完成订单");
			break;

		default:
			break;
		}
		// Request code 200 is used for all four categories.
		startActivityForResult(intent, 200);
	}
	/**
	 * 各种状态订单的数量
	 */
	private void get_order_count() {
		String url;
		// Only login select type "1" uses the car count endpoint; any other value, including an
		// empty one, falls to the goods endpoint.
		if (application.getLogin_select_type().equals("1")) {
			url = "https://www.freight-portal.example/appapi.php/Order/car_order_count";
		}else {
			url = "https://www.freight-portal.example/appapi.php/Order/goods_order_count";
		}
		StringRequest stringRequest = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						System.out.println("--onResponse-" + response);
						// Parsing is attempted only when CheckData.check_nodata accepts the raw
						// response.
						if (CheckData.check_nodata(response)) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								// All four getString calls run before any setText. One missing key
								// therefore throws JSONException before any TextView changes, and
								// the exception is only printed.
								all_count = jsonObject.getString("all_count");
								not_pay_count = jsonObject.getString("not_pay_count");
								confirmed_count = jsonObject.getString("confirmed_count");
								done_count = jsonObject.getString("done_count");
								all_count_View.setText(all_count==null?"":all_count);
								not_pay_count_View.setText(not_pay_count==null?"":not_pay_count);
								confirmed_count_View.setText(confirmed_count==null?"":confirmed_count);
								done_count_View.setText(done_count==null?"":done_count);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Dismissal runs whether or not the counts were parsed, so the loading
						// dialog closes on every successful HTTP reply.
						DialogDismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("VolleyError-" + error);
						DialogDismiss();
					}
				}, getActivity()) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", application.getToken());
				return params;
			}
		};
		// The request is queued under this fragment's TAG string.
		application.addToRequestQueue(stringRequest, TAG);
	}
	/**
	 * The dialog is opened first, and the response or error listener of the new request closes it.
	 */
	public void DialogupdateData() {
		ShowDialog();
		get_order_count();
	}
	private void ShowDialog() {
		// A new dialog is created only when none exists or the current one is hidden, so repeated
		// refreshes while loading do not stack dialogs. Nothing is shown once the fragment has no
		// activity.
		if (loading_dialog == null || !loading_dialog.isShowing()) {
			if (getActivity()!=null) {
				loading_dialog= new LoadingDialog(getActivity());
				loading_dialog.setText("加载中...");
				loading_dialog.show();
			}
	    }
    }
	private void DialogDismiss() {
		// This does nothing if no dialog was ever created.
		if (loading_dialog != null) {
			loading_dialog.dismiss();
		}
	}
	/**
	 * This refetches without opening a dialog. The listeners still call DialogDismiss, which only
	 * closes a dialog that an earlier DialogupdateData left open.
	 */
	public void updateData (){
		get_order_count();
	}
}
