/*
 * Lets a user edit their profile (name, sex, ID number, bank, bank account number, phone) and
 * optionally an ID-card picture, then sends everything in one multipart POST. On creation it
 * fetches the current profile and fills in each field that is not blank. The bank is chosen from a
 * list that is fetched each time the bank row is tapped, and the choice sets both the bank label
 * and bank_id. The picture goes from a popup (gallery or camera) through onActivityResult into a
 * square crop, and the cropped file is kept in idcardimg for the upload. camearFile, cropFile and
 * currentclick are saved across recreation, and requests queued under the "BaseActivity" tag are
 * cancelled when the activity stops.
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

import com.android.volley.Request.Method;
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

public class OwnerPersonUpdateUserActivity extends BaseActivity  implements
		PicLibraryPopup.onPopupItemClickListener {

	@ViewInject(click = "clickEvent", id = R.id.ok)
	Button ok_btnview;

	@ViewInject(click = "clickEvent", id = R.id.car_resourc_back)
	ImageView car_resourc_backview;
	
	@ViewInject(id = R.id.top_text)
	TextView top_textview;

	@ViewInject(id = R.id.top_edit_img)
	ImageView top_edit_imgview;
	
	@ViewInject(click = "clickEvent", id = R.id.relative_item2)
	RelativeLayout select_sex;
	
	@ViewInject(click = "clickEvent", id = R.id.relative_item6)
	RelativeLayout select_bank;
	
    String sex;
    
    @ViewInject(id = R.id.username)
    EditText username_view;
	
	@ViewInject(id = R.id.identity_cardnumber)
	EditText identity_cardnumber_view;
	
	@ViewInject(id = R.id.bank_number)
	EditText bank_numberview;
	
	@ViewInject(id = R.id.phone_number)
	EditText phone_numberview;
	
	@ViewInject(id = R.id.bank_text)
	TextView bank_textview;
	
	@ViewInject(id = R.id.sex_text)
	TextView sex_text_view;
	
	 
	UILApplication application;
	BitmapUtils bitmapUtils;

	/**
	 * Request codes tell the three results apart in onActivityResult; the values only need to
	 * differ from each other.
	 */
	private final int PICK_REQUEST = 101;
	private final int CAMERA_REQUEST = 102;
	private final int CROP_REQUEST = 103;

	@ViewInject(id = R.id.driver_picture)
	ImageView driver_pictureview;

	@ViewInject(click = "clickEvent", id = R.id.driver_picture_btn)
	Button driver_picture_btnview;
	
	/**
	 * Stays empty until the loaded profile has a non-blank bank_id or the user picks a bank; it is
	 * sent as it stands, so it goes out empty if neither happened.
	 */
	private String bank_id = "";
	
	/**
	 * Set to 1 by the picture button. setFile accepts a cropped file only while it is 1. It is
	 * saved in the instance state, so a recreated activity still accepts the crop result.
	 */
	private int currentclick = 0;
	private PicLibraryPopup popup;
	/**
	 * Output targets for the camera and the cropper. They must survive recreation because the
	 * result callbacks read them.
	 */
	private File camearFile, cropFile;
	/**
	 * Shared by both sex-dialog listeners. It starts at 0, so the first entry is preselected, and
	 * it keeps its value between openings, so the dialog reopens on the last selection.
	 */
	private int selectedSexIndex=0;
	/**
	 * Null until a crop succeeds; while null, the upload leaves out the file part.
	 */
	private File idcardimg;
	final String arraySex[]={"男","女"};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {// 相机或裁剪打开时界面被重建
			camearFile = (File) savedInstanceState.getSerializable("camearFile");
			cropFile = (File) savedInstanceState.getSerializable("cropFile");
			currentclick = savedInstanceState.getInt("currentclick");
		}
		setContentView(R.layout.owner_person_update_user);
		init();
		// Runs after init because viewLoadData displays the stored picture with the bitmapUtils
		// created there.
		get_user_info();
	}

	private void init() {
		application = (UILApplication) getApplicationContext();
		top_textview.setText("修改资料");
		top_edit_imgview.setVisibility(View.INVISIBLE);
		bitmapUtils=new BitmapUtils(this);
	}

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
			// The popup reports the user's choice by calling onSelectClick or onTakePhotoClick on
			// this activity, through the listener registered next.
			popup = new PicLibraryPopup(getApplicationContext(),
					findViewById(R.id.scrollview));
			popup.setOnPopupItemClickListener(this);

			break;
		case R.id.ok:
			// Sends the whole profile form, with or without a picture.
			uploadimg();
			break;
		case R.id.relative_item2:
			showSexDialog();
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

		// Pick and camera results lead on to the crop step, and the crop result leads to setFile.
		// A cancelled camera or crop deletes the file created for that step. A cancelled pick
		// needs no cleanup because no file was created for it.
		switch (requestCode) {
		case PICK_REQUEST:
			if (resultCode != RESULT_CANCELED) {
				Uri selectedImage = data.getData();
				goCropImage(selectedImage);
			}
			break;

		case CAMERA_REQUEST:
			if (resultCode != RESULT_CANCELED) {
				// The camera wrote into camearFile through EXTRA_OUTPUT, so the returned intent is
				// not read here.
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

		// Each crop gets a new file, which replaces the previous cropFile reference.
		cropFile = FileUtils.getImageFile();

		// Asks the cropper for a 1:1 selection scaled to 200×200 and written to cropFile; the
		// result is later read from that file.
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
		// A cropped file is applied only when the selection began from the picture button
		// (currentclick 1); otherwise it is ignored.
		if (currentclick == 1) {
			Bitmap bm = getLoacalBitmap(file.toString());
			if (bm != null) {
				driver_pictureview.setImageBitmap(bm);
			}
			// Stored even if decoding gave no bitmap, so the file is still uploaded without a
			// preview.
			idcardimg = file;
		}
		
	}

	/**
	 * Returns null when the file cannot be opened or read. BitmapFactory also returns null for
	 * data it cannot decode, and callers treat both cases as having no preview.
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
	 * Sends the token as user_id, the current bank_id, and the trimmed text of each field. Sex is
	 * read from the label text.
	 */
	private void uploadimg() {
		 
		RequestParams params = new RequestParams();
	    params.addBodyParameter("user_id", application.getToken()); 
	    params.addBodyParameter("bank_id", bank_id);
	    params.addBodyParameter("user_name", username_view.getText().toString().trim());
	    params.addBodyParameter("sex", sex_text_view.getText().toString().trim());
	    params.addBodyParameter("id_card", identity_cardnumber_view.getText().toString().trim());
	    params.addBodyParameter("bank_num", bank_numberview.getText().toString().trim());
	    params.addBodyParameter("cellphone", phone_numberview.getText().toString().trim());
		
		if (idcardimg!=null) {				
			params.addBodyParameter("idcardimg", idcardimg, "image/jpeg");
		}
		
		HttpUtils http = new HttpUtils();
		// The loading dialog opened here is closed at the start of both callbacks.
		onDialogStart();
		http.send(HttpRequest.HttpMethod.POST, "https://www.freight-host.example/appapi.php/User/update_users",
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						onDialogEnd();
						Toast.makeText(OwnerPersonUpdateUserActivity.this, "图片上传失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						onDialogEnd();
						// check_nodata only looks for a '{' and a '}'. A body without both is
						// dropped with no message.
						if (check_nodata(responseInfo.result)) {

							JSONObject jsonobject;
							try {
								jsonobject = new JSONObject(responseInfo.result);
								Toast.makeText(OwnerPersonUpdateUserActivity.this, jsonobject
										.get("info").toString(),
										Toast.LENGTH_SHORT).show();
								// get returns the parsed value, so a numeric 0 (an Integer)
								// matches and the screen closes. A string "0" does not match, and
								// the screen stays open after the toast.
								if (jsonobject.get("status").equals(0)) {
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	/**
	 * Posts the token as user_id. The nested "userInfo" value is turned back into a string and
	 * parsed again as its own object, which is then passed to viewLoadData.
	 */
	private void get_user_info(){
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://www.freight-host.example/appapi.php/User/userinfo",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						System.out.println("onResponse-" + response);
						if (check_nodata(response)) {

							try {
								JSONObject json = new JSONObject(
										response);
								String data = json.get("userInfo")
										.toString();
								JSONObject userInfo = new JSONObject(data);								
		                        viewLoadData(userInfo);
		                        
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
				map.put("user_id", application.getToken());
		     
				return map;
			}

		};
		// The tag lets onStop cancel this request.
		application.addToRequestQueue(stringRequest, "BaseActivity");
	}

	/**
	 * Each view is overwritten only when its trimmed value is non-blank, so blank fields keep what
	 * the layout shows. getString throws if a key is missing, and the catch then skips every field
	 * after it.
	 */
	private void viewLoadData(JSONObject userInfo) {
		try {
			
			if (!userInfo.getString("bank_id").toString().trim().equals("")) {
				bank_id=userInfo.getString("bank_id").toString().trim();
			}
			
			if (!userInfo.getString("user_name").toString().trim().equals("")) {
				username_view.setText(userInfo.getString("user_name").toString().trim());
			}

			if (!userInfo.getString("sex").toString().trim().equals("")) {
				sex_text_view.setText(userInfo.getString("sex").toString().trim());
			}

			if (!userInfo.getString("id_card").toString().trim().equals("")) {
				identity_cardnumber_view.setText(userInfo.getString("id_card").toString().trim());
			}
			
			if (!userInfo.getString("cellphone").toString().trim().equals("")) {
				phone_numberview.setText(userInfo.getString("cellphone").toString().trim());
			}
			
			if (!userInfo.getString("bank_name").toString().trim().equals("")) {
				bank_textview.setText(userInfo.getString("bank_name").toString().trim());
			}
			
			if (!userInfo.getString("bank_num").toString().trim().equals("")) {
				bank_numberview.setText(userInfo.getString("bank_num").toString().trim());
			}
			
			if (!userInfo.getString("idcardimg").toString().trim().equals("")) {
				// The stored value is a path appended to the site root, and BitmapUtils loads it
				// into the picture view.
				bitmapUtils.display(driver_pictureview, "https://www.freight-host.example/"+userInfo.getString("idcardimg").toString().trim());
			}
			
			

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Tapping an entry only updates selectedSexIndex; the label changes on confirm. Cancel leaves
	 * the label as it was but keeps the tentative index, so the next opening preselects it.
	 */
	public void showSexDialog(){
		new AlertDialog.Builder(this).setTitle("请选择性别").setSingleChoiceItems(arraySex, selectedSexIndex, new DialogInterface.OnClickListener() {
			
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedSexIndex=which;
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// For example, index 1 shows the second entry of arraySex.
				sex_text_view.setText(arraySex[selectedSexIndex]);
				
				if (selectedSexIndex==0) {
					sex = "男";
				}else{
					sex = "女";
				}
			}
		}).setNegativeButton("取消",null)
		  .show();
	}
	
	/**
	 * Opens the loading dialog; both listeners close it, and the error path also shows a toast.
	 */
	private void loadBankList() {
		onDialogStart();
		StringRequest stringRequest = new StringRequest(Method.GET,
				"https://www.freight-host.example/appapi.php/Common/get_bank_list",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						System.out.println("onResponse-" + response);
		            
						if (check_nodata(response)) {
							
							init_bankData(response);
							
						}
						onDialogEnd();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast(OwnerPersonUpdateUserActivity.this, "银行列表加载失败");
						System.out.println("VolleyError-" + error);
						onDialogEnd();
					}
				}, this) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("name1", "value1");
				map.put("name2", "value2");
				return map;
			}

		};
		application.addToRequestQueue(stringRequest, "BaseActivity");
	}    
    
    /**
     * Parses the "list" array into Bank objects with Gson. The callback's position indexes the
     * same bankList, setting the label from getAttr_name and bank_id from getAttr_id. If the body
     * has no "list" key, an exception is thrown before any dialog is shown.
     */
    private void init_bankData(String response) {
		
		JsonParser parser = new JsonParser();
		JsonObject jsonObject = parser.parse(response).getAsJsonObject();
		
		JsonArray jsonArray = jsonObject.get("list").getAsJsonArray();
		
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd hh:mm:ss")
				.create();
		final List<Bank> bankList = gson.fromJson(
				jsonArray.toString(),
				new TypeToken<List<Bank>>() {}.getType());
		
		// An empty array "[]" gives an empty list rather than null, so the dialog still opens with
		// no entries.
		if (bankList!=null) {
			CustomDialog.Builder builder=new CustomDialog.Builder(
					OwnerPersonUpdateUserActivity.this, 
					new CustomDialog.Builder.OnCustomDialogListener() {
				
				@Override
				public void back(int position) {
					bank_textview.setText(bankList.get(position).getAttr_name());
					bank_id=bankList.get(position).getAttr_id();
				}
			});
			builder.setList(bankList);
			builder.setTitle("请选择银行");
			builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		
	}
	
	/**
	 * True when the body contains both braces anywhere, e.g. "{}" gives true and "ok" gives false.
	 * It does not check that the body is valid JSON.
	 */
	private Boolean check_nodata(String body) {
		return body.indexOf("{") != -1 && body.indexOf("}") != -1;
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
		// Cancels every request queued under the tag used by both requests in this activity.
		application.cancelPendingRequests("BaseActivity");
		super.onStop();
	}


}
