/*
 * Lets a company owner edit their profile. On creation it loads the current user record into the
 * form. A bank is picked from a list fetched from the server, and the two certificate images can
 * be replaced. The OK button posts everything as a multipart form. For images, a button records
 * which slot is active in currentclick and builds a PicLibraryPopup; its gallery or camera
 * callback starts an external activity, whose result goes to the system crop screen, and the
 * cropped file is shown and kept for upload. camearFile, cropFile and currentclick are saved
 * across recreation, and the tagged Volley requests are cancelled in onStop.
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

/**
 * Implements the popup listener so the gallery and camera choices come back to onSelectClick and
 * onTakePhotoClick on this activity.
 */
public class OwnerCompanyUpdateUserActivity extends BaseActivity  implements PicLibraryPopup.onPopupItemClickListener{
    @ViewInject(id = R.id.top_text)
    TextView top_textview;
    @ViewInject(id = R.id.top_edit_img)
    ImageView top_edit_imgview;
    @ViewInject(click = "clickEvent", id = R.id.car_resourc_back)
    ImageView car_resourc_backview;
    @ViewInject(id = R.id.user_name)
    EditText user_nameview;
    @ViewInject(id = R.id.bank_number)
    EditText bank_numberview;
    @ViewInject(id = R.id.phone_number)
    EditText phone_numberview;
    @ViewInject(id = R.id.yyzzh)
    EditText yyzzh_view;
    @ViewInject(id = R.id.swdjh)
    EditText swdjh_view;
    @ViewInject(id = R.id.address)
    EditText address_view;
    @ViewInject(id = R.id.bank_text)
    TextView bank_textview;
    @ViewInject(id = R.id.driver_picture)
    ImageView driver_pictureview;
    @ViewInject(id = R.id.driving_picture)
    ImageView driving_pictureview;
    @ViewInject(click = "clickEvent", id = R.id.driver_picture_btn)
    Button driver_picture_btnview;
    @ViewInject(click = "clickEvent", id = R.id.driving_picture_btn)
    Button driving_picture_btnview;
    @ViewInject(click = "clickEvent", id = R.id.ok)
    Button ok_btnview;

    /**
     * Tapping this row fetches the bank list and opens a chooser dialog, rather than holding a
     * value itself.
     */
    @ViewInject(click = "clickEvent", id = R.id.relative_item6)
    RelativeLayout select_bank;
    UILApplication application;

