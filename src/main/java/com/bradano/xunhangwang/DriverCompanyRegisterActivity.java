/*
 * Registers a company user. The screen collects the company, phone, SMS code and password fields,
 * requests an SMS code, validates the form and posts the registration. A successful code response
 * stores session_id, which the registration form sends back. A successful registration saves the
 * login data into the application, posts the returned token and opens the picture upload screen.
 * lastSendMsgTime, mHandler and countDownRunnable together lock the code button for 60 seconds.
 * Every request is queued under TAG so that onStop can cancel whatever is still pending.
 */
package com.bradano.xunhangwang;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.bradano.application.UILApplication;
import com.bradano.entity.Bank;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;
import com.bradano.utils.CustomDialog;
import com.bradano.utils.CustomDialog.Builder.OnCustomDialogListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverCompanyRegisterActivity extends BaseActivity{
	UILApplication application;
	/**
	 * Time in milliseconds of the last code request; countDownRunnable measures the 60-second wait
	 * from this value.
	 */
	private long lastSendMsgTime = 0;
	
	/**
	 * Sent as user_type in the registration form.
	 */
	private String type = "2";
	/**
	 * Agreement checkbox state, toggled by check_button; Check_AllData refuses to register while
	 * it is false.
	 */
	private boolean ischeck = false;
	
	String TAG = "DriverPersonResgister";
	/**
	 * Set only from a successful code response and sent back as session_id on registration; it
	 * stays null until then.
	 */
	String session_id;
	/**
	 * Created anew on each code request; countDownRunnable reposts itself through whichever
	 * handler is current.
	 */
	private Handler mHandler ;
	final String[] arraySex = {"男","女"};
	@ViewInject(click="clickEvent",id=R.id.select_sex)
	ImageView select_sex;
	
	@ViewInject(click="clickEvent",id=R.id.car_resourc_back)
	ImageView car_resourc_backview;
	
	@ViewInject(id=R.id.username)
	EditText username_editview;
	@ViewInject(id=R.id.yyzzh)
	EditText yyzzh_editview;
	@ViewInject(id=R.id.swdjh)
	EditText swdjh_editview;
	
	@ViewInject(id=R.id.dlxszh)
	EditText dlxszh_editview;
	
	@ViewInject(id=R.id.top_text)
	TextView top_textview;
	@ViewInject(id=R.id.top_edit_img)
	ImageView top_edit_imgview;
	
	@ViewInject(id=R.id.phone_number_edittext)
	EditText phone_number_edittext_editview;
	
	@ViewInject(click="clickEvent",id=R.id.getphone_code)
	TextView getphone_code_textview;
	
	@ViewInject(id=R.id.check_number)
	EditText check_number_editview;
	
	@ViewInject(id=R.id.password_edtext1)
	EditText password_edtext1_editview;
	
	@ViewInject(id=R.id.password_edtext2)
	EditText password_edtext2_editview;

	@ViewInject(click="clickEvent",id=R.id.check_readxieyi)
	ImageView checkbutton;
	
	@ViewInject(click="clickEvent",id=R.id.click_to_xieyi)
	TextView click_to_xieyi_textview;
	
	@ViewInject(click="clickEvent",id=R.id.next_step)
	RelativeLayout next_step_relativeview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_company_register);
		init();
		
	}
	
	/**
	 * The checkbox starts with the box_pic_4 image, which matches ischeck starting as false.
	 */
	private void init() {
		application = (UILApplication)getApplicationContext();
		click_to_xieyi_textview.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		checkbutton.setImageResource(R.drawable.box_pic_4);
		top_textview.setText("注册");
		top_edit_imgview.setVisibility(View.INVISIBLE);
	}

	/**
	 * Single handler named in every ViewInject click attribute; it dispatches on the clicked
	 * view's id.
	 */
	public void clickEvent(View view){
		switch(view.getId()){
		case R.id.car_resourc_back:
			finish();
			break;
		case R.id.getphone_code:
			get_Check_Code();
			break;
		case R.id.check_readxieyi:
			check_button();
			break;
		case R.id.click_to_xieyi:
			// Opens a page activity, passing the agreement url and the page title as extras.
			Intent intent = new Intent(DriverCompanyRegisterActivity.this, CarOrGoodsResourcePublic2Activity.class);
			intent.putExtra("url", "https://www.cargo-platform.example/appapi.php/Article/article_info/id/10");
			intent.putExtra("text", "平台使用协议");
			startActivity(intent);
			break;
		case R.id.next_step:
			Check_AllData();
			break;
		
		default :
			break;
		}
		
	}
	
	
	
	/**
	 * Fetches the bank list with a GET and an empty parameter map. A response that passes
	 * check_nodata goes to init_bankData, which shows the picker. The progress dialog is ended on
	 * both success and error.
	 */
	private void loadBankList(){
		onDialogStart();
		StringRequest request = new StringRequest(
				Method.GET, "https://www.cargo-platform.example/appapi.php/Common/get_bank_list",
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						System.out.println("onResponse-" + response);
						if(CheckData.check_nodata(response)){
							init_bankData(response);
						}
						onDialogEnd();
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast(DriverCompanyRegisterActivity.this,
								"银行列表加载失败");
						System.out.println("VolleyError-" + error);
						onDialogEnd();
					}
				}, this) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				return map;
			}
		};
		application.addToRequestQueue(request, TAG);
	}
	
	
	/**
	 * An empty trimmed phone number only shows a toast. Otherwise the button is disabled and the
	 * countdown starts before the request is sent, so the button stays locked for the full 60
	 * seconds even if the request fails.
	 */
	private void get_Check_Code(){
		String cellphone = phone_number_edittext_editview.getText().toString().trim();
		if( cellphone.equals("")){
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		}else{
		// The time is recorded before the runnable is posted, so its first run computes a count of
		// 60.
		lastSendMsgTime = System.currentTimeMillis();
		mHandler = new Handler();
		getphone_code_textview.setClickable(false);
		getphone_code_textview.setBackgroundResource(R.color.myred2_color);
		mHandler.post(countDownRunnable);

		StringRequest request = new StringRequest("https://www.cargo-platform.example/appapi.php/User/code/cellphone/"+cellphone, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("--onResponse-" + response);

				if (CheckData.check_nodata(response)) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// Success is a status equal to the string "0". Any other status shows the
						// server's info text, and session_id keeps its earlier value.
						if (!jsonObject.get("status").equals("0")) {
							Toast.makeText(DriverCompanyRegisterActivity.this,
									jsonObject.get("info").toString(),
									Toast.LENGTH_SHORT).show();
						} else {
							session_id = jsonObject.get("session_id").toString();
							Toast.makeText(DriverCompanyRegisterActivity.this,
									jsonObject.get("info").toString(),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showToast(DriverCompanyRegisterActivity.this, "获取验证码失败");
					}
				}
				onDialogEnd();
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showToast(DriverCompanyRegisterActivity.this, "获取验证码失败");
				System.out.println("VolleyError-" + error);
				onDialogEnd();
			}
		}, this);
		application.addToRequestQueue(request, TAG);
		}
}
	
	
	/**
	 * Posts the form built in getParams. On status "0" it saves the login type, phone, password
	 * and token into the application, sends the token through post_user_id and opens the upload
	 * screen. Any other status shows the server's info text.
	 */
	private void register(){
		StringRequest request = new StringRequest(
				Method.POST, "https://www.cargo-platform.example/appapi.php/User/register",
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						// the response carries the login token, so its body is not printed
						System.out.println("--onResponse-");
						if(CheckData.check_nodata(response)){
							try {
								org.json.JSONObject jsonObject  = new org.json.JSONObject(response);
								if(jsonObject.get("status").equals("0")){
									Toast.makeText(DriverCompanyRegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
									// The application fields are set before openActivity so the
									// next screen finds them filled.
									application.setLogin_select_type("1");
									application.setCellphone(phone_number_edittext_editview.getText().toString());
									application.setPassword(password_edtext1_editview.getText().toString());
									application.setToken(jsonObject.get("token").toString());
									post_user_id(jsonObject.get("token").toString());
									openActivity(DriverCompanyUploadPicturesActivity.class);
								}else{
									Toast.makeText(DriverCompanyRegisterActivity.this, jsonObject.get("info").toString(), Toast.LENGTH_SHORT).show();
								}
									
							
							} catch (JSONException e) {
								e.printStackTrace();
								showToast(DriverCompanyRegisterActivity.this, "提交注册失败");
							}
						}
						onDialogEnd();
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showToast(DriverCompanyRegisterActivity.this,
								"提交注册失败");
						System.out.println("VolleyError-" + error);
						onDialogEnd();
					}
				}, this) {
			@Override
			protected Map<String, String> getParams() {
				// Only user_name and yyzzh are trimmed here; the other fields are sent as typed,
				// including both password copies.
				Map<String, String> map = new HashMap<String, String>();
				map.put("user_type", type);
				map.put("session_id", session_id);
				map.put("user_name", username_editview.getText().toString().trim());
				map.put("yyzzh", yyzzh_editview.getText().toString().trim());
				map.put("swdjh", swdjh_editview.getText().toString());
				map.put("dlxszh", dlxszh_editview.getText().toString());
				map.put("cellphone", phone_number_edittext_editview.getText().toString());
				map.put("phonecode", check_number_editview.getText().toString());
				map.put("password", password_edtext1_editview.getText().toString());
				map.put("ref_password", password_edtext2_editview.getText().toString());
				return map;
			}
			
		};
		application.addToRequestQueue(request, TAG);
	}
	/**
	 * Posts the given value as user_id; register passes the login token. Errors are ignored, and a
	 * response only ends the dialog.
	 */
	private void post_user_id(final String id){
		StringRequest request = new StringRequest(
				Method.POST, "https://www.cargo-platform.example/appapi.php/Common/get_user_id",
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("--onResponse-" + response);
						onDialogEnd();
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, this) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("user_id",id);
				return map;
			}
			
		};
		application.addToRequestQueue(request, TAG);
	}
	/**
	 * Flips ischeck and swaps the checkbox image. Unchecking also reminds the user to accept the
	 * agreement.
	 */
	private void check_button(){
		if(ischeck==false){
			checkbutton.setImageResource(R.drawable.box_pic_3);
			ischeck = true;
		}else{
			checkbutton.setImageResource(R.drawable.box_pic_4);
			Toast.makeText(this, "请先同意平台使用协议", Toast.LENGTH_SHORT).show();
			ischeck = false;
		}
	}

	/**
	 * Reads the "list" array from the response object and maps it to Bank objects with Gson. The
	 * banks are shown in a CustomDialog whose selection callback does nothing and whose cancel
	 * button just dismisses it.
	 */
	private void init_bankData(String result) {
		JsonArray array = new JsonParser().parse(result).getAsJsonObject()
				.get("list").getAsJsonArray();
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd hh:mm:ss")
				.create();
		List<Bank> banklist = gson.fromJson(array.toString(),
				new TypeToken<List<Bank>>() {
				}.getType());

		if (banklist != null) {
			OnCustomDialogListener listener = new OnCustomDialogListener() {
				@Override
				public void back(int position) {

				}
			};
			CustomDialog.Builder builder = new CustomDialog.Builder(this,
					listener);
			builder.setList(banklist);

			builder.setTitle("请选择银行");
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	
	/**
	 * Checks the fields in screen order and reports only the first failure. For example, an empty
	 * company name stops there even when later fields are also empty. The rest of the form is
	 * checked only after all fields pass, and registration is posted last.
	 */
	private void Check_AllData(){
		if (username_editview.getText().toString().trim().equals("")) {
			Toast.makeText(this, "公司名称不能为空", Toast.LENGTH_SHORT).show();
		} else if (yyzzh_editview.getText().toString().trim().equals("")) {
			Toast.makeText(this, "营业执照号不能为空", Toast.LENGTH_SHORT).show();
		} else if (swdjh_editview.getText().toString().trim().equals("")) {
			Toast.makeText(this, "税务登记号不能为空", Toast.LENGTH_SHORT).show();
		} else if (dlxszh_editview.getText().toString().trim().equals("")) {
			Toast.makeText(this, "道路行驶证号不能为空", Toast.LENGTH_SHORT).show();
		} else if (phone_number_edittext_editview.getText().toString().trim()
				.equals("")) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		} else if (check_number_editview.getText().toString().trim()
				.equals("")) {
			Toast.makeText(this, " 手机验证码不能为空", Toast.LENGTH_SHORT).show();
		} else if (password_edtext1_editview.getText().toString().trim()
				.equals("")) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		}
		else if(password_edtext2_editview.getText().toString().trim().equals("")||!password_edtext2_editview.getText().toString().equals(password_edtext1_editview.getText().toString())){
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		} 
		else if (ischeck==false) {
			Toast.makeText(this, "请同意平台使用协议", Toast.LENGTH_SHORT).show();
		} else {
			register();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Key handling is left to the base class's myonKeyDown.
		return super.myonKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() {
		// Cancels every request queued under TAG when the screen stops, so their listeners no
		// longer deliver results to this activity.
		application.cancelPendingRequests(TAG);
		super.onStop();
	}
	
	
	/**
	 * Recomputes the remaining seconds from lastSendMsgTime on each run rather than decrementing a
	 * counter, so a late run still shows the right value. For example, 12.5 s after the request,
	 * 12500/1000 gives 12, the count is 48, and the runnable posts itself again one second later.
	 * Once 60 s have passed the count is 0 or less, and the button is re-enabled with its original
	 * color and text.
	 */
	private Runnable countDownRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops the loop once the activity is finishing, so no further view updates or reposts
			// happen.
			if(isFinishing())return;
			long now = System.currentTimeMillis();
			int count = 60 - (int)((now - lastSendMsgTime) / 1000);
			if(count > 0) {
				getphone_code_textview.setText(String.format("(%d)秒后可重新发送", count));
				mHandler.postDelayed(countDownRunnable, 1000);
			}
			else {
				getphone_code_textview.setClickable(true);
				getphone_code_textview.setBackgroundResource(R.color.myred_color);
				getphone_code_textview.setText("获取验证码");
			}
		}
	};
	
	

}
