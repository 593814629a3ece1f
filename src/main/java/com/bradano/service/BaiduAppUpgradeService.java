/*
 * Runs one step of the Baidu auto-update flow, chosen by the intent's "method" extra.
 * "cpUpdateInstall" installs from the path in Set_and_help_fragment.infoForInstall, and
 * "cpUpdateDownload" downloads using Set_and_help_fragment.updateInfo. This service only reads
 * those two static fields. During a download, UpdateDownloadCallback creates the progress
 * notification when the download starts and redraws it on each percent update. On completion it
 * installs the APK, and on completion, failure or user stop it cancels notification 0 and stops
 * the service.
 */
package com.bradano.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.bradano.fragment.Set_and_help_fragment;
import com.bradano.xunhangwang.R;
import com.bradano.xunhangwang.Xunhangwang3;

import java.io.File;

public class BaiduAppUpgradeService extends Service {
	
	/**
	 * Last requested step name, taken from the "method" extra.
	 */
	private String method;
	
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private RemoteViews views;
	private int precent = 0;
	String download = null;

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("---onStartCommand");
		
		int s;
		
		// A null intent, possible on a system restart, skips both steps.
		if (sdCardExist() && intent != null) {
			method=intent.getStringExtra("method");
			// Calling equals on the literal tolerates a missing extra. An unknown or absent method
			// does nothing, and the service stays started.
			if ("cpUpdateInstall".equals(method)) {
				BDAutoUpdateSDK.cpUpdateInstall(
			            getApplicationContext(),
			            Set_and_help_fragment.infoForInstall.getInstallPath());
			}
			if ("cpUpdateDownload".equals(method)) {
				BDAutoUpdateSDK.cpUpdateDownload(this,
			            Set_and_help_fragment.updateInfo,
			            new UpdateDownloadCallback());
			}
			
			s=super.onStartCommand(intent, flags, startId);
		} else {		
			s=super.onStartCommand(intent, flags, startId);
		}
		
		return s;
	}
	
	/**
	 * Callback methods rely on onStart having run, because it is what assigns views and
	 * updateNotificationManager.
	 */
	private class UpdateDownloadCallback implements CPUpdateDownloadCallback{
		
        /**
         * onStart 开始下载回调
         */
        @Override
        public void onStart() {
        	System.out.println("----UpdateDownloadCallback onStart");
        	createNotification();
        }

        /**
         * onPercent 更新下载进度回调
         */
        @Override
        public void onPercent(int percent, long rcvLen, long fileSize) {
        	// The SDK supplies the percent, and it is drawn against a fixed maximum of 100.
        	views.setTextViewText(R.id.update_percent, percent+"%");
        	views.setProgressBar(R.id.update_progressbar, 100, percent, false);
        	updateNotification.contentView = views;
        	updateNotificationManager.notify(0, updateNotification);
        	System.out.println("----UpdateDownloadCallback onPercent："+percent);
        }

        /**
         * onFail 下载失败回调
         *
         * @param error : 错误信息
         */
        @Override
        public void onFail(Throwable error, String content) {
        	System.out.println("----UpdateDownloadCallback onFail");
        	// Cancels the notification before stopping, so no stale progress remains after
        	// failure.
        	updateNotificationManager.cancel(0);
            stopSelf();
        }
        
        /*
		 * onStop 用户主动取消下载回调
		 */
        @Override
        public void onStop() {
        	updateNotificationManager.cancel(0);
            stopSelf();
        	System.out.println("----UpdateDownloadCallback onStop");
        }
        
        /*
		 * onDownloadComplete 下载完成回调
		 *
		 * @param apkPath apk文件下载完成后的全路径文件名
		 */
        @Override
        public void onDownloadComplete(String apkPath) {
        	// Hands the finished APK path to the SDK installer, then clears the notification and
        	// ends the service.
        	BDAutoUpdateSDK.cpUpdateInstall(
        			BaiduAppUpgradeService.this.getApplicationContext(), apkPath);
        	updateNotificationManager.cancel(0);
        	stopSelf();
        }
	}
	
	/**
	 * Builds and posts notification 0 with the update layout. Unlike the download variant, it
	 * starts no transfer itself.
	 */
	public void createNotification() {
		// 拿到NotificationManager的实例
		updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		
		Toast.makeText(this, "已开始下载更新", Toast.LENGTH_SHORT).show();
		// 设置intent
		updateIntent = new Intent(this, Xunhangwang3.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		// 设置图标
		updateNotification.icon = R.drawable.ic_lanch1;
		// 设置状态栏文字
		updateNotification.tickerText = "下载中";
		
		updateNotification.contentIntent = contentIntent;
		// 创建我们Notification的视图
		views = new RemoteViews(getPackageName(),R.layout.update);
		updateNotification.contentView = views;
		// 把Notification传递给NotificationManager
		updateNotificationManager.notify(0, updateNotification);
	}

	/**
	 * Returns the path of fileName under the external storage root. It deletes an existing file
	 * there, and otherwise creates the parent directories.
	 */
	public String getSDPathRoot(String fileName) {
		File file = new File(Environment.getExternalStorageDirectory()
				.getPath()
				+ File.separator
				+ fileName);
		if (file.exists()) {
			file.delete();
		} else {
			file.getParentFile().mkdirs();
		}
		return Environment.getExternalStorageDirectory().getPath()
				+ File.separator + fileName;
	}

	/**
	 * True only when external storage is mounted read-write.
	 */
	public boolean sdCardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
