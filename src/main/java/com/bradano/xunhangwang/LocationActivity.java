/*
 * Shows the device's current position on a Baidu map with a marker, and its street address in a
 * text view. init sets up a LocationClient with high-accuracy mode, GPS, bd09ll coordinates, a
 * 5000 ms scan span and address lookup, and registers MyLocationListenner. Each fix updates the
 * my-location data, redraws the single marker and rewrites the address. Only the first fix after
 * start or refresh also recenters the map. isFirstLoc is the flag shared by clickEvent and the
 * listener, and the map view's lifecycle is forwarded from the activity's pause, resume and
 * destroy.
 */
package com.bradano.xunhangwang;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import net.tsz.afinal.annotation.view.ViewInject;

public class LocationActivity extends BaseActivity {
	 /**
	  * These views are injected and then assigned again by findViewById in init. Both point to the
	  * same layout views.
	  */
	 @ViewInject(click = "clickEvent", id = R.id.refresh)
 	TextView refresh_view; 
	@ViewInject(click = "clickEvent", id = R.id.car_resourc_back)
	ImageView car_resourc_backview; 
 	  MapView mMapView;
      BaiduMap mBaiduMap;
	  /**
	   * Refresh sets this back to true so that the next fix recenters the map.
	   */
	  boolean isFirstLoc = true;// 是否首次定位
	 
	  private TextView locationText;

	  
	  private MyLocationConfiguration.LocationMode mCurrentMode;
	  BitmapDescriptor mCurrentMarker;
	  LocationClient mLocClient;
	  /**
	   * Created at field initialization, so it already exists when init registers it.
	   */
	  public MyLocationListenner myListener = new MyLocationListenner();

	  RadioGroup.OnCheckedChangeListener radioButtonListener;
 
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);
		init(); 
 	}
	

	private void init(){
		
		locationText = (TextView)findViewById(R.id.location_text);
  		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL; 
 		mMapView = (MapView) findViewById(R.id.bmapview);
 		refresh_view = (TextView) findViewById(R.id.refresh);
 		car_resourc_backview = (ImageView) findViewById(R.id.car_resourc_back);
 		 
 		mBaiduMap = mMapView.getMap(); 
  		mLocClient = new LocationClient(this); 
		mLocClient.registerLocationListener(myListener);
 		LocationClientOption option = new LocationClientOption();
 		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模 式
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests repeated fixes 5000 ms apart, so the marker and address keep updating while the
		// client runs.
		option.setScanSpan(5000);
		// Needed so that each BDLocation carries the province-to-street-number parts that
		// setAdrress reads.
		option.setIsNeedAddress(true);
 		mLocClient.setLocOption(option);
		mLocClient.start();
		 
	}

	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.car_resourc_back:
 		      finish();
     		break;
		// Re-arms the first-fix flag and calls start again, so the next fix recenters and re-zooms
		// the map.
		case R.id.refresh:
			isFirstLoc = true;
			mLocClient.start();
 			break;
		default:
			break;
		}
	}
	/**
	 * Joins the non-null parts in fixed order with no separators. For example, a province, a city
	 * and a district with no street give those three strings run together.
	 */
	private void setAdrress(BDLocation location){  
        StringBuilder sb = new StringBuilder();  
        if (location.getProvince() != null) 
        	sb.append(location.getProvince());
        if (location.getCity() != null) 
        	sb.append(location.getCity());
        if (location.getDistrict() != null) 
        	sb.append(location.getDistrict());
        if (location.getStreet() != null) 
        	sb.append(location.getStreet());
        if (location.getStreetNumber() != null) 
        	sb.append(location.getStreetNumber());
        if(sb != null){
   		 locationText.setText(sb.toString());
   	 }
    }  
	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
		

		    	public void onReceivePoi(BDLocation poiLocation) {  
		    	} 
		    @Override
		    public void onReceiveLocation(BDLocation location) { 
		    		
		        // Fixes that arrive after onDestroy has cleared mMapView are dropped here.
		        if (location == null || mMapView == null)
		            return;

		     	// The accuracy circle uses the fix radius, while the heading is fixed at 100
		     	// degrees.
		     	MyLocationData locData = new MyLocationData.Builder()
		     	.accuracy(location.getRadius())
		    // 方向，顺时针0-360
		    .direction(100)
		    .latitude(location.getLatitude())
		    .longitude(location.getLongitude()).build();
		    mBaiduMap.setMyLocationData(locData);
		    // Only the first fix animates the camera to the position, with zoom 16 and no tilt.
		    // Later fixes leave the view where the user panned it.
		    if (isFirstLoc) {
		    	isFirstLoc = false;
		     	LatLng ll = new LatLng(location.getLatitude(),
		    		location.getLongitude());
		     	MapStatus ms = new MapStatus.Builder().overlook(0).target(ll).zoom(16).build();
		    	MapStatusUpdate u = MapStatusUpdateFactory
		    .newMapStatus(ms);
		    mBaiduMap.animateMapStatus(u);
		     	} 
		    // 定位图标
		    LatLng point = new LatLng(location.getLatitude(),
		    location.getLongitude());
		     	// 构建Marker图标
		    BitmapDescriptor bitmap = BitmapDescriptorFactory
		    .fromResource(R.drawable.icon_gcoding);
		    // 构建MarkerOption，用于在地图上添加Marker
		    OverlayOptions option = new MarkerOptions().position(point).icon(
		    bitmap); 
		    // Clears every overlay before adding the new marker, so only one marker is ever shown.
		    mBaiduMap.clear();
		     	// 在地图上添加Marker，并显示
   		     	mBaiduMap.addOverlay(option);
		     	setAdrress(location);
		        
		    }
		    
		}

 	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {  
				return super.myonKeyDown(keyCode, event);
			}
 	
 	 @Override 
	    public void onPause() { 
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
	    	// The location client is stopped before the map view is destroyed. Nulling mMapView
	    	// afterwards makes the listener's guard ignore any late callbacks.
	    	mLocClient.stop();
	        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
	        mMapView.onDestroy(); 
	        mMapView = null;
	        super.onDestroy();  
	    } 
	
}
