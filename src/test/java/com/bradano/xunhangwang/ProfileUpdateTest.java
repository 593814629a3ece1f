/*
 * Robolectric tests for the four profile edit forms, the head picture upload screen and the
 * password screen. open signs in, builds a form and waits until one field shows the server's
 * value. pick walks the picture popup and answers the camera or gallery request, then the crop
 * request, by writing a one-colour PNG where the intent asks. chooseBank and chooseSex drive the
 * dialogs, and send clicks confirm and waits for the form to finish. Saved values are then checked
 * in the backend rows and by opening the form again.
 */
package com.bradano.xunhangwang;

import static com.bradano.xunhangwang.OtherScreensTest.text;
import static com.bradano.xunhangwang.PersonCenterTest.colour;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.bradano.application.UILApplication;
import com.bradano.entity.Bank;
import com.bradano.utils.CustomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The four profile forms, the head picture and the password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileUpdateTest extends BackendTest {
	/**
	 * Two colours unlike the seeded pictures, so a shown or stored picture can be traced to the
	 * pick that made it.
	 */
	private static final int GREEN = 0xFF22AA44, ORANGE = 0xFFEE8811;

	@Before
	public void setUp() throws Exception {
		// Storage is mounted so the forms can write picture files. UploadPicturesTest.MediaScanner
		// is registered under MediaStore.AUTHORITY, so MediaStore URIs used by the forms reach it.
		AppDriver.mountStorage();
		Robolectric.setupContentProvider(UploadPicturesTest.MediaScanner.class, MediaStore.AUTHORITY);
	}

	private <T extends Activity> T open(Class<T> screen, String cellphone, int field, String loaded) throws Exception {
		AppDriver.signIn(backend, cellphone);
		T form = Robolectric.buildActivity(screen).setup().get();
		// Waiting for one field to show the loaded value means the form's server load has finished
		// before the test edits it.
		AppDriver.waitFor(() -> text(form, field).equals(loaded));
		return form;
	}

	/** Writes a small picture of the colour where the camera or the crop intent asks for it. */
	private static File answer(Intent intent, int colour) throws Exception {
		// The path comes from the intent's EXTRA_OUTPUT uri, so the intent must carry one; the
		// file there is overwritten.
		File file = new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A 16 × 16 bitmap filled with the colour and saved as PNG keeps that exact colour, so
		// colour() can match it after decoding.
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Takes a picture through the button's popup, from the camera or the gallery, and crops it. */
	private static File pick(Activity form, int button, boolean camera, int colour) throws Exception {
		form.findViewById(button).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(camera ? R.id.item_popupwindows_camera : R.id.item_popupwindows_Photo).performClick();
		ShadowActivity shadow = shadowOf(form);
		// getNextStartedActivityForResult removes the request it returns, so the crop request read
		// later is the next one.
		Intent asked = shadow.getNextStartedActivityForResult().intent;
		Intent picked = null;
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
			answer(asked, colour);
		} else {
			assertEquals(Intent.ACTION_PICK, asked.getAction());
			// The gallery answer is a content uri for item 7 under the external images uri.
			picked = new Intent().setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("7").build());
		}
		// An OK result for the camera or gallery request must make the form start a crop request
		// at once.
		shadow.receiveResult(asked, Activity.RESULT_OK, picked);
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop works on the camera's output uri, or on the picked uri when the picture came
		// from the gallery.
		assertEquals(camera ? asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : picked.getData(), crop.getData());
		File cropped = answer(crop, colour);
		// The cropped file is written before the OK result is sent, so the form finds the picture
		// when it handles the crop.
		shadow.receiveResult(crop, Activity.RESULT_OK, null);
		return cropped;
	}

	/** Chooses the bank in the list that the bank row opens. */
	private static void chooseBank(Activity form, String name) throws Exception {
		form.findViewById(R.id.relative_item6).performClick();
		// The bank list comes from a load, so the test waits until the latest dialog is the
		// CustomDialog.
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.dialoglist);
		// The item whose getAttr_name equals the name is clicked. If none matches, nothing is
		// clicked and the assertions below fail.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Bank) list.getAdapter().getItem(i)).getAttr_name().equals(name)) {
				list.performItemClick(null, i, i);
			}
		}
		assertFalse(dialog.isShowing());
		assertEquals(name, text(form, R.id.bank_text));
	}

	private static void chooseSex(Activity form, int which) {
		form.findViewById(R.id.relative_item2).performClick();
		// clickOnItem selects an entry (1 gives 女 and 0 gives 男 in the tests), the positive button
		// confirms it, and idling runs the work that the click posts.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity form, int field, String value) {
		((EditText) form.findViewById(field)).setText(value);
	}

	/** Clicks 确定 and waits for the form to close; the toast tells the server's answer. */
	private static void send(Activity form, int button) throws Exception {
		form.findViewById(button).performClick();
		// The form finishes only after the server accepts the change, so a refusal would leave
		// this wait unmet.
		AppDriver.waitFor(form::isFinishing);
	}

	/** The picture the user's field names, as the server keeps it. */
	private byte[] stored(Map<String, Object> user, String field) {
		// Finds the uploads row whose path equals the user's field value and returns its stored
		// bytes.
		return (byte[]) backend.find("uploads", "path", Backend.text(user.get(field))).get("data");
	}

	@Test
	public void driverPersonEditsTheFormAndTheNextLoadShowsIt() throws Exception {
		DriverPersonUpdateUserActivity form = open(DriverPersonUpdateUserActivity.class, "13800000001", R.id.car_number,
				"粤A12345");
		assertEquals("男", text(form, R.id.sex_text));
		assertEquals("中国工商银行", text(form, R.id.bank_text));
		assertEquals("粤A-2019-0001", text(form, R.id.driving_number));
		// The seeded driver picture has to load before the form is edited.
		AppDriver.waitFor(() -> colour(form, R.id.driver_picture) == 0xFFCC3333);
		type(form, R.id.car_number, "粤B54321");
		chooseBank(form, "中国建设银行");
		chooseSex(form, 1);
		assertEquals("女", text(form, R.id.sex_text));
		File photo = pick(form, R.id.person_picture_btn, true, GREEN);
		assertEquals(GREEN, colour(form, R.id.person_picture));
		send(form, R.id.ok);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		Map<String, Object> user = backend.find("users", "id", "101");
		// The stored upload must be byte for byte the cropped file that pick wrote.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), stored(user, "photograph"));
		DriverPersonUpdateUserActivity next = open(DriverPersonUpdateUserActivity.class, "13800000001", R.id.car_number,
				"粤B54321");
		assertEquals("中国建设银行", text(next, R.id.bank_text));
		assertEquals("女", text(next, R.id.sex_text));
		AppDriver.waitFor(() -> colour(next, R.id.person_picture) == GREEN);
	}

	@Test
	public void driverCompanyTakesAGalleryPictureAndACancelledCameraLeavesNone() throws Exception {
		DriverCompanyUpdateUserActivity form = open(DriverCompanyUpdateUserActivity.class, "13800000002", R.id.yyzzh,
				"440100000012345");
		assertEquals("中国建设银行", text(form, R.id.bank_text));
		AppDriver.waitFor(() -> colour(form, R.id.driver_picture) == 0xFF339933);
		type(form, R.id.dlxszh, "粤交运440100999");
		pick(form, R.id.driving_picture_btn, false, ORANGE);
		assertEquals(ORANGE, colour(form, R.id.driving_picture));

		form.findViewById(R.id.car_picture_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_camera).performClick();
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The form creates the output file before starting the camera.
		assertTrue(shot.exists());
		shadowOf(form).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// Cancelling must delete that empty file and start no crop.
		assertFalse(shot.exists());
		assertNull(shadowOf(form).getNextStartedActivityForResult());

		send(form, R.id.ok);
		Map<String, Object> user = backend.find("users", "id", "102");
		assertEquals("粤交运440100999", user.get("dlxszh"));
		// The gallery picture ends up in tax_img. road_img, whose picture was cancelled, stays
		// empty.
		byte[] licence = stored(user, "tax_img");
		assertEquals(ORANGE, BitmapFactory.decodeByteArray(licence, 0, licence.length).getPixel(0, 0));
		assertEquals("", Backend.text(user.get("road_img")));
	}

	@Test
	public void ownerPersonKeepsTheFormOpenWhenTheServerRefusesIt() throws Exception {
		OwnerPersonUpdateUserActivity form = open(OwnerPersonUpdateUserActivity.class, "13800000003",
				R.id.identity_cardnumber, "440102199002020022");
		assertEquals("女", text(form, R.id.sex_text));
		AppDriver.waitFor(() -> colour(form, R.id.driver_picture) == 0xFFCC9900);
		chooseSex(form, 0);
		chooseBank(form, "招商银行");
		pick(form, R.id.driver_picture_btn, true, GREEN);
		// This cellphone already belongs to user 101, so the server refuses the change. The form
		// stays open, and the backend keeps the old sex value.
		type(form, R.id.phone_number, "13800000001");
		form.findViewById(R.id.ok).performClick();
		AppDriver.waitFor(() -> "该手机号已被其他用户使用".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		assertEquals("女", backend.find("users", "id", "103").get("sex"));

		type(form, R.id.phone_number, "13900000003");
		send(form, R.id.ok);
		Map<String, Object> user = backend.find("users", "id", "103");
		assertEquals("男", user.get("sex"));
		assertEquals("4", user.get("bank_id"));
		assertEquals("13900000003", user.get("cellphone"));
		// Signing in with the new number works, so the cellphone change took effect.
		OwnerPersonUpdateUserActivity next = open(OwnerPersonUpdateUserActivity.class, "13900000003", R.id.sex_text, "男");
		AppDriver.waitFor(() -> colour(next, R.id.driver_picture) == GREEN);
	}

	@Test
	public void ownerPersonsCameraPictureIsCroppedAfterTheFormIsMadeAgain() throws Exception {
		AppDriver.signIn(backend, "13800000003");
		ActivityController<OwnerPersonUpdateUserActivity> controller = Robolectric
				.buildActivity(OwnerPersonUpdateUserActivity.class).setup();
		OwnerPersonUpdateUserActivity form = controller.get();
		form.findViewById(R.id.driver_picture_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
		answer(camera.intent, GREEN);
		// the system makes the form again while the camera is open
		OwnerPersonUpdateUserActivity again = controller.recreate().get();
		// The camera's result is delivered straight to the new instance with the original request
		// code and no data, because the picture is in the output file.
		again.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		Intent crop = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
	}

	@Test
	public void ownerCompanyEditsAddressBankAndLicence() throws Exception {
		OwnerCompanyUpdateUserActivity form = open(OwnerCompanyUpdateUserActivity.class, "13800000004", R.id.address,
				"广州市天河区体育西路1号");
		assertEquals("440100000067890", text(form, R.id.yyzzh));
		assertEquals("6222000077778888", text(form, R.id.bank_number));
		AppDriver.waitFor(() -> colour(form, R.id.driver_picture) == 0xFF993399);
		type(form, R.id.address, "广州市越秀区中山五路2号");
		type(form, R.id.bank_number, "6222000099990000");
		chooseBank(form, "中国农业银行");
		pick(form, R.id.driver_picture_btn, false, ORANGE);
		send(form, R.id.ok);

		OwnerCompanyUpdateUserActivity next = open(OwnerCompanyUpdateUserActivity.class, "13800000004", R.id.address,
				"广州市越秀区中山五路2号");
		assertEquals("中国农业银行", text(next, R.id.bank_text));
		assertEquals("6222000099990000", text(next, R.id.bank_number));
		AppDriver.waitFor(() -> colour(next, R.id.driver_picture) == ORANGE);
	}

	@Test
	public void headPictureShowsTheCurrentOneUploadsANewOneAndTheCentreShowsIt() throws Exception {
		DriverPersonCenterActivity centre = PersonCenterTest.centre(backend, "13800000001");
		centre.findViewById(R.id.car_owner_pic).performClick();
		Intent asked = shadowOf(centre).getNextStartedActivityForResult().intent;
		// The upload screen is built from the very intent the centre started, so its result can be
		// handed back for that intent.
		UploadHeadPictureAcitvity upload = Robolectric.buildActivity(UploadHeadPictureAcitvity.class, asked).setup().get();
		assertEquals("上传头像", text(upload, R.id.top_text));
		AppDriver.waitFor(() -> colour(upload, R.id.driver_picture) == PersonCenterTest.SEEDED_HEAD);
		pick(upload, R.id.driver_picture_btn, true, GREEN);
		send(upload, R.id.ok);
		assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
		// The upload screen ends with result code 23. Passing that same code back to the centre
		// makes it show the new picture.
		assertEquals(23, shadowOf(upload).getResultCode());
		shadowOf(centre).receiveResult(asked, 23, null);
		AppDriver.waitFor(() -> colour(centre, R.id.car_owner_pic) == GREEN);

		// sent without a new picture: the server refuses it and the head picture stays
		String head = Backend.text(backend.find("users", "id", "101").get("heard1"));
		send(Robolectric.buildActivity(UploadHeadPictureAcitvity.class).setup().get(), R.id.ok);
		assertEquals("请选择头像图片", ShadowToast.getTextOfLatestToast());
		// heard1 still names the picture uploaded above.
		assertEquals(head, backend.find("users", "id", "101").get("heard1"));
	}

	/** Signs in on the login screen as a driver; the toast tells how it went. */
	private static String signIn(String cellphone, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_relative1).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.my_type1).performClick();
		type(login, R.id.phone_number, cellphone);
		type(login, R.id.password, password);
		// The toast is reset so the wait below sees only the toast from this attempt.
		ShadowToast.reset();
		login.findViewById(R.id.commit_btn).performClick();
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void passwordNeedsBothFieldsAlikeThenTheNewOneSignsIn() throws Exception {
		UILApplication app = AppDriver.signIn(backend, "13800000001");
		UpdatePasswordActivity screen = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
		// The empty-field checks show their toasts at once and are asserted without waiting; the
		// mismatch check is waited for.
		screen.findViewById(R.id.next_step).performClick();
		assertEquals("新密码不能为空", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.yyzzh, "road2025");
		screen.findViewById(R.id.next_step).performClick();
		assertEquals("确认密码不能为空", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.swdjh, "road2052");
		screen.findViewById(R.id.next_step).performClick();
		AppDriver.waitFor(() -> "两次输入的密码不一致".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());

		type(screen, R.id.swdjh, "road2025");
		send(screen, R.id.next_step);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// After the server accepts, the application object keeps the new password.
		assertEquals("road2025", app.getPassword());
		// The old password "driver1" must now be refused and the new one accepted.
		assertEquals("密码错误", signIn("13800000001", "driver1"));
		assertEquals("登陆成功", signIn("13800000001", "road2025"));
	}
}
