/*
 * Collects a cargo owner's personal registration details (name, sex, ID number, phone, SMS code,
 * password twice and the agreement tick), checks them locally and posts them to the server with
 * Volley through the application's shared request queue. get_Check_Code asks for an SMS code,
 * keeps the session_id the server returns, and starts a 60-second countdown that locks the send
 * button. Check_AllData then gates register, which sends that session_id along with the form.
 * After a successful registration the application object keeps the phone, password and token, the
 * token is posted again by post_user_id, and the picture upload screen opens. All four requests
 * carry TAG, so onStop cancels whatever is still pending.
 */
package com.bradano.xunhangwang;

import android.app.AlertDialog;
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
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.bradano.application.UILApplication;
import com.bradano.entity.Bank;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;
import com.bradano.utils.CustomDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 货主个人注册界面
 * */
public class OwnerPersonRegisterActivity extends BaseActivity{
    
	/**
	 * Epoch milliseconds of the last code request; the countdown derives remaining seconds from
	 * it, so a late handler tick still shows the true time left.
	 */
	private long lastSendMsgTime=0;
	//注册返回原页面
	@ViewInject(id=R.id.car_resourc_back,click="clickEvent") ImageView car_resourc_backview;
	//获取手机验证码
	@ViewInject(id=R.id.getphone_code,click="clickEvent") TextView getphone_code_textview;
	//下一步
	@ViewInject(id=R.id.next_step,click="clickEvent") RelativeLayout next_step_relativeview;
	//阅读协议
	@ViewInject(id=R.id.click_to_xieyi,click="clickEvent") TextView click_to_xieyi_textview;
	//同意协议勾勾啦
	@ViewInject(id=R.id.check_readxieyi,click="clickEvent") ImageView checkbutton;
	//姓名
	@ViewInject(id=R.id.username) EditText username_editview;
	//身份证号码
	@ViewInject(id=R.id.identity_cardnumber) EditText  identity_cardnumber_editview;
	//手机号
	@ViewInject(id=R.id.phone_number_edittext) EditText  phone_number_edittext_editview;
	//手机验证码
	@ViewInject(id=R.id.check_number) EditText  check_number_editview;
	//设置密码
		@ViewInject(id=R.id.password_edtext1) EditText  password_edtext1_editview;
		//再次确认密码
			@ViewInject(id=R.id.password_edtext2) EditText  password_edtext2_editview;
	/**
	 * Created in get_Check_Code; countDownRunnable is only posted after that, so it never sees
	 * this null.
	 */
	private Handler mHandler;
	
	/**
	 * Sent unchanged as user_type in every register request.
	 */
	private  String type="3";
	/**
	 * Agreement tick state, flipped by check_button; Check_AllData refuses to call register while
	 * it is false.
	 */
	private  boolean  ischeck=false; 
	 UILApplication application;
	
	String TAG="DriverPersonResgister";
	/**
	 * Stays null until a code response with status "0" sets it; register sends whatever it holds
	 * at that moment.
	 */
	String session_id;
	
	//顶部文字
	@ViewInject(id=R.id.top_text) TextView top_textview;
	//选择性别==文字
	@ViewInject(id=R.id.sex_text) TextView sex_textview;
	//选择性别==布局
		@ViewInject(id=R.id.relative_item2,click="clickEvent") RelativeLayout select_sex;
		//顶部编辑图标
		@ViewInject(id=R.id.top_edit_img) ImageView top_edit_imgview;
		
		 /**
		  * Index into arraySex and the dialog's preselected row; a tap updates it at once, so a
		  * pick followed by 取消 still changes it, though sex and the label keep their old values.
		  */
		 private int selectedSexIndex=0;
		 
		
		
