// Stand-in for the Baidu auto-update SDK: a newer version of the app, and where to download it.
package com.baidu.autoupdatesdk;

public class AppUpdateInfo {

	private final String appVersionName;
	private String appUrl;

	AppUpdateInfo(String appVersionName, String appUrl) {
		this.appVersionName = appVersionName;
		this.appUrl = appUrl;
	}

	public String getAppVersionName() {
		return appVersionName;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	@Override
	public String toString() {
		return "AppUpdateInfo{version=" + appVersionName + ", url=" + appUrl + "}";
	}
}
