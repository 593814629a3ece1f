package com.bradano.xunhangwang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class UploadPicturesTest extends BackendTest {
	private Activity screen;
	private int pictures;

	@Before
	public void setUp() throws Exception {
		AppDriver.mountStorage();
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/**
	 * The device's media scanner: for an app that targets an SDK before R, Android has it index the file that a
	 * camera intent's file:// output names ("scan_file") and hands the camera the Uri it answers, here the file's.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void driverPersonUploadsItsFivePictures() throws Exception {
		uploads(DriverPersonUploadPicturesActivity.class, "13800000001", R.id.driver_picture_btn, R.id.driver_picture,
				"driveimg", R.id.driving_picture_btn, R.id.driving_picture, "drivingimg", R.id.car_picture_btn,
				R.id.car_picture, "car_img1", R.id.car_picture_btn2, R.id.car_picture2, "car_img2",
				R.id.person_picture_btn, R.id.person_picture, "photograph");
	}

	@Test
	public void driverCompanyUploadsItsThreePictures() throws Exception {
		uploads(DriverCompanyUploadPicturesActivity.class, "13800000002", R.id.driver_picture_btn, R.id.driver_picture,
				"bus_img", R.id.driving_picture_btn, R.id.driving_picture, "tax_img", R.id.car_picture_btn,
				R.id.car_picture, "road_img");
	}

	@Test
	public void ownerPersonUploadsItsIdentityCard() throws Exception {
		uploads(OwnerPersonUploadPicturesActivity.class, "13800000003", R.id.driver_picture_btn, R.id.driver_picture,
				"idcardimg");
	}

	@Test
	public void ownerCompanyUploadsOnlyThePictureChosen() throws Exception {
		// of its two pictures the user chooses the second: only that one is sent and recorded
		Object seeded = backend.find("users", "id", "104").get("bus_img");
		uploads(OwnerCompanyUploadPicturesActivity.class, "13800000004", R.id.driving_picture_btn,
				R.id.driving_picture, "tax_img");
		assertEquals(seeded, backend.find("users", "id", "104").get("bus_img"));
	}

	/**
	 * Signs the user in; with no picture chosen 确定 opens the main screen at once; then chooses each picture in
	 * turn (triples of button, ImageView and the name it is sent under), by camera and gallery alternately, and
	 * 确定 uploads them and opens the main screen; the server keeps each file under its name on the user.
	 */
	private void uploads(Class<? extends Activity> screenClass, String cellphone, Object... pictures) throws Exception {
		AppDriver.signIn(backend, cellphone);
		screen = Robolectric.buildActivity(screenClass).setup().get();
		assertEquals("上传认证图片", ((android.widget.TextView) screen.findViewById(R.id.top_text)).getText().toString());
		screen.findViewById(R.id.ok).performClick();
		assertEquals(Xunhangwang3.class.getName(), started().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		int uploadsBefore = backend.table("uploads").size();

		screen = Robolectric.buildActivity(screenClass).setup().get();
		byte[][] chosen = new byte[pictures.length / 3][];
		for (int i = 0; i < pictures.length; i += 3) {
			chosen[i / 3] = choose((Integer) pictures[i], (Integer) pictures[i + 1], i % 2 == 0);
		}
		screen.findViewById(R.id.ok).performClick();
		Intent[] next = new Intent[1];
		AppDriver.waitFor(() -> (next[0] = started()) != null);
		assertEquals(Xunhangwang3.class.getName(), next[0].getComponent().getClassName());
		assertEquals("图片上传成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		Map<String, Object> user = backend.find("users", "cellphone", cellphone);
		for (int i = 0; i < pictures.length; i += 3) {
			Map<String, Object> file = backend.find("uploads", "path", (String) user.get(pictures[i + 2]));
			assertArrayEquals((byte[]) chosen[i / 3], (byte[]) file.get("data"));
		}
		assertEquals(uploadsBefore + chosen.length, backend.table("uploads").size());
	}

	/** Chooses a picture as the user would: its button, the popup, the camera or gallery, then the crop. */
	private byte[] choose(int button, int image, boolean camera) throws Exception {
		ShadowActivity shadow = shadowOf(screen);
		screen.findViewById(button).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(camera ? R.id.item_popupwindows_camera : R.id.item_popupwindows_Photo)
				.performClick();
		assertFalse(popup.isShowing());
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		Uri source;
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
			source = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			picture(source, Bitmap.Config.ARGB_8888);
			shadow.receiveResult(intent, Activity.RESULT_OK, null);
		} else {
			assertEquals(Intent.ACTION_PICK, intent.getAction());
			assertEquals("image/*", intent.getType());
			source = Uri.fromFile(File.createTempFile("gallery", ".png"));
			picture(source, Bitmap.Config.RGB_565);
			shadow.receiveResult(intent, Activity.RESULT_OK, new Intent().setData(source));
		}
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(source, crop.getData());
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] cropped = picture(output, Bitmap.Config.ARGB_8888);
		ImageView view = screen.findViewById(image);
		assertNull(view.getDrawable());
		shadow.receiveResult(crop, Activity.RESULT_OK, null);
		assertTrue(view.getDrawable() instanceof BitmapDrawable);
		return cropped;
	}

	/** Writes a small picture into the file the Uri names, as the camera, gallery or crop would. */
	private byte[] picture(Uri uri, Bitmap.Config config) throws Exception {
		File file = new File(uri.getPath());
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(20 + pictures++, 30, config).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Files.readAllBytes(file.toPath());
	}

	/** The next app screen started (the intents to other apps are answered in choose). */
	private static Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (intent != null && intent.getComponent() == null);
		return intent;
	}
}
