// Stand-in for the Baidu auto-update SDK: the progress of BDAutoUpdateSDK.cpUpdateDownload.
package com.baidu.autoupdatesdk;

public interface CPUpdateDownloadCallback {

	void onStart();

	void onPercent(int percent, long rcvLen, long fileSize);

	void onDownloadComplete(String apkPath);

	void onFail(Throwable error, String content);

	/** The download was cancelled (nothing in this stand-in cancels one). */
	void onStop();
}
