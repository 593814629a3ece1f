/*
 * Same bottom popup and click handling as PicLibraryPopup, inflated from item_popupwindows2
 * instead.
 */
package com.bradano.widget;

import android.content.Context;
import android.view.View;

import com.bradano.xunhangwang.R;

//底部弹出的状态选择框：有空 / 忙碌 / 取消
public class PicLibraryPopup2 extends PicLibraryPopup {
	public PicLibraryPopup2(Context context, View parent) {
		super(context, parent, R.layout.item_popupwindows2);
	}
}
