/*
 * Lets a driver view and edit their profile. On creation it posts the user id to a user-info
 * endpoint and fills the text fields and remote images from the returned "userInfo" object.
 * Tapping a picture button records which of five image slots is being replaced in currentclick and
 * opens a gallery-or-camera popup; the chosen image goes through a crop activity, and setFile
 * stores the cropped file in the matching slot. The bank comes from a fetched list and the sex
 * from a single-choice dialog, and confirming sends every field plus any replaced images in one
 * multipart POST. Camera and crop paths and currentclick are saved across recreation so late
 * results still reach the right slot.
 */
package com.bradano.xunhangwang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.bradano.application.UILApplication;
import com.bradano.entity.Bank;
import com.bradano.http.CheckData;
import com.bradano.http.StringRequest;
import com.bradano.utils.CustomDialog;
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
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverPersonUpdateUserActivity extends BaseActivity implements
		PicLibraryPopup.onPopupItemClickListener {
	UILApplication application;
	@ViewInject(id = R.id.top_text)
	TextView top_textview;
	@ViewInject(id = R.id.top_edit_img)
	ImageView top_edit_imgview;
	private PicLibraryPopup popup;
	BitmapUtils bitmapUtils;
	@ViewInject(id = R.id.bank_number)
	EditText bank_numberview;
	@ViewInject(id = R.id.phone_number)
	EditText phone_numberview;
	@ViewInject(id = R.id.username)
	EditText username_view;
	@ViewInject(id = R.id.sex_text)
	TextView sex_text_view;
	@ViewInject(id = R.id.car_number)
	EditText car_number_view;
	@ViewInject(id = R.id.driver_number)
	EditText driver_number_view;
	@ViewInject(id = R.id.driving_number)
	EditText driving_number_view;
	@ViewInject(id = R.id.identity_cardnumber)
	EditText identity_cardnumber_view;
	@ViewInject(id = R.id.bank_text)
	TextView bank_textview;

	@ViewInject(id = R.id.car_picture)
	ImageView car_pictureeview;
	@ViewInject(id = R.id.car_picture2)
	ImageView car_picture2view;
	@ViewInject(id = R.id.driving_picture)
	ImageView driving_pictureview;
	@ViewInject(id = R.id.driver_picture)
	ImageView driver_pictureview;
	@ViewInject(id = R.id.person_picture)
	ImageView person_pictureview;

	@ViewInject(click = "clickEvent", id = R.id.car_resourc_back)
	ImageView car_resourc_backview;
	@ViewInject(click = "clickEvent", id = R.id.driver_picture_btn)
	Button driver_picture_btnview;
	@ViewInject(click = "clickEvent", id = R.id.driving_picture_btn)
	Button driving_picture_btnview;
	@ViewInject(click = "clickEvent", id = R.id.car_picture_btn)
	Button car_picture_btnview;
	@ViewInject(click = "clickEvent", id = R.id.ok)
	Button ok_btnview;
	@ViewInject(click = "clickEvent", id = R.id.person_picture_btn)
	Button person_picture_btnview;
	@ViewInject(click = "clickEvent", id = R.id.car_picture_btn2)
	Button car_picture_btn2view;

	@ViewInject(click = "clickEvent", id = R.id.relative_item6)
	RelativeLayout select_bank;
	@ViewInject(click = "clickEvent", id = R.id.relative_item2)
	RelativeLayout select_sex;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * gallery, camera and crop results apart.
	 */
	private final int PICK_REQUEST = 101;
	private final int CAMERA_REQUEST = 102;
	private final int CROP_REQUEST = 103;
	/**
	 * The camera writes to this file, so the path has to live here and in the saved bundle.
	 * onActivityResult gets no path back for camera output.
	 */
	private File camearFile;
	/**
	 * The crop activity's output file, created fresh by goCropImage for each crop and read back by
	 * setFile when the crop succeeds.
	 */
	private File cropFile;

	/**
	 * Server id of the chosen bank, sent unchanged by uploadimg. It stays empty unless userInfo or
	 * the bank dialog supplies a value.
	 */
	private String bank_id = "";

	/**
	 * Cropped files waiting for upload. Null means that image was not replaced, so uploadimg
	 * leaves its part out of the request.
	 */
	private File driveimg;
	private File drivingimg;
	private File car_img1;
	private File car_img2;
	private File photograph; // 个人图片
	/**
	 * Slot chosen in clickEvent: 1 driver, 2 driving, 3 first car, 4 second car, 5 person. With 0,
	 * setFile matches no branch and the crop is dropped.
	 */
	private int currentclick = 0; // 当前选择图片的按钮

	String sex;
	/**
	 * Index into arraySex. Keeping it means the dialog opens with the last choice preselected.
	 */
	private int selectedSexIndex =0;
	final String[] arraySex = new String[] { "男", "女" };



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera or crop app can push this activity out of memory. Without this restore,
		// camearFile would be null when the result arrives and currentclick would drop back to 0.
		if (savedInstanceState != null) {// 相机或裁剪打开时界面被重建
			camearFile = (File) savedInstanceState.getSerializable("camearFile");
			cropFile = (File) savedInstanceState.getSerializable("cropFile");
			currentclick = savedInstanceState.getInt("currentclick");
		}
		setContentView(R.layout.driver_person_update_user);
		// init must run first: it sets application, which getParams reads, and bitmapUtils, which
		// showImage uses once the user info arrives.
		init();
		get_user_info();
	}

	private void init() {
		application = (UILApplication) getApplicationContext();
		top_textview.setText("修改资料");
		top_edit_imgview.setVisibility(View.INVISIBLE);
		bitmapUtils = new BitmapUtils(this);
	}

	/**
	 * Bound by name through click = "clickEvent" in the ViewInject annotations, so renaming it
	 * breaks every click. Picture buttons set currentclick before the popup opens, because setFile
	 * reads it only after the whole pick-and-crop round trip.
	 */
	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.car_resourc_back:
			finish();
			break;
		case R.id.relative_item6:
			loadBankList();
			break;

		case R.id.driver_picture_btn:
			currentclick = 1;
			openPopuWindow();
			break;
		case R.id.driving_picture_btn:
			currentclick = 2;
			openPopuWindow();
			break;
		case R.id.car_picture_btn:
			currentclick = 3;
			openPopuWindow();
			break;
		case R.id.ok:
			uploadimg();
			break;
		case R.id.relative_item2:
			showSexDialog();
			break;
		case R.id.car_picture_btn2:
			currentclick = 4;
			openPopuWindow();
			break;
		case R.id.person_picture_btn:
			currentclick = 5;
			openPopuWindow();
			break;
		}
	}

	/**
	 * Builds a new popup on each tap, anchored to the scroll view. The activity is its listener,
	 * so the two choices land in onSelectClick or onTakePhotoClick.
	 */
	private void openPopuWindow() {
		popup = new PicLibraryPopup(getApplicationContext(),
				findViewById(R.id.scrollview));
		popup.setOnPopupItemClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("camearFile", camearFile);
		outState.putSerializable("cropFile", cropFile);
		outState.putInt("currentclick", currentclick);
	}

	/**
	 * Accepted results flow gallery or camera → goCropImage → CROP_REQUEST → setFile. A cancelled
	 * camera or crop deletes the file made before launch, so no empty image files pile up.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_REQUEST:
			if (resultCode != RESULT_CANCELED)
				goCropImage(data.getData());
			break;
		case CAMERA_REQUEST:
			if (resultCode != RESULT_CANCELED)
				goCropImage(Uri.fromFile(camearFile));
			else
				camearFile.delete();
			break;
		case CROP_REQUEST:
			if (resultCode != RESULT_CANCELED) {
				setFile(cropFile);
			} else
				cropFile.delete();
			break;
		}
	}

	private void get_user_info() {// 获取用户信息
		// The reply is parsed in two stages: the outer object, then the "userInfo" value turned
		// back into text and parsed again. onDialogEnd runs on success, no-data and error paths
		// alike.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://www.logistics.example/appapi.php/User/userinfo", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("onResponse-" + response);
						if (CheckData.check_nodata(response)) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String userInfo = jsonObject.get("userInfo")
										.toString();
								JSONObject userInfoJson = new JSONObject(
										userInfo);
								showImage(userInfoJson);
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
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				// Volley calls this for the POST body; the token from the application is sent
				// under "user_id".
				map.put("user_id", application.getToken());
				return map;
			}
		};
		// Tagged "BaseActivity" so that onStop can cancel it by that tag.
		application.addToRequestQueue(stringRequest, "BaseActivity");
	}

	/**
	 * Each view is set only when the trimmed value is non-empty, so blank server values leave the
	 * layout defaults. getString throws when a key is missing, which ends the whole block, and
	 * every field after that key stays unfilled. Image values are relative paths joined to the
	 * site base and loaded asynchronously by BitmapUtils.
	 */
	private void showImage(JSONObject userInfo) {
		try {
			if (!userInfo.getString("bank_id").toString().trim()
					.equals("")) {
				bank_id = userInfo.getString("bank_id").toString().trim();
			}
			if (!userInfo.getString("cellphone").toString().trim()
					.equals("")) {
				phone_numberview.setText(userInfo.getString("cellphone")
						.toString().trim());
			}
			if (!userInfo.getString("user_name").toString().trim()
					.equals("")) {
				username_view.setText(userInfo.getString("user_name")
						.toString().trim());
			}
			if (!userInfo.getString("sex").toString().trim().equals("")) {
				sex_text_view.setText(userInfo.getString("sex").toString()
						.trim());
			}
			if (!userInfo.getString("chepai").toString().trim().equals("")) {
				car_number_view.setText(userInfo.getString("chepai")
						.toString().trim());
			}
			if (!userInfo.getString("dr_num").toString().trim().equals("")) {
				driver_number_view.setText(userInfo.getString("dr_num")
						.toString().trim());
			}
			if (!userInfo.getString("dri_num").toString().trim().equals("")) {
				driving_number_view.setText(userInfo.getString("dri_num")
						.toString().trim());
			}
			if (!userInfo.getString("id_card").toString().trim().equals("")) {
				identity_cardnumber_view.setText(userInfo.getString(
						"id_card").toString().trim());
			}
			if (!userInfo.getString("bank_name").toString().trim()
					.equals("")) {
				bank_textview.setText(userInfo.getString("bank_name")
						.toString().trim());
			}
			if (!userInfo.getString("bank_num").toString().trim()
					.equals("")) {
				bank_numberview.setText(userInfo.getString("bank_num")
						.toString().trim());
			}
			if (!userInfo.getString("car_img1").toString().trim()
					.equals("")) {
				bitmapUtils.display(car_pictureeview,
						"https://www.logistics.example/"
								+ userInfo.getString("car_img1").toString()
										.trim());
			}
			if (!userInfo.getString("car_img2").toString().trim()
					.equals("")) {
				bitmapUtils.display(car_picture2view,
						"https://www.logistics.example/"
								+ userInfo.getString("car_img2").toString()
										.trim());
			}
			if (!userInfo.getString("drivingimg").toString().trim()
					.equals("")) {
				bitmapUtils.display(driving_pictureview,
						"https://www.logistics.example/"
								+ userInfo.getString("drivingimg")
										.toString().trim());
			}
			if (!userInfo.getString("driveimg").toString().trim()
					.equals("")) {
				bitmapUtils.display(driver_pictureview,
						"https://www.logistics.example/"
								+ userInfo.getString("driveimg").toString()
										.trim());
			}
			if (!userInfo.getString("photograph").toString().trim()
					.equals("")) {
				bitmapUtils.display(person_pictureview,
						"https://www.logistics.example/"
								+ userInfo.getString("photograph")
										.toString().trim());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tapping an item only records selectedSexIndex. The positive button then writes
	 * arraySex[selectedSexIndex] to the label and sets the sex field to the same entry, and the
	 * label is what uploadimg sends.
	 */
	public void showSexDialog() {
		new AlertDialog.Builder(this)
				.setTitle("请选择性别")
				.setSingleChoiceItems(arraySex, selectedSexIndex,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								selectedSexIndex = which;
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								sex_text_view.setText(arraySex[selectedSexIndex]);
								if (selectedSexIndex ==0 ) {
									sex = "男";
								}else {
									sex = "女";
								}
							}
						}).setNegativeButton("取消", null).show();
	}

	private void loadBankList() {// 获取银行卡信息
		// Shows the loading dialog; both callbacks below close it.
		onDialogStart();
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				"https://www.logistics.example/appapi.php/Common/get_bank_list", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("onResponse-" + response);
						if (CheckData.check_nodata(response)) {
							init_bankData(response);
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
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// Fixed placeholder pairs; Volley reads getParams only for POST and PUT, so this
				// GET sends no body.
				params.put("name1", "value1");
				params.put("name2", "value2");
				return params;
			}
		};
		application.addToRequestQueue(stringRequest, "BaseActivity");
	}

	/**
	 * Reads the "list" array with Gson into Bank objects. The date format only affects Date fields
	 * of Bank. The dialog shows only when Gson returns a list.
	 */
	private void init_bankData(String json) {// 填充银行卡信息
		JsonParser parser = new JsonParser();
		JsonObject object = parser.parse(json).getAsJsonObject();
		JsonArray list = object.get("list").getAsJsonArray();

		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd hh:mm:ss")
				.create();
		final List<Bank> bankList = gson.fromJson(list.toString(),
				new TypeToken<List<Bank>>() {
				}.getType());

		if (bankList != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this,
					new CustomDialog.Builder.OnCustomDialogListener() {// 接口
						@Override
						public void back(int position) {
							bank_textview
									.setText(bankList.get(position).getAttr_name());
							bank_id = bankList.get(position).getAttr_id();
						}
					});
			builder.setList(bankList);
			builder.setTitle("请选择银行");
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {// 设置取消按钮的点击事件
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * A fresh cropFile per crop keeps an earlier crop, already held by another slot field, from
	 * being overwritten. The extras ask for a 1:1 selection scaled to 200×200 and written to
	 * cropFile.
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
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CROP_REQUEST);
	}

	@Override
	public void onSelectClick() {
		// Gallery pick of any image type from external media. The returned content URI goes to
		// goCropImage through PICK_REQUEST.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, PICK_REQUEST);
	}

	@Override
	public void onTakePhotoClick() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Created before launch so its path is known when CAMERA_REQUEST returns.
		camearFile = FileUtils.getImageFile();
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(camearFile));
		startActivityForResult(cameraIntent, CAMERA_REQUEST);
	}

	/**
	 * Decodes the crop for preview and assigns the file to the slot chosen by currentclick. For
	 * example, currentclick 4 shows it in car_picture2view and stores it as car_img2. The file is
	 * assigned even when decoding returns null, so it is still uploaded.
	 */
	private void setFile(File cropFile) {
		if (currentclick == 1) {
			Bitmap bm = getLoacalBitmap(cropFile.toString());
			if (bm != null) {
				driver_pictureview.setImageBitmap(bm); // 设置图片显示
			}
			driveimg = cropFile;
		} else if (currentclick == 2) {
			Bitmap bm = getLoacalBitmap(cropFile.toString());
			if (bm != null) {
				driving_pictureview.setImageBitmap(bm); // 设置图片显示
			}
			drivingimg = cropFile;
		} else if (currentclick == 3) {
			Bitmap bm = getLoacalBitmap(cropFile.toString());
			if (bm != null) {
				car_pictureeview.setImageBitmap(bm); // 设置图片显示
			}
			car_img1 = cropFile;
		} else if (currentclick == 4) {
			Bitmap bm = getLoacalBitmap(cropFile.toString());
			if (bm != null) {
				car_picture2view.setImageBitmap(bm); // 设置图片显示
			}
			car_img2 = cropFile;
		} else if (currentclick == 5) {
			Bitmap bm = getLoacalBitmap(cropFile.toString());
			if (bm != null) {
				person_pictureview.setImageBitmap(bm); // 设置图片显示
			}
			photograph = cropFile;
		}
	}

	/**
	 * 加载本地图片
	 */
	public static Bitmap getLoacalBitmap(String url) {
		// Returns null when the file cannot be opened, with the IOException only printed.
		// decodeStream also returns null for data it cannot decode, and the image is decoded at
		// full size.
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis); // 把流转化为Bitmap图片
			fis.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Builds one xUtils multipart body: text fields come from the current view contents, trimmed,
	 * and the sex value is read from the label. Images are added as image/jpeg only for slots
	 * replaced in this session.
	 */
	private void uploadimg() {// 上传图片
		RequestParams params = new RequestParams();
		params.addBodyParameter("user_id", application.getToken());
		params.addBodyParameter("bank_id", bank_id);
		params.addBodyParameter("bank_num", bank_numberview.getText()
				.toString().trim());
		params.addBodyParameter("cellphone", phone_numberview.getText()
				.toString().trim());
		params.addBodyParameter("user_name", username_view.getText().toString()
				.trim());
		params.addBodyParameter("sex", sex_text_view.getText().toString()
				.trim());
		params.addBodyParameter("chepai", car_number_view.getText().toString()
				.trim());
		params.addBodyParameter("dr_num", driver_number_view.getText()
				.toString().trim());
		params.addBodyParameter("dri_num", driving_number_view.getText()
				.toString().trim());
		params.addBodyParameter("id_card", identity_cardnumber_view.getText()
				.toString().trim());

		if (driveimg != null) {
			params.addBodyParameter("driveimg", driveimg, "image/jpeg");
		}
		if (drivingimg != null) {
			params.addBodyParameter("drivingimg", drivingimg, "image/jpeg");
		}
		if (car_img1 != null) {
			params.addBodyParameter("car_img1", car_img1, "image/jpeg");
		}
		if (car_img2 != null) {
			params.addBodyParameter("car_img2", car_img2, "image/jpeg");
		}
		if (photograph != null) {
			params.addBodyParameter("photograph", photograph, "image/jpeg");// 个人图片
		}

		HttpUtils http = new HttpUtils();
		// The dialog opens just before the asynchronous send, and both callbacks close it first.
		onDialogStart();
		http.send(HttpRequest.HttpMethod.POST, "https://www.logistics.example/appapi.php/User/update_users", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						onDialogEnd();
						Toast.makeText(DriverPersonUpdateUserActivity.this,
								"图片上传失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						onDialogEnd();
						if (CheckData.check_nodata(responseInfo.result)) {
							try {
								JSONObject jsonObject = new JSONObject(
										responseInfo.result);
								Toast.makeText(
										DriverPersonUpdateUserActivity.this,
										jsonObject.get("info").toString(),
										Toast.LENGTH_SHORT).show();
								// The "info" message is shown in every case, but the screen closes
								// only when "status" parses to the integer 0. A string "0" fails
								// this equals check.
								if (jsonObject.get("status").equals(0)) {
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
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
		// Cancelling every request tagged "BaseActivity" stops late replies from updating a screen
		// that is no longer visible.
		application.cancelPendingRequests("BaseActivity");
		super.onStop();
	}

}
