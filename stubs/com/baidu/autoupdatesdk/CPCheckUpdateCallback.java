// Stand-in for the Baidu auto-update SDK: the answer of BDAutoUpdateSDK.cpUpdateCheck.
package com.baidu.autoupdatesdk;

public interface CPCheckUpdateCallback {

	/**
	 * info is null when the installed version is the newest (or the check failed); infoForInstall is
	 * non-null when the new version's package was already downloaded.
	 */
	void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall);
}
