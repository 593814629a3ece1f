/*
 * Serves a settings and help screen: each clickable row goes through onClick to logout, cache
 * clearing, an update check, the message center, or an in-app web page. Updates take one of two
 * paths, chosen by isBaiduUpdate. One is a BDAutoUpdateSDK check whose callback opens
 * showBaiduUpdateDialog and starts BaiduAppUpgradeService. The other is an HTTP version request
 * whose JSON is compared with the installed version name before showUpdateDialog starts
 * AppUpgradeService. Logging out posts MSG_SET_ALIAS with an empty alias to mHandler, which calls
 * JPush and retries through mAliasCallback after a timeout.
 */
package com.bradano.fragment;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.google.gson.JsonParser;
import com.bradano.application.UILApplication;
import com.bradano.common.SystemHelper;
import com.bradano.service.AppUpgradeService;
import com.bradano.service.BaiduAppUpgradeService;
import com.bradano.utils.ExampleUtil;
import com.bradano.widget.LoadingDialog;
import com.bradano.xunhangwang.CarOrGoodsResourcePublic2Activity;
import com.bradano.xunhangwang.LoginActivity;
import com.bradano.xunhangwang.MessgeCenterActivity;
import com.bradano.xunhangwang.R;
import com.bradano.xunhangwang.Xunhangwang3;

