/*
 * Signs a user in with a phone number and an SMS code. The number arrives in the launching intent,
 * and the user picks one of four user types from a dialog. Tapping the code text starts a
 * 60-second countdown and requests a code; a successful reply stores a session id. The login POST
 * sends the phone number, code, chosen type and that session id. On success the returned token and
 * type are saved in the application object, the main screen opens and the activity stack is
 * cleared.
 */
package com.bradano.xunhangwang;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradano.application.UILApplication;
import com.bradano.entity.Bank;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;
import com.bradano.model.ActivityManager;
import com.bradano.utils.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证码登录
 * 
 */
public class CheckCodeLoginActivty extends BaseActivity {
	/**
	 * Tags every queued request so that onStop can cancel this screen's requests together.
	 */
	String TAG = "CheckCodeLoginActivty";
	/**
	 * The click value routes taps on these views to clickEvent.
	 */
	@ViewInject(click = "clickEvent", id = R.id.car_resourc_back)
	ImageView car_resourc_backview;

	@ViewInject(id = R.id.bank_text)
	TextView type_textview;
	// 选择用户类型
	@ViewInject(click = "clickEvent", id = R.id.relative_item1)
	RelativeLayout relative_item1_btnview;
	@ViewInject(id = R.id.top_text)
	TextView top_textview;

	@ViewInject(id = R.id.top_edit_img)
	ImageView top_edit_imgview;


	@ViewInject(click = "clickEvent", id = R.id.getphone_code_text)
	TextView getphone_code_textview;
	//获取验证码
	@ViewInject(click = "clickEvent", id = R.id.get_code_btn)
	RelativeLayout get_code_btnview;

	@ViewInject(click = "clickEvent", id = R.id.login)
	RelativeLayout login_btnview;

	@ViewInject(id = R.id.tip_text)
	TextView tip_textview;

	@ViewInject(id = R.id.check_code)
	EditText check_code_editview;

	/**
	 * Phone number read from the launching intent in init; it is used in the code URL and the
	 * login parameters.
	 */
	private String number;
	/**
	 * Set from the dialog to "1".."4" and sent with the login request; a successful login
	 * overwrites it with the server's user_type.
	 */
	private String user_type;
	UILApplication application;
	/**
	 * Time in milliseconds of the last code request; the countdown measures elapsed seconds from
	 * it.
	 */
	private long lastSendMsgTime = 0;  
	private Handler mHandler;
	/**
	 * Filled only by a code reply whose status is "0"; otherwise login sends whatever value it
	 * last held.
	 */
	private String session_id;
	private String token;
	/**
	 * The order here fixes the ids that selectType assigns: index 0 gets "1" and index 3 gets "4".
	 */
	private String[] user_type_str={"车主司机","车主物流公司","货主个人","货主企业"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_code_login);
		init();
	}

	/**
	 * 事件
	 * 
	 * @param v
	 */
	public void clickEvent(View v) {
		// The code button container also routes here but has no case, so its taps reach default
		// and do nothing.
		switch (v.getId()) {
//返回
		case R.id.car_resourc_back:
			this.finish();
			break;
			//选择用户类型

		case R.id.relative_item1:
			selectType();
			break;
//获取验证码
		case R.id.getphone_code_text:
			get_Check_Code();
			break;

			//登录
		case R.id.login:
			Check_login();
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		application=(UILApplication) getApplicationContext();
		top_textview.setText("验证码登陆");
		top_edit_imgview.setVisibility(View.INVISIBLE);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras must carry "number"; the bundle is read directly without a null check.
		number = bundle.getString("number");
	}

	/**
	 * 获取验证码
	 */
	private void get_Check_Code() {
    // A type must be chosen first, because the type text view is only filled by the selectType
    // callback.
    if(type_textview.getText().toString().trim().equals("")){
    	Toast.makeText(this, "请选择用户类型", Toast.LENGTH_SHORT).show();
    }else{
    	// The timestamp must be set before the first post, or the countdown would compute its
    	// remainder from an older time.
    	lastSendMsgTime = System.currentTimeMillis();
		mHandler = new Handler();
		getphone_code_textview.setClickable(false);//点后不可点击
		get_code_btnview.setBackgroundResource(R.color.myred2_color);
		// Posts the runnable at once, so the label shows the full 60 seconds right away rather
		// than one second later.
		mHandler.post(countDownRunnable);
		StringRequest stringRequest=new StringRequest("https://www.freight-app.example/appapi.php/User/code2/cellphone/"+number, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				System.out.println("--onResponse-" + response);
				if (CheckData.check_nodata(response)) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// Only a status equal to the string "0" counts as success; the info
						// message is toasted in either case.
						if (jsonObject.get("status").equals("0")) {
							tip_textview.setVisibility(View.VISIBLE);
							session_id=jsonObject.get("session_id").toString();
						}
					  Toast.makeText(CheckCodeLoginActivty.this, jsonObject.get("info").toString(), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				onDialogEnd();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				System.out.println("VolleyError-" + error);
			     onDialogEnd();
			}
		}, this);
		// Volley runs the request asynchronously, so the countdown goes on whether or not a reply
		// arrives.
		application.addToRequestQueue(stringRequest,TAG);
    }
	}

	/**
	 * 登录
	 */
	private void Check_login() {	
		
   if(type_textview.getText().toString().trim().equals("")){
	   Toast.makeText(this, "请选择用户类型", Toast.LENGTH_SHORT).show();
   }else if (check_code_editview.getText().toString().trim().equals("")) {
	   Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
    }else{
    	
    	login();
    }


	}

