/*
 * Lets the user attach up to two images, crop each to a square and upload them in one multipart
 * POST. A button records which slot is being filled in currentclick and opens a PicLibraryPopup.
 * The popup's callbacks start the gallery or the camera. onActivityResult sends the chosen image
 * to the system crop screen, and setFile stores the cropped file in bus_img or tax_img and
 * previews it. The OK button calls uploadimg. The camera file, the crop file and currentclick are
 * saved across recreation, because the result may come back to a rebuilt instance.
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

public class OwnerCompanyUploadPicturesActivity extends BaseActivity implements PicLibraryPopup.onPopupItemClickListener {
    @ViewInject(id = R.id.top_text)
    TextView top_textview;
    @ViewInject(id = R.id.top_edit_img)
    ImageView top_edit_imgview;
    @ViewInject(id = R.id.driver_picture)
    ImageView driver_pictureview;
    @ViewInject(id = R.id.driving_picture)
    ImageView driving_pictureview;
    @ViewInject(click = "clickEvent", id = R.id.ok)
    Button ok_btnview;
    @ViewInject(click = "clickEvent", id = R.id.car_resourc_back)
    ImageView car_resourc_backview;
    @ViewInject(click = "clickEvent", id = R.id.driver_picture_btn)
    Button driver_picture_btnview;
    @ViewInject(click = "clickEvent", id = R.id.driving_picture_btn)
    Button driving_picture_btnview;

    UILApplication application;
    private PicLibraryPopup popup;
    /**
     * Request codes that tell onActivityResult which external screen is returning.
     */
    private final int PICK_REQUEST = 101;
    private final int CAMERA_REQUEST = 102;
    private final int CROP_REQUEST = 103;
    /**
     * Target file the camera writes into. It is created just before the camera starts and read
     * again when the result comes back.
     */
    private File camearFile;
    private File cropFile;
    /**
     * 0 means no slot has been chosen, 1 means the driver_picture view and bus_img, and 2 means
     * the driving_picture view and tax_img. setFile ignores a crop result while this is 0.
     */
    private int currentclick = 0;
    /**
     * Both images stay null until a crop finishes for their slot. uploadimg sends only the ones
     * that are non-null.
     */
    private File bus_img;
    private File tax_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring these before any result arrives lets onActivityResult still find the camera
        // and crop files and the chosen slot after recreation.
        if (savedInstanceState != null) {// 相机或裁剪打开时界面被重建
            camearFile = (File) savedInstanceState.getSerializable("camearFile");
            cropFile = (File) savedInstanceState.getSerializable("cropFile");
            currentclick = savedInstanceState.getInt("currentclick");
        }
        application = (UILApplication) getApplicationContext();
        setContentView(R.layout.owner_company_upload_picture);
        top_textview.setText("上传认证图片");
        top_edit_imgview.setVisibility(View.INVISIBLE);
    }

    public void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.car_resourc_back:
                finish();
                break;
            case R.id.driver_picture_btn:
                // The slot must be set before the popup opens, so that the later crop result is
                // routed to the right image.
                currentclick = 1;
                goToPopuWindow();
                break;
            case R.id.driving_picture_btn:
                currentclick = 2;
                goToPopuWindow();
                break;
            case R.id.ok:
                uploadimg();
                break;

        }
    }

    private void goToPopuWindow() {
        // A new popup is built on each tap and anchored to the scrollview. Registering this
        // activity as listener routes its choices to onSelectClick or onTakePhotoClick.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_REQUEST:
                // Any result other than a cancel passes the picked content Uri to the crop step.
                if (resultCode != RESULT_CANCELED) {
                    goCropImage(data.getData());
                }
                break;
            case CAMERA_REQUEST:
                if (resultCode == RESULT_CANCELED) {
                    // On a cancelled capture the file prepared in onTakePhotoClick is deleted, so
                    // no unused file is left behind.
                    camearFile.delete();
                } else {
                    goCropImage(Uri.fromFile(camearFile));
                }
                break;
            case CROP_REQUEST:
                if (resultCode == RESULT_CANCELED) {
                    // A cancelled crop deletes only the new crop file. Any image already chosen
                    // for the slot is kept.
                    cropFile.delete();
                } else {
                    setFile(cropFile);
                }
                break;
        }
    }

    private void goCropImage(Uri uri) {
        // Each crop gets a fresh file and stores it in the field before starting, so
        // onActivityResult knows where the output was written.
        cropFile = FileUtils.getImageFile();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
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
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera file is created before the intent is built, so the camera writes there and
        // the CAMERA_REQUEST branch can crop Uri.fromFile(camearFile).
        camearFile = FileUtils.getImageFile();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camearFile));
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    private void setFile(File cropFile) {
        if (currentclick == 1) {
            // If decoding returns null the preview is left unchanged, but the file is still
            // recorded below and will be uploaded.
            Bitmap bt = getLoacalBitmap(cropFile.toString());//从本地取图片
            if (bt != null) {
                driver_pictureview.setImageBitmap(bt);
            }
            bus_img = cropFile;
        } else if (currentclick == 2) {
            Bitmap bt = getLoacalBitmap(cropFile.toString());//从本地取图片
            if (bt != null) {
                driving_pictureview.setImageBitmap(bt);
            }
            tax_img = cropFile;
        }
    }

    /**
     * Opens the path as a stream and decodes it. The result is null if the file cannot be opened
     * or read (the IOException is caught and printed) or if BitmapFactory cannot decode it.
     */
    public static Bitmap getLoacalBitmap(String url) {
        FileInputStream fis = null;
        Bitmap bitmap = null;
        try {
            fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * 上传图片
     */
    private void uploadimg() {
        RequestParams params = new RequestParams();
        // The user_id body field carries the value of application.getToken().
        params.addBodyParameter("user_id", application.getToken());
        if (bus_img != null)
            params.addBodyParameter("bus_img", bus_img, "image/jpeg");
        if (tax_img != null)
            params.addBodyParameter("tax_img", tax_img, "image/jpeg");
        // With no image chosen, no request is sent. The app goes straight to Xunhangwang3, and
        // ActivityManager's exit is called, the same as after a successful upload.
        if (bus_img == null && tax_img == null) {
            openActivity(Xunhangwang3.class);
            ActivityManager.getInstance().exit();
        } else {
            HttpUtils http = new HttpUtils();
            // The progress dialog shown here is closed in both callbacks before anything else
            // runs.
            onDialogStart();
            http.send(
                    HttpRequest.HttpMethod.POST,
                    "https://www.freight-platform.example/appapi.php/User/huozhu_qiye_img",
                    params, new RequestCallBack<String>() {

                        @Override
                        public void onFailure(HttpException error, String message) {
                            onDialogEnd();
                            Toast.makeText(OwnerCompanyUploadPicturesActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> response) {
                            onDialogEnd();
                            // The response is parsed only when CheckData.check_nodata accepts it.
                            // Otherwise the dialog closes and the user stays on this screen
                            // without a message.
                            if (CheckData.check_nodata(response.result)) {

                                try {
                                    JSONObject jsonObject = new JSONObject(response.result);
                                    // The server's "info" value is shown as the toast. If the body
                                    // is not valid JSON or has no "info" key, the JSONException
                                    // branch shows the failure toast and no navigation happens.
                                    Toast.makeText(OwnerCompanyUploadPicturesActivity.this, jsonObject.get("info").toString(), Toast.LENGTH_SHORT).show();
                                    openActivity(Xunhangwang3.class);
                                    ActivityManager.getInstance().exit();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(OwnerCompanyUploadPicturesActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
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
        // Key handling is passed to BaseActivity's myonKeyDown rather than the default onKeyDown.
        return super.myonKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Requests queued under the "BaseActivity" tag are cancelled before the activity stops.
        application.cancelPendingRequests("BaseActivity");
        super.onStop();
    }
}
