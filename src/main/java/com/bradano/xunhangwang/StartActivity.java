/*
 * Splash screen that logs in silently with the credentials held in UILApplication and then routes
 * the user. init starts the login POST and a 3000 ms timer together. The shared flags islogin and
 * isend let whichever finishes second open Xunhangwang3, so the splash lasts at least three
 * seconds. A failed, empty or rejected login opens LoginActivity at once instead. A successful
 * login stores the token in the application and reports it with a second request.
 */
package com.bradano.xunhangwang;

import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradano.application.UILApplication;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseActivity {
	private String token,user_type,type;
	private boolean islogin=false;
	UILApplication application;
	/**
	 * Set once the 3000 ms timer has fired; the login callback reads it to decide whether it may
	 * navigate itself.
	 */
	private boolean isend=false;
	/**
	 * Timer half of the handshake: if login already succeeded it navigates, otherwise it only sets
	 * isend. Example: a reply at 1 s sets islogin, and this run at 3 s opens Xunhangwang3; a reply
	 * at 5 s finds isend true and opens it then. The isFinishing check stops a screen that already
	 * left for LoginActivity from opening a second one.
	 */
	private Runnable countDownRunnable = new Runnable() {
		@Override
		public void run() {
			System.out.println("--run");
			if(islogin && !isFinishing()){
				openActivity(Xunhangwang3.class);
				finish();
			}
			isend=true;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		init();
	}
	/**
	 * Pairs the JPush SDK's resume and pause calls with this activity's lifecycle.
	 */
	@Override
	protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
	}
	@Override
	protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
	}
	protected void init() {
		application=(UILApplication) getApplicationContext();
		login();
		Handler mhandler=new Handler();		
		mhandler.postDelayed(countDownRunnable, 3000);
	}
	/**
	 * Posts the login type, cellphone and password to User/login. Success is a status equal to the
	 * string "0". Any other status, a reply rejected by CheckData.check_nodata, unparsable JSON or
	 * a network error all open LoginActivity and finish.
	 */
	public void login() {
		StringRequest stringRequest = new StringRequest(
				Request.Method.POST, "https://www.freight-platform.example/appapi.php/User/login",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("--onResponse-" + response);
						if(CheckData.check_nodata(response)){
							try {
								JSONObject jsonObject=new JSONObject(response);
								if(jsonObject.get("status").equals("0")){
									token=jsonObject.get("token").toString();
									application.setToken(token);
									post_user_id(token);
									islogin=true;
									// Navigates here only if the timer already ran; otherwise the
									// pending runnable does it when it fires.
									if(isend && !isFinishing()){
										openActivity(Xunhangwang3.class);
										finish();
									}
								}else{
									openActivity(LoginActivity.class);
									finish();
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
								openActivity(LoginActivity.class);
								finish();
							}
						}else{
							openActivity(LoginActivity.class);
							finish();
						}
						onDialogEnd();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("VolleyError-" + error);
						onDialogEnd();
						openActivity(LoginActivity.class);
						finish();
					}
				}, this) {
			// Read when the request body is built, so the application must already hold the type,
			// cellphone and password.
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				
				map.put("type", application.getLogin_select_type());				
				map.put("cellphone", application.getCellphone());
				map.put("password", application.getPassword());

				return map;
			}
		};
		application.addToRequestQueue(stringRequest, "BaseActivity");
	}
	/**
	 * Sends the token as user_id to Common/get_user_id; the reply is only logged and errors are
	 * ignored, so navigation never waits on it.
	 */
	private void post_user_id(final String token) {
		StringRequest stringRequest = new StringRequest(
				Request.Method.POST, "https://www.freight-platform.example/appapi.php/Common/get_user_id",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("--onResponse-" + response);
						onDialogEnd();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, this) {
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				
				map.put("user_id", token);
				

				return map;
			}
		};
		application.addToRequestQueue(stringRequest, "BaseActivity");
	}
	
}
