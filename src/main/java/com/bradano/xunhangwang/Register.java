/*
 * Shows a registration chooser. After the layout is set, init relabels the shared top bar.
 * clickEvent is wired by the ViewInject annotations to the back arrow and four grid cells, and
 * either closes the screen or opens one of four registration activities.
 */
package com.bradano.xunhangwang;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.tsz.afinal.annotation.view.ViewInject;

//注册
public class Register extends BaseActivity {
	@ViewInject(click="clickEvent", id=R.id.car_resourc_back)
	ImageView car_resourc_backview;
	@ViewInject(id=R.id.top_text)
	TextView top_textview;
	@ViewInject(id=R.id.top_edit_img)
	ImageView top_edit_imgview;
	@ViewInject(click="clickEvent", id=R.id.car_resouce_grid1)
	RelativeLayout grid1_view;
	@ViewInject(click="clickEvent", id=R.id.car_resouce_grid2)
	RelativeLayout grid2_view;
	@ViewInject(click="clickEvent", id=R.id.car_resouce_grid3)
	RelativeLayout grid3_view;
	@ViewInject(click="clickEvent", id=R.id.car_resouce_grid4)
	RelativeLayout grid4_view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		init();
	}

	/**
	 * Runs only after setContentView in onCreate, so the top bar views from the register layout
	 * are in place before they are changed.
	 */
	private void init() {
		top_textview.setText("注册");
		top_edit_imgview.setVisibility(View.INVISIBLE);
	}

	/**
	 * Receives clicks from all five annotated views and dispatches on view id: grid1 and grid2
	 * open the two driver forms, and grid3 and grid4 open the two owner forms. Any other id does
	 * nothing.
	 */
	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.car_resourc_back:
			finish();
			break;
		case R.id.car_resouce_grid1:
			openActivity(DriverPersonResgisterActivity.class);
			break;
		case R.id.car_resouce_grid2:
			openActivity(DriverCompanyRegisterActivity.class);
			break;
		case R.id.car_resouce_grid3:
			openActivity(OwnerPersonRegisterActivity.class);
			break;
		case R.id.car_resouce_grid4:
			openActivity(OwnerCompanyRegisterActivity.class);
			break;
		default:
			break;
		}
	}

	/**
	 * Key presses go to the base class's myonKeyDown instead of the standard handler, and its
	 * result is returned unchanged.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.myonKeyDown(keyCode, event);
	}
}
