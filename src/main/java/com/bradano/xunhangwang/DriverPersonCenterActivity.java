/*
 * Shows the signed-in user's personal center. It posts the application token to fetch the profile,
 * then fills in the name, avatar, message and order badges, role label and availability. A
 * location client feeds position fixes to the map and to an address line. Taps go through
 * clickEvent, either to other screens or to a web screen whose URL goGoWebpage builds from the
 * token, and any screen started for a result triggers a profile refetch when it returns. The
 * availability popup calls onTakePhotoClick or onSelectClick, which set user_state before
 * update_userstate sends it. All requests carry TAG so onStop can cancel them.
 */
package com.bradano.xunhangwang;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.bradano.application.UILApplication;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;
import com.bradano.widget.PicLibraryPopup2;
import com.lidroid.xutils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverPersonCenterActivity extends BaseActivity implements PicLibraryPopup2.onPopupItemClickListener {
	
	/**
     * MapView 是地图主控件
     */
    MapView mMapView;
    /**
     * Taken from mMapView in init; the location listener draws the marker and the position data
     * into it.
     */
    BaiduMap mBaiduMap;
    
    // 定位相关
    LocationClient mLocClient;
    /**
     * Registered with mLocClient in init, so it receives each fix at the interval set in the
     * options there.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    /**
     * Cleared by the first fix, so the camera is centred only once; later fixes move the marker
     * but leave the view where the user panned it.
     */
    boolean isFirstLoc = true;// 是否首次定位
    
    BitmapDescriptor mCurrentMarker;
    private TextView locationText;
    private MyLocationConfiguration.LocationMode mCurrentMode;
    
	/**
	 * Fields filled by annotation; entries with click = "clickEvent" route their taps to the
	 * public clickEvent method below.
	 */
	@ViewInject(id = R.id.top_text)
	TextView top_text_view;
	
	@ViewInject(click = "clickEvent", id = R.id.update_user)
	RelativeLayout update_user_view;
	
	@ViewInject(click = "clickEvent", id = R.id.user_rank)
	RelativeLayout user_rank_view;
	
	RadioGroup.OnCheckedChangeListener radioButtonListener;
	
	@ViewInject(id = R.id.company)
	TextView company_view;
	
	@ViewInject(id = R.id.msg_count)
	TextView msg_count_view;
	
	@ViewInject(id = R.id.only_one)
	TextView only_one_view;
	
	@ViewInject(id = R.id.state)
	TextView state_view;
	
	@ViewInject(id = R.id.order_count)
	TextView order_count_view;
	
	@ViewInject(click = "clickEvent", id = R.id.car_owner_pic)
	ImageView car_owner_pic_view;
	
	@ViewInject(click = "clickEvent", id = R.id.show_state)
	TextView show_state_view;
	
	@ViewInject(click = "clickEvent", id = R.id.detail)
	TextView detail_view;
	
	@ViewInject(click = "clickEvent", id = R.id.car_resourc_back)
	ImageView car_resourc_back_view;

	@ViewInject(click = "clickEvent", id = R.id.order_manage)
	RelativeLayout order_manage_view;
	
	@ViewInject(click = "clickEvent", id = R.id.messge_center)
	RelativeLayout messge_center_view;
	
	@ViewInject(click = "clickEvent", id = R.id.relative_item1)
	RelativeLayout relative_item1_view;
	
	@ViewInject(click = "clickEvent", id = R.id.relative_item3)
	RelativeLayout relative_item3_view;
	
	@ViewInject(click = "clickEvent", id = R.id.relative_item4)
	RelativeLayout relative_item4_view;
	
	@ViewInject(click = "clickEvent", id = R.id.relative_item2)
	RelativeLayout relative_item2_view;
	
	@ViewInject(click = "clickEvent", id = R.id.relative_item5)
	RelativeLayout relative_item5_view;
	
	/**
	 * Rebuilt on each tap of the state label, with this activity as its item listener.
	 */
	private PicLibraryPopup2 popup;

	BitmapUtils bitmapUtils;
	UILApplication application;
	/**
	 * Set to "1" or "2" by the popup callbacks just before update_userstate reads it in getParams.
	 */
	String user_state;
	/**
	 * Role code from the latest profile response, also copied into the application for
	 * goToUpdateUser.
	 */
	String user_type;
	
	/**
	 * Tag put on every request this screen queues, so onStop can cancel just these.
	 */
	private String TAG = DriverPersonCenterActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init looks up views and the map.
		setContentView(R.layout.driver_personal_center);
		init();
	}
	
	/**
	 * Order matters: views and the map are looked up, the profile fetch is queued, and the title
	 * is chosen by login type ("1" gives the vehicle-owner title, anything else the cargo-owner
	 * title). The location client starts last, once its listener and options are in place.
	 */
	private void init() {
		application = (UILApplication)getApplicationContext();
		
		locationText = (TextView) findViewById(R.id.location_text);
		
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		
		mMapView = (MapView) findViewById(R.id.bmapview);
        mBaiduMap = mMapView.getMap();

		// Asynchronous; the result reaches the views through the listener in get_user_info and
		// then viewLoadData.
		get_user_info();
		if(application.getLogin_select_type().equals("1")){
			top_text_view.setText("车主个人中心");
		}else{
			top_text_view.setText("货主个人中心");
		}
		
		bitmapUtils = new BitmapUtils(this);
		
		// 定位初始化  
        mLocClient = new LocationClient(this);  
        mLocClient.registerLocationListener(myListener);  
        LocationClientOption option = new LocationClientOption();  
        option.setOpenGps(true);// 打开gps  
        option.setCoorType("bd09ll"); // 设置坐标类型  
        // A 5000 ms span makes onReceiveLocation run about every five seconds, and asking for the
        // address fills the province-to-street fields that setAdrress reads.
        option.setScanSpan(5000);  
        option.setIsNeedAddress(true);
        mLocClient.setLocOption(option);  
        // Started only after the listener is registered and the options are set, so the first fix
        // already uses bd09ll coordinates and carries an address.
        mLocClient.start(); 
	}
	
	/**
	 * Request code 22 (avatar) and 200 (orders, messages, profile edit) only mark screens started
	 * for a result, because onActivityResult refetches the profile whatever the code. Screens
	 * opened with plain startActivity trigger no refresh.
	 */
	public void clickEvent(View view) {
		switch (view.getId()) {
		case R.id.car_resourc_back:
			finish();
			break;
		case R.id.car_owner_pic:
			  Intent intent = new Intent(DriverPersonCenterActivity.this,UploadHeadPictureAcitvity.class);
			  startActivityForResult(intent,22);
			break;
		case R.id.detail:
			Intent locationIntent = new Intent(DriverPersonCenterActivity.this,LocationActivity.class);
		    startActivity(locationIntent);
			break;
		case R.id.relative_item1:
			goToWebpage(R.id.relative_item1);
			break;
		case R.id.relative_item3:
			  Intent passwordIntent = new Intent(DriverPersonCenterActivity.this,UpdatePasswordActivity.class);
			  startActivity(passwordIntent);
			break;
		case R.id.relative_item4:
			goToWebpage(R.id.relative_item4);
			break;
		case R.id.relative_item2:
			goToWebpage(R.id.relative_item2);
			break;
		case R.id.relative_item5:
			goToWebpage(R.id.relative_item5);
			break;
		case R.id.show_state:
			// A new popup anchored on the scroll view each time; its two items come back through
			// onTakePhotoClick and onSelectClick.
			popup = new PicLibraryPopup2(getApplicationContext(), findViewById(R.id.scrollview));
			popup.setOnPopupItemClickListener(this);
			break;
		case R.id.user_rank:
			goToWebpage(R.id.user_rank);
			break;
		case R.id.update_user:
			goToUpdateUser();
			break;
		case R.id.order_manage:
			  Intent orderIntent = new Intent(DriverPersonCenterActivity.this,OrderManageActivity.class);
			  startActivityForResult(orderIntent,200);
		    break;
		case R.id.messge_center:
			  Intent messageIntent = new Intent(DriverPersonCenterActivity.this,MessgeCenterActivity.class);
			  startActivityForResult(messageIntent,200);
		    break;
		default:
			break;
		}

	}
	
	// 1=>车主 2=>货主
	private void goToWebpage(int view_id) {
		// Every branch opens the same web screen with a "url" and a "text" title, and each URL
		// ends with the application token as the user_id path segment. For publications,
		// favourites and bookings the login type picks the list. For example, login type "2"
		// tapping relative_item2 gets the favourite-cars list, while type "1" gets the
		// favourite-goods list.
		Intent intent = new Intent(DriverPersonCenterActivity.this, CarOrGoodsResourcePublic2Activity.class);
		String url = null;
		switch (view_id) {
		case R.id.relative_item1:// 我的发布
			if(application.getLogin_select_type().equals("1")){
				url = "https://www.freight-platform.example/appapi.php/User/get_carsource_list/user_id/"+application.getToken();
			}else if(application.getLogin_select_type().equals("2")){
				url = "https://www.freight-platform.example/appapi.php/User/get_goodssource_list/user_id/"+application.getToken();
			}
			intent.putExtra("url", url);
			intent.putExtra("text", "我的发布");
			break;
		case R.id.relative_item4:// 我的银行卡
			url = "https://www.freight-platform.example/appapi.php/User/user_bank/user_id/"+application.getToken();
			intent.putExtra("url", url);
			intent.putExtra("text", "我的银行卡");
			break;
		case R.id.relative_item2:// 我的收藏
			if(application.getLogin_select_type().equals("1")){
				// 车主收藏 看货
				url = "https://www.freight-platform.example/appapi.php/Collect/collect_goods_list/user_id/"+application.getToken();
			}else if(application.getLogin_select_type().equals("2")){
				// 货主收藏 看车
				url = "https://www.freight-platform.example/appapi.php/Collect/collect_car_list/user_id/"+application.getToken();
			}
			intent.putExtra("url", url);
			intent.putExtra("text", "我的收藏");
			break;
		case R.id.relative_item5:// 我的下订
			if(application.getLogin_select_type().equals("1")){
				// 车主下订 看货
				url = "https://www.freight-platform.example/appapi.php/Carsource/goods_set_list/user_id/"+application.getToken();
			}else if(application.getLogin_select_type().equals("2")){
				// 货主下订 看车
				url = "https://www.freight-platform.example/appapi.php/Goodssource/car_set_list/user_id/"+application.getToken();
			}
			intent.putExtra("url", url);
			intent.putExtra("text", "我的下订");
			break;
		case R.id.user_rank:
			url =  "https://www.freight-platform.example/appapi.php/User/user_rank/user_id/"+application.getToken();
			intent.putExtra("url", url);
			intent.putExtra("text", "会员等级");
			break;
		}
		startActivity(intent);
	}
	
	/**
	 * Request and result codes are ignored, so returning from any screen started for a result,
	 * even after a cancel, refetches the profile.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		updateData();
	}
		
	/**
	 * Public entry point for a profile refresh; it only calls get_user_info.
	 */
	public void updateData(){
		get_user_info();
	}
	
	/**
	 * Picks the edit screen from the role code that get_user_info last stored in the application,
	 * so it reflects the most recent profile response.
	 */
	private void goToUpdateUser() {
		Intent intent = null;
		// 司机个人 1
		if (application.getUser_type().equals("1")) {
			intent = new Intent(DriverPersonCenterActivity.this, DriverPersonUpdateUserActivity.class);
		}
		// 司机公司 2
		if (application.getUser_type().equals("2")) {
			intent = new Intent(DriverPersonCenterActivity.this, DriverCompanyUpdateUserActivity.class);
		}
		// 货主个人 3
		if (application.getUser_type().equals("3")) {
			intent = new Intent(DriverPersonCenterActivity.this, OwnerPersonUpdateUserActivity.class);
		}
		// 货主公司 4
		if (application.getUser_type().equals("4")) {
			intent = new Intent(DriverPersonCenterActivity.this, OwnerCompanyUpdateUserActivity.class);
		}
		startActivityForResult(intent,200);
	}

	/**
	 * Posts user_id set to the token. A reply that passes CheckData.check_nodata has its nested
	 * "userInfo" object parsed, the role code stored and the views filled. onDialogEnd runs on
	 * success, on a failed check, after a JSON error and on a network error alike.
	 */
	private void get_user_info() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://www.freight-platform.example/appapi.php/User/userinfo",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("onResponse-" + response);
						if (CheckData.check_nodata(response)) {
						    try {
								JSONObject jsonObject = new JSONObject(response);
								// get returns a plain Object; turning it into text and parsing it
								// again yields a JSONObject whether the server sent a nested
								// object or a string holding JSON.
								String data = jsonObject.get("userInfo")
										.toString();
								JSONObject jsonObject2 = new JSONObject(data);
								user_type = jsonObject2.getString("user_type")
										.toString().trim();

								// Stored in the application so goToUpdateUser can choose the
								// editor without another request.
								application.setUser_type(user_type);

								viewLoadData(jsonObject2);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Outside the check and the try, so the dialog ends even when the reply is
						// rejected or fails to parse.
						onDialogEnd();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("VolleyError-" + error);
						onDialogEnd();
					}
				}, DriverPersonCenterActivity.this) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("user_id", application.getToken());
				return map;
			}
		};
		application.addToRequestQueue(stringRequest, TAG);
	}

	// 1=有空 2=忙碌
	private void update_userstate() {
		// Sends the token and the chosen state. The response is only logged and checked. The
		// caller has already changed the label and nothing here reverts it, so the label keeps the
		// chosen state until the next get_user_info response repaints it from the server value.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://www.freight-platform.example/appapi.php/User/update_car_user_state",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("onResponse-" + response);
						if (CheckData.check_nodata(response)) {

						}
						onDialogEnd();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("VolleyError-" + error);
						onDialogEnd();
					}
				}, DriverPersonCenterActivity.this) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("user_id", application.getToken());
				// Read when the body is built, after the popup callback has assigned the value.
				map.put("user_state", user_state);
				return map;
			}
		};
		application.addToRequestQueue(stringRequest, TAG);
	}

	/**
	 * getString throws JSONException on a missing key, which skips every later update in this
	 * method; views set before that point keep their new values.
	 */
	private void viewLoadData(JSONObject jsonObject) {
		try {
			company_view.setText(jsonObject.getString("user_name")
					.toString().trim());

			// The avatar loads only when "heard1" is non-blank after trimming; its value is
			// appended to the site root to form the image address.
			if (!jsonObject.getString("heard1").toString().trim()
					.equals("")) {
				bitmapUtils.display(car_owner_pic_view,"https://www.freight-platform.example/"
								+ jsonObject.getString("heard1").toString()
										.trim());
			}
			// 消息总数
			if (jsonObject.getString("msgcount").toString().trim().equals("0")) {
				// Only a count of exactly "0" after trimming hides the badge. INVISIBLE keeps its
				// space in the layout, and any other text such as "3" is shown as is.
				msg_count_view.setVisibility(View.INVISIBLE);
			} else {
				msg_count_view.setVisibility(View.VISIBLE);
				msg_count_view.setText(jsonObject.getString("msgcount").toString().trim());
			}
			// 订单总数
			if (jsonObject.getString("ordercount").toString().trim().equals("0")) {
				order_count_view.setVisibility(View.INVISIBLE);
			} else {
				order_count_view.setVisibility(View.VISIBLE);
				order_count_view.setText(jsonObject.getString("ordercount").toString().trim());
			}

			// 司机个人 1
			if (jsonObject.getString("user_type").toString().trim().equals("1")) {
				// For both vehicle-side codes, only a user_state of "1" shows available; any other
				// value shows busy.
				only_one_view.setText("司机");
				if (jsonObject.getString("user_state").toString().trim()
						.equals("1")) {
					show_state_view.setText("有空");
				} else {
					show_state_view.setText("忙碌");
				}
			}
			// 司机公司 2
			if (jsonObject.getString("user_type").toString().trim().equals("2")) {
				only_one_view.setText("物流公司");
				if (jsonObject.getString("user_state").toString().trim()
						.equals("1")) {
					show_state_view.setText("有空");
				} else {
					show_state_view.setText("忙碌");
				}
			}
			// 货主个人 3
			if (jsonObject.getString("user_type").toString().trim().equals("3")) {
				only_one_view.setText("货主");
				// Cargo-side users have no availability, so both the caption and the tappable
				// state label are hidden.
				state_view.setVisibility(View.INVISIBLE);
				show_state_view.setVisibility(View.INVISIBLE);
			}
			// 货主公司 4
			if (jsonObject.getString("user_type").toString().trim().equals("4")) {
				only_one_view.setText("公司");
				state_view.setVisibility(View.INVISIBLE);
				show_state_view.setVisibility(View.INVISIBLE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key handling is handed to the base class's myonKeyDown, and its result is returned.
		return super.myonKeyDown(keyCode, event);
	}
    
    @Override
    protected void onStop() {
    	// Whenever the screen stops, pending requests tagged with TAG are cancelled here before
    	// the superclass call.
    	application.cancelPendingRequests(TAG);
    	super.onStop();
    }
	
	/**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {
    	
        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null){
                return;
            }
            MyLocationData locData = new MyLocationData.Builder()
            .accuracy(location.getRadius())
            // 此处设置开发者获取到的方向信息，顺时针0-360
            .direction(100).latitude(location.getLatitude())
            .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
            }
            
            //定义Maker坐标点
            LatLng point = new LatLng(location.getLatitude(),location.getLongitude());
            //构建Marker图标
            BitmapDescriptor bitmap = BitmapDescriptorFactory
    				.fromResource(R.drawable.icon_gcoding);
    		//构建MarkerOption，用于在地图上添加Marker  
    		OverlayOptions option = new MarkerOptions().position(point).icon(bitmap); 
    		// Clearing before adding keeps a single marker on the map, even though fixes arrive
    		// every five seconds.
    		mBaiduMap.clear();
            //在地图上添加Marker，并显示
    		mBaiduMap.addOverlay(option);
            
            setAdrress(location);
        }

		/**
		 * Joins province, city, district, street and street number with no separators, skipping
		 * null parts. A fix with no street data still shows the province, city and district.
		 */
		private void setAdrress(BDLocation location) {
			StringBuilder currentPosition = new StringBuilder();  
            if (location.getProvince() != null) {
				currentPosition.append(location.getProvince());
			}
            if (location.getCity() != null) {
				currentPosition.append(location.getCity());
			}
            if (location.getDistrict() != null) {
				currentPosition.append(location.getDistrict());
			}
            if (location.getStreet() != null) {
				currentPosition.append(location.getStreet());
			}
            if (location.getStreetNumber() != null) {
				currentPosition.append(location.getStreetNumber());
			}
            if (currentPosition != null) {
            	locationText.setText(currentPosition.toString());
			}
		}

        /**
         * Not an override of the listener interface; it has an empty body and is not called
         * anywhere in this class.
         */
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
    
    @Override
    public void onPause() {
        // Map view lifecycle is forwarded before the superclass call, here and in onResume.
        mMapView.onPause(); 
        super.onPause();
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        // 退出时销毁定位  
        mLocClient.stop(); 
        // 关闭定位图层  
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        // Nulling the view makes onReceiveLocation ignore any fix that arrives after the map is
        // destroyed.
        mMapView = null;
        super.onDestroy();
        
    }

	/**
	 * The popup's first item means available and the second busy. Each callback sets the label at
	 * once, then records "1" or "2" for update_userstate to send.
	 */
	@Override
	public void onTakePhotoClick() {
		// 有空
		show_state_view.setText("有空");
		user_state = "1";
		update_userstate();
	}

	@Override
	public void onSelectClick() {
		// 忙碌
		show_state_view.setText("忙碌");
		user_state = "2";
		update_userstate();
	}

}
