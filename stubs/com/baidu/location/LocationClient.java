// Stand-in for the Baidu location SDK: locates the device with android.location (the last known position of
// its providers, and Geocoder for the address) off the main thread, and hands the listeners a BDLocation on
// the main thread, once for each start() and, where the option's scan span is 1000 ms or more, again once
// every span until stop(); a later start() begins the spans anew. When the device knows no position, the
// listeners get nothing for that time.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private int starts;
	private final Handler main = new Handler(Looper.getMainLooper());
	private static Geocoder geocoder;
	private static Context geocoderContext;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The device's geocoder, one for the app (a test sets its answer through ShadowGeocoder.setFromLocation). */
	public static synchronized Geocoder geocoder(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (geocoder == null || geocoderContext != app) {
			geocoder = new Geocoder(app);
			geocoderContext = app;
		}
		return geocoder;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		final int start = ++starts;
		final int span = option.scanSpan;
		locateOnce();
		if (span >= 1000) {
			main.postDelayed(new Runnable() {
				public void run() {
					if (started && start == starts) {
						locateOnce();
						main.postDelayed(this, span);
					}
				}
			}, span);
		}
	}

	private void locateOnce() {
		final boolean useGps = option.openGps;
		final boolean needAddress = option.isNeedAddress;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				final BDLocation found = locate(useGps, needAddress);
				if (found == null) {
					return;
				}
				main.post(new Runnable() {
					public void run() {
						if (!started) {
							return;
						}
						for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
							listener.onReceiveLocation(found);
						}
					}
				});
			}
		}, "LocationClient");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		started = false;
	}

	private BDLocation locate(boolean useGps, boolean needAddress) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		List<String> providers = new ArrayList<String>();
		if (useGps) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		providers.add(LocationManager.NETWORK_PROVIDER);
		providers.add(LocationManager.PASSIVE_PROVIDER);
		Location location = null;
		for (String provider : providers) {
			try {
				location = manager.getLastKnownLocation(provider);
			} catch (SecurityException | IllegalArgumentException e) {
				Log.w("LocationClient", "no position from " + provider + ": " + e);
			}
			if (location != null) {
				break;
			}
		}
		if (location == null) {
			return null;
		}
		Address address = null;
		if (needAddress && Geocoder.isPresent()) {
			try {
				List<Address> addresses = geocoder(context).getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					address = addresses.get(0);
				}
			} catch (IOException | IllegalArgumentException e) {
				Log.w("LocationClient", "no address: " + e);
			}
		}
		return new BDLocation(location, address);
	}
}
