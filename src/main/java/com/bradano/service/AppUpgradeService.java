/*
 * Downloads an APK from the URL in the start intent's "download" extra to external storage, shows
 * progress in a custom notification, and opens the package installer when the download finishes.
 * onStartCommand reads the URL and calls createNotification, which starts download(). The
 * FinalHttp callbacks write the shared precent field and post messages to handler, which redraws
 * notification 0 (what 2) or cancels it (what 3). On success the file goes to the installer and
 * the service stops itself. Nothing happens unless external storage is mounted and the intent is
 * non-null.
 */
package com.bradano.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bradano.xunhangwang.R;
import com.bradano.xunhangwang.Xunhangwang3;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class AppUpgradeService extends Service {
	
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private RemoteViews views;

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("---onStartCommand");
		
		int s;
		
		// The intent can be null when the system restarts the service.
		if (sdCardExist() && intent != null) {
			download = intent.getStringExtra("download");
			createNotification();
			s=super.onStartCommand(intent, flags, startId);
		} else {		
			s=super.onStartCommand(intent, flags, startId);
		}
		
		return s;
	}
	
	/**
	 * Latest download percentage, 0 to 100. onLoading writes it and handler reads it.
	 */
	private int precent = 0;
	String download = null;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Message 2 redraws progress from precent, and message 3 removes the notification.
			switch (msg.what) {
			case 2:
				// 设置进度
				views.setTextViewText(R.id.update_percent, precent+"%");
				views.setProgressBar(R.id.update_progressbar, 100, precent, false);
				updateNotification.contentView = views;
				updateNotificationManager.notify(0, updateNotification);
				
				// At 100 the notification just posted is cancelled again.
				if (precent == 100) {
					updateNotificationManager.cancel(0);
				}
				break;
		
			case 3:
				updateNotificationManager.cancel(0);
				break;
			}

		};
	};
	
	@SuppressLint("SimpleDateFormat")
	private void download() {
		FinalHttp finalHttp = new FinalHttp();
		finalHttp.configTimeout(10000);
		// The name carries only the day, so a second download on the same day reuses the path, and
		// getSDPathRoot deletes the older file first.
		String down_name = getSDPathRoot("xunhangwang_"+new SimpleDateFormat("yyyy_MM_dd").format(new Date(System.currentTimeMillis()))+".apk");
		finalHttp.download(download, null, down_name, true,
				new AjaxCallBack<File>() {

					@Override
					public void onStart() {
						System.out.println("---onStart");
						super.onStart();
					}

					@Override
					public void onSuccess(File t) {
						System.out.println("---onSuccess");
						super.onSuccess(t);
						// Installs first, then resets progress, clears the notification and ends
						// the service.
						instanll(t);
						precent = 0;
						updateNotificationManager.cancel(0);
						stopSelf();
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						System.out.println("---onFailure");
						super.onFailure(t, errorNo, strMsg);
						// On failure only the notification is cancelled, and the service keeps
						// running.
						handler.sendEmptyMessage(3);
					}

					@Override
					public void onLoading(long count, long current) {
						System.out.println("---onloading");
						super.onLoading(count, current);
						// Worked example: current 512 of count 2048 gives 25.0, formatted as "25"
						// and parsed to 25. count must be positive, since 0 yields non-numeric
						// text and parseInt throws.
						precent = Integer.parseInt(String.format("%.0f", (double) current / count*100));

						handler.sendEmptyMessage(2);
						// At 100 both messages are queued in order, so 100% is drawn and then
						// cancelled.
						if (precent == 100) {
							handler.sendEmptyMessage(3) ;
						}
					}
				});
	}
	
	public void createNotification() {
		// 拿到NotificationManager的实例
		updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		
		Toast.makeText(this, "已开始下载更新", Toast.LENGTH_SHORT).show();
		// 设置intent
		updateIntent = new Intent(this, Xunhangwang3.class);
		// Tapping the notification opens Xunhangwang3.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		// 设置图标
		updateNotification.icon = R.drawable.ic_lanch1;
		// 设置状态栏文字
		updateNotification.tickerText = "下载中";
		
		updateNotification.contentIntent = contentIntent;
		//设置下载内容
		download();
		// 创建我们Notification的视图
		views = new RemoteViews(getPackageName(),R.layout.update);
		updateNotification.contentView = views;
		// 把Notification传递给NotificationManager
		updateNotificationManager.notify(0, updateNotification);
	}

	/**
	 * Opens the downloaded file with the package-archive MIME type. FLAG_ACTIVITY_NEW_TASK is
	 * required to start an activity from a Service context.
	 */
	private void instanll(final File appFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(appFile),
				"application/vnd.android.package-archive");

		startActivity(intent);
	}

	/**
	 * Builds a path under external storage root. It deletes any existing file there so the
	 * download starts fresh, and otherwise creates the parent directories.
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
	 * True only for MEDIA_MOUNTED, so read-only or absent storage counts as unavailable.
	 */
	public boolean sdCardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
