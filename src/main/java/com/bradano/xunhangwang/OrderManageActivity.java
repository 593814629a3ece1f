/*
 * Shows four order counts for the logged-in user (all, awaiting payment, awaiting confirmation,
 * completed) and opens a list screen for each. The login select type chooses between car and goods
 * endpoints for both the count request and the list URLs, and the token is sent as user_id. init
 * looks up the views and then fetches the counts. Any return from the list screen re-fetches them
 * through onActivityResult. Requests are tagged "BaseActivity" and cancelled under that tag in
 * onStop.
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
import com.bradano.application.UILApplication;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//订单管理页
public class OrderManageActivity extends BaseActivity implements View.OnClickListener{
	UILApplication application;
    /**
     * Base URL chosen by goToWebpage for the clicked tile. It is kept between clicks, so a login
     * type other than "1" or "2" reuses the previous value, or null before any assignment.
     */
    private String preurl;  //公共的页面URL;
    
    private TextView all_count_View,not_pay_count_View,confirmed_count_View,done_count_View;
    /**
     * Count strings from the last parsed response, in the same order as the four TextViews above.
     */
    private String all_count,not_pay_count,confirmed_count,done_count;//全部订单，待付款，待确认,已完成
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_manage);
		
		init();
	}
	
	private void init(){
		    application=(UILApplication) this.getApplicationContext();
		    
		    findViewById(R.id.car_resourc_back).setVisibility(View.VISIBLE);
		    findViewById(R.id.car_resourc_back).setOnClickListener(this);
		    findViewById(R.id.car_resouce_grid1).setOnClickListener(this);
		    findViewById(R.id.car_resouce_grid2).setOnClickListener(this);
		    findViewById(R.id.car_resouce_grid3).setOnClickListener(this);
		    findViewById(R.id.car_resouce_grid4).setOnClickListener(this);
		    
		    all_count_View=(TextView) findViewById(R.id.number_1);
		    not_pay_count_View=(TextView) findViewById(R.id.number_2);
		    confirmed_count_View=(TextView) findViewById(R.id.number_3);
		    done_count_View=(TextView) findViewById(R.id.number_4);
		    
		    // Fetched last, after the TextViews are found, because the response callback writes
		    // into them.
		    get_order_count();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.myonKeyDown(keyCode, event);		
	}


	protected void onStop() {
		
		// Must match the tag passed to addToRequestQueue in get_order_count, or the pending count
		// request is not cancelled.
		application.cancelPendingRequests("BaseActivity");
		super.onStop();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.car_resourc_back:
			//返回按钮
			this.finish();
		   break;
		case R.id.car_resouce_grid1:
			//全部订单
			goToWebpage(R.id.car_resouce_grid1);
		   break;
		case R.id.car_resouce_grid2:
			//待付款订单
			goToWebpage(R.id.car_resouce_grid2);
		   break;
		case R.id.car_resouce_grid3:
			//待确认订单
			goToWebpage(R.id.car_resouce_grid3);
		   break;
		case R.id.car_resouce_grid4:
			//已完成
			goToWebpage(R.id.car_resouce_grid4);
		   break;	  
		}
	}
	
	/**
	 * Builds the list URL as preurl + "/user_id/" + token, plus a title for the tapped tile. Type
	 * "1" picks the car_* endpoints and "2" the goods_* endpoints.
	 */
	private void goToWebpage(int id){
		Intent intent=new Intent(OrderManageActivity.this,CarOrGoodsResourcePublic2Activity.class);
		switch(id){
		
		case R.id.car_resouce_grid1:
			//全部订单
			if(application.getLogin_select_type().equals("1")){
				preurl="https://www.freight-platform.example/appapi.php/Order/car_order_list";
			}
			if(application.getLogin_select_type().equals("2")){
				preurl="https://www.freight-platform.example/appapi.php/Order/goods_order_list";
			}
			
			// Example: type "2" and token abc give .../Order/goods_order_list/user_id/abc.
			intent.putExtra("url", preurl+"/user_id/"+application.getToken());
			intent.putExtra("text","全部订单");
		   break;
		case R.id.car_resouce_grid2:
			//待付款订单
			if(application.getLogin_select_type().equals("1")){
				preurl="https://www.freight-platform.example/appapi.php/Order/car_not_pay_order";
			}
			if(application.getLogin_select_type().equals("2")){
				preurl="https://www.freight-platform.example/appapi.php/Order/goods_not_pay_order";
			}
			intent.putExtra("url", preurl+"/user_id/"+application.getToken());
			intent.putExtra("text","待付款订单");
		   break;
		case R.id.car_resouce_grid3:
			//待确认订单
			if(application.getLogin_select_type().equals("1")){
				preurl="https://www.freight-platform.example/appapi.php/Order/car_confirmed_order";
			}
			if(application.getLogin_select_type().equals("2")){
				preurl="https://www.freight-platform.example/appapi.php/Order/goods_confirmed_order";
			}
			intent.putExtra("url", preurl+"/user_id/"+application.getToken());
			intent.putExtra("text","待确认订单");
		   break;
		case R.id.car_resouce_grid4:
			//已完成
			if(application.getLogin_select_type().equals("1")){
				preurl="https://www.freight-platform.example/appapi.php/Order/car_done_order";
			}
			if(application.getLogin_select_type().equals("2")){
				preurl="https://www.freight-platform.example/appapi.php/Order/goods_done_order";
			}
			intent.putExtra("url", preurl+"/user_id/"+application.getToken());
			intent.putExtra("text","已完成订单");
		   break;
		}
		// Request code 200 is not checked; onActivityResult refreshes on any return.
		this.startActivityForResult(intent, 200);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Counts are reloaded after every return from the list screen, regardless of
			// requestCode or resultCode.
			updateData();
		    
   }
	
	public void updateData(){
			get_order_count();
	}
	
	//订单数量的统计
	
	private void get_order_count(){
		String url;
		// Unlike goToWebpage, any type other than "1" falls through to the goods count endpoint.
		if(application.getLogin_select_type().equals("1")){
			url="https://www.freight-platform.example/appapi.php/Order/car_order_count";
		}else{
			url="https://www.freight-platform.example/appapi.php/Order/goods_order_count";
		}
		//请求订单数量接口
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// 安检数据
						System.out.println("--onResponse-"+response);
						// Parsing happens only when check_nodata returns true; otherwise the
						// labels stay unchanged.
						boolean hasdata=CheckData.check_nodata(response);
						try {
							 if(hasdata){
								 // All four keys are read before any label is set, so if getString
								 // throws for a missing key, the catch below leaves every label as
								 // it was.
								 JSONObject object=new JSONObject(response);
								 all_count= object.getString("all_count");
								 not_pay_count=object.getString("not_pay_count");
								 confirmed_count=object.getString("confirmed_count");
								 done_count=object.getString("done_count");
								 
								 
								 all_count_View.setText(all_count==null?"":all_count);
								 not_pay_count_View.setText(not_pay_count==null?"":not_pay_count);
								 confirmed_count_View.setText(confirmed_count==null?"":confirmed_count);
								 done_count_View.setText(done_count==null?"":done_count);
								 
							 }
						} catch (JSONException e) {
							e.printStackTrace();
						}
				
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors are only logged; the previous counts stay on screen.
						System.out.println("VolleyError-"+error);
						
					}
				}, this) {
			
		     @Override
		     protected Map<String,String> getParams(){
		    //POST请求参数
		        Map<String,String> params = new HashMap<String, String>();
		        // user_id carries the application's token.
		        params.put("user_id", application.getToken());
		        return params;
		     }
		 };
		 // Tag "BaseActivity" is the one onStop cancels.
		 application.addToRequestQueue(stringRequest, "BaseActivity");
	}
}