		/**
		 * Null until 确定 is pressed in the sex dialog; Check_AllData rejects null, so that dialog
		 * must be confirmed at least once.
		 */
		private String sex;
		/**
		 * Order matters: showSexDialog maps index 0 to 男 and any other index to 女.
		 */
		final String[] arraySex = { "男", "女"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.owner_person_register);
		init();
	}
	
	/**
	 * Caches the application for the request queue and stored login data, underlines the agreement
	 * link, and sets up the top bar.
	 */
	private void  init(){
		application=(UILApplication)getApplicationContext();
		click_to_xieyi_textview.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		// Shows the unticked image so the box matches ischeck starting as false; check_button uses
		// the same image for its false state.
		checkbutton.setImageResource(R.drawable.box_pic_4);
		
		top_textview.setText("注册");
		top_edit_imgview.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Single click handler for the six views bound with click="clickEvent", routed by view id.
	 */
	public void  clickEvent(View  view){
		switch (view.getId()) {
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
			// Opens the agreement page in another activity, which is given its address and title
			// as extras.
			Intent intent=new Intent(this,CarOrGoodsResourcePublic2Activity.class);
			intent.putExtra("url", "https://www.freight-platform.example/appapi.php/Article/article_info/id/9");
			intent.putExtra("text", "平台使用协议");
			startActivity(intent);
			break;
		case R.id.next_step:
			Check_AllData();
			break;
			
		case R.id.relative_item2:
			showSexDialog();
		default:
			break;
		}
	}
	
	public  void  showSexDialog(){
		 new AlertDialog.Builder(this)
	      .setTitle("请选择性别")
	     .setSingleChoiceItems(arraySex, selectedSexIndex, 
	                  new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int which) {
	                       selectedSexIndex=which;
	                   }
	           }
	      ).setPositiveButton("确定", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
            	// The label and the value of sex are both taken from the committed index, so they
            	// always agree.
            	sex_textview.setText(arraySex[selectedSexIndex]);
            	if(selectedSexIndex==0){
            		sex="男";
            	}else{
            		sex="女";
            	}
              }
          })
      .setNegativeButton("取消", null)
      .show();
	}
	
	/**
	 * Shows a progress dialog, fetches the bank list and, when data comes back, hands it to
	 * init_bankData; both callbacks end the progress dialog so it cannot stay open.
	 */
	private void  loadBankList(){
		onDialogStart();
		StringRequest stringRequest = new StringRequest(
				Request.Method.GET,
				"https://www.freight-platform.example/appapi.php/Common/get_bank_list",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("onResponse-" + response);
						// The picker is built only when CheckData.check_nodata accepts the body;
						// otherwise only the progress dialog closes.
						if(CheckData.check_nodata(response)){
							init_bankData(response); 
						}
						onDialogEnd();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						 showToast(OwnerPersonRegisterActivity.this, "银行列表加载失败");
						System.out.println("VolleyError-" + error);
						onDialogEnd();
					}
				}, this) {
			@Override
			protected Map<String,String> getParams(){
				Map<String,String> params = new HashMap<String,String>();
				params.put("name1", "value1");
				params.put("name2", "value2");
				return params;
			}
		};
		application.addToRequestQueue(stringRequest,TAG);
			
	}

	/**
	 * Computes the whole seconds left in a 60 s window and reschedules itself each second.
	 * Example: sent at 1,000 ms, run at 15,400 ms gives 14,400 ms elapsed, 14 s, so waitTime 46
	 * and the label "(46)秒后可重新发送". Once 60 s have passed, waitTime is 0 or less and the button is
	 * unlocked and restored.
	 */
	private Runnable countDownRunnable=new Runnable(){
		
		@Override
		public void run() {
			// Stops the chain once the activity is finishing, so no more ticks are posted.
			if(!isFinishing()){
				long  currentTime=System.currentTimeMillis();
				int  waitTime=60-(int)((currentTime-lastSendMsgTime)/1000);
				if(waitTime>0){
					getphone_code_textview.setText(String.format("(%d)秒后可重新发送",waitTime)); 
					mHandler.postDelayed(countDownRunnable, 1000);
				}else{
					getphone_code_textview.setClickable(true);
					getphone_code_textview.setBackgroundResource(R.color.myred_color);
					getphone_code_textview.setText("获取验证码");
				}
			}
			}
	};
	
	//获取验证码
		private void get_Check_Code() {
			// An empty phone number returns before the button is locked or any request is sent.
			String  phone_number=phone_number_edittext_editview.getText().toString().trim();
			if(phone_number.equals("")){
				Toast.makeText(OwnerPersonRegisterActivity.this, "请输入手机号",Toast.LENGTH_SHORT).show();
				return;
			}
			// Set before the first tick so that tick computes waitTime 60.
			lastSendMsgTime=System.currentTimeMillis();
			mHandler=new Handler();
			// Locks the button for the whole countdown; only countDownRunnable unlocks it.
			getphone_code_textview.setClickable(false);
			getphone_code_textview.setBackgroundResource(R.color.myred2_color);
			mHandler.post(countDownRunnable);
			
			StringRequest stringRequest = new StringRequest("https://www.freight-platform.example/appapi.php/User/code/cellphone/"+phone_number,
					 	new Response.Listener<String>() {
					 		@Override
					 		public void onResponse(String response) {
					 			System.out.println("--onResponse-" + response);
					        	if(CheckData.check_nodata(response)){
									try {
										JSONObject jsonObject = new JSONObject(response);
										// Success only when status is the JSON string "0"; a
										// numeric 0 would come back as an Integer and take the
										// message branch.
										if(!jsonObject.get("status").equals("0")){
											Toast.makeText(OwnerPersonRegisterActivity.this, jsonObject.get("info").toString(),Toast.LENGTH_SHORT).show();
										}else{
											// Kept for register, which sends it so the server can
											// match the SMS code.
											session_id=jsonObject.get("session_id").toString();
											Toast.makeText(OwnerPersonRegisterActivity.this, jsonObject.get("info").toString(),Toast.LENGTH_SHORT).show();
										}
										
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
								}
					        	onDialogEnd();
					        }
					 },
					 new Response.ErrorListener() {
					 		@Override
					        public void onErrorResponse(VolleyError error) {
					 			showToast(OwnerPersonRegisterActivity.this, "获取验证码失败");
					 			System.out.println("VolleyError-" + error);
					 			onDialogEnd();
					        }
					 },this);
			application.addToRequestQueue(stringRequest,TAG);

		}
	
	 //注册信息上传到服务器
			private void register() {
				StringRequest stringRequest = new StringRequest(
						Request.Method.POST,
						"https://www.freight-platform.example/appapi.php/User/register",
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								System.out.println("--onResponse-" + response);
								if(CheckData.check_nodata(response)){
									
									try {
										JSONObject jsonObject = new JSONObject(response);
										// Same string comparison of status as in get_Check_Code.
										if(jsonObject.get("status").equals("0")){
											Toast.makeText(OwnerPersonRegisterActivity.this, "注册成功",Toast.LENGTH_SHORT).show();
											 // Saves the login type, phone, password and token in
											 // the application object, then posts the token and
											 // moves on to the picture upload screen.
											 application.setLogin_select_type("2");
											 application.setCellphone(phone_number_edittext_editview.getText().toString());
											 application.setPassword(password_edtext1_editview.getText().toString());
											 application.setToken(jsonObject.get("token").toString());
											 post_user_id(jsonObject.get("token").toString());
											 openActivity(OwnerPersonUploadPicturesActivity.class);
										}else{
											Toast.makeText(OwnerPersonRegisterActivity.this, jsonObject.get("info").toString(),Toast.LENGTH_SHORT).show();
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
								showToast(OwnerPersonRegisterActivity.this, "提交注册失败");
								System.out.println("VolleyError-" + error);
								onDialogEnd();
							}
						}, this) {
					@Override
					protected Map<String,String> getParams(){
						Map<String,String> params = new HashMap<String,String>();
						params.put("user_type",type );
						params.put("session_id",session_id );
						params.put("user_name",username_editview.getText().toString().trim() );
						params.put("sex",sex );
						params.put("id_card",identity_cardnumber_editview.getText().toString().trim() );
						// Phone, code and passwords are sent untrimmed, while name and ID number
						// are trimmed; Check_AllData only tests the trimmed forms for emptiness.
						params.put("cellphone", phone_number_edittext_editview.getText().toString());
						params.put("phonecode",check_number_editview.getText().toString() );
						params.put("password", password_edtext1_editview.getText().toString());
						params.put("ref_password", password_edtext2_editview.getText().toString());

						return params;
					}
				};
				application.addToRequestQueue(stringRequest,TAG);
					
			}
	 //注册成功后把token提交到服务器
			private void post_user_id(final String id) {
				StringRequest stringRequest = new StringRequest(
						Request.Method.POST,
						"https://www.freight-platform.example/appapi.php/Common/get_user_id",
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
					@Override
					protected Map<String,String> getParams(){
						Map<String,String> params = new HashMap<String,String>();
						params.put("user_id",id );
						return params;
					}
				};
				application.addToRequestQueue(stringRequest,TAG);
					
			}
	
	/**
	 * Toggles the tick and its image; unticking also shows a reminder toast.
	 */
	private  void  check_button(){
		if(!ischeck){
			checkbutton.setImageResource(R.drawable.box_pic_3);
			ischeck=true;
		}else{
			checkbutton.setImageResource(R.drawable.box_pic_4);
			Toast.makeText(OwnerPersonRegisterActivity.this, "请先同意平台使用协议",Toast.LENGTH_SHORT).show();
			ischeck=false;
		}
	}
	
	/**
	 * Expects an object with a "list" array, converts it to Bank objects with Gson, and shows them
	 * in a CustomDialog.
	 */
	private void init_bankData(String result) {
		
		 JsonParser  parser=new JsonParser();
		 com.google.gson.JsonObject jsonobj=parser.parse(result).getAsJsonObject();
		 JsonArray  array=jsonobj.get("list").getAsJsonArray();
		 
		 
		 GsonBuilder gsonb = new GsonBuilder();
		 // The date pattern applies only when Gson fills Date fields of Bank.
		 Gson gson = gsonb.setDateFormat("yyyy-MM-dd hh:mm:ss").create();
		 
		 List<Bank> bankList = gson.fromJson(array.toString(), new TypeToken<List<Bank>>() {  
              }.getType());
		
		if(bankList!=null){
			  CustomDialog.Builder builder = new CustomDialog.Builder(this,
					  new CustomDialog.Builder.OnCustomDialogListener() {
						@Override
						public void back(int position) {
						}
							});
			  builder.setList(bankList);
			  builder.setTitle("请选择银行");
			  builder.setNegativeButton("取消",
					  new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			  builder.create().show();
		}
		
	}
	

	
	
	/**
	 * Tests fields top to bottom; the first failure shows its toast and stops, and the agreement
	 * tick is checked only after every field passes.
	 */
	private  void  Check_AllData(){
		if(username_editview.getText().toString().trim().equals("")){
			Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
		}else if(sex==null){
			Toast.makeText(this, "请选择性别", Toast.LENGTH_SHORT).show();
		}else if(identity_cardnumber_editview.getText().toString().trim().equals("")){
			Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show();
		}else if(phone_number_edittext_editview.getText().toString().trim().equals("")){
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		}else if(check_number_editview.getText().toString().trim().equals("")){
			Toast.makeText(this, " 手机验证码不能为空", Toast.LENGTH_SHORT).show();
		}else if(password_edtext1_editview.getText().toString().trim().equals("")){
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		}else if(password_edtext2_editview.getText().toString().trim().equals("")||!password_edtext2_editview.getText().toString().equals(password_edtext1_editview.getText().toString())){
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		}else{
			if(!ischeck){
				Toast.makeText(OwnerPersonRegisterActivity.this, "请同意平台使用协议", Toast.LENGTH_SHORT).show();
			}else{
				register();
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hands every key event to BaseActivity's myonKeyDown.
		return super.myonKeyDown(keyCode, event);
	}

	//取消请求
		@Override
		protected void onStop() {
			// Cancels every request tagged TAG before the activity stops, so Volley delivers none
			// of their callbacks afterwards.
			application.cancelPendingRequests(TAG);
			
			super.onStop();
		}
}
