/*
 * Main screen with four bottom tabs; each tab puts a new fragment into main_fragment, replacing
 * whatever was there, and the first tab's fragment is shown on creation. When a started screen
 * returns a result, the fragment now in main_fragment is told to refresh if it is the message or
 * order fragment.
 */
package com.bradano.xunhangwang;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import com.bradano.fragment.Center_fragment;
import com.bradano.fragment.Messge_center_fragment;
import com.bradano.fragment.Order_manage_fragment;
import com.bradano.fragment.Set_and_help_fragment;

import net.tsz.afinal.annotation.view.ViewInject;

//主界面：底部栏切换首页、消息、订单、设置
public class Xunhangwang3 extends BaseActivity {
	@ViewInject(click = "clickEvent", id = R.id.index_relative)
	RelativeLayout index_relativeview;
	@ViewInject(click = "clickEvent", id = R.id.message_relative)
	RelativeLayout message_relativeview;
	@ViewInject(click = "clickEvent", id = R.id.order_relative)
	RelativeLayout order_relativeview;
	@ViewInject(click = "clickEvent", id = R.id.set_relative)
	RelativeLayout set_relativeview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xunhangwang3);
		// A new fragment is made on every tap, so going back to a tab rebuilds it instead of
		// restoring its earlier state.
		showFragment(new Center_fragment());
	}

	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.index_relative:
			showFragment(new Center_fragment());
			break;
		case R.id.message_relative:
			showFragment(new Messge_center_fragment());
			break;
		case R.id.order_relative:
			showFragment(new Order_manage_fragment());
			break;
		case R.id.set_relative:
			showFragment(new Set_and_help_fragment());
			break;
		default:
			break;
		}
	}

	// 从消息、订单页面返回时，当前的标签页重新统计数量
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Looks up whatever fragment fills the container now, since every tab switch replaces it
		// with a new instance.
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
		if (shown instanceof Messge_center_fragment) {
			((Messge_center_fragment) shown).updateData();
		} else if (shown instanceof Order_manage_fragment) {
			((Order_manage_fragment) shown).updateData();
		}
	}

	private void showFragment(Fragment fragment) {
		// commit() is asynchronous, so the new fragment is attached on a later pass of the main
		// looper, not before this method returns.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_fragment, fragment).commit();
	}
}
