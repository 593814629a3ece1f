/*
 * Shows a modal loading dialog whose image plays a frame animation. show() attaches and starts the
 * animation, dismiss() stops it, and setText() reveals an optional message line.
 */
package com.bradano.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradano.xunhangwang.R;

public class LoadingDialog extends Dialog {
	
	AnimationDrawable animationDrawable;   
	TextView mTextView;
	ImageView mImageView;
	public LoadingDialog(final Context context) {
		super(context,R.style.dialog_loading);
		this.setContentView(R.layout.ui_dialog_loading);
		mTextView = (TextView) this.findViewById(R.id.loading_message);
		mImageView = (ImageView) this.findViewById(R.id.loading_image);		
	}
	
	@Override
	public void cancel() {
		super.cancel();
		
	}
	
	@Override
	public void show() {
		super.show();
		 // The background is set only after super.show(). The cast below assumes loading_animation
		 // inflates to an AnimationDrawable; any other drawable type throws ClassCastException.
		 mImageView.setBackgroundResource(R.anim.loading_animation);   
		 
		 animationDrawable = (AnimationDrawable) mImageView.getBackground();
		 
		 animationDrawable.start(); 
		
		 System.out.println(animationDrawable.getMinimumWidth());
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// the animation only exists once show() has run
		if(animationDrawable != null && animationDrawable.isRunning())
		{
			animationDrawable.stop();
		}
	}
	
	
	public void setText(String message)
	{
		if(mTextView!=null)
		{
			mTextView.setText(message);
			mTextView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-down is reported as unhandled without reaching Dialog's own handler; every other
		// action still goes to super.
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			return false;
		}else
		{
			return super.onTouchEvent(event);
		}
	}
	

}
