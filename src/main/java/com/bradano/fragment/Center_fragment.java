/*
 * Builds a home screen that pairs an endlessly looping image banner, with indicator dots, with a
 * map that shows the device's current position and street address, plus buttons that open other
 * screens. onCreateView inflates the layout once and runs initListMap before init, because
 * initBanner sizes the dots and the adapter from listimage. A single-thread scheduler posts to a
 * Handler every 4 seconds to advance the pager; onStop shuts the scheduler down and onResume
 * builds a new one. A LocationClient delivers a fix about every 5 seconds to MyLocationListenner,
 * which moves the marker and rewrites the address text until onDestroy clears mMapView.
 */
package com.bradano.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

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
import com.bradano.xunhangwang.CarOrGoodsResourcePublicActivity;
import com.bradano.xunhangwang.DriverPersonCenterActivity;
import com.bradano.xunhangwang.LocationActivity;
import com.bradano.xunhangwang.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Center_fragment extends Fragment implements View.OnClickListener{
	private View view;
	/**
	 * Real banner images; initListMap wraps them with copies at both ends so the pager can loop.
	 */
	Integer[] list = { R.drawable.index_banner,R.drawable.index_banner };
	TextView detailview;
	ImageView car_owner_picView;
	ImageView person_centerView;
	ViewPager viewPager;
	BitmapUtils bitmapUtils;
	ImageView images[];
	List<Integer> listimage;
	ScheduledExecutorService scheduledExecutorService;
	/**
	 * Pager index of the page now shown; it starts at 1 because index 0 holds the copy of the last
	 * image.
	 */
	int currentPager = 1;
	/**
	 * Last scroll state reported by the pager; the auto-scroll handler only advances while this is
	 * idle, so it does not fight a drag in progress.
	 */
	int scrollState = ViewPager.SCROLL_STATE_IDLE;
	/**
	 * Pager index whose dot is highlighted; that dot is images[oldPosition-1].
	 */
	int oldPosition = 1;
	RadioGroup.OnCheckedChangeListener radioButtonListener;
	private LinearLayout viewGroup;
	
	//地图及定位
	MapView mMapView;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	BaiduMap mBaiduMap;
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Set once the first scheduler is running, so onResume only rebuilds a scheduler after onStop
	 * has shut it down.
	 */
	private boolean scheduIsStart = false;
	private ImageView public_imgview;
	private TextView locationText;
	
	boolean isFirstLoc = true;// 是否首次定位
	BitmapDescriptor mCurrentMarker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in a field, so a later call returns the same view without
		// repeating setup, which would otherwise add another row of dots and start another
		// location client.
		if (view == null) {
			view = inflater.inflate(R.layout.center_fragment, container, false);
			
			// Must run before init, because initBanner reads listimage to size the dots and the
			// adapter.
			initListMap();
			init();
			
			initBaidMap();
		}
		
		return view;
	}
	
	private void init() {
		public_imgview = (ImageView) view.findViewById(R.id.car_or_goods_public);
		person_centerView = (ImageView) view.findViewById(R.id.person_center);
		car_owner_picView = (ImageView) view.findViewById(R.id.car_owner_pic);
		viewGroup = (LinearLayout) view.findViewById(R.id.viewgroup);
		
		view.findViewById(R.id.detail).setOnClickListener(this);
		car_owner_picView.setOnClickListener(this);
		person_centerView.setOnClickListener(this);
		public_imgview.setOnClickListener(this);
		
		viewPager = (ViewPager) view.findViewById(R.id.viewpager); 
		bitmapUtils = new BitmapUtils(getActivity());
		initBanner();
	}
	
	/**
	 * 初始化viewpager相关
	 */
	private void initBanner() {
		
		// Two entries of listimage are wrap-around copies, so with two real images there are 4 - 2
		// = 2 dots.
		int num = listimage.size() - 2;
		images = new ImageView[num];
		//循环图片  
		for (int i = 0; i < num; i++) {  
		    // 初始化每个圆点对象  
		    images[i] = new ImageView(getActivity());  
		    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(10,10); // 圆点大小  
		    layout.setMargins(10, 0, 0, 0); // 圆点margin  
		    images[i].setLayoutParams(layout);  
		    if (i == 0) {  
		        // 初始化第一屏时  
	            // 把第一个圆点设置成选中状态
		        images[i].setImageResource(R.drawable.home_banner_ico_2);  
		    } else {  
		        images[i].setImageResource(R.drawable.home_banner_ico_1);  
		    }
		    // 将每个圆点作为子节点插入 LinearLayout(组容器)  
		    viewGroup.addView(images[i]);  
		}
	    MyAdapter adapter = new MyAdapter();  
	    viewPager.setAdapter(adapter);
	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {  
	        @Override  
	        public void onPageSelected(int position) {  
	        	// Pages 0 and size-1 are copies, so dots change only for real pages; e.g. with
	        	// size 4, selecting page 2 dims dot oldPosition-1 and lights dot 1.
	        	currentPager = position;
	        	if(currentPager > 0 && currentPager < listimage.size()-1){
	        		images[oldPosition-1].setImageResource(R.drawable.home_banner_ico_1);  
	        		images[currentPager-1].setImageResource(R.drawable.home_banner_ico_2);
	        		oldPosition  = currentPager;
	        	}
	        }
	  
	        @Override  
	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  
	        }
	  
	        @Override  
	        public void onPageScrollStateChanged(int state) { 
	        	// Recorded so the auto-scroll handler can skip ticks while the user drags or the
	        	// pager settles.
	        	scrollState = state;
	        	//停止滑动时，首尾页跳转实现循环
	        	if(state == ViewPager.SCROLL_STATE_IDLE){
	        		// With size 4, settling on page 3 (the copy of the first image) jumps without
	        		// animation to page 1, and settling on page 0 (the copy of the last) jumps to
	        		// page 2, so swiping appears endless.
	        		if(currentPager == listimage.size()-1){
		        		viewPager.setCurrentItem(1,false);
		        	}else if(currentPager == 0){
		        		viewPager.setCurrentItem(listimage.size()-2,false);
		        	}
	        	}
	        }  
	    });
	    //默认显示第二张
	    viewPager.setCurrentItem(1, false);
	    // The task runs on the scheduler's own thread and only posts a message; the page change
	    // happens in handler, on the thread that created the fragment. The first tick comes after
	    // 4 seconds, then every 4.
	    scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 4, 4, TimeUnit.SECONDS);
		scheduIsStart =true;
	}
	
	/**
	 * MyAdapter  PagerAdapter是抽象类
	 */
	class MyAdapter extends PagerAdapter{  
		@SuppressLint("InflateParams")
	    @Override  
	    public Object instantiateItem(ViewGroup container, int position) {  
	        
	    	// Each page gets a fresh view, which is added to the container and returned as the
	    	// page key; isViewFromObject matches that key by identity.
	    	View view = getActivity().getLayoutInflater().inflate(R.layout.details_image_item, null);
	    	ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
	    	// position indexes listimage directly, so pages 0 and getCount()-1 show the
	    	// wrap-around copies.
	    	imageView.setImageResource(listimage.get(position));
	    	container.addView(view);
	    	imageView.setTag(position);
	    	return view;
	    }  
	  
	    @Override  
	    public int getCount() {  
	    	return listimage.size();   
	    }  
	  
	    @Override  
	    public boolean isViewFromObject(View view, Object object) {  
	        return view == object;  
	    }  
	    @Override  
	    public void destroyItem(ViewGroup container, int position, Object object) {  
	        try {
				container.removeView((View) object); 
			} catch (Exception e) {
			} 
	    }  
	}
	
	private void initListMap() {
		listimage = new ArrayList<Integer>();
		// Produces [last, real images..., first]; from the two entries of list this gives 4
		// elements.
		listimage.add(list[list.length-1]);
		for (int i = 0; i < list.length; i++) {
			listimage.add(list[i]);
		}
		listimage.add(list[0]);
	}

	private void initBaidMap() {
		locationText = (TextView) view.findViewById(R.id.location_text);
		
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;	
		
		mMapView = (MapView) view.findViewById(R.id.bmapview);
		mBaiduMap = mMapView.getMap();
		// 定位初始化
		mLocClient = new LocationClient(getActivity());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Fixes are requested in bd09ll coordinates every 5000 ms, with address fields filled in
		// so setAdrress has text to show.
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		// From here on, fixes arrive at myListener until onDestroy stops the client.
		mLocClient.start();
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	@Override
	public void onStop() {	
		if (scheduledExecutorService != null) {
			// Shutting down stops the auto-scroll while the fragment is not visible; a shut-down
			// executor cannot be restarted, so onResume builds a new one.
			scheduledExecutorService.shutdown();
		}
		super.onStop();
	}
	
	@Override
	public void onPause() {
		mMapView.onPause(); 
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// onStop 时已关闭 scheduledExecutorService，这里重新启动自动轮播
		if (scheduIsStart && scheduledExecutorService.isShutdown()) {
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 4, TimeUnit.SECONDS);
		}
		mMapView.onResume();
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Location updates stop before the map is destroyed, and mMapView is then nulled, so any
		// later call to MyLocationListenner returns early.
		mLocClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.car_owner_pic:
				intent = new Intent(getActivity(),LocationActivity.class);					
				startActivity(intent);
				break;
			case R.id.person_center:
				intent = new Intent(getActivity(),DriverPersonCenterActivity.class);
				startActivityForResult(intent, 200);
				break;
			case R.id.car_or_goods_public:
				intent = new Intent(getActivity(),CarOrGoodsResourcePublicActivity.class);					
				startActivity(intent);
				break;
			case R.id.detail:
				intent = new Intent(getActivity(),LocationActivity.class);					
				startActivity(intent);
				break;
		}
	}
	
	private  class ScrollTask implements Runnable {
	   @Override  
	   public void run() {  
	        // The lock on viewPager is held only while posting; the page change itself happens
	        // later, in handler.
	        synchronized (viewPager) {  
	               handler.obtainMessage().sendToTarget();  
	        }  
	   }
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {  
	   public void handleMessage(Message msg) {
		   // Advancing past the last real page lands on the copy of the first, and
		   // onPageScrollStateChanged then jumps back to page 1 once the pager is idle.
		   if(scrollState == ViewPager.SCROLL_STATE_IDLE){
			   viewPager.setCurrentItem(currentPager + 1);
		   }
	   }
	};	
	
	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			// Each fix replaces the location-layer data; the accuracy radius and the coordinates
			// are taken from the fix.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			// Only the first fix recentres the map, so later fixes do not pull the view back after
			// the user pans.
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
			LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
			// 构建Marker图标
			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_gcoding);
			// 构建MarkerOption，用于在地图上添加Marker
			OverlayOptions option = new MarkerOptions().position(point)
					.icon(bitmap);
			// Every overlay is removed before the marker is added, so the map holds a single
			// marker at the newest fix.
			mBaiduMap.clear();
			// 在地图上添加Marker，并显示
			mBaiduMap.addOverlay(option);
			setAdrress(location);
		}
		
		
		private void setAdrress(BDLocation location) {
			StringBuilder sb =new StringBuilder();
			// Joins whichever address parts are non-null, in the order province, city, district,
			// street, street number, with no separator; if all are null the label is set to an
			// empty string.
			if (location.getProvince() != null) {
				sb.append(location.getProvince());
			}
			if (location.getCity() != null) {
				sb.append(location.getCity());
			}
			if (location.getDistrict() != null) {
				sb.append(location.getDistrict());
			}
			if (location.getStreet() != null) {
				sb.append(location.getStreet());
			}
			if (location.getStreetNumber() != null) {
				sb.append(location.getStreetNumber());
			}
			
			if (sb != null) {
				
				locationText.setText(sb.toString());
			}
		}


		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

}
