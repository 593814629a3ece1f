/*
 * Collects a driver's registration details, requests an SMS verification code, checks the form and
 * submits it. After a successful registration it stores the login data and opens the picture
 * upload page. Taps on bound views all go to clickEvent, which dispatches by view id. The code
 * request stores session_id, which register later sends with the form. The sex dialog sets sex,
 * which Check_AllData requires. Every request is queued under TAG so onStop can cancel it, and
 * countDownRunnable keeps the code button locked for 60 seconds after each send.
 */
package com.bradano.xunhangwang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 司机注册个人页面
 */
public class DriverPersonResgisterActivity extends BaseActivity {
    // 用户名
    @ViewInject(id = R.id.username)
    EditText username_editview;
    // 性别
    @ViewInject(id = R.id.sex_text)
    TextView sex_textview;
    // 车牌号
    @ViewInject(id = R.id.car_number)
    EditText car_number_editview;
    // 驾驶证号
    @ViewInject(id = R.id.driver_number)
    EditText driver_number_editview;
    // 行驶证号
    @ViewInject(id = R.id.driving_number)
    EditText driving_number_editview;
    // 身份证号
    @ViewInject(id = R.id.identity_cardnumber)
    EditText identity_cardnumber_editview;
    // 手机号
    @ViewInject(id = R.id.phone_number_edittext)
    EditText phone_number_edittext_editview;
    // 验证码
    @ViewInject(id = R.id.check_number)
    EditText check_number_editview;
    // 密码
    @ViewInject(id = R.id.password_edtext1)
    EditText password_edtext1_editview;
    // 再次输入密码
    @ViewInject(id = R.id.password_edtext2)
    EditText password_edtext2_editview;
    // 点击打开协议
    @ViewInject(id = R.id.click_to_xieyi, click = "clickEvent")
    TextView click_to_xieyi_textview;
    // 下一步
    @ViewInject(id = R.id.next_step, click = "clickEvent")
    RelativeLayout next_step_relativeview;
    // 获取手机验证码
    @ViewInject(id = R.id.getphone_code, click = "clickEvent")
    TextView getphone_code_textview;
    //选择性别
    @ViewInject(id = R.id.relative_item2, click = "clickEvent")
    RelativeLayout select_sex;
    /**
     * Back arrow in the title bar; clickEvent closes the page when it is tapped.
     */
    @ViewInject(id = R.id.car_resourc_back, click = "clickEvent")
    ImageView car_resourc_backview;
    // 点击确认是否同意协议
    @ViewInject(id = R.id.check_readxieyi, click = "clickEvent")
    ImageView checkbutton;

    /**
     * Shared title bar text, set to the registration title in init.
     */
    @ViewInject(id = R.id.top_text)
    TextView top_textview;
    /**
     * Edit icon of the shared title bar, hidden on this page.
     */
    @ViewInject(id = R.id.top_edit_img)
    ImageView top_edit_imgview;

    /**
     * Set in init; it holds the request queue and receives the login data after registration.
     */
    UILApplication application;
    // 如果最后一次发送验证码的时间超过60秒，才可以点击发送验证码按钮
    private long lastSendMsgTime = 0;
    /**
     * Sent as user_type in register; it is never changed here, so this page always registers type
     * "1", the same value saved as the login select type on success.
     */
    private String type = "1";
    /**
     * Whether the agreement box is ticked. It starts false, and Check_AllData only calls register
     * while it is true.
     */
    private boolean ischeck = false;
    /**
     * Filled from a successful code response and sent with the registration. It stays null until
     * such a response arrives.
     */
    String session_id;
    /**
     * Tag for every request queued here, so onStop can cancel all of them at once.
     */
    String TAG = "DriverPersonResgister";

