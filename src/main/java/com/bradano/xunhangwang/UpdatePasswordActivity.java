/*
 * Password change screen. The next-step button runs check_update, which requires both fields to be
 * non-blank after trimming. update then posts both values with the session token to
 * User/update_password. On success the new password replaces the one in UILApplication and the
 * screen closes; otherwise the server's info text is shown as a toast.
 */
package com.bradano.xunhangwang;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradano.application.UILApplication;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

//修改密码
public class UpdatePasswordActivity extends BaseActivity {
	@ViewInject(click="clickEvent", id=R.id.car_resourc_back)
	ImageView car_resourc_backview;
	@ViewInject(id=R.id.yyzzh)
	EditText password_editview;
	@ViewInject(id=R.id.swdjh)
	EditText pwd_confirm_editview;
	@ViewInject(click="clickEvent", id=R.id.next_step)
	RelativeLayout next_stepview;
	@ViewInject(id=R.id.top_edit_img)
	ImageView top_edit_imgview;
	@ViewInject(id=R.id.top_text)
	TextView top_textview;
	UILApplication application;
	/**
	 * Tag under which update queues its request.
	 */
	String TAG="UpdatePasswordActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_password);
		init();
	}

	private void init() {
		application=(UILApplication) getApplicationContext();
		top_edit_imgview.setVisibility(View.INVISIBLE);
		top_textview.setText("修改密码");
	}
	
	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.car_resourc_back:
			finish();
			break;
		case R.id.next_step:
			check_update();
			break;
		default:
			break;
		}
	}
	/**
	 * Only emptiness is checked; the two entries are not compared with each other here, and both
	 * are sent as password and pwd_confirm.
	 */
	private void check_update() {
		if(password_editview.getText().toString().trim().equals("")){
			Toast.makeText(UpdatePasswordActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
		}else if(pwd_confirm_editview.getText().toString().trim().equals("")){
			Toast.makeText(UpdatePasswordActivity.this, "确认密码不能为空", Toast.LENGTH_SHORT).show();
		}else{
			update();
		}
		
	}

	/**
	 * The token goes into the URL path after /user_id/ and also into the user_id form field.
	 * Success is a status that equals the Integer 0 as JSONObject.get returns it for a numeric
	 * JSON value. Any other status shows the server's info text and keeps the screen open.
	 */
	private void update() {
		StringRequest stringRequest = new StringRequest(
				StringRequest.Method.POST, "https://www.freight-platform.example/appapi.php/User/update_password"+"/user_id/"+application.getToken(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("--onResponse-" + response);
						if(CheckData.check_nodata(response)){
							try {
								JSONObject jsonObject=new JSONObject(response);
								if(jsonObject.get("status").equals(0)){									
									Toast.makeText(UpdatePasswordActivity.this, "修改成功",Toast.LENGTH_SHORT).show();
									// Stores the trimmed new password, which StartActivity later
									// reads from the application for its silent login.
									application.setPassword(password_editview.getText().toString().trim());
									finish();
								}else{
									Toast.makeText(UpdatePasswordActivity.this, jsonObject.get("info").toString(), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// The dialog is ended on every reply, including empty replies and JSON
						// errors.
						onDialogEnd();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onDialogEnd();
					}
				}, this) {
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("user_id", application.getToken());
				map.put("password", password_editview.getText().toString().trim());
				map.put("pwd_confirm", pwd_confirm_editview.getText().toString().trim());
				return map;
			}
		};
		// 请求的时间控制
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(6000,1,1.0f));
		application.addToRequestQueue(stringRequest, TAG);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.myonKeyDown(keyCode, event);
	}
}
