/*
 * Lets the user replace their profile picture. On creation it fetches the current picture through
 * User/userinfo and shows it. The picture button opens PicLibraryPopup, whose callbacks start the
 * gallery picker or the camera; onActivityResult sends either image through a 1:1, 200x200 system
 * crop. The cropped file becomes headimg, and the OK button uploads it with the token to
 * User/huozhu_heard, then sets result code 23 and closes when the server answers. camearFile,
 * cropFile and currentclick are saved so a rebuilt instance can finish the flow.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradano.application.UILApplication;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;
import com.bradano.utils.FileUtils;
import com.bradano.widget.PicLibraryPopup;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

//修改头像
public class UploadHeadPictureAcitvity extends BaseActivity implements PicLibraryPopup.onPopupItemClickListener {
	
	@ViewInject(click="clickEvent", id=R.id.car_resourc_back)
	ImageView car_resourc_backview;
	@ViewInject(click="clickEvent", id=R.id.driver_picture_btn)
	Button driver_picture_btnview;
	
	@ViewInject(id=R.id.driver_picture)
	ImageView driver_pictureview;
	@ViewInject(click="clickEvent", id=R.id.ok)
	Button ok_btnview;
	@ViewInject(id=R.id.top_text)
	TextView top_textview;
	@ViewInject(id=R.id.show_driver_picture)
	TextView show_driver_picture_view;
	@ViewInject(id=R.id.top_edit_img)
	ImageView top_edit_imgview;
	private PicLibraryPopup popup;
	/**
	 * Request codes that onActivityResult routes on; each external activity is started with one of
	 * them.
	 */
	private final int PICK_REQUEST = 101; // 相册请求码
	private final int CAMERA_REQUEST = 102;// 相机请求码
	private final int CROP_REQUEST = 103; // 裁剪请求码
	private File camearFile; // 拍照保存的File
	private File headimg; // 图片上传File
	private File cropFile; // 裁剪后保存的File
	/**
	 * Only the value 1 is used: it is set when the picture button is pressed, setFile ignores
	 * crops unless it is 1, and it survives recreation through the saved state.
	 */
	private int currentclick=0;//当前点击得编号
	UILApplication application;
	BitmapUtils bitmapUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring here means the files are back in place before onActivityResult is delivered to
		// the rebuilt instance.
		if (savedInstanceState != null) {// 相机或裁剪打开时界面被重建
			camearFile = (File) savedInstanceState.getSerializable("camearFile");
			cropFile = (File) savedInstanceState.getSerializable("cropFile");
			currentclick = savedInstanceState.getInt("currentclick");
		}
		setContentView(R.layout.owner_person_upload_picture);
		init();
		// The request is tagged "BaseActivity", so onStop cancels it if the user leaves before it
		// completes.
		get_user_info();
	}

	private void init() {
		application=(UILApplication) getApplicationContext();
		top_textview.setText("上传头像");
		show_driver_picture_view.setText("请上传您的头像图片");
		top_edit_imgview.setVisibility(View.INVISIBLE);
		bitmapUtils=new BitmapUtils(this);
	}
	
	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.car_resourc_back:
			finish();
			break;
		case R.id.driver_picture_btn:
			currentclick=1;
			// A new popup is built on each press, with the application context and the scrollview
			// as anchor; its select and take-photo callbacks come back to this activity.
			popup = new PicLibraryPopup(getApplicationContext(),findViewById(R.id.scrollview));
			popup.setOnPopupItemClickListener(this);
			break;
		case R.id.ok:
			// Uploads even if nothing was cropped; then only user_id is sent.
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

	/**
	 * Gallery and camera both lead to goCropImage, and only a finished crop reaches setFile. A
	 * cancelled camera or crop deletes the file created before that activity started.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_REQUEST: // 图库选择图片结束
			if (resultCode != RESULT_CANCELED) {
				Uri uri = data.getData();
				goCropImage(uri);
			}
			break;
		case CAMERA_REQUEST: // 相机拍照结束
			if (resultCode != RESULT_CANCELED) {
				Uri uri = Uri.fromFile(camearFile);
				goCropImage(uri);
			} else {
				camearFile.delete(); // 删除照相Cancel时产生的空文件。
			}
			break;
		case CROP_REQUEST: // 裁剪图片结束
			if (resultCode != RESULT_CANCELED) {
				setFile(cropFile);
			} else {
				cropFile.delete(); // 删除选择Cancel时产生的空文件
			}
			break;
		}
	}
	
	/**
	 * 图片裁剪
	 */
	private void goCropImage(Uri uri) {
		// A fresh target file is created for each crop, so cropFile points at the latest crop's
		// output, written through EXTRA_OUTPUT.
		cropFile = FileUtils.getImageFile();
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
		intent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// 开启系统相册
		startActivityForResult(intent, PICK_REQUEST);
	}
	/**
	 * 拍摄照片
	 */
	@Override
	public void onTakePhotoClick() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file exists before the camera starts because the camera writes to EXTRA_OUTPUT;
		// onActivityResult reads this field to find the photo.
		camearFile = FileUtils.getImageFile();
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camearFile));
		// 开启系统拍照
		startActivityForResult(cameraIntent, CAMERA_REQUEST);
	}
	/**
	 * 展示裁剪后的头像并记下待上传的图片
	 * @param file
	 */
	private void setFile(File file) {
		// If decoding returns null the old picture stays on screen, but the file is still kept for
		// upload.
		if(currentclick==1){
			Bitmap bitmap=getLoacalBitmap(file.toString());
			if (bitmap!=null) {
				driver_pictureview.setImageBitmap(bitmap);
			}
			headimg=file;
		}
	}
	/**
	 * 加载本地图片 
	 * @param url 
	 * @return 
	 */ 
	public static Bitmap getLoacalBitmap(String url) { 
		// Decodes the file at full size and returns null if it cannot be opened or decoded.
		Bitmap bitmap=null; 
		try { 
			FileInputStream fis = new FileInputStream(url); 
			bitmap = BitmapFactory.decodeStream(fis); ///把流转化为Bitmap图片 
			fis.close();
			} catch (IOException e) { 
			e.printStackTrace(); 
			 
			} 
		return bitmap; 
		} 
	private void uploadimg() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("user_id", application.getToken()); 
		if (headimg!=null) {	        
			// Sent as the multipart field "heard" with type image/jpeg.
			params.addBodyParameter("heard", headimg,"image/jpeg");
		}
		HttpUtils http = new HttpUtils();
		onDialogStart();
		http.send(HttpRequest.HttpMethod.POST,
				"https://www.freight-platform.example/appapi.php/User/huozhu_heard", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						onDialogEnd();						
						Toast.makeText(UploadHeadPictureAcitvity.this, "图片上传失败",Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						onDialogEnd();		
						if(CheckData.check_nodata(responseInfo.result)){
							try {
								JSONObject jsonObject=new JSONObject(responseInfo.result);
								Toast.makeText(UploadHeadPictureAcitvity.this, jsonObject.get("info").toString(),Toast.LENGTH_SHORT).show();
								setResult(23);
								finish();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}		
					}

				});
	}
	private void get_user_info() {
		StringRequest stringRequest = new StringRequest(
				Request.Method.POST, "https://www.freight-platform.example/appapi.php/User/userinfo",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("onResponse-" + response);
						if (CheckData.check_nodata(response)) {	
							try {
								JSONObject result=new JSONObject(response);
								String userInfo=result.get("userInfo").toString();																
								JSONObject jsonObject =new JSONObject(userInfo);
								// Only a non-blank heard1 is loaded; it is appended to the site
								// root as a path, and BitmapUtils fetches it and sets it on the
								// preview.
								if(!jsonObject.getString("heard1").toString().trim().equals("")){
									bitmapUtils.display(driver_pictureview, "https://www.freight-platform.example/"+jsonObject.getString("heard1").toString().trim());
								}
							} catch (JSONException e) {
									e.printStackTrace();
							}
						}
						onDialogEnd();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("VolleyError-" + error);
						onDialogEnd();
					}
				}, this) {
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();				
				map.put("user_id", application.getToken());
				return map;
			}
		};
		application.addToRequestQueue(stringRequest, "BaseActivity");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.myonKeyDown(keyCode, event);
	}
	
	/**
	 * Cancels pending requests tagged "BaseActivity", which includes the one from get_user_info,
	 * before the activity stops.
	 */
	@Override
	protected void onStop() {
		application.cancelPendingRequests("BaseActivity");
		super.onStop();
	}

}