    /**
     * Stays null until the sex dialog is confirmed; Check_AllData uses null to mean "not chosen".
     */
    private String sex;
    /**
     * Index into arraySex. It is preselected when the dialog opens, so it also carries over
     * between dialog openings.
     */
    private int selectedSexIndex = 0;
    final String[] arraySex = {"男", "女"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_person_register);
        // Runs after setContentView because the annotated view fields must already be bound to the
        // layout.
        init();
    }

    private void init() {
        application = (UILApplication) getApplicationContext();
        // 显示下划线
        click_to_xieyi_textview.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Starts with the unticked image, which matches ischeck being false.
        checkbutton.setImageResource(R.drawable.box_pic_4);
        top_textview.setText("注册");
        top_edit_imgview.setVisibility(View.INVISIBLE);
    }

    /**
     * Bound as the click handler of every view whose annotation names it. Ids with no case fall
     * through and do nothing.
     */
    public void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.car_resourc_back:// 关闭当前页面
                finish();
                break;
            case R.id.getphone_code:
                get_Check_Code();
                break;
            case R.id.next_step:
                Check_AllData();
                break;
            case R.id.check_readxieyi:
                check_button();
                break;
            case R.id.click_to_xieyi:
                // Opens the agreement in a page that receives the address and title as extras.
                Intent intent = new Intent(this,
                        CarOrGoodsResourcePublic2Activity.class);
                intent.putExtra("url",
                        "https://www.freight-platform.example/appapi.php/Article/article_info/id/10");
                intent.putExtra("text", "平台使用协议");
                startActivity(intent);
                break;
            case R.id.relative_item2:
                showSexDialog();
                break;

            default:
                break;
        }
    }

    /**
     * 选择性别的对话框
     */
    public void showSexDialog() {
        // Shows the two choices with the current index preselected.
        new AlertDialog.Builder(this).setTitle("请选择性别")
                .setSingleChoiceItems(arraySex, selectedSexIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Updates the index on every tap, before any confirmation. After a cancel
                        // the next dialog therefore preselects the last tapped item, while sex and
                        // the label keep their old values.
                        selectedSexIndex = which;
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the confirm button copies the choice into the label and into sex. For
                // example, tapping index 1 and then confirming sets sex to the second entry.
                sex_textview.setText(arraySex[selectedSexIndex]);
                if (selectedSexIndex == 0) {
                    sex = "男";
                } else {
                    sex = "女";
                }
            }
        }).setNegativeButton("取消", null).show();
    }

    private void loadBankList() {
        // Opens the base class progress dialog; both listeners close it again.
        onDialogStart();
        StringRequest stringRequest = new StringRequest(
                Method.GET, "https://www.freight-platform.example/appapi.php/Common/get_bank_list",
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        System.out.println("onResponse-" + response);
                        // The response is parsed only when CheckData.check_nodata accepts it, and
                        // the dialog is closed either way.
                        if (CheckData.check_nodata(response)) {
                            init_bankData(response);
                        }
                        onDialogEnd();
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showToast(DriverPersonResgisterActivity.this, "银行列表加载失败");
                System.out.println("VolleyError-" + error);
                onDialogEnd();
            }
        }, this) {
            // These fixed pairs are the only parameters this request supplies.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("name1", "value1");
                map.put("name2", "value2");
                return map;
            }
        };
        application.addToRequestQueue(stringRequest, TAG);
    }

    /**
     * 获取验证码
     */
    private void get_Check_Code() {
        // Trimmed, so input made only of spaces counts as empty and sends nothing.
        final String cellphone = phone_number_edittext_editview.getText()
                .toString().trim();

        if (cellphone.equals("")) {
            Toast.makeText(DriverPersonResgisterActivity.this, "请输入手机号",
                    Toast.LENGTH_SHORT).show();
        } else {
            // The send time is recorded before the request, so the 60 second lock runs whatever
            // the server answers.
            lastSendMsgTime = System.currentTimeMillis();
            mHandler = new Handler();
            // Locks the button and swaps its colour; countDownRunnable restores both when the time
            // runs out.
            getphone_code_textview.setClickable(false);
            getphone_code_textview.setBackgroundResource(R.color.myred2_color);

            // The first run happens at once, so the label changes as soon as the button is tapped.
            mHandler.post(countDownRunnable);
            StringRequest stringRequest = new StringRequest("https://www.freight-platform.example/appapi.php/User/code/cellphone/" + cellphone,
                    new Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            System.out.println("--onResponse-" + response);
                            JSONObject jsonObject;
                            if (CheckData.check_nodata(response)) {
                                try {
                                    jsonObject = new JSONObject(response);
                                    // Success is only a status equal to the string "0". A JSON
                                    // number 0 would parse as an Integer and not be equal, so it
                                    // would take the error branch.
                                    if (!jsonObject.get("status").equals("0")) {
                                        Toast.makeText(
                                                DriverPersonResgisterActivity.this,
                                                jsonObject.get("info").toString(),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Stored for register. A later successful code request
                                        // replaces it.
                                        session_id = jsonObject.get("session_id").toString();
                                        Toast.makeText(DriverPersonResgisterActivity.this, jsonObject.get("info").toString(), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A malformed body is only logged; no message is shown to the
                                    // user.
                                    e.printStackTrace();
                                }
                            }
                            // Closes the progress dialog, although this method does not open one.
                            onDialogEnd();
                        }
                    }, new ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showToast(DriverPersonResgisterActivity.this, "获取验证码失败");
                    System.out.println("VolleyError-" + error);
                    onDialogEnd();
                }
            }, this);

            application.addToRequestQueue(stringRequest, TAG);
        }
    }

    /**
     * 手机注册
     */
    private void register() {
        StringRequest stringRequest = new StringRequest(Method.POST, "https://www.freight-platform.example/appapi.php/User/register",
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // 响应中含有token，不输出响应内容
                        System.out.println("--onResponse-register");
                        JSONObject jsonObject;
                        if (CheckData.check_nodata(response)) {
                            try {
                                jsonObject = new JSONObject(response);
                                // Uses the same string "0" success rule as the code request.
                                if (jsonObject.get("status").equals("0")) {
                                    Toast.makeText(DriverPersonResgisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                                    // 保存登录状态
                                    application.setLogin_select_type("1");
                                    application.setCellphone(phone_number_edittext_editview
                                            .getText().toString());
                                    application.setPassword(password_edtext1_editview.getText()
                                            .toString());
                                    application.setToken(jsonObject
                                            .get("token").toString());
                                    post_user_id(jsonObject.get("token").toString());
                                    openActivity(DriverPersonUploadPicturesActivity.class);
                                } else {
                                    // On failure the server's info text is shown and the user
                                    // stays on the form.
                                    Toast.makeText(DriverPersonResgisterActivity.this, jsonObject.get("info").toString(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        onDialogEnd();

                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showToast(DriverPersonResgisterActivity.this, "提交注册失败");
                System.out.println("VolleyError-" + error);
                onDialogEnd();
            }
        }, this) {
            // Called by the request when it builds the POST body, so the values are read from the
            // fields at send time and not when register is called.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                // 注册种类
                map.put("user_type", type);
                // 短信验证
                map.put("session_id", session_id);
                // 用户名
                map.put("user_name", username_editview.getText()
                        .toString().trim());
                // 性别
                map.put("sex", sex);
                // 身份证号
                map.put("id_card", identity_cardnumber_editview.getText()
                        .toString().trim());
                // 驾驶证号
                map.put("dr_num", driver_number_editview.getText().toString());
                // 行驶证号
                map.put("dri_num", driving_number_editview.getText().toString());
                // 车牌号
                map.put("chepai", car_number_editview.getText().toString());

                // 手机号码
                map.put("cellphone", phone_number_edittext_editview.getText()
                        .toString());
                // 手机验证码
                map.put("phonecode", check_number_editview.getText().toString());
                // 密码
                map.put("password", password_edtext1_editview.getText().toString());
                // 再次输入密码
                map.put("ref_password",
                        password_edtext2_editview.getText().toString());

                return map;
            }
        };

        application.addToRequestQueue(stringRequest, TAG);
    }

    /**
     * 提交用户id
     */
    private void post_user_id(final String token) {
        // Sends the registration token under the user_id key. The reply is only logged, and errors
        // are ignored.
        StringRequest stringRequest = new StringRequest(Method.POST, "https://www.freight-platform.example/appapi.php/Common/get_user_id",
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        System.out.println("--onResponse-" + response);
                        onDialogEnd();
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, this) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> map = new HashMap<String, String>();

                map.put("user_id", token);

                return map;
            }
        };

        application.addToRequestQueue(stringRequest, TAG);
    }

    /**
     * 点击是否同意协议
     */
    private void check_button() {
        // Flips between the ticked and unticked state. Unticking also shows a reminder that the
        // agreement must be accepted.
        if (!ischeck) {
            checkbutton.setImageResource(R.drawable.box_pic_3);
            ischeck = true;
        } else {
            checkbutton.setImageResource(R.drawable.box_pic_4);
            Toast.makeText(DriverPersonResgisterActivity.this, "请先同意平台使用协议",
                    Toast.LENGTH_SHORT).show();
            ischeck = false;
        }
    }

    /**
     * 显示开户银行列表
     */
    private void init_bankData(String result) {
        // Expects a JSON object whose "list" member is an array.
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(result).getAsJsonObject();
        JsonArray jsonArray = jsonObject.get("list").getAsJsonArray();

        // The date pattern tells Gson how to read date strings into Bank fields; "hh" is the
        // 12-hour field.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd hh:mm:ss")
                .create();

        List<Bank> list = gson.fromJson(jsonArray.toString(),
                new TypeToken<List<Bank>>() {
                }.getType());

        if (list != null) {
            // The list is shown in a custom dialog whose item callback body is empty, so a picked
            // position is not stored in this class.
            CustomDialog.Builder builder = new CustomDialog.Builder(
                    DriverPersonResgisterActivity.this,
                    new CustomDialog.Builder.OnCustomDialogListener() {

                        @Override
                        public void back(int position) {
                        }
                    });
            builder.setList(list);
            builder.setTitle("请选择银行");
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.create().show();
        }

    }

    /**
     * 检查用户输入的数据
     */
    private void Check_AllData() {
        // The checks run in form order, and the first empty field shows its message and stops. For
        // example, with a name given but no sex confirmed, only the sex message appears.
        if (username_editview.getText().toString().trim().equals("")) {
            Toast.makeText(DriverPersonResgisterActivity.this, "姓名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (sex == null) {
            Toast.makeText(DriverPersonResgisterActivity.this, "请选择性别", Toast.LENGTH_SHORT).show();
            return;
        }
        if (car_number_editview.getText().toString().trim().equals("")) {
            Toast.makeText(DriverPersonResgisterActivity.this, "车牌号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (driver_number_editview.getText().toString().trim().equals("")) {
            Toast.makeText(DriverPersonResgisterActivity.this, "驾驶证号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (driving_number_editview.getText().toString().trim().equals("")) {
            Toast.makeText(DriverPersonResgisterActivity.this, "行驶证号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (identity_cardnumber_editview.getText().toString().trim().equals("")) {
            Toast.makeText(DriverPersonResgisterActivity.this, "身份证号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (phone_number_edittext_editview.getText().toString().trim()
                .equals("")) {
            Toast.makeText(DriverPersonResgisterActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (check_number_editview.getText().toString().trim().equals("")) {
            Toast.makeText(DriverPersonResgisterActivity.this, " 手机验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password_edtext1_editview.getText().toString().trim().equals("")) {
            Toast.makeText(DriverPersonResgisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // Emptiness is tested after trimming, but the two passwords are compared as typed. "abc "
        // and "abc" therefore count as different.
        if (password_edtext2_editview.getText().toString().trim().equals("")
                || !password_edtext2_editview.getText().toString()
                .equals(password_edtext1_editview.getText().toString())) {
            Toast.makeText(DriverPersonResgisterActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
        } else {
            // The agreement is checked last, so its message appears only once every field passes.
            if (ischeck) {
                register();
            } else {
                Toast.makeText(DriverPersonResgisterActivity.this, "请同意平台使用协议", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key handling is passed to the base class helper.
        return super.myonKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Cancels every request tagged TAG so no listener runs after the page stops showing; the
        // base class stop runs afterwards.
        application.cancelPendingRequests(TAG);
        super.onStop();

    }

    // 加载倒计时
    private Handler mHandler;
    // 执行倒计时
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the activity is finishing, so no more updates are posted.
            if (DriverPersonResgisterActivity.this.isFinishing())
                return;
            long curTime = System.currentTimeMillis();
            // Remaining seconds come from the wall clock rather than a counter. For example, 2500
            // ms after the send, 60 - 2 = 58. Once 60000 ms have passed, sec is 0 or less and the
            // button is unlocked.
            int sec = 60 - (int) ((curTime - lastSendMsgTime) / 1000);
            if (sec > 0) {
                getphone_code_textview.setText(String.format("(%d)秒后可重新发送",
                        sec));
                // Posts itself again one second later, which keeps the countdown going until sec
                // reaches zero.
                mHandler.postDelayed(countDownRunnable, 1000);
            } else {
                getphone_code_textview.setClickable(true);
                // Restores the clickable state, the colour and the label changed in
                // get_Check_Code.
                getphone_code_textview.setBackgroundResource(R.color.myred_color);
                getphone_code_textview.setText("获取验证码");
            }
        }
    };
}
