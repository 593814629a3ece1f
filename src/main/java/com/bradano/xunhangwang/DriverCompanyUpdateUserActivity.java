/*
 * Lets a driver or company account edit its profile. It loads the current profile from the server,
 * lets the user pick a bank and replace three photos, and posts everything back in one multipart
 * request. Profile text and stored image paths arrive through a Volley request, and showImage
 * fills the inputs from them; the bank picker fetches a list and writes bank_id. Each photo button
 * sets currentclick and opens the picker popup; the gallery or camera result goes to a crop
 * activity, and setFile stores its output in bus_img, tax_img or road_img according to
 * currentclick. uploadimg then sends the text fields, bank_id and whichever of those files are
 * set.
 */
package com.bradano.xunhangwang;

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

//司机或者公司更新用户资料界面
public class DriverCompanyUpdateUserActivity extends BaseActivity implements PicLibraryPopup.onPopupItemClickListener{

	UILApplication application;
	
	@ViewInject(id=R.id.top_text) 
	TextView top_textview;
	@ViewInject(id=R.id.top_edit_img) 
	ImageView top_edit_imgview;
	@ViewInject(click="clickEvent",id=R.id.car_resourc_back)
	ImageView car_resourc_backview;
	
	//输入框
	@ViewInject(id=R.id.user_name) 
	EditText user_nameview;
	@ViewInject(id=R.id.bank_number) 
	EditText bank_numberview;
	@ViewInject(id=R.id.phone_number) 
	EditText phone_numberview;
	@ViewInject(id=R.id.yyzzh) 
	EditText yyzzh_view;
	@ViewInject(id=R.id.swdjh) 
	EditText swdjh_view;
	@ViewInject(id=R.id.dlxszh) 
	EditText dlxszh_view;
	
	//选择银行
	@ViewInject(click="clickEvent",id=R.id.relative_item6)
	RelativeLayout select_bank;
	@ViewInject(id=R.id.bank_text) 
	TextView bank_textview;
	
	//选择图片按钮
	@ViewInject(click="clickEvent",id=R.id.driver_picture_btn)
	Button driver_picture_btnview;
	@ViewInject(click="clickEvent",id=R.id.driving_picture_btn)
	Button driving_picture_btnview;
	@ViewInject(click="clickEvent",id=R.id.car_picture_btn)
	Button car_picture_btnview;
	
	//选择图片
	@ViewInject(id=R.id.driver_picture) 
	ImageView driver_pictureview;
	@ViewInject(id=R.id.driving_picture) 
	ImageView driving_pictureview;
	@ViewInject(id=R.id.car_picture) 
	ImageView car_pictureeview;

	//确定按钮
	@ViewInject(click="clickEvent",id=R.id.ok)
	Button ok_btnview;
	
	/*选择图片*/
	private final int PICK_REQUEST = 101;// 相册选取请求码  
    private final int CAMERA_REQUEST = 102;// 相机请求码  
    private final int CROP_REQUEST = 103;// 裁剪请求码  
    private PicLibraryPopup popup;// 自定义的PopupWindow  
    private File camearFile;// 相机存放的图片文件  
    private File cropFile;// 裁剪存放的图片文件  
    
    /**
     * Which photo slot the next picked image belongs to: 1 is the driver picture (bus_img), 2 the
     * driving picture (tax_img), 3 the car picture (road_img), and 0 means no photo button has
     * been pressed yet.
     */
    private int currentclick=0;
    
    /**
     * Cropped image files chosen in this session; each stays null until setFile assigns it, and
     * uploadimg attaches only the non-null ones.
     */
    private File bus_img;
    private File tax_img;
    private File road_img;
	
	/**
	 * The three restored values are needed because onActivityResult may run on a recreated
	 * instance and must still find the camera file, the crop file and the slot the image goes to.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {// 相机或裁剪打开时界面被重建
			camearFile = (File) savedInstanceState.getSerializable("camearFile");
			cropFile = (File) savedInstanceState.getSerializable("cropFile");
			currentclick = savedInstanceState.getInt("currentclick");
		}
		setContentView(R.layout.driver_company_update_user);
		// init must run before get_user_info, since the response handler uses application and
		// bitmapUtils, which init assigns.
		init();
		get_user_info();
	}
	
	private void init() {
		application = (UILApplication) getApplicationContext();
		
		top_textview.setText("修改资料");
		top_edit_imgview.setVisibility(View.INVISIBLE);
		
		// Created here so that showImage can load the server-side pictures into the three image
		// views.
		bitmapUtils=new BitmapUtils(this);
	}
	
	/**
	 * Single click handler bound by the ViewInject click attributes; each photo button records its
	 * slot before the popup opens, so the later crop result knows which view and field to fill.
	 */
	public void clickEvent(View v){
		switch (v.getId()) {
		case R.id.car_resourc_back:
			finish();
			break;
		case R.id.relative_item6:
			loadBankList();
			break;
		case R.id.driver_picture_btn:
			currentclick=1;
			showPopuWindow();
			break;
		case R.id.driving_picture_btn:
			currentclick=2;
			showPopuWindow();
			break;
		case R.id.car_picture_btn:
			currentclick=3;
			showPopuWindow();
			break;
		case R.id.ok:
			uploadimg();
			break;
		default:
			break;
		}
	}
	
