/*
 * Collects a company owner's registration details, checks them on the device, submits them to the
 * server and then moves on to the picture-upload screen. Tapping the send-code view requests an
 * SMS code and starts a 60-second countdown that reposts itself on the shared Handler. The
 * session_id from that reply is kept in a field and later sent with the registration form. The
 * next-step tap runs the field checks in order and posts the form only when every field passes and
 * the agreement box is ticked. On status "0" the login data is stored in the application object,
 * and one more request runs before the upload screen opens. Every request is queued under one tag,
 * so onStop can cancel them all together.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.bradano.application.UILApplication;
import com.bradano.entity.Bank;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;
import com.bradano.utils.CustomDialog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnerCompanyRegisterActivity extends BaseActivity {
	UILApplication application;
	@ViewInject(click = "clickEvent", id = R.id.car_resourc_back)
	ImageView car_resourc_backview; // 返回
	@ViewInject(id = R.id.username)
	EditText username_editview;// 公司名称
	@ViewInject(id = R.id.yyzzh)
	EditText yyzzh_editview;// 营业执照号
	@ViewInject(id = R.id.swdjh)
	EditText swdjh_editview;// 税务登记号
	@ViewInject(click = "clickEvent", id = R.id.select_sex)
	ImageView select_sex;
	@ViewInject(id = R.id.address)
	EditText address_editview;// 货物地址
	@ViewInject(id = R.id.phone_number_edittext)
	EditText phone_number_edittext_editview;// 联系电话
	@ViewInject(click = "clickEvent", id = R.id.getphone_code)
	TextView getphone_code_textview;// 发送验证码
	@ViewInject(id = R.id.check_number)
	EditText check_number_editview;// 输入验证码
	@ViewInject(id = R.id.password_edtext1)
	EditText password_edtext1_editview;// 密码
	@ViewInject(id = R.id.password_edtext2)
	EditText password_edtext2_editview;// 密码确认
	@ViewInject(click = "clickEvent", id = R.id.check_readxieyi)
	ImageView checkbutton;// 同意协议选择
	@ViewInject(click = "clickEvent", id = R.id.click_to_xieyi)
	TextView click_to_xieyi_textview;// 平台使用协议
	@ViewInject(click = "clickEvent", id = R.id.next_step)
	RelativeLayout next_step_relativeview;// 下一步
	@ViewInject(id = R.id.top_text)
	TextView top_textview;// 标题
    @ViewInject(id=R.id.top_edit_img)
    ImageView top_edit_imgview;//设置按钮

	/**
	 * Stays null until a code request answers with status "0"; register sends whatever value this
	 * field holds at that moment.
	 */
	String session_id;// 手机验证码返回值
	/**
	 * Epoch milliseconds of the last code request. The countdown measures elapsed time against
	 * this value instead of counting ticks, so late Handler callbacks do not stretch the 60
	 * seconds.
	 */
	private long lastSendMsgTime = 0;
	/**
	 * Sent unchanged as the user_type form field.
	 */
	private String type = "4"; // 注册时提交的用户类型
	/**
	 * Flipped only by check_button; Check_AllData refuses to register while this is false.
	 */
	private boolean ischeck = false; // 是否同意平台使用协议
	/**
	 * A new Handler is created on each code request, and countDownRunnable reposts itself on
	 * whichever Handler this field holds.
	 */
	private Handler mHandler; // 验证码倒计时

	/**
	 * One tag shared by every queued request, so onStop cancels them as a group.
	 */
	String TAG = "DriverPersonResgister";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.owner_company_register);
		// init touches the annotated views, so it runs only after the layout is set.
		init();
	}

	// 初始化界面
	private void init() {
		application = (UILApplication) getApplicationContext();
		// setFlags replaces the paint's whole flag set with just the underline flag.
		click_to_xieyi_textview.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下横线
		// box_pic_4 is the unticked image, matching ischeck starting as false, as check_button's
		// toggle shows.
		checkbutton.setImageResource(R.drawable.box_pic_4);
		top_textview.setText("注册");
        top_edit_imgview.setVisibility(View.INVISIBLE);//设置按钮不见
	}

	/**
	 * Dispatches by view id; ids with no case, such as select_sex, reach default and do nothing.
	 */
	public void clickEvent(View v) {
		switch (v.getId()) {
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
			// The agreement page's address and title are passed as the "url" and "text" extras.
			Intent intent_public2_xieyi = new Intent(OwnerCompanyRegisterActivity.this, CarOrGoodsResourcePublic2Activity.class);
			intent_public2_xieyi.putExtra("url", "https://www.freight-platform.example/appapi.php/Article/article_info/id/9");
			intent_public2_xieyi.putExtra("text", "平台使用协议");
			startActivity(intent_public2_xieyi);
			break;
		case R.id.next_step:
			Check_AllData();
			break;

		default:
			break;
		}
	}

	// 加载银行列表
	private void loadBankList() {
		// The progress dialog opened here is closed by both the success and the error listener.
		onDialogStart();
		String url = "https://www.freight-platform.example/appapi.php/Common/get_bank_list";

		StringRequest bankList_StringRequest = new StringRequest(
				Request.Method.GET, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						System.out.println("onResponse-" + response);
						// The body is parsed only when CheckData.check_nodata accepts it;
						// onDialogEnd runs either way.
						if (CheckData.check_nodata(response)) {

							init_bankData(response);

						}
						onDialogEnd();
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						showToast(OwnerCompanyRegisterActivity.this, "银行列表加载失败");
						System.out.println("VolleyError-" + error);
						onDialogEnd();
					}
				}, OwnerCompanyRegisterActivity.this) {

			// 添加POST参数
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("name1", "value1");
				params.put("name2", "value2");
				return params;
			}
		};
		application.addToRequestQueue(bankList_StringRequest, TAG);

	}

	// 获取手机验证码
	private void get_Check_Code() {
		final String phone_number = phone_number_edittext_editview.getText()
				.toString().trim();

		// Only emptiness after trimming is checked, so an input of "  " becomes "" and shows the
		// prompt without sending anything.
		if (phone_number.equals("")) {
			Toast.makeText(OwnerCompanyRegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else {
			// The time is stamped before the countdown is posted, so the first tick computes
			// remain as 60.
			lastSendMsgTime = System.currentTimeMillis();
			mHandler = new Handler();
			// The view stays unclickable until the countdown reaches zero and turns it back on.
			getphone_code_textview.setClickable(false);
			getphone_code_textview.setBackgroundResource(R.color.myred2_color);
			// post runs the first tick at once, which shows "(60)秒后可重新发送" before the request even
			// goes out.
			mHandler.post(countDownRunnable);
			// The trimmed number is appended as the last path segment of the code URL.
			String url = "https://www.freight-platform.example/appapi.php/User/code/cellphone/" + phone_number;
			StringRequest code_StringRequest = new StringRequest(url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {

							// 响应中含有session_id，不输出内容
							System.out.println("--onResponse-");
							if (CheckData.check_nodata(response)) {

								try {
									JSONObject json = new JSONObject(response);
									// Only status "0" stores a new session_id; any other status
									// just shows the server's info text and keeps the earlier
									// session_id.
									if (json.get("status").equals("0")) {
										session_id = json.get("session_id").toString();
										Toast.makeText(OwnerCompanyRegisterActivity.this, json.get("info").toString(), Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(OwnerCompanyRegisterActivity.this, json.get("info").toString(), Toast.LENGTH_SHORT)
												.show();
									}

								} catch (JSONException e) {
									// A malformed body or a missing key lands here, and session_id
									// stays unchanged.
									e.printStackTrace();

								}
							}
							onDialogEnd();
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

							showToast(OwnerCompanyRegisterActivity.this, "获取验证码失败");
							System.out.println("VolleyError-" + error);
							onDialogEnd();
						}
					}, OwnerCompanyRegisterActivity.this);
			application.addToRequestQueue(code_StringRequest, TAG);

		}
	}

	// 货主注册
	private void register() {

		// Performs no checks of its own; it is reached only through Check_AllData after every
		// check passes.
		String url = "https://www.freight-platform.example/appapi.php/User/register";
		StringRequest register_StringRequest = new StringRequest(
				Request.Method.POST, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						// 响应中含有token，不输出内容
						System.out.println("--onResponse-");
						if (CheckData.check_nodata(response)) {
							try {
								JSONObject json = new JSONObject(response);
								// setData runs before post_user_id, so the token is already stored
								// in the application when the follow-up request is queued.
								if (json.get("status").equals("0")) {
									Toast.makeText(OwnerCompanyRegisterActivity.this, json.get("info").toString(), Toast.LENGTH_SHORT)
											.show();

									setData(json);
									// The registration token is what gets sent as the user_id
									// field.
									post_user_id(json.get("token").toString());
								} else {
									Toast.makeText(OwnerCompanyRegisterActivity.this, json.get("info").toString(), Toast.LENGTH_SHORT)
											.show();
								}

							} catch (JSONException e) {
								e.printStackTrace();

							}

						}
						onDialogEnd();
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showToast(OwnerCompanyRegisterActivity.this, "提交注册失败");
						System.out.println("VolleyError-" + error);
						onDialogEnd();
					}
				}, OwnerCompanyRegisterActivity.this) {

			// 添加POST参数
			@Override
			protected Map<String, String> getParams() {

				// Volley calls getParams when it builds the body, so the field values are read
				// after register returns, not when it is called.
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_type", type);
				// If no code request has succeeded yet, session_id is null and goes into the map
				// as null.
				params.put("session_id", session_id);
				// Only the company name is trimmed; every other field is sent exactly as typed.
				params.put("user_name", username_editview.getText().toString().trim());
				params.put("yyzzh", yyzzh_editview.getText().toString());
				params.put("swdjh", swdjh_editview.getText().toString());
				params.put("address", address_editview.getText().toString());
				params.put("cellphone", phone_number_edittext_editview.getText().toString());
				params.put("phonecode", check_number_editview.getText().toString());
				params.put("password", password_edtext1_editview.getText().toString());
				params.put("ref_password", password_edtext2_editview.getText().toString());
				return params;
			}
		};
		
		application.addToRequestQueue(register_StringRequest, TAG);

	}

	// 注册成功后把登录数据保存到application中
	private void setData(JSONObject json) {
		// Stores login type "2" together with the phone number and first password exactly as
		// typed.
		application.setLogin_select_type("2");
		application.setCellphone(phone_number_edittext_editview.getText().toString());
		application.setPassword(password_edtext1_editview.getText().toString());
		try {
			// If "token" is missing, this catch logs the error. The get in register that follows
			// then throws into register's own catch, so post_user_id is never called.
			application.setToken(json.get("token").toString());
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Both the success and the error listener open the upload screen; the response body is only
	 * printed, never checked.
	 */
	private void post_user_id(final String user_id) {
		String url = "https://www.freight-platform.example/appapi.php/Common/get_user_id";
		StringRequest post_user_id_StringRequest = new StringRequest(
				Request.Method.POST, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						System.out.println("--onResponse-" + response);
						openActivity(OwnerCompanyUploadPicturesActivity.class);
						onDialogEnd();
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						openActivity(OwnerCompanyUploadPicturesActivity.class);
					}
				}, OwnerCompanyRegisterActivity.this) {

			// 添加POST参数
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", user_id);

				return params;
			}
		};
		application.addToRequestQueue(post_user_id_StringRequest, TAG);
	}

	// 是否同意平台使用协议
	private void check_button() {

		// Each tap flips the state and the image; unticking the box also shows the agreement
		// reminder.
		if (ischeck == false) {
			checkbutton.setImageResource(R.drawable.box_pic_3);
			ischeck = true;
		} else {
			checkbutton.setImageResource(R.drawable.box_pic_4);
			Toast.makeText(OwnerCompanyRegisterActivity.this, "请先同意平台使用协议", Toast.LENGTH_SHORT).show();
			ischeck = false;
		}

	}

	// 初始化银行列表
	private void init_bankData(String response) {

		// The response is expected to be an object whose "list" array Gson maps element by element
		// onto Bank.
		JsonParser parser = new JsonParser();
		JsonObject obj = parser.parse(response).getAsJsonObject();
		JsonArray array_bankName = obj.get("list").getAsJsonArray();
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd hh:mm:ss").create();
		Type listType = new TypeToken<List<Bank>>() {
		}.getType();
		List<Bank> List_bank = gson
				.fromJson(array_bankName.toString(), listType);

		// Gson turns "[]" into an empty list, not null, so the dialog still opens, just with no
		// entries.
		if (List_bank != null) {

			CustomDialog.Builder builder = new CustomDialog.Builder(
					OwnerCompanyRegisterActivity.this,
					new CustomDialog.Builder.OnCustomDialogListener() {

						@Override
						public void back(int position) {
						}
					});
			builder.setList(List_bank);
			builder.setTitle("请选择银行");
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();

		}

	}

	// 获取验证码的时候60S等待
	private Runnable countDownRunnable = new Runnable() {

		@Override
		public void run() {
			// Once the activity is finishing, the runnable stops rescheduling itself, which ends
			// the loop.
			if (!isFinishing()) {
				long nowMsgTime = System.currentTimeMillis();
				// Example: 12.5 s after sending, the elapsed part is 12500 / 1000 = 12, so remain
				// = 48; at 60 s or more remain is 0 or less and the button resets.
				int remain = 60 - (int) ((nowMsgTime - lastSendMsgTime) / 1000);
				if (remain > 0) {
					getphone_code_textview.setText(String.format(
							"(%d)秒后可重新发送", remain));
					// The runnable reposts itself for the next one-second tick on the same
					// Handler.
					mHandler.postDelayed(countDownRunnable, 1000);
				} else {
					getphone_code_textview.setClickable(true);
					getphone_code_textview
							.setBackgroundResource(R.color.myred_color);
					getphone_code_textview.setText("获取验证码");
				}
			}
		}
	};

	// 确定提交所有数据
	private void Check_AllData() {

		// The checks run top to bottom and stop at the first failure, so only that field's toast
		// is shown.
		if (username_editview.getText().toString().trim().equals("")) {
			Toast.makeText(OwnerCompanyRegisterActivity.this, "公司名称不能为空", Toast.LENGTH_SHORT).show();
		} else if (yyzzh_editview.getText().toString().trim().equals("")) {
			Toast.makeText(OwnerCompanyRegisterActivity.this, "营业执照号不能为空", Toast.LENGTH_SHORT).show();
		} else if (swdjh_editview.getText().toString().trim().equals("")) {
			Toast.makeText(OwnerCompanyRegisterActivity.this, "税务登记号不能为空", Toast.LENGTH_SHORT).show();
		} else if (address_editview.getText().toString().trim().equals("")) {
			Toast.makeText(OwnerCompanyRegisterActivity.this, "货物地址不能为空", Toast.LENGTH_SHORT).show();
		}

		else if (phone_number_edittext_editview.getText().toString().trim()
				.equals("")) {
			Toast.makeText(OwnerCompanyRegisterActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		} else if (check_number_editview.getText().toString().trim()
				.equals("")) {
			Toast.makeText(OwnerCompanyRegisterActivity.this, " 手机验证码不能为空", Toast.LENGTH_SHORT).show();
		} else if (password_edtext1_editview.getText().toString().trim()
				.equals("")) {
			Toast.makeText(OwnerCompanyRegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (password_edtext2_editview.getText().toString().trim()
				.equals("")
				|| !password_edtext2_editview
						.getText()
						.toString()
						.equals(password_edtext1_editview.getText().toString())) {
			Toast.makeText(OwnerCompanyRegisterActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		} else if (ischeck == false) {
			Toast.makeText(OwnerCompanyRegisterActivity.this, "请同意平台使用协议", Toast.LENGTH_SHORT).show();
		} else {
			register();
		}
	}

	// 返回键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back-key handling is handed to BaseActivity's myonKeyDown.
		return super.myonKeyDown(keyCode, event);
	}

	// 停止时取消未完成的请求
	@Override
	protected void onStop() {
		// Cancels every request tagged TAG. The countdown runnable is not part of this; it stops
		// through its isFinishing check instead.
		application.cancelPendingRequests(TAG);
		super.onStop();
	}
}
