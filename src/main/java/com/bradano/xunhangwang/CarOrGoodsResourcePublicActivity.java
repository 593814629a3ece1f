/*
 * Lets a logged-in user pick one of seven transport categories to publish, then opens
 * CarOrGoodsResourcePublic2Activity with the matching endpoint URL. init() reads the login type
 * kept in UILApplication to title the screen. Every tile goes through clickEvent to goToWebpage,
 * which picks the car-source or goods-source endpoint by that same login type and appends
 * User_Id_URL and the user token. The chosen URL and a label travel to the next screen in a Bundle
 * under the keys url and text.
 */
package com.bradano.xunhangwang;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradano.application.UILApplication;
import com.bradano.utils.Constants;

import net.tsz.afinal.annotation.view.ViewInject;

public class CarOrGoodsResourcePublicActivity extends BaseActivity {
    @ViewInject(id = R.id.public_text)
    TextView public_textview;
    @ViewInject(click = "clickEvent", id = R.id.car_resourc_back)
    ImageView car_resourc_back_view;
    @ViewInject(click = "clickEvent", id = R.id.car_resource_box1)
    RelativeLayout car_resource_box1_view;
    @ViewInject(click = "clickEvent", id = R.id.car_resouce_grid1)
    RelativeLayout car_resouce_grid1_view;
    @ViewInject(click = "clickEvent", id = R.id.car_resouce_grid2)
    RelativeLayout car_resouce_grid2_view;
    @ViewInject(click = "clickEvent", id = R.id.car_resouce_grid3)
    RelativeLayout car_resouce_grid3_view;
    @ViewInject(click = "clickEvent", id = R.id.car_resouce_grid4)
    RelativeLayout car_resouce_grid4_view;
    @ViewInject(click = "clickEvent", id = R.id.car_resouce_grid5)
    RelativeLayout car_resouce_grid5_view;
    @ViewInject(click = "clickEvent", id = R.id.car_resouce_grid6)
    RelativeLayout car_resouce_grid6_view;
    /**
     * url is overwritten on every tile tap and read only within goToWebpage. application is set in
     * init() and must be non-null before any tap.
     */
    private String url;
    private UILApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_resource_publish);
        // init() reads public_textview, so it runs after setContentView has supplied the layout.
        init();
    }

    /**
     * Ids not listed fall through with no action. The back arrow closes the screen, and every
     * other listed id is passed unchanged to goToWebpage.
     */
    public void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.car_resourc_back:
                finish();
                break;
            case R.id.car_resource_box1:
                goToWebpage(R.id.car_resource_box1);
                break;
                case R.id.car_resouce_grid1:
                    goToWebpage(R.id.car_resouce_grid1);
                break;
            case R.id.car_resouce_grid2:
                goToWebpage(R.id.car_resouce_grid2);
                break;
            case R.id.car_resouce_grid3:
                goToWebpage(R.id.car_resouce_grid3);
                break;
            case R.id.car_resouce_grid4:
                goToWebpage(R.id.car_resouce_grid4);
                break;
            case R.id.car_resouce_grid5:
                goToWebpage(R.id.car_resouce_grid5);
                break;
            case R.id.car_resouce_grid6:
                goToWebpage(R.id.car_resouce_grid6);
                break;
        }
    }

    private void init() {
        application = (UILApplication) getApplicationContext();
        // Login type "1" titles the screen for car sources and "2" for goods sources; any other
        // value keeps the title from the layout. equals is called on the returned value, so a null
        // type would throw NullPointerException.
        if (application.getLogin_select_type().equals("1")) {
            public_textview.setText("车源发布");

        }
        if (application.getLogin_select_type().equals("2")) {
            public_textview.setText("货源发布");

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key handling is delegated to myonKeyDown, inherited from BaseActivity.
        return super.myonKeyDown(keyCode, event);
    }

    /**
     * Only login type "1" counts as car source here; every other value, including "2", selects the
     * Goodssource endpoint. For example, type "1" and the box1 tile give Carsource_domestic_URL +
     * "/user_id/" + token, that is HOST_URL/appapi.php/Carsource/domestic/user_id/<token>,
     * labelled 国内专车运输.
     */
    private void goToWebpage(int id) {
        Bundle pBundle = new Bundle();
        if (id == R.id.car_resource_box1) {
            if (application.getLogin_select_type().equals("1")) {
                url = Constants.Carsource_domestic_URL + Constants.User_Id_URL + application.getToken();
            } else {
                url = Constants.Goodssource_domestic_URL + Constants.User_Id_URL + application.getToken();
            }

            pBundle.putString("url", url);
            pBundle.putString("text", "国内专车运输");
        } else if (id == R.id.car_resouce_grid1) {
            if (application.getLogin_select_type().equals("1")) {
                url = Constants.Carsource_pier_URL + Constants.User_Id_URL + application.getToken();
            } else {
                url = Constants.Goodssource_pier_URL + Constants.User_Id_URL + application.getToken();
            }

            pBundle.putString("url", url);
            pBundle.putString("text", "码头拖柜运输");
        } else if (id == R.id.car_resouce_grid2) {
            if (application.getLogin_select_type().equals("1")) {
                url = Constants.Carsource_zg_URL + Constants.User_Id_URL + application.getToken();
            } else {
                url = Constants.Goodssource_zg_URL + Constants.User_Id_URL + application.getToken();
            }

            pBundle.putString("url", url);
            pBundle.putString("text", "中港专车运输");
        } else if (id == R.id.car_resouce_grid3) {
            if (application.getLogin_select_type().equals("1")) {
                url = Constants.Carsource_international_URL + Constants.User_Id_URL + application.getToken();
            } else {
                url = Constants.Goodssource_international_URL + Constants.User_Id_URL + application.getToken();
            }

            pBundle.putString("url", url);
            pBundle.putString("text", "国际海运");
        } else if (id == R.id.car_resouce_grid4) {
            if (application.getLogin_select_type().equals("1")) {
                url = Constants.Carsource_trade_URL + Constants.User_Id_URL + application.getToken();
            } else {
                url = Constants.Goodssource_trade_URL + Constants.User_Id_URL + application.getToken();
            }

            pBundle.putString("url", url);
            pBundle.putString("text", "内贸海运");
        } else if (id == R.id.car_resouce_grid5) {
            if (application.getLogin_select_type().equals("1")) {
                url = Constants.Carsource_cargo_URL + Constants.User_Id_URL + application.getToken();
            } else {
                url = Constants.Goodssource_cargo_URL + Constants.User_Id_URL + application.getToken();
            }

            pBundle.putString("url", url);
            pBundle.putString("text", "空运");
        } else if (id == R.id.car_resouce_grid6) {
            if (application.getLogin_select_type().equals("1")) {
                url = Constants.Carsource_guarantee_URL + Constants.User_Id_URL + application.getToken();
            } else {
                url = Constants.Goodssource_guarantee_URL + Constants.User_Id_URL + application.getToken();
            }

            pBundle.putString("url", url);
            pBundle.putString("text", "零担");
        }
        // Every id that clickEvent passes here has a branch, so the bundle always carries both url
        // and text when the next activity opens.
        openActivity(CarOrGoodsResourcePublic2Activity.class, pBundle);
    }


}
