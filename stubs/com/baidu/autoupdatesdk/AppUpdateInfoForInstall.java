// Stand-in for the Baidu auto-update SDK: a newer version's package already downloaded, ready to install.
package com.baidu.autoupdatesdk;

public class AppUpdateInfoForInstall {

	private final String installPath;

	AppUpdateInfoForInstall(String installPath) {
		this.installPath = installPath;
	}

	public String getInstallPath() {
		return installPath;
	}
}