	  /** 显示图片选取对话框 */  
    private void showPopuWindow() {  
        // The popup is built on the scroll view and this activity is registered as its listener,
        // so its choices arrive in onSelectClick or onTakePhotoClick; no separate show call is
        // made here.
        popup = new PicLibraryPopup(getApplicationContext(), findViewById(R.id.scrollview));  
        popup.setOnPopupItemClickListener(this);  
    }  
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that the fields restored in onCreate match the files the camera and crop
        // activities are writing to.
        outState.putSerializable("camearFile", camearFile);
        outState.putSerializable("cropFile", cropFile);
        outState.putInt("currentclick", currentclick);
    }

	 /**  
     * onActivityResult 获取选取的图片  
     */  
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        switch (requestCode) {  
        case PICK_REQUEST:  
            if (resultCode != RESULT_CANCELED) {// 取消 不执行任何操作  
                // The gallery result carries the picked image as the intent data, which is passed
                // to the crop step.
                Uri uri = data.getData();  
                goCropImage(uri);// 裁剪  
            }  
            break;  
        case CAMERA_REQUEST:  
            if (resultCode != RESULT_CANCELED) {// 取消 删除图片  
                // The camera wrote its photo to camearFile through EXTRA_OUTPUT, so the crop step
                // reads from that file rather than from the intent.
                goCropImage(Uri.fromFile(camearFile));// 裁剪  
            } else {  
                camearFile.delete();  
            }  
            break;  
        case CROP_REQUEST:  
            if (resultCode != RESULT_CANCELED) {// 取消 删除图片  
                // The crop activity was told to write to cropFile, so the file itself is read
                // here; for example, with currentclick at 2 it becomes tax_img and is shown in
                // driving_pictureview.
                setFile(cropFile);  
            } else {  
                cropFile.delete();  
            }  
            break;  
        default:  
            break;  
        }  
    }  
    
    /**  
     * 裁剪 图片  
     *   
     * @param uri  
     */  
    private void goCropImage(Uri uri) {  
        final Intent intent = new Intent("com.android.camera.action.CROP");  
        // A new crop file is made for every crop, so a photo kept for one slot is not overwritten
        // when another slot is cropped.
        cropFile = FileUtils.getImageFile();  
        intent.setDataAndType(uri, "image/*");  
        intent.putExtra("crop", "true"); // 开启裁剪  
        intent.putExtra("aspectX", 1); // 裁剪标志 1:1  
        intent.putExtra("aspectY", 1);  
        intent.putExtra("outputX", 200); // 大小  
        intent.putExtra("outputY", 200);  
        // Cropped output is written to cropFile as a 1:1 image of 200 by 200, which is the file
        // onActivityResult later hands to setFile.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));  
        intent.putExtra("return-data", true);  
        startActivityForResult(intent, CROP_REQUEST);  
    }  
  
    /** 点击选择图片  */  
    @Override  
    public void onSelectClick() {  
        final Intent intent = new Intent(Intent.ACTION_PICK, null);  
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
        startActivityForResult(intent, PICK_REQUEST);  
    }  
  
    /** 点击相机图标 */  
    @Override  
    public void onTakePhotoClick() {  
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
        // The capture target file is created before the camera starts, and it is kept in
        // camearFile so the CAMERA_REQUEST branch can crop it or delete it on cancel.
        camearFile = FileUtils.getImageFile();  
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camearFile));  
        startActivityForResult(cameraIntent, CAMERA_REQUEST);  
    }  
    
    /**  
     * 将选择的图片放到本地 并显示  
     *   
     * @param cropFile  
     */  
    private void setFile(File cropFile) {
		// bm is null when the file cannot be opened or decoded; in that case the view keeps its
		// old image, but the file is still stored for upload.
		Bitmap bm = getLoacalBitmap(cropFile.toString());
		if (currentclick==1) {
			if (bm!=null) {
				driver_pictureview.setImageBitmap(bm);
			}
			this.bus_img=cropFile;
		}else if (currentclick==2) {
			if (bm!=null) {
				driving_pictureview.setImageBitmap(bm);
			}
			this.tax_img=cropFile;
		}else if (currentclick==3) {
			if (bm!=null) {
				car_pictureeview.setImageBitmap(bm);
			}
			this.road_img=cropFile;
		}
	}
    
    /** 
     * 加载本地图片 
     * @param url 
     * @return 
     */  
    public static Bitmap getLoacalBitmap(String url) {  
         // Decodes the whole file at full size from a stream; an IOException is printed and turned
         // into a null return, while an undecodable file yields null from BitmapFactory.
         try {  
              FileInputStream fis = new FileInputStream(url);  
              Bitmap bm = BitmapFactory.decodeStream(fis);  
              fis.close();
              return bm;  
         } catch (IOException e) {  
              e.printStackTrace();  
              return null;  
         }  
    } 
	
	//获取银行类型
	private void loadBankList(){
		onDialogStart();
		
		// Fetches the bank list only when the bank row is tapped; the request carries the
		// "BaseActivity" tag, so onStop can cancel it.
		StringRequest stringRequest = new StringRequest(Method.GET, "https://www.freight-platform.example/appapi.php/Common/get_bank_list", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
            	System.out.println("onResponse-"+response);
            	// The list is parsed and the picker shown only when CheckData.check_nodata accepts
            	// the response; the dialog end call runs in both outcomes.
            	if(CheckData.check_nodata(response)){
            		init_bankData(response);
            	}
            	onDialogEnd();
            }


        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
      			showToast(DriverCompanyUpdateUserActivity.this, "银行列表加载失败");
            	System.out.println("VolleyError-"+error);
            	onDialogEnd();
            }

        },this) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name1", "value1");
                params.put("name2", "value2");
                return params;
            }

        };
        application.addToRequestQueue(stringRequest,"BaseActivity");
        
	}
	
	private List<Bank> bankList;
	private String bank_id="";
	private void init_bankData(String response){
		JsonParser parser = new JsonParser();
		JsonObject jsonObject = parser.parse(response).getAsJsonObject();
		// The response must hold a "list" array; each element is mapped by Gson onto a Bank.
		JsonArray jsonarray = jsonObject.get("list").getAsJsonArray();
		
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd hh:mm:ss").create();
		
		  bankList= gson.fromJson(jsonarray.toString(),new TypeToken<List<Bank>>()
        		{}.getType());
		
		if (bankList!=null) {
			// The chosen position indexes bankList, so the label shown and bank_id always come
			// from the same Bank entry.
			CustomDialog.Builder builder = new CustomDialog.Builder(this,new CustomDialog.Builder.OnCustomDialogListener(){
		  						
		  						@Override
		  						public void back(int position) {
		  							bank_textview.setText(bankList.get(position).getAttr_name());
		  							// bank_id is what uploadimg sends; it stays empty unless
		  							// showImage or this picker has set it.
		  							bank_id=bankList.get(position).getAttr_id();
		  						}
		  					});
		  					
		  					builder.setList(bankList);
		  					builder.setTitle("请选择银行");
		  					builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
		  						@Override
		  						public void onClick(DialogInterface dialog, int which) {
		  							dialog.dismiss();
		  						}
		  					});
		  					
		  					builder.create().show();
		}
	}
	
	private void uploadimg() {
		RequestParams params = new RequestParams();	
		// The server receives the application token under the user_id key, just as get_user_info
		// does.
		params.addBodyParameter("user_id", application.getToken());
		params.addBodyParameter("user_name", user_nameview.getText().toString().trim());
		params.addBodyParameter("bank_id", bank_id);
		params.addBodyParameter("yyzzh", yyzzh_view.getText().toString().trim());
		params.addBodyParameter("swdjh", swdjh_view.getText().toString().trim());
		params.addBodyParameter("dlxszh", dlxszh_view.getText().toString().trim());
		params.addBodyParameter("bank_num", bank_numberview.getText().toString().trim());
		params.addBodyParameter("cellphone", phone_numberview.getText().toString().trim());
		
		// A photo field is added only when a crop finished for that slot in this session;
		// untouched slots are left out of the request.
		if (bus_img!=null) {
			params.addBodyParameter("bus_img", bus_img, "image/jpeg");
		}
		if (tax_img!=null) {
			params.addBodyParameter("tax_img", tax_img, "image/jpeg");
		}
		if (road_img!=null) {
			params.addBodyParameter("road_img", road_img, "image/jpeg");
		}
		
		HttpUtils http = new HttpUtils();
		onDialogStart();
		// Sent through xUtils rather than the Volley queue, so the onStop cancel does not stop
		// this upload.
		http.send(HttpRequest.HttpMethod.POST, "https://www.freight-platform.example/appapi.php/User/update_users",  
                params, new RequestCallBack<String>() {  
  
                    @Override  
                    public void onFailure(HttpException error, String msg) { 
                    	onDialogEnd();
                        Toast.makeText(DriverCompanyUpdateUserActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show(); 
                    }  
  
                    @Override  
                    public void onSuccess(ResponseInfo<String> responseInfo) {  
                    	onDialogEnd();
                    	// The server's info text is always shown, and the screen closes only when
                    	// status parses to the integer 0; a status of "0" as a string would not
                    	// match and leaves the screen open.
                    	if (CheckData.check_nodata(responseInfo.result)) {
                    		JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(responseInfo.result);
								Toast.makeText(DriverCompanyUpdateUserActivity.this, jsonObject.get("info").toString(), Toast.LENGTH_SHORT).show();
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
	
	//获取用户信息
		private void get_user_info(){
			
			// Posts the token as user_id and expects the profile under a "userInfo" object, which
			// is parsed again and passed to showImage.
			StringRequest stringRequest = new StringRequest(Method.POST, "https://www.freight-platform.example/appapi.php/User/userinfo", new Response.Listener<String>() {

	            @Override
	            public void onResponse(String response) {
	            	System.out.println("onResponse-"+response);
	            	if (CheckData.check_nodata(response)) {
						try {
							String userInfo = new JSONObject(response).get("userInfo").toString();
							JSONObject json = new JSONObject(userInfo);
							showImage(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
	            	onDialogEnd();
	            }


	        }, new Response.ErrorListener() {
	            @Override
	            public void onErrorResponse(VolleyError error) {
	            	System.out.println("VolleyError-"+error);
	            	onDialogEnd();
	            }

	        },this) {

	            @Override
	            protected Map<String, String> getParams() {
	                Map<String, String> params = new HashMap<String, String>();
	                params.put("user_id", application.getToken());

	                return params;
	            }

	        };
	        application.addToRequestQueue(stringRequest,"BaseActivity");
	        
		}
		
		BitmapUtils bitmapUtils;
		/**
		 * A field is applied only when its trimmed value is not empty, so blank server values
		 * leave the inputs as they are; a missing key makes getString throw, and every field after
		 * it is skipped.
		 */
		private void showImage(JSONObject json){
			try {
				if (!json.getString("bank_id").toString().trim().equals("")) {
					// Restores the saved bank choice, so a later upload keeps the same bank unless
					// the user picks another.
					bank_id=json.getString("bank_id").toString().trim();
				}
				if (!json.getString("user_name").toString().trim().equals("")) {
					user_nameview.setText(json.getString("user_name").toString().trim());
				}
				if (!json.getString("yyzzh").toString().trim().equals("")) {
					yyzzh_view.setText(json.getString("yyzzh").toString().trim());
				}
				if (!json.getString("swdjh").toString().trim().equals("")) {
					swdjh_view.setText(json.getString("swdjh").toString().trim());
				}
				if (!json.getString("dlxszh").toString().trim().equals("")) {
					dlxszh_view.setText(json.getString("dlxszh").toString().trim());
				}
				if (!json.getString("bank_num").toString().trim().equals("")) {
					bank_numberview.setText(json.getString("bank_num").toString().trim());
				}
				if (!json.getString("bank_name").toString().trim().equals("")) {
					bank_textview.setText(json.getString("bank_name").toString().trim());
				}
				if (!json.getString("cellphone").toString().trim().equals("")) {
					phone_numberview.setText(json.getString("cellphone").toString().trim());
				}

				if (!json.getString("bus_img").toString().trim().equals("")) {
					// The stored path is joined to the site root, so a value such as "a/b.jpg" is
					// loaded from the root followed by "a/b.jpg"; this only shows the picture and
					// does not set bus_img, so it is not re-uploaded.
					bitmapUtils.display(driver_pictureview, "https://www.freight-platform.example/"+json.getString("bus_img").toString().trim());
				}
				if (!json.getString("tax_img").toString().trim().equals("")) {
					bitmapUtils.display(driving_pictureview, "https://www.freight-platform.example/"+json.getString("tax_img").toString().trim());
				}
				if (!json.getString("road_img").toString().trim().equals("")) {
					bitmapUtils.display(car_pictureeview, "https://www.freight-platform.example/"+json.getString("road_img").toString().trim());
				}
			} catch (JSONException e) {
				e.printStackTrace();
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
		// Drops any pending Volley request tagged "BaseActivity", which here covers the bank list
		// and profile requests, before the activity stops.
		application.cancelPendingRequests("BaseActivity");
		super.onStop();
	}

}
