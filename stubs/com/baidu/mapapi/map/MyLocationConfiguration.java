// Stand-in for the Baidu map SDK: the my-location layer's configuration; the code names only its mode.
package com.baidu.mapapi.map;

public final class MyLocationConfiguration {

	private MyLocationConfiguration() {
	}

	public enum LocationMode {
		NORMAL
	}
}
