/*
 * Lets the user fill three picture slots, each from the gallery or the camera, crops each picture
 * to a 200x200 square and posts the chosen files to a server. A slot button records the slot
 * number (1, 2 or 3) and opens a popup. The popup calls back into onSelectClick or
 * onTakePhotoClick. onActivityResult then chains the result into the cropper and finally into
 * setFile, which shows the picture and keeps its file for that slot. The camera file, crop file
 * and slot number are saved across recreation so this chain survives while another app is in
 * front.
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

public class DriverCompanyUploadPicturesActivity extends BaseActivity implements PicLibraryPopup.onPopupItemClickListener {
	UILApplication application;
	@ViewInject(id = R.id.top_text)
	TextView top_textview;
	@ViewInject(id = R.id.top_edit_img)
	ImageView top_edit_imgview;
	@ViewInject(click="clickEvent",id=R.id.car_resourc_back)
	ImageView car_resourc_backview;
	@ViewInject(click="clickEvent",id=R.id.driver_picture_btn)
	Button driver_picture_btnview;
	@ViewInject(click="clickEvent",id=R.id.driving_picture_btn)
	Button driving_picture_btnview;
	@ViewInject(click="clickEvent",id=R.id.car_picture_btn)
	Button car_picture_btnview;
	@ViewInject(click="clickEvent",id=R.id.ok)
	Button ok_btnview;
	@ViewInject(id=R.id.driver_picture)
	ImageView driver_pictureview;
	@ViewInject(id=R.id.driving_picture)
	ImageView driving_pictureview;
	@ViewInject(id=R.id.car_picture)
	ImageView car_pictureeview;
	private PicLibraryPopup popup;
	/**
	 * The three request codes tell onActivityResult which step (gallery pick, camera shot or crop)
	 * has just returned.
	 */
	private final int PICK_REQUEST = 101;
	private final int CAMERA_REQUEST = 102;
	private final int CROP_REQUEST = 103;
	/**
	 * These three fields hold the cropped file for each slot: bus_img for slot 1, tax_img for slot
	 * 2 and road_img for slot 3. Each stays null until its slot is filled, and uploadimg leaves
	 * out the null ones.
	 */
	private File bus_img;
	private File tax_img;
	private File road_img;
	/**
	 * The camera writes its image to this path instead of returning it, so the path is set before
	 * the camera starts and read back when the result arrives.
	 */
	private File camearFile;
	private File cropFile;
	/**
	 * 0 means no slot has been chosen yet; setFile changes nothing for any value other than 1, 2
	 * or 3.
	 */
	private int currentclick=0;
	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
		 super.onCreate(savedInstanceState);
		// This restores the values written in onSaveInstanceState, so a crop result that arrives
		// after recreation still finds its file and slot.
		if (savedInstanceState != null) {// 相机或裁剪打开时界面被重建
			camearFile = (File) savedInstanceState.getSerializable("camearFile");
			cropFile = (File) savedInstanceState.getSerializable("cropFile");
			currentclick = savedInstanceState.getInt("currentclick");
		}
		 setContentView(R.layout.driver_company_upload_picture);
		 init();
	 }
	private void init()
	{
		 application=(UILApplication) getApplicationContext();
		 top_textview.setText("上传认证图片");
		 top_edit_imgview.setVisibility(View.INVISIBLE);
	}
	public void clickEvent(View v)
	{
		switch (v.getId())
		{
		case R.id.car_resourc_back:
			finish();
			break;
		case R.id.driver_picture_btn:
			// Each press builds a new popup whose item callbacks land in this activity, so the
			// slot number must be set before the user picks a source.
			currentclick = 1;
			popup = new PicLibraryPopup(getApplicationContext(), this.findViewById(R.id.scrollview));
			popup.setOnPopupItemClickListener(this);
			break;
		case R.id.driving_picture_btn:
			currentclick = 2;
			popup = new PicLibraryPopup(getApplicationContext(), this.findViewById(R.id.scrollview));
			popup.setOnPopupItemClickListener(this);
			break;
		case R.id.car_picture_btn:
			currentclick = 3;
			popup = new PicLibraryPopup(getApplicationContext(), this.findViewById(R.id.scrollview));
			popup.setOnPopupItemClickListener(this);
			break;
		case R.id.ok:
			uploadimg();
			break;
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The file fields are put in the bundle as Serializable and read back the same way in
		// onCreate.
		outState.putSerializable("camearFile", camearFile);
		outState.putSerializable("cropFile", cropFile);
		outState.putInt("currentclick", currentclick);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_REQUEST:// 本地图库
			// Any result other than a cancel continues on to the cropper with the picked image's
			// Uri.
			if (resultCode != RESULT_CANCELED) {
				Uri uri = data.getData();
				goCropImage(uri);
			}
			break;

		case CAMERA_REQUEST:// 拍照
			if (resultCode != RESULT_CANCELED) {
				Uri uri = Uri.fromFile(camearFile);
				goCropImage(uri);
			} else {
				// The empty target file was created by onTakePhotoClick before the camera opened,
				// so a cancelled shot removes it.
				camearFile.delete();// 删除空文件
			}
			break;
		case CROP_REQUEST:// 裁剪
			if (resultCode != RESULT_CANCELED) {
				setFile(cropFile);
			} else {
				cropFile.delete();// 删除空文件
			}
			break;
		}
	}

	// 裁剪
	private void goCropImage(Uri uri) {
		// A fresh file is made for every crop, so cropFile only ever refers to the latest crop.
		cropFile = FileUtils.getImageFile();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// 裁剪框的比例，1：1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪后输出图片的尺寸大小
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);

		// The cropper writes its output to cropFile, and setFile reads the picture back from
		// there.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CROP_REQUEST);
	}

	@Override
	public void onSelectClick() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, PICK_REQUEST);
	}

	@Override
	public void onTakePhotoClick() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camearFile = FileUtils.getImageFile();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camearFile));
		startActivityForResult(intent, CAMERA_REQUEST);
	}
	private void setFile(File cropFile)
	{
		// The slot number chooses both the preview view and the field that keeps the file. For
		// example, slot 2 shows the picture in driving_pictureview and stores the file in tax_img.
		if(currentclick==1)
		{
			Bitmap bitmap = getLoacalBitmap(cropFile.toString());
			if (bitmap != null) 
			{
				driver_pictureview.setImageBitmap(bitmap);
			}
			// The file is kept even when decoding fails, so it can still be uploaded without a
			// preview.
			bus_img=cropFile;
			
		}
		else if(currentclick==2)
		{
			Bitmap bitmap = getLoacalBitmap(cropFile.toString());
			if (bitmap != null) 
			{
				driving_pictureview.setImageBitmap(bitmap);
			}
			tax_img=cropFile;
			
		}
		
		else if(currentclick==3)
		{
			Bitmap bitmap = getLoacalBitmap(cropFile.toString());
			if (bitmap != null) 
			{
				car_pictureeview.setImageBitmap(bitmap);
			}
			road_img=cropFile;
		}
	}
	/**
	 * Returns null when the file cannot be opened or read; BitmapFactory also yields null for data
	 * it cannot decode.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		FileInputStream fis;
		try {
			fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	private void uploadimg()
	{
		RequestParams params = new RequestParams();
		// The user_id field is filled from the application's token.
		params.addBodyParameter("user_id", application.getToken());
		if (bus_img!=null) {
			params.addBodyParameter("bus_img", bus_img, "image/jpeg");
		}
		if (tax_img!=null) {
			params.addBodyParameter("tax_img", tax_img, "image/jpeg");
		}
		if (road_img!=null) {
			params.addBodyParameter("road_img", road_img, "image/jpeg");
		}
		// When no slot is filled, no request is sent: the app moves on to Xunhangwang3 and closes
		// the activities tracked by ActivityManager.
		if(bus_img==null&&tax_img==null&&road_img==null)
		{
			openActivity(Xunhangwang3.class);
			ActivityManager.getInstance().exit(); 
		}
		else
		{
		HttpUtils http = new HttpUtils();
		// Both callbacks end this progress dialog before doing anything else.
		onDialogStart();
		http.send(HttpRequest.HttpMethod.POST, "https://www.api.example/appapi.php/User/chezhu_wuliu_img", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) 
			{
				onDialogEnd();
				Toast.makeText(DriverCompanyUploadPicturesActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) 
			{
				onDialogEnd();
				// When check_nodata rejects the response, the dialog closes and no toast is shown.
				if (CheckData.check_nodata(responseInfo.result)) 
				{
					try 
					{
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						// The server's "info" text is shown. A missing key or malformed JSON
						// throws JSONException, which leads to the failure toast instead.
						Toast.makeText(DriverCompanyUploadPicturesActivity.this,jsonObject.get("info").toString(), Toast.LENGTH_SHORT).show();
						openActivity(Xunhangwang3.class);
						ActivityManager.getInstance().exit(); 
					} catch (JSONException e) 
					{
						e.printStackTrace();
						Toast.makeText(DriverCompanyUploadPicturesActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key handling is passed on to the base class's myonKeyDown.
		return super.myonKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		// Requests tagged "BaseActivity" are cancelled whenever the activity leaves the
		// foreground.
		application.cancelPendingRequests("BaseActivity");
		super.onStop();
	}
}
