/*
 * Tests the settings page of the main screen for a user signed in through AppDriver, answering
 * each row's confirmation dialog through its sure and cancel buttons. One group covers the dialog
 * rows: sign-out and cache clearing, where cancel must leave everything as it was. Another covers
 * the page rows. The update tests follow a version check through BaiduAppUpgradeService or
 * AppUpgradeService to the package installer, reading the file it is handed from external storage.
 * They also follow the notification and toasts that the services show along the way.
 */
package com.bradano.xunhangwang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bradano.application.UILApplication;
import com.bradano.service.AppUpgradeService;
import com.bradano.service.BaiduAppUpgradeService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends BackendTest {
	private UILApplication app;
	private Xunhangwang3 main;

	@Before
	public void setUp() throws Exception {
		// The signed-in user has token 101, which the feedback URL and the sign-out test rely on.
		app = AppDriver.signIn(backend, "13800000001");
		main = Robolectric.buildActivity(Xunhangwang3.class).setup().get();
		// Opens the settings page, so its rows can be found on the main activity.
		main.findViewById(R.id.set_relative).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a settings row and answers its question with 确定 (sure) or 取消. */
	private AlertDialog ask(int row, boolean sure) {
		main.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is a custom layout, so its buttons are found by id rather than as AlertDialog
		// buttons.
		dialog.findViewById(sure ? R.id.button_sure_mydialog : R.id.button_cancel_mydialog).performClick();
		idle();
		return dialog;
	}

	@Test
	public void signOutAsksThenClearsTheSignInAndOpensLogin() {
		JPushInterface.setAliasAndTags(app, "101", null, null);
		AlertDialog dialog = ask(R.id.relative_item7, false);
		assertFalse(dialog.isShowing());
		assertEquals("101", app.getToken());
		assertNull(shadowOf(main).getNextStartedActivity());

		dialog = ask(R.id.relative_item7, true);
		assertEquals("确定要退出登录吗?", ((TextView) dialog.findViewById(R.id.textView_mydialog)).getText().toString());
		// Concatenation gives the empty string only if all five values are empty; a null would add
		// the text null.
		assertEquals("", app.getToken() + app.getCellphone() + app.getPassword() + app.getUser_type() + app.getType());
		assertEquals("", JPushInterface.getAlias());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void clearCacheAsksThenDeletesTheCachedFiles() throws Exception {
		File cached = new File(main.getCacheDir(), "img/banner.png");
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		// Marks the file as one hour old (3600000 ms).
		cached.setLastModified(System.currentTimeMillis() - 3600000);
		ask(R.id.relative_item1, false);
		assertTrue(cached.exists());
		AlertDialog dialog = ask(R.id.relative_item1, true);
		assertEquals("是否要清除缓存?", ((TextView) dialog.findViewById(R.id.textView_mydialog)).getText().toString());
		assertFalse(cached.exists());
		assertEquals("缓存清理成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowsOpenTheirPages() {
		String at = "https://www.freight-portal.example/appapi.php/";
		int[] rows = { R.id.relative_item2, R.id.relative_item3, R.id.relative_item4, R.id.relative_item6 };
		// The feedback URL carries the signed-in user's id, 101.
		String[] urls = { at + "Article/help_center", at + "User/feedback/user_id/101", at + "Article/call_center",
				at + "Article/article_info/id/1" };
		String[] titles = { "帮助中心", "意见反馈", "客服电话", "关于我们" };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(CarOrGoodsResourcePublic2Activity.class.getName(), intent.getComponent().getClassName());
			assertEquals(urls[i], intent.getStringExtra("url"));
			assertEquals(titles[i], intent.getStringExtra("text"));
		}
		// The message-centre row opens its own activity, not the web page.
		main.findViewById(R.id.relative_item5).performClick();
		assertEquals(MessgeCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Waits for the package installer to be asked, and checks the file it gets is the server's app file. */
	private static void installerGetsTheAppFile(Application application) throws Exception {
		final Intent[] installer = new Intent[1];
		// The download runs in the background, so the installer intent is polled for.
		AppDriver.waitFor(() -> (installer[0] = shadowOf(application).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		File apk = new File(installer[0].getData().getPath());
		// The file must lie on external storage, which the tests mount through
		// AppDriver.mountStorage.
		assertTrue(apk.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		byte[] bytes = Files.readAllBytes(apk.toPath());
		assertEquals(40000, bytes.length);
		// Only the first 40 bytes are decoded; the file must begin with the name and version line.
		assertTrue(new String(bytes, 0, 40, "UTF-8").startsWith("xunhangwang 1.1\n"));
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Checks for updates and answers 确定 in the update question that comes; that question. */
	private AlertDialog confirmUpdate() throws Exception {
		// The latest dialog is recorded before the click, because the update question arrives
		// asynchronously and the wait ends only once a different dialog is the latest.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.relative_item6_1).performClick();
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.exit_confirm).performClick();
		return dialog;
	}

	@Test
	public void checkForUpdatesDownloadsTheNewerVersionThroughBaidu() throws Exception {
		AppDriver.mountStorage();
		AlertDialog dialog = confirmUpdate();
		assertEquals("有新的版本,建议在wifi环境下载", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
		Intent start = shadowOf(main).getNextStartedService();
		assertEquals(BaiduAppUpgradeService.class.getName(), start.getComponent().getClassName());
		// The service is started by hand from the captured intent, since Robolectric only records
		// started services.
		Robolectric.buildService(BaiduAppUpgradeService.class, start).create().startCommand(0, 1);
		assertEquals("已开始下载更新", ShadowToast.getTextOfLatestToast());
		installerGetsTheAppFile(RuntimeEnvironment.getApplication());
		// No notification is left once the download has finished.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

		// checked again, the file already downloaded goes to the installer as it is
		confirmUpdate();
		start = shadowOf(main).getNextStartedService();
		assertEquals("cpUpdateInstall", start.getStringExtra("method"));
		// The server is stopped, so the second install can only use the file already on disk.
		backend.stop();
		Robolectric.buildService(BaiduAppUpgradeService.class, start).create().startCommand(0, 2);
		installerGetsTheAppFile(RuntimeEnvironment.getApplication());
	}

	@Test
	public void checkForUpdatesSaysWhenTheVersionIsTheNewestOrNoCardIsIn() throws Exception {
		// no card: the newer version is asked about, but nothing is downloaded
		confirmUpdate();
		// Storage is not mounted in this test, so after confirming no service is started.
		assertEquals("请先插入SD卡，再更新", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedService());

		// With the server's version set to 1.0 the app counts as up to date.
		backend.table("version").get(0).put("version", "1.0");
		main.findViewById(R.id.relative_item6_1).performClick();
		// The card toast was the first one, so a count of two means the new answer has come.
		AppDriver.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("当前已是最新版本！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appUpgradeServiceDownloadsTheFileItIsGiven() throws Exception {
		AppDriver.mountStorage();
		String download = Backend.text(backend.table("version").get(0).get("download"));
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(application, AppUpgradeService.class).putExtra("download", download);
		Robolectric.buildService(AppUpgradeService.class, intent).create().startCommand(0, 1);
		assertEquals("已开始下载更新", ShadowToast.getTextOfLatestToast());
		assertEquals("下载中", shadowOf(notifications()).getNotification(0).tickerText);
		installerGetsTheAppFile(application);
		// The saved file is named after today's date, such as xunhangwang_2024_05_01.apk.
		String name = "xunhangwang_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".apk";
		assertTrue(new File(Environment.getExternalStorageDirectory(), name).isFile());
		AppDriver.waitFor(() -> shadowOf(notifications()).getAllNotifications().isEmpty());

		// a file the server does not have: the notification goes, nothing is installed
		intent.putExtra("download", download + ".old");
		Robolectric.buildService(AppUpgradeService.class, intent).create().startCommand(0, 2);
		assertEquals("下载中", shadowOf(notifications()).getNotification(0).tickerText);
		AppDriver.waitFor(() -> shadowOf(notifications()).getAllNotifications().isEmpty());
		// settle lets pending work finish before checking that no installer was started.
		AppDriver.settle();
		assertNull(shadowOf(application).getNextStartedActivity());
	}

	@Test
	public void updateServicesStartedAgainWithoutTheirIntentOrMethodDoNothing() {
		AppDriver.mountStorage();
		// A null intent is what the system passes when it restarts a sticky service.
		Robolectric.buildService(AppUpgradeService.class).create().get().onStartCommand(null, 0, 1);
		BaiduAppUpgradeService baidu = Robolectric.buildService(BaiduAppUpgradeService.class).create().get();
		baidu.onStartCommand(null, 0, 1);
		// An intent without the method extra must start nothing either.
		baidu.onStartCommand(new Intent(RuntimeEnvironment.getApplication(), BaiduAppUpgradeService.class), 0, 2);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}
}