    private PicLibraryPopup popup;
    /**
     * The three request codes route each external result in onActivityResult; they must stay
     * distinct from each other.
     */
    private final int PICK_REQUEST = 101;
    private final int CAMERA_REQUEST = 102;
    private final int CROP_REQUEST = 103;
    /**
     * Set just before the camera starts and read when it returns, so it must survive recreation;
     * see onSaveInstanceState.
     */
    private File camearFile;// 相机拍照生成的图片
    private File cropFile;// 裁切后生成的图片
    BitmapUtils bitmapUtils;
    /**
     * Sent as bank_id on upload; stays empty unless the loaded profile or the bank dialog supplies
     * an id.
     */
    private String bank_id = "";
    /**
     * Null until a crop finishes for that slot, and only non-null files are attached to the
     * upload.
     */
    private File bus_img;// 存在本地的
    private File tax_img;
    /**
     * 0 means no slot chosen, 1 the business licence image, 2 the tax certificate image; setFile
     * acts only on 1 and 2.
     */
    private int currentclick=0;//区别点击位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system rebuilt the activity, for example while the camera or
        // crop screen was in front, so the pending file paths and slot are restored before any
        // result arrives.
        if (savedInstanceState != null) {// 相机或裁剪打开时界面被重建
            camearFile = (File) savedInstanceState.getSerializable("camearFile");
            cropFile = (File) savedInstanceState.getSerializable("cropFile");
            currentclick = savedInstanceState.getInt("currentclick");
        }
        setContentView(R.layout.owner_company_update_user);
        init();
        // Runs on every creation, including a rebuild, so the form is refilled from the server
        // each time.
        get_user_info();
    }

    private void init() {
        application = (UILApplication) getApplicationContext();
        top_textview.setText("修改资料");
        top_edit_imgview.setVisibility(View.INVISIBLE);
        // Used later by viewLoadData to load the existing certificate images from their URLs.
        bitmapUtils=new BitmapUtils(this);
    }

    public void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.car_resourc_back:// 返回按钮
                finish();
                break;
            case R.id.relative_item6:// 银行
                loadBankList();
                break;
            case R.id.driver_picture_btn:// 营业执照上传
                currentclick=1;
                showPopuWindow(R.id.driver_picture_btn);
                break;
            case R.id.driving_picture_btn:// 税务证上传
                currentclick=2;
                showPopuWindow(R.id.driving_picture_btn);
                break;
            // This sets currentclick to 3, which setFile does not handle, so a crop reached this
            // way is not stored in either slot.
            case R.id.car_picture_btn:// 其他图片上传
                currentclick=3;
                showPopuWindow(R.id.car_picture_btn);
                break;
            case R.id.ok:// 确定
                uploadimg();
                break;
            default:
                break;
        }
    }
    /**
     * 在页面上显示 popup window
     */
    private void showPopuWindow(int resid) {
        // Every branch builds a fresh PicLibraryPopup anchored on the scroll view and registers
        // this activity as its listener; the branches differ only in the id that selects them.
        switch (resid) {
            case R.id.driver_picture_btn:// 营业执照上传
                popup = new PicLibraryPopup(this.getApplicationContext(), findViewById(R.id.scrollview));
                popup.setOnPopupItemClickListener(this);
                break;
            case R.id.driving_picture_btn:// 税务证上传
                popup = new PicLibraryPopup(this.getApplicationContext(), findViewById(R.id.scrollview));
                popup.setOnPopupItemClickListener(this);
                break;
            case R.id.car_picture_btn:// 其他图片上传
                popup = new PicLibraryPopup(this.getApplicationContext(), findViewById(R.id.scrollview));
                popup.setOnPopupItemClickListener(this);
                break;
            default:
                break;
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so both paths can be stored directly; without this a rebuild would
        // lose the camera output path and the crop could not be found.
        outState.putSerializable("camearFile", camearFile);
        outState.putSerializable("cropFile", cropFile);
        outState.putInt("currentclick", currentclick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch passes the image one step along: gallery or camera result goes to the crop
        // screen, and the crop result goes to setFile.
        switch (requestCode) {
            case PICK_REQUEST://相册返回值
                if (resultCode != RESULT_CANCELED) {
                    goCropImage(data.getData());
                }
                break;
            case CAMERA_REQUEST://拍照返回值
                if (resultCode != RESULT_CANCELED) {
                    goCropImage(Uri.fromFile(camearFile));
                } else {
                    // A cancelled capture may still have left the empty target file created by
                    // FileUtils.getImageFile, so it is removed.
                    camearFile.delete();
                }
                break;
            case CROP_REQUEST://裁剪之后的返回值
                if (resultCode != RESULT_CANCELED) {
                    // The cropped image is read from cropFile, the EXTRA_OUTPUT target set in
                    // goCropImage, not from the returned Intent data.
                    setFile(cropFile);
                } else {
                    cropFile.delete();
                }
                break;
        }
    }

    /**
     * 打开系统裁切图片
     *
     * @param uri 裁切源文件
     */
    private void goCropImage(Uri uri) {
        // A new output file is made for every crop, so each slot keeps its own file even after a
        // second crop.
        cropFile = FileUtils.getImageFile();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Aspect 1 to 1 with output 200 by 200 gives a square image of 200 pixels per side.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        // 裁切后输出位置
        intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(cropFile));
        // 是否返回数据
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CROP_REQUEST);
    }

    @Override
    public void onSelectClick() {
        // Results come back under PICK_REQUEST, and the chosen image Uri is read from
        // data.getData() before cropping.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, PICK_REQUEST);
    }

    @Override
    public void onTakePhotoClick() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 生成调用照相机拍照时的图片文件和临时文件对象
        camearFile = FileUtils.getImageFile();
        // 指定存放拍摄照片的位置
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camearFile));
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }
    private void setFile(File imgfile) {
        if(currentclick==1){//营业执照
            // The file reference is stored even when decoding fails and the preview is left
            // unchanged, so the upload still attaches it.
            Bitmap bitmap = getLoacalBitmap(imgfile.toString());
            if (bitmap != null) {
                driver_pictureview.setImageBitmap(bitmap);
            }
            bus_img = imgfile;
        }else if(currentclick==2){//税务证
            Bitmap bitmap = getLoacalBitmap(imgfile.toString());
            if (bitmap != null) {
                driving_pictureview.setImageBitmap(bitmap);
            }
            tax_img = imgfile;
        }
    }
    /**
     * 加载本地图片
     */
    public static Bitmap getLoacalBitmap(String url) {
        // Returns null when the file cannot be opened or read, since FileNotFoundException is an
        // IOException; BitmapFactory.decodeStream also returns null for data it cannot decode.
        try {
            FileInputStream fis = new FileInputStream(url);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * 上传 图片
     */
    private void uploadimg() {

        // 上传参数
        RequestParams params = new RequestParams();
        // The token from the application is sent under the user_id key, the same as in
        // get_user_info.
        params.addBodyParameter("user_id", application.getToken()); // 用户ID
        params.addBodyParameter("user_name",             user_nameview.getText().toString().trim()); // 用户姓名
        params.addBodyParameter("yyzzh",                yyzzh_view.getText().toString().trim()); // 营业执照号
        params.addBodyParameter("swdjh",                swdjh_view.getText().toString().trim()); // 税务登记号
        params.addBodyParameter("address",               address_view.getText().toString().trim()); //地址
        params.addBodyParameter("bank_id",              bank_id); // 银行类型ID
        params.addBodyParameter("bank_num",              bank_numberview.getText().toString().trim());          // 银行帐号
        params.addBodyParameter("cellphone",            phone_numberview.getText().toString().trim()); //电话
        // Each image part is added only when a new crop exists for it, so an untouched slot sends
        // no file.
        if(bus_img!=null){
            params.addBodyParameter("bus_img", bus_img, "image/jpeg");  //证件图片路径
        }
        if(tax_img!=null){
            params.addBodyParameter("tax_img", tax_img, "image/jpeg"); //证件图片路径
        }

        HttpUtils http = new HttpUtils();
        onDialogStart();//显示Dialog
        // Uses xUtils HttpUtils, not the tagged Volley queue, so onStop does not cancel this
        // upload.
        http.send(HttpRequest.HttpMethod.POST,
                "https://www.freight-platform.example/appapi.php/User/update_users",
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        onDialogEnd();//关闭Dialog
                        Toast.makeText(OwnerCompanyUpdateUserActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        onDialogEnd();//关闭Dialog
                        // Only a body containing both braces is parsed, and the server's info text
                        // is shown as a toast either way.
                        if (check_nodata(responseInfo.result)) {

                            try {
                                JSONObject json = new JSONObject(responseInfo.result);
                                Toast.makeText(OwnerCompanyUpdateUserActivity.this, json.get("info").toString(), Toast.LENGTH_SHORT).show();
                                // get returns the parsed value and equals compares it with Integer
                                // 0, so the screen closes only when status is the JSON number 0; a
                                // string "0" would not match.
                                if(json.get("status").equals(0)){
                                    finish();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
        );
    }

    //加载用户资料
    private void get_user_info(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.freight-platform.example/appapi.php/User/userinfo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("onResponse-" + response);
                if (check_nodata(response)) {//检测有数据
                    try {
                        JSONObject json = new JSONObject(response);
                        // The userInfo value is turned into text and parsed again as its own
                        // JSONObject before the form is filled.
                        String data = json.get("userInfo").toString();
                        JSONObject userInfo = new JSONObject(data);
                        viewLoadData(userInfo);// 加载页面数据
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Called on both success and error paths, and also when the body has no braces.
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
                // The token is posted under user_id to pick the profile to load.
                params.put("user_id", application.getToken());
                return params;
            }
        };

        // The tag is the shared BaseActivity name that onStop cancels, so a reply after the screen
        // stops is dropped.
        application.addToRequestQueue(stringRequest, BaseActivity.class.getSimpleName());//加入请求队列
    }

    /**
     * Each field is written only when its trimmed value is non-empty, so blank server values keep
     * whatever the form already shows.
     */
    private void viewLoadData(JSONObject data){
        try {
            // getString throws JSONException when a key is missing, and one try covers all fields,
            // so a missing key stops all fields after it.
            if(!data.getString("bank_id").toString().trim().equals("")){
                bank_id=data.getString("bank_id").toString().trim(); //银行编号
            }
            if(!data.getString("yyzzh").toString().trim().equals("")){
                yyzzh_view.setText(data.getString("yyzzh").toString().trim());//营业执照号
            }
            if(!data.getString("swdjh").toString().trim().equals("")){
                swdjh_view.setText(data.getString("swdjh").toString().trim());//税务登记号
            }
            if(!data.getString("address").toString().trim().equals("")){
                address_view.setText(data.getString("address").toString().trim());//联系地址
            }
            if(!data.getString("user_name").toString().trim().equals("")){
                user_nameview.setText(data.getString("user_name").toString().trim());//姓名
            }
            if(!data.getString("bank_num").toString().trim().equals("")){
                bank_numberview.setText(data.getString("bank_num").toString().trim());//银行帐号
            }
            if(!data.getString("bank_name").toString().trim().equals("")){
                bank_textview.setText(data.getString("bank_name").toString().trim());//银行名称
            }
            if(!data.getString("cellphone").toString().trim().equals("")){
                phone_numberview.setText(data.getString("cellphone").toString().trim());//电话
            }
            if(!data.getString("bus_img").toString().trim().equals("")){// 图片
                // Image paths come back relative, so the host is prefixed; for example "img/a.jpg"
                // becomes the site root plus "img/a.jpg".
                bitmapUtils.display(driver_pictureview, "https://www.freight-platform.example/" + data.getString("bus_img").toString().trim());
            }
            if(!data.getString("tax_img").toString().trim().equals("")){// 图片
                bitmapUtils.display(driving_pictureview, "https://www.freight-platform.example/" + data.getString("tax_img").toString().trim());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * 功能描述：加载银行列表
     */
    private void loadBankList() {
        // The dialog opened here is closed in both the response and error listeners.
        onDialogStart();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://www.freight-platform.example/appapi.php/Common/get_bank_list", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("onResponse-" + response);
                if (check_nodata(response)) {//检测有数据
                    // Only a body that passes check_nodata is parsed; otherwise no chooser appears
                    // and no message is shown.
                    init_bankData(response);
                }
                onDialogEnd();
            }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showToast(OwnerCompanyUpdateUserActivity.this, "银行列表加载失败");
                    System.out.println("VolleyError-" + error);
                    onDialogEnd();
                }
            }, this) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name1", "value1");
                params.put("name2", "value2");
                return params;
            }
        };

        application.addToRequestQueue(stringRequest, BaseActivity.class.getSimpleName());//加入请求队列

    }

    private void init_bankData(final String data) {
        JsonParser jsonparser=new JsonParser();
        JsonObject jsonObject=jsonparser.parse(data).getAsJsonObject();
        // The banks are expected under a "list" array in the top-level object, and each element is
        // mapped onto Bank by Gson.
        JsonArray jsonArray = jsonObject.get("list").getAsJsonArray();
        Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd hh:mm:ss").create();
        final List<Bank> bankList=gson.fromJson(jsonArray.toString(), new TypeToken<List<Bank>>(){}.getType());

        // fromJson returns null for JSON null input, and then no dialog is shown.
        if(bankList==null){
            return;
        }

        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this,new CustomDialog.Builder.OnCustomDialogListener(){
            @Override
            public void back(int position) {
                // The dialog reports a position in bankList, and both the visible bank name and
                // bank_id come from that element, replacing any value from the loaded profile.
                bank_textview.setText(bankList.get(position).getAttr_name());
                bank_id=bankList.get(position).getAttr_id();
            }
        });
        customBuilder.setList(bankList);
        customBuilder.setTitle("请选择银行");
        customBuilder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        customBuilder.create().show();
    }

    private Boolean check_nodata(String data) {// 检查结果是否有数据
        // A quick check, not a parse: true only when both "{" and "}" appear somewhere, so "[]" or
        // a plain error text gives false while "{"a":1}" gives true.
        if (data.indexOf("{") == -1 || data.indexOf("}") == -1) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key handling is passed to the base class helper myonKeyDown rather than the standard
        // framework method.
        return super.myonKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Cancels both Volley requests, profile and bank list, because they use this same tag; the
        // upload is not included.
        application.cancelPendingRequests(BaseActivity.class.getSimpleName());
        super.onStop();
    }
}
