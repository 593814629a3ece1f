/*
 * A full-width, focusable popup shown at the bottom of the given parent view, inflated from a
 * layout with camera, photo and cancel items. The constructor shows it at once, so the listener is
 * set while it is already visible. Any item click dismisses it; camera and photo then call the
 * listener, and cancel only closes it.
 */
package com.bradano.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bradano.xunhangwang.R;

//底部弹出的选择框：拍照 / 从相册选择 / 取消
public class PicLibraryPopup extends PopupWindow implements View.OnClickListener {
	public interface onPopupItemClickListener {
		void onTakePhotoClick();

		void onSelectClick();
	}

	private onPopupItemClickListener listener;

	public PicLibraryPopup(Context context, View parent) {
		this(context, parent, R.layout.item_popupwindows);
	}

	/**
	 * A subclass passes its own layout, which must contain the same three item ids, or
	 * findViewById returns null here and wiring the click fails.
	 */
	protected PicLibraryPopup(Context context, View parent, int layout) {
		super(LayoutInflater.from(context).inflate(layout, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View view = getContentView();
		view.findViewById(R.id.item_popupwindows_camera).setOnClickListener(this);
		view.findViewById(R.id.item_popupwindows_Photo).setOnClickListener(this);
		view.findViewById(R.id.item_popupwindows_cancel).setOnClickListener(this);
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	public void setOnPopupItemClickListener(onPopupItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		// The listener is called with no null check, so set one before the user can tap camera or
		// photo.
		if (v.getId() == R.id.item_popupwindows_camera) {
			listener.onTakePhotoClick();
		} else if (v.getId() == R.id.item_popupwindows_Photo) {
			listener.onSelectClick();
		}
	}
}
