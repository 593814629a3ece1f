/*
 * Lets the user choose up to five certification pictures (driver, driving, two car pictures and a
 * personal photo), each taken from the gallery or the camera. Each choice is cropped to a 200x200
 * square, shown as a preview, and all chosen files are uploaded in one multipart POST. A picture
 * button stores its slot in currentclick and opens a PicLibraryPopup. The popup callbacks start a
 * pick or a capture, and onActivityResult chains both through goCropImage into setFile, which
 * files the crop under the slot. camearFile, cropFile and currentclick are saved and restored
 * across recreation, so this chain survives while another app is in front.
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

public class DriverPersonUploadPicturesActivity extends BaseActivity implements
		PicLibraryPopup.onPopupItemClickListener {
	/**
	 * Rebuilt on every picture-button click, with this activity as its listener, so the gallery
	 * and camera callbacks land in onSelectClick and onTakePhotoClick.
	 */
	private PicLibraryPopup popup;
	UILApplication application;
	@ViewInject(click = "clickEvent", id = R.id.car_resourc_back)
	ImageView car_resourc_backview;
	@ViewInject(id = R.id.top_text)
	TextView top_textview;
	@ViewInject(id = R.id.top_edit_img)
	ImageView top_edit_imgview;
	@ViewInject(click = "clickEvent", id = R.id.person_picture_btn)
	Button person_picture_btnview;
	@ViewInject(click = "clickEvent", id = R.id.car_picture_btn2)
	Button car_picture_btn2view;
	@ViewInject(click = "clickEvent", id = R.id.car_picture_btn)
	Button car_picture_btnview;
	@ViewInject(click = "clickEvent", id = R.id.driving_picture_btn)
	Button driving_picture_btnview;
	@ViewInject(click = "clickEvent", id = R.id.driver_picture_btn)
	Button driver_picture_btnview;
	@ViewInject(click = "clickEvent", id = R.id.ok)
	Button ok_btnview;

	@ViewInject(id = R.id.person_picture)
	ImageView person_pictureview;
	@ViewInject(id = R.id.car_picture2)
	ImageView car_picture2view;
	@ViewInject(id = R.id.car_picture)
	ImageView car_pictureeview;
	@ViewInject(id = R.id.driving_picture)
	ImageView driving_pictureview;
	@ViewInject(id = R.id.driver_picture)
	ImageView driver_pictureview;


	/**
	 * The three request codes must stay distinct, because onActivityResult uses them alone to tell
	 * a gallery pick, a camera capture and a crop result apart.
	 */
	private final int PICK_REQUEST = 101;
	private final int CAMERA_REQUEST = 102;
	private final int CROP_REQUEST = 103;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The restored files let onActivityResult find the capture and crop outputs, and the
		// restored slot tells setFile where the crop belongs. On a fresh start currentclick stays
		// 0, which setFile ignores.
		if (savedInstanceState != null) {// 相机或裁剪打开时界面被重建
			camearFile = (File) savedInstanceState.getSerializable("camearFile");
			cropFile = (File) savedInstanceState.getSerializable("cropFile");
			currentclick = savedInstanceState.getInt("currentclick");
		}
		// Assumes the application context is a UILApplication. Its token is later sent as user_id.
		application = (UILApplication) getApplicationContext();
		setContentView(R.layout.driver_person_upload_picture);
		top_textview.setText("上传认证图片");
		top_edit_imgview.setVisibility(View.INVISIBLE);
	}

	/**
	 * Slot of the picture being chosen: 1 driver, 2 driving, 3 car, 4 second car, 5 personal
	 * photo, 0 none yet.
	 */
	private int currentclick = 0;
	/**
	 * Each picture button records its slot before creating the popup, so the slot is already set
	 * when a later crop result arrives. The ok button uploads whatever has been chosen so far.
	 */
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
		case R.id.driving_picture_btn:
			currentclick = 2;
			popup = new PicLibraryPopup(getApplicationContext(),
					findViewById(R.id.scrollview));
			popup.setOnPopupItemClickListener(this);
			break;
		case R.id.car_picture_btn:
			currentclick = 3;
			popup = new PicLibraryPopup(getApplicationContext(),
					findViewById(R.id.scrollview));
			popup.setOnPopupItemClickListener(this);
			break;
		case R.id.ok:
			uploadimg();
			break;
		case R.id.car_picture_btn2:
			currentclick = 4;
			popup = new PicLibraryPopup(getApplicationContext(),
					findViewById(R.id.scrollview));
			popup.setOnPopupItemClickListener(this);
			break;
		case R.id.person_picture_btn:
			currentclick = 5;
			popup = new PicLibraryPopup(getApplicationContext(),
					findViewById(R.id.scrollview));
			popup.setOnPopupItemClickListener(this);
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

	/**
	 * Cancelled results end the chain and delete any file made for it. For example, after
	 * car_picture_btn (slot 3) and a camera shot, CAMERA_REQUEST crops camearFile, then
	 * CROP_REQUEST passes cropFile to setFile, which fills car_pictureeview and car_img1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_REQUEST:

			if (resultCode != RESULT_CANCELED) {
 				goCropImage(data.getData());
			}
			break;
		case CAMERA_REQUEST:

			if (resultCode != RESULT_CANCELED) {
				goCropImage(Uri.fromFile(camearFile)); 
 			} else {
				camearFile.delete(); 
 			}
			break;
		case CROP_REQUEST:
			
			if (resultCode != RESULT_CANCELED)
				setFile(cropFile); 
			else
				cropFile.delete();
			break;

		default:
			break;
		}
	}

	private File cropFile;

	/**
	 * Creates a new crop target on each call, so earlier crops for other slots keep their own
	 * files. The extras ask for a 1:1 selection scaled to 200x200 pixels.
	 */
	private void goCropImage(Uri uri) {
		cropFile = FileUtils.getImageFile();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		// The crop is written to cropFile, which setFile later decodes by path, not from the
		// returned intent data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CROP_REQUEST);
	}

	/**
	 * Opens a picker over external-storage images. The chosen content URI arrives through
	 * PICK_REQUEST and goes straight to cropping.
	 */
	@Override
	public void onSelectClick() {
	 	Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, PICK_REQUEST);
	}

	private File camearFile;

	/**
	 * A fresh file is made before launching, so the camera writes the full image there. It is held
	 * in a field because the result intent is not used to locate it.
	 */
	@Override
	public void onTakePhotoClick() { 
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
 		camearFile = FileUtils.getImageFile();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camearFile));
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	/**
	 * The last cropped file for each slot, or null if the slot was never filled. Choosing the same
	 * slot again replaces the reference.
	 */
	private File driveimg;
	private File drivingimg;
	private File car_img1;
	private File car_img2;
	private File photograph;
	/**
	 * Shows a preview only when the file decodes, but stores the file in every case. The stored
	 * file is therefore still uploaded even if its preview failed.
	 */
	private void setFile(File file) {
 		if(currentclick == 1){
 			Bitmap bitmap = getLoacalBitmap(file.toString());
 			if (bitmap != null)
 				driver_pictureview.setImageBitmap( bitmap);
 			driveimg = file;
 		}else if(currentclick == 2){
 			Bitmap bitmap = getLoacalBitmap(file.toString());
 			if (bitmap != null)
 				driving_pictureview.setImageBitmap( bitmap);
 			drivingimg = file;
 		}else if(currentclick == 3){
 			Bitmap bitmap = getLoacalBitmap(file.toString());
 			if (bitmap != null)
 				car_pictureeview.setImageBitmap( bitmap);
 			car_img1 = file;
 		}else if(currentclick == 4){
 			Bitmap bitmap = getLoacalBitmap(file.toString());
 			if (bitmap != null)
 				car_picture2view.setImageBitmap( bitmap);
 			car_img2 = file;
 		}else if(currentclick == 5){
 			Bitmap bitmap = getLoacalBitmap(file.toString());
 			if (bitmap != null)
 				person_pictureview.setImageBitmap( bitmap);
 			photograph = file;
 		}
	}

	
	/**
	 * Decodes the whole file at its full size. Returns null when the file cannot be opened or
	 * read, and also when BitmapFactory cannot decode its contents.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis); 
			fis.close();
 		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return bitmap;
	}
	
	/**
	 * Adds only the slots that are set, each as an image/jpeg part next to the user_id token. With
	 * no slot set it skips the network and goes straight to Xunhangwang3, closing the tracked
	 * activities.
	 */
	private void uploadimg(){
		RequestParams params= new RequestParams();
 		params.addBodyParameter("user_id", application.getToken());
 		if(driveimg != null) 
		params.addBodyParameter("driveimg",driveimg,"image/jpeg");
		if(drivingimg != null) 
		params.addBodyParameter("drivingimg",drivingimg,"image/jpeg");
		if(car_img1 != null) 
		params.addBodyParameter("car_img1",car_img1,"image/jpeg");
  		if(car_img2 != null) 
		params.addBodyParameter("car_img2",car_img2,"image/jpeg");
  		if(photograph != null) 
		params.addBodyParameter("photograph",photograph,"image/jpeg");
		if(driveimg == null && drivingimg == null && car_img1 == null && car_img2 == null && photograph ==null)
		{
			openActivity(Xunhangwang3.class);
	        ActivityManager.getInstance().exit();
		}else{
 		HttpUtils http = new HttpUtils();
 		// The progress dialog started here is closed at the start of both callbacks.
 		this.onDialogStart();
		http.send(HttpRequest.HttpMethod.POST, "https://www.freight.example/appapi.php/User/chezhu_driver_img", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
  						DriverPersonUploadPicturesActivity.this.onDialogEnd();
		        		 Toast.makeText(DriverPersonUploadPicturesActivity.this,
		        				"图片上传失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
  						DriverPersonUploadPicturesActivity.this.onDialogEnd();
							// A body without braces is treated as failure. A body that passes but
							// fails to parse also ends in the same failure toast.
							if(check_nodata(responseInfo.result))
							{
								try {
									JSONObject jsonObject = new JSONObject(responseInfo.result);
							        Toast.makeText(DriverPersonUploadPicturesActivity.this,
							        		jsonObject.get("info").toString(), Toast.LENGTH_SHORT).show();
							        // On success the server's info text is shown and the flow
							        // moves on to Xunhangwang3 exactly as in the no-picture case.
							        openActivity(Xunhangwang3.class);
							        ActivityManager.getInstance().exit();
								} catch (JSONException e) {
 									e.printStackTrace();
									Toast.makeText(DriverPersonUploadPicturesActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
								}
 							} else {
								Toast.makeText(DriverPersonUploadPicturesActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
							}
						} 
	        	});
			}
		}
	 /**
	  * Only checks that both '{' and '}' appear somewhere. For example, "ok" gives false and
	  * "{\"info\":\"x\"}" gives true, while "}{" also gives true.
	  */
	 private  Boolean  check_nodata(String message){
	    	if(message.indexOf("{") == -1 || message.indexOf("}") == -1){
	     		return false;
	    	}else{
	    		return true;
	    	}
	    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// The back key is handled entirely by BaseActivity's myonKeyDown.
		return super.myonKeyDown(keyCode, event);
	}
	@Override
	protected void onStop() {
		// Cancels the application-queue requests tagged "BaseActivity" whenever this screen stops.
		application.cancelPendingRequests("BaseActivity");
		super.onStop();
	}
}