/**
 * 登录
 */
private void login() {
	StringRequest stringRequest=new StringRequest(
			com.android.volley.Request.Method.POST,
			"https://www.freight-app.example/appapi.php/User/code_login",
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					System.out.println("--onResponse-" + response);
					if (CheckData.check_nodata(response)) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.get("status").equals("0")) {
								token=jsonObject.get("token").toString();
								application.setCellphone(number);//保存cellphone参数到全局变量
								user_type=jsonObject.get("user_type").toString();
								// Types 1 and 2 map to login mode "1", and types 3 and 4 to mode
								// "2"; any other value leaves the mode unchanged.
								if(user_type.equals("1")){
									application.setLogin_select_type("1");//保存登录模式（货主和车主）
								}else if(user_type.equals("2")){
									application.setLogin_select_type("1");//保存登录模式（货主和车主）
								}else if(user_type.equals("3")){
									application.setLogin_select_type("2");//保存登录模式（货主和车主）
								}else if(user_type.equals("4")){
									application.setLogin_select_type("2");//保存登录模式（货主和车主）
								}
								application.setUser_type(user_type);
								application.setToken(token);
								CheckCodeLoginActivty.this.openActivity(Xunhangwang3.class);//跳转主界面
								// The main screen is started first, so clearing the managed
								// activities still leaves it open.
								ActivityManager.getInstance().exit();

							}else{
								Toast.makeText(CheckCodeLoginActivty.this, jsonObject.get("info").toString(), Toast.LENGTH_SHORT).show();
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
					showToast(CheckCodeLoginActivty.this,"获取验证码失败");
					System.out.println("VolleyError-" + error);
				     onDialogEnd();
				}
			}, this){
		@Override
		protected Map<String, String> getParams(){
			Map<String, String> map = new HashMap<String, String>();
			map.put("cellphone",number);
			map.put("phonecode",check_code_editview.getText().toString());
			map.put("user_type",user_type);
			map.put("session_id",session_id);
			return map;
		}
	};
	application.addToRequestQueue(stringRequest,TAG);
}

	/**
	 * 选择用户类型
	 */
	private void selectType() {
		final List<Bank> typeList = new ArrayList<Bank>();
		for (int i = 0; i < user_type_str.length; i++) {
			Bank typeItem = new Bank();
			// Ids are 1-based, so picking "货主个人" at position 2 sets user_type to "3".
			typeItem.setAttr_id(Integer.toString(i + 1));
			typeItem.setAttr_name(user_type_str[i]);
			typeList.add(typeItem);
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(this,
				new CustomDialog.Builder.OnCustomDialogListener() {
					@Override
					public void back(int position) {
						type_textview
								.setText(typeList.get(position).getAttr_name());
						user_type=typeList.get(position).getAttr_id();
					}
				});
		builder.setList(typeList);
		builder.setTitle("请选择用户类型");
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}


	  /*	倒计时*/
    /**  
     * 验证码获取  
     */  
    private Runnable countDownRunnable = new Runnable(){  
  
        @Override  
        public void run() {  
            // Stops rescheduling once the activity is finishing.
            if(!isFinishing()){  
                long now = System.currentTimeMillis();  
                long count = 60;//60秒  
                // Integer division truncates; after 12.5 seconds sub is 12 and remain is 48.
                long sub = (now - lastSendMsgTime) / 1000;//计算时间差秒  
                int remain = (int)(count - sub);  
                if(remain>0){  
                	getphone_code_textview.setText(String.format("(%d)秒后可重新发送", remain));
                    // The runnable reposts itself once a second until remain reaches 0, then
                    // re-enables the code text.
                    mHandler.postDelayed(countDownRunnable,1000);//每秒回调一次  
                }else{  
                	getphone_code_textview.setClickable(true);  
                	get_code_btnview.setBackgroundResource(R.color.myred_color);  
                	getphone_code_textview.setText("重新获取"); 
                }  
            }  
        }         
    };  
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key handling is delegated to the base activity's myonKeyDown.
		return super.myonKeyDown(keyCode, event);
	}
	@Override
	protected void onStop() {
		// Cancels the requests queued under TAG before stopping, so their callbacks do not run
		// against a stopped screen.
		application.cancelPendingRequests(TAG);
		super.onStop();
	}
}