import java.io.File;
import java.util.Set;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class Set_and_help_fragment extends Fragment implements View.OnClickListener {

	private View view;
	LoadingDialog loading_dialog = null;
	String TAG = "Set_and_help_fragment";
	/**
	 * Message code handled by mHandler; both logout and the timeout retry in mAliasCallback post
	 * it, with the alias carried in msg.obj.
	 */
	private static final int MSG_SET_ALIAS = 1001;
	/**
	 * Only read in onClick, and nothing in this class reassigns it, so the SDK path runs unless
	 * the field is changed from outside.
	 */
	boolean isBaiduUpdate = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls and reused. The listeners are set
		// again each time, which replaces rather than stacks them.
		if (view == null) {
			view = inflater.inflate(R.layout.set_and_help, container, false);
		}
		view.findViewById(R.id.relative_item7).setOnClickListener(this);
		view.findViewById(R.id.relative_item6_1).setOnClickListener(this);
		view.findViewById(R.id.relative_item5).setOnClickListener(this);

		view.findViewById(R.id.relative_item1).setOnClickListener(this);
		view.findViewById(R.id.relative_item2).setOnClickListener(this);
		view.findViewById(R.id.relative_item3).setOnClickListener(this);

		view.findViewById(R.id.relative_item4).setOnClickListener(this);
		view.findViewById(R.id.relative_item6).setOnClickListener(this);
		// onClick and the JPush callbacks read application, so none of them may run before
		// onCreateView has set it.
		application = (UILApplication) getActivity().getApplicationContext();

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relative_item7: {// 退出登录
			loginout();
		}
			break;

		case R.id.relative_item6_1:// 检查更新
		{
			// The loading dialog opens before the asynchronous SDK check and is closed by
			// MyCPCheckUpdateCallback. On the HTTP path it opens in AjaxCallBack.onStart instead.
			if(isBaiduUpdate){
				onDialogStart();
				BDAutoUpdateSDK.cpUpdateCheck(getActivity(), new MyCPCheckUpdateCallback());
			}else{
				update();
			}
		}
			break;

		case R.id.relative_item5:// 消息中心
		{
			Intent intent = new Intent(getActivity(), MessgeCenterActivity.class);
			startActivityForResult(intent, 200);
		}
			break;
		case R.id.relative_item1:// 清理缓存
			clear_img();
			break;
		case R.id.relative_item2: // 帮助中心
		{
			Intent intent = new Intent(getActivity(),
					CarOrGoodsResourcePublic2Activity.class);
			intent.putExtra("url",
					"https://www.freight-portal.example/appapi.php/Article/help_center");
			intent.putExtra("text", "帮助中心");
			startActivity(intent);
		}
			break;
		case R.id.relative_item3: // 意见反馈
		{
			Intent intent = new Intent(getActivity(),
					CarOrGoodsResourcePublic2Activity.class);
			// The token is appended as the last path segment. After logout it is an empty string,
			// so the URL ends at the trailing separator.
			intent.putExtra("url",
					"https://www.freight-portal.example/appapi.php/User/feedback/user_id/"
							+ application.getToken());
			intent.putExtra("text", "意见反馈");
			startActivity(intent);
		}
			break;
		case R.id.relative_item4:
		{// 客服电话
			Intent intent = new Intent(getActivity(),
					CarOrGoodsResourcePublic2Activity.class);
			intent.putExtra("url",
					"https://www.freight-portal.example/appapi.php/Article/call_center");
			intent.putExtra("text", "客服电话");
			startActivity(intent);
		}
			break;
		case R.id.relative_item6: // 关于我们
		{
			Intent intent = new Intent(getActivity(),
					CarOrGoodsResourcePublic2Activity.class);
			intent.putExtra("url",
					"https://www.freight-portal.example/appapi.php/Article/article_info/id/1");
			intent.putExtra("text", "关于我们");
			startActivity(intent);

		}
			break;

		default:
			break;
		}
	}

	private UILApplication application;

	/**
	 * show() comes first so that the dialog's window exists before its content is replaced by the
	 * custom layout; clear_img and both update dialogs follow the same order.
	 */
	private void loginout() {
		final AlertDialog myDialog = new AlertDialog.Builder(getActivity())
				.create();
		myDialog.show();
		myDialog.getWindow().setContentView(R.layout.loginout_dialog);
		myDialog.getWindow()
				.findViewById(R.id.button_sure_mydialog)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sending an empty alias through the handler asks JPush to clear the
						// device alias, so pushes addressed to the logged-out user's alias stop
						// arriving.
						mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS,""));
						myDialog.dismiss();
						// The stored credentials are blanked before LoginActivity starts, and the
						// host activity finishes so back navigation cannot return to the logged-in
						// screens.
						application.setCellphone("");
						application.setPassword("");
						application.setToken("");
						application.setUser_type("");
						application.setType("");
						Intent intent = new Intent(getActivity(),
								LoginActivity.class);
						startActivity(intent);
						getActivity().finish();

					}
				});
		myDialog.getWindow()
				.findViewById(R.id.button_cancel_mydialog)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
					}
				});
	}

	private void clear_img() {

		final AlertDialog myDialog = new AlertDialog.Builder(getActivity())
				.create();
		myDialog.show();
		// Reuses the logout dialog layout and only swaps its message text, so the confirm and
		// cancel button ids are shared with loginout.
		myDialog.getWindow().setContentView(R.layout.loginout_dialog);
		TextView textView = (TextView) myDialog.getWindow().findViewById(
				R.id.textView_mydialog);
		textView.setText("是否要清除缓存?");
		myDialog.getWindow()
				.findViewById(R.id.button_sure_mydialog)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The cutoff is the moment of the tap, so every cached file last modified
						// before it is eligible, which in practice empties the cache directory.
						clearCacheFolder(getActivity().getCacheDir(),
								System.currentTimeMillis());
						myDialog.dismiss();
						Toast.makeText(getActivity(), "缓存清理成功", Toast.LENGTH_SHORT).show();

					}
				});
		myDialog.getWindow()
				.findViewById(R.id.button_cancel_mydialog)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
					}
				});
	}

	private void update() {
		FinalHttp finalHttp = new FinalHttp();
		finalHttp.get(
				"https://www.freight-portal.example/appapi.php/Common/Version",
				new AjaxCallBack<Object>() {
					@Override
					public void onStart() {
						onDialogStart();
						super.onStart();
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						onDialogEnd();
						// An empty body skips every branch with no toast; the loading dialog has
						// already been dismissed on the line above.
						if (!t.toString().equals("")) {
							try {

								// The body is parsed once for each field. Non-JSON text or a
								// missing field throws, is caught below, and leaves the user with
								// no dialog and no message.
								String version = new JsonParser()
										.parse(t.toString())
										.getAsJsonObject().get("version")
										.getAsString();
								String download = new JsonParser().parse(
										t.toString()).getAsJsonObject()
										.get("download").getAsString();
								// This is an exact string comparison, so a server "1.2" against an
								// installed "1.2.0" counts as different and offers an update; any
								// difference, newer or older, opens the dialog.
								if (version.toString().equals(
										SystemHelper.getAppVersionName(getActivity())
												+ "")) {
									Toast.makeText(getActivity(), "当前已是最新版本！",
											Toast.LENGTH_SHORT).show();
								} else {
									showUpdateDialog(version, download);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						onDialogEnd();
						Toast.makeText(getActivity(), "获取更新失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void showUpdateDialog(String version_name, final String download) {
		final AlertDialog dlg = new android.app.AlertDialog.Builder(
				getActivity()).create();
		dlg.show();
		final Window window = dlg.getWindow();

		window.setContentView(R.layout.board_down);
		TextView v = (TextView) window.findViewById(R.id.version);
		v.setText("有新的版本,建议在wifi环境下载");
		TextView ok = (TextView) window.findViewById(R.id.exit_confirm);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.cancel();
				// The download service starts only when external storage reports MEDIA_MOUNTED;
				// otherwise a toast asks for an SD card.
				if (sdCardExist()) {
					Intent intent = new Intent(getActivity(),
							AppUpgradeService.class);
					intent.putExtra("download", download);
					getActivity().startService(intent);

				} else {
					Toast.makeText(getActivity(), "请先插入SD卡，再更新", Toast.LENGTH_SHORT).show();
				}
			}
		});
		TextView cancel = (TextView) window.findViewById(R.id.exit_cancle);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.cancel();
			}
		});
	}

	private void showBaiduUpdateDialog(final String method, AppUpdateInfo info,AppUpdateInfoForInstall infoForInstall) {

		final AlertDialog dlg = new android.app.AlertDialog.Builder(
				getActivity()).create();
		dlg.show();
		final Window window = dlg.getWindow();
		// The SDK-supplied download URL is overwritten with a fixed address. The check result is
		// then kept in static fields so it stays reachable beyond this fragment instance, because
		// the intent carries only the method name.
		info.setAppUrl("https://www.freight-portal.example/Uploads/download/app.apk");
		updateInfo = info;
		Set_and_help_fragment.infoForInstall = infoForInstall;
		System.out.println("--"+info.getAppUrl()+"|"+info.toString());
		window.setContentView(R.layout.board_down);
		TextView v = (TextView) window.findViewById(R.id.version);
		v.setText("有新的版本,建议在wifi环境下载");
		TextView ok = (TextView) window.findViewById(R.id.exit_confirm);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.cancel();
				if (sdCardExist()) {
					Intent intent = new Intent(getActivity(),
							BaiduAppUpgradeService.class);
					// method is "cpUpdateInstall" or "cpUpdateDownload", as chosen by
					// MyCPCheckUpdateCallback.
					intent.putExtra("method", method);
					getActivity().startService(intent);
				} else {
					Toast.makeText(getActivity(), "请先插入SD卡，再更新", Toast.LENGTH_SHORT).show();
				}
			}
		});
		TextView cancel = (TextView) window.findViewById(R.id.exit_cancle);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.cancel();
			}
		});
	}

	private class MyCPCheckUpdateCallback implements CPCheckUpdateCallback{
		
		@Override
		public void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall) {
			System.out.println("----MyCPCheckUpdateCallback");
			// A non-empty install path means a downloaded APK is ready to install. Otherwise a
			// non-null info means an update to download, and null for both means the app is
			// current. onDialogEnd runs after the whole chain, so the loading dialog closes in
			// every branch.
			if (infoForInstall!=null && !TextUtils.isEmpty(infoForInstall.getInstallPath())) {
				showBaiduUpdateDialog("cpUpdateInstall",info,infoForInstall);
            }else if (info!=null) {
            	showBaiduUpdateDialog("cpUpdateDownload",info,infoForInstall);
			}else {
				Toast.makeText(getActivity(), "当前已是最新版本！", Toast.LENGTH_SHORT).show();
			}
			onDialogEnd();
		}
		
	}

	/**
	 * Drives the download progress notification: onStart builds it, onPercent refreshes it, and
	 * onStop cancels notification id 0. onPercent uses views and updateNotification created in
	 * createNotification, so onStart must fire first or those fields are still null.
	 */
	private class UpdateDownloadCallback implements CPUpdateDownloadCallback {

		@Override
		public void onDownloadComplete(String apkPath) {
			// The finished APK path goes straight to the SDK installer, using the application
			// context so the call does not depend on this fragment's activity.
			BDAutoUpdateSDK.cpUpdateInstall(getActivity().getApplicationContext(), apkPath);
		}

		@Override
		public void onStart() {
			System.out.println("----UpdateDownloadCallback onStart");
			createNotification();
		}

		@Override
		public void onPercent(int percent, long rcvLen, long fileSize) {
			// For percent 42 the label reads "42%" and the determinate bar shows 42 of a maximum
			// of 100; the notification is then reposted under the same id 0.
			views.setTextViewText(R.id.update_percent, percent+"%");
			views.setProgressBar(R.id.update_progressbar, 100, percent, false);
			updateNotification.contentView = views;
			updateNotificationManager.notify(0, updateNotification);
			System.out.println("----UpdateDownloadCallback onPercent："+percent);
		}

		@Override
		public void onFail(Throwable error, String content) {
			System.out.println("----UpdateDownloadCallback onFail");
		}

		@Override
		public void onStop() {
			updateNotificationManager.cancel(0);
			System.out.println("----UpdateDownloadCallback onStop");
		}
		
		
	}

	public boolean sdCardExist() {
		return android.os.Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public void onDialogStart() {
		loading_dialog = new LoadingDialog(getActivity());
		loading_dialog.setText("加载...");
		loading_dialog.show();
	}

	/**
	 * The null check lets this run even when onDialogStart was never called, for example after an
	 * HTTP failure before onStart.
	 */
	public void onDialogEnd() {
		if (loading_dialog != null) {
			loading_dialog.dismiss();
		}
	}

	/**
	 * Depth-first delete that returns how many files and directories were removed. Each child
	 * directory is emptied before its own delete is tried, because File.delete fails on a
	 * non-empty directory. For a cache holding a/b.txt and c.txt, all older than the cutoff,
	 * b.txt, then a, then c.txt are deleted, giving 3.
	 */
	private int clearCacheFolder(File dir, long cutoffTime) {
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				// If listFiles returns null, the loop throws. The catch prints the trace and the
				// method returns the count reached so far.
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, cutoffTime);
					}
					if (child.lastModified() < cutoffTime) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}

	/**
	 * Static, so the latest SDK check result outlives this fragment instance and is shared by
	 * every instance.
	 */
	public static AppUpdateInfo updateInfo = null;
	public static AppUpdateInfoForInstall infoForInstall = null;
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private RemoteViews views;
	private int percent = 0;

	/**
	 * Stores the manager, the notification and the RemoteViews in fields that onPercent and onStop
	 * later use. Every update reuses id 0, so progress replaces the same notification instead of
	 * stacking new ones.
	 */
	public void createNotification() {
		updateNotificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		Toast.makeText(getActivity(), "已开始下载更新", Toast.LENGTH_SHORT).show();
		updateIntent = new Intent(getActivity(), Xunhangwang3.class);
		PendingIntent.getActivity(getActivity(),
				0, updateIntent, 0);
		updateNotification.icon = R.drawable.ic_lanch1;
		updateNotification.tickerText = "下载中";
		PendingIntent nullIntent = PendingIntent.getActivity(getActivity(), 0,
				new Intent(), 0);
		// The content intent wraps an empty Intent, so tapping the progress notification opens no
		// particular screen.
		updateNotification.contentIntent = nullIntent;
		views = new RemoteViews(getActivity().getPackageName(),
				R.layout.update);
		updateNotification.contentView = views;
		updateNotificationManager.notify(0, updateNotification);
	}
	/**
	 * Code 0 is success. Code 6002 is a timeout, and the same alias is re-posted to mHandler only
	 * while the network is connected. Any other code is only logged as an error.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs ;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				if (ExampleUtil.isConnected(application)) {
					// 1000 * 60 is a delay of 60000 ms, matching the 60 s retry in the log text.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
				} else {
					Log.i(TAG, "No network");
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
				break;
			}
		}

	};
	/**
	 * A Handler built with no arguments binds to the Looper of the constructing thread, so both
	 * immediate and delayed alias requests reach JPush from that thread. msg.obj must be a String
	 * because of the cast below.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				Log.d(TAG, "Set alias in handler.");
				JPushInterface.setAliasAndTags(application, (String) msg.obj, null,
						mAliasCallback);
				break;
			default:
				Log.i(TAG, "Unhandled msg - " + msg.what);
			}
		}
	};

}
