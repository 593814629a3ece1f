/*
 * Lets a user pick or photograph an ID-card picture, crop it square, and upload it with their
 * token, then opens Xunhangwang3 and calls ActivityManager's exit. Tapping ok without a picture
 * skips the upload and goes straight on. The picture path runs from a popup through
 * onActivityResult (pick or camera, then crop) to setFile, which keeps the cropped file in
 * idcardimg. camearFile, cropFile and currentclick are saved across recreation because the result
 * callbacks need them.
 */
package com.bradano.xunhangwang;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradano.application.UILApplication;
import com.bradano.http.CheckData;
import com.bradano.model.ActivityManager;
import com.bradano.utils.FileUtils;
import com.bradano.widget.PicLibraryPopup;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnerPersonUploadPicturesActivity extends BaseActivity  implements
		PicLibraryPopup.onPopupItemClickListener {
 

	@ViewInject(click = "clickEvent", id = R.id.ok)
	Button ok_btnview;

	@ViewInject(click = "clickEvent", id = R.id.car_resourc_back)
	ImageView car_resourc_backview;
	
	@ViewInject(id = R.id.top_text)
	TextView top_textview;

	@ViewInject(id = R.id.top_edit_img)
	ImageView top_edit_imgview;
	  
	UILApplication application;
 
	private final int PICK_REQUEST = 101;
	private final int CAMERA_REQUEST = 102;
	private final int CROP_REQUEST = 103;

	@ViewInject(id = R.id.driver_picture)
	ImageView driver_pictureview;

	@ViewInject(click = "clickEvent", id = R.id.driver_picture_btn)
	Button driver_picture_btnview;
 
	
	/**
	 * Set to 1 by the picture button. setFile accepts a cropped file only while it is 1, and the
	 * value is saved so a recreated activity still accepts the crop result.
	 */
	private int currentclick = 0;
	private PicLibraryPopup popup;
	private File camearFile, cropFile;
	/**
	 * Null until a crop succeeds; uploadimg uses it to decide between uploading and moving
	 * straight on.
	 */
	private File idcardimg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {// 相机或裁剪打开时界面被重建
			camearFile = (File) savedInstanceState.getSerializable("camearFile");
			cropFile = (File) savedInstanceState.getSerializable("cropFile");
			currentclick = savedInstanceState.getInt("currentclick");
		}
		setContentView(R.layout.owner_person_upload_picture);
		init();
	}

	private void init() {
		application = (UILApplication) getApplicationContext();
		top_textview.setText("上传认证图片");
		top_edit_imgview.setVisibility(View.INVISIBLE);
 
	}

	public void clickEvent(View v) {

		switch (v.getId()) {
		case R.id.car_resourc_back:
			finish();
			break; 
		case R.id.driver_picture_btn:
			currentclick = 1;
			popup = new PicLibraryPopup(getApplicationContext(),
					findViewById(R.id.scrollview));
			popup.setOnPopupItemClickListener(this);

			break;
		case R.id.ok:
			uploadimg();
			break; 
		default:
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("camearFile", camearFile);
		outState.putSerializable("cropFile", cropFile);
		outState.putInt("currentclick", currentclick);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled camera or crop deletes the file made for that step. A cancelled pick made no
		// file, so there is nothing to delete.
		switch (requestCode) {
		case PICK_REQUEST:
			if (resultCode != RESULT_CANCELED) {
				Uri selectedImage = data.getData();
				goCropImage(selectedImage);
			}
			break;

		case CAMERA_REQUEST:
			if (resultCode != RESULT_CANCELED) {
				Uri cameraUri = Uri.fromFile(camearFile);
				goCropImage(cameraUri);
			} else {
				// 取消照相
				camearFile.delete();
			}
			break;
		case CROP_REQUEST:
			if (resultCode != RESULT_CANCELED) {
				setFile(cropFile);
			} else {
				cropFile.delete();
			}
			break;
		}

	}

	private void goCropImage(Uri uri) {

		// A new file for each crop, which replaces the earlier cropFile reference.
		cropFile = FileUtils.getImageFile();

		// Requests a 1:1 crop scaled to 200×200 and written into cropFile.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CROP_REQUEST);
	}

	@Override
	public void onSelectClick() {

		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, PICK_REQUEST);
	}

	@Override
	public void onTakePhotoClick() {

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camearFile = FileUtils.getImageFile();
		cameraIntent
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camearFile));
		startActivityForResult(cameraIntent, CAMERA_REQUEST);
	}

	private void setFile(File file) {
		// The file is stored even when no preview bitmap could be decoded, so it is still
		// uploaded.
		if (currentclick == 1) {
			Bitmap bm = getLoacalBitmap(file.toString());
			if (bm != null) {
				driver_pictureview.setImageBitmap(bm);
			}
			idcardimg = file;
		}
		
	}

	/**
	 * Returns null when the file cannot be opened or read, or when BitmapFactory cannot decode it.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis); // 把流转化为Bitmap图片
			fis.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}
	
	/**
	 * The token goes in as user_id. The image part is added only when a crop produced a file.
	 */
	private void uploadimg() {
		 
		RequestParams params = new RequestParams();
	    params.addBodyParameter("user_id", application.getToken()); 
		
		if (idcardimg!=null) {				
			params.addBodyParameter("idcardimg", idcardimg, "image/jpeg");
		}
		
		// 没有选择图片时直接跳过上传
		if (idcardimg==null) {
			// The next screen is opened before ActivityManager's exit is called, the same order
			// used after a successful upload.
			openActivity(Xunhangwang3.class);
			ActivityManager.getInstance().exit();
		}else{
			HttpUtils http = new HttpUtils();
			// The loading dialog opened here is closed at the start of both callbacks.
			onDialogStart();
			http.send(HttpRequest.HttpMethod.POST, "https://www.freight-host.example/appapi.php/User/huozhu_geren_img",
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							onDialogEnd();
							Toast.makeText(OwnerPersonUploadPicturesActivity.this, "图片上传失败",
									Toast.LENGTH_SHORT).show();
						}
	
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							onDialogEnd();
							// A body that fails this check leaves the user on this screen with the
							// dialog closed and no message.
							if (CheckData.check_nodata(responseInfo.result)) {
	
								JSONObject jsonobject;
								try {
									jsonobject = new JSONObject(responseInfo.result);
									Toast.makeText(OwnerPersonUploadPicturesActivity.this, jsonobject
											.get("info").toString(),
											Toast.LENGTH_SHORT).show();
									// Moves on whatever the response status is; the only condition
									// is that the body parses as JSON with an "info" key.
									openActivity(Xunhangwang3.class);
									ActivityManager.getInstance().exit();
								} catch (JSONException e) {
									e.printStackTrace();
									// A parse failure or a missing "info" key shows the failure
									// toast and keeps the user here to try again.
									Toast.makeText(OwnerPersonUploadPicturesActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.myonKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		// Cancels requests queued under the "BaseActivity" tag before the activity stops.
		application.cancelPendingRequests("BaseActivity");
		super.onStop();
	}


}
