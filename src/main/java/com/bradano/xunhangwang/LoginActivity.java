/*
 * Login screen where the user chooses a role from a drop-down, enters a phone number and password,
 * and posts them with Volley. A reply whose status is "0" stores the token, user type, phone,
 * password and role on the UILApplication. The token is then posted to a second endpoint, and
 * Xunhangwang3 opens while this screen finishes. A separate button passes the phone number to
 * CheckCodeLoginActivty for code login. Pressing back twice within 2000 ms sends the user home and
 * exits all tracked activities.
 */
package com.bradano.xunhangwang;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradano.application.UILApplication;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;
import com.bradano.model.ActivityManager;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	UILApplication application;
	@ViewInject(click = "clickEvent", id = R.id.check_code_login)
	TextView check_code_loginview;
	@ViewInject(click = "clickEvent", id = R.id.commit_btn)
	Button commit_btnview;
	@ViewInject(click = "clickEvent", id = R.id.reset_btn)
	Button reset_btnview;
	@ViewInject(click = "clickEvent", id = R.id.my_type)
	EditText my_typeview;
	@ViewInject(click = "clickEvent", id = R.id.login_relative1)
	RelativeLayout parent;
	@ViewInject(id = R.id.password)
	EditText password_editview;
	@ViewInject(id = R.id.phone_number)
	EditText phone_number_editview;
	private PopupWindow selectPopupWindow = null;
	/**
	 * The role code sent to the server: "1" for the vehicle-owner item and "2" for the cargo-owner
	 * item. It is set only by those two cases.
	 */
	private String type;
	private String token;
	private String user_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		application = (UILApplication) getApplicationContext();
	}

	/**
	 * The role field and its surrounding layout both build a new popup before showing it below
	 * parent. The two role cases set the visible text and the code together, then dismiss it.
	 */
	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.my_type:
		case R.id.login_relative1:
			initPopuWindow();
			selectPopupWindow.showAsDropDown(parent);
			break;
		case R.id.reset_btn:
			my_typeview.setText("");
			password_editview.setText("");
			phone_number_editview.setText("");
			break;
		case R.id.commit_btn:
			Check_AllData();
			break;
		case R.id.register:
			openActivity(Register.class);
			break;
		case R.id.check_code_login:
			Check_Get_Code_Data();
			break;
		case R.id.my_type1:
			my_typeview.setText("我是车主");
			type = "1";
			selectPopupWindow.dismiss();
			break;
		case R.id.my_type2:
			my_typeview.setText("我是货主");
			type = "2";
			selectPopupWindow.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Built fresh on each call with parent's current width, so the list lines up with the field.
	 * The background drawable lets outside touches dismiss it.
	 */
	private void initPopuWindow() {
		int width = parent.getWidth();
		View loginwindow = getLayoutInflater().inflate(
				R.layout.login_dropdown, null);
		selectPopupWindow = new PopupWindow(loginwindow, width,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		selectPopupWindow.setTouchable(true);
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * Checks role, then phone, then password, stopping at the first empty one. Whitespace-only
	 * input counts as empty.
	 */
	private void Check_AllData() {
		if (my_typeview.getText().toString().trim().equals("")) {
			Toast.makeText(this, "请选择您的身份", Toast.LENGTH_SHORT).show();
		} else if (phone_number_editview.getText().toString().trim()
				.equals("")) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		} else if (password_editview.getText().toString().trim().equals("")) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			login();
		}
	}

	/**
	 * Hands the trimmed phone number to the code-login screen under the key "number".
	 */
	private void Check_Get_Code_Data() {
		if (phone_number_editview.getText().toString().trim().equals("")) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		} else {
			Bundle bundle = new Bundle();
			bundle.putCharSequence("number", phone_number_editview.getText()
					.toString().trim());
			openActivity(CheckCodeLoginActivty.class, bundle);
		}
	}

	/**
	 * Tag under which both requests here are queued on the application.
	 */
	String TAG = "LoginActivity";

	private void login() {
		// The dialog is closed either by the error listener or at the end of onResponse, whatever
		// the status.
		this.onDialogStart();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://www.freight.example/appapi.php/User/login", new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (CheckData.check_nodata(response)) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								// The status is compared as the string "0". Any other status shows
								// the server's info text and stays on this screen.
								if(jsonObject.get("status").equals("0"))
								{
 									Toast.makeText(LoginActivity.this,
											"登陆成功", Toast.LENGTH_SHORT).show();
									// The token is stored and then passed to post_user_id before
									// navigation.
									token = jsonObject.get("token").toString();
									user_type = jsonObject.get("user_type").toString();
									application.setUser_type(user_type);
									application.setCellphone(phone_number_editview.getText().toString());
									application.setPassword(password_editview.getText().toString());
									application.setToken(token);
									application.setType(type);
									application.setLogin_select_type(type);
									post_user_id(token);
									openActivity(Xunhangwang3.class);
									finish();
								}else{
									Toast.makeText(LoginActivity.this,
											jsonObject.get("info").toString(), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						LoginActivity.this.onDialogEnd();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("VolleyError-" + error);
						LoginActivity.this.onDialogEnd();
					}
				}, this) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", type);
				map.put("cellphone", phone_number_editview.getText().toString());
				map.put("password", password_editview.getText().toString());
				return map;
			}

		};
		application.addToRequestQueue(stringRequest, TAG);
	}

	/**
	 * Sends the login token as user_id. The reply is only logged and closes the dialog, and errors
	 * are ignored.
	 */
	private void post_user_id(final String token) {
 		StringRequest sr = new StringRequest(Request.Method.POST,"https://www.freight.example/appapi.php/Common/get_user_id",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						System.out.println("--onResponsepostid-" + response);
						LoginActivity.this.onDialogEnd();
						}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				}, LoginActivity.this) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
 				map.put("user_id", token);
				return map;
			}

		};
 		application.addToRequestQueue(sr, TAG);
	}
	
	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always toasts.
	 */
	private long mExitTime;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For example, a toast at time t followed by a press at t+1500 exits, while a press at
			// t+2500 shows the toast again and resets the time.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, getString(R.string.exit),
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis(); 
			} else { 
		        // Brings up the home screen in a new task, then closes every tracked activity and
		        // this one.
		        Intent i= new Intent(Intent.ACTION_MAIN);
		        i.addCategory(Intent.CATEGORY_HOME);
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
		        startActivity(i);  
		        ActivityManager.getInstance().exit();
		        finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
