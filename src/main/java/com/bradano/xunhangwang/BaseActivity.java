/*
 * Base screen that registers each new activity with ActivityManager, and binds fields marked
 * @ViewInject by reflection after setContentView. Each marked field gets the view with the
 * annotation's id, and when click names a method it also gets a click listener that calls that
 * public method with the view. The class also opens other screens with optional extras and shows
 * or hides one lazily made loading dialog. Through myonKeyDown, which subclasses call from
 * onKeyDown, the back key finishes the screen.
 */
package com.bradano.xunhangwang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.bradano.model.ActivityManager;
import com.bradano.widget.LoadingDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.tsz.afinal.annotation.view.ViewInject;

//每个界面的基类：绑定@ViewInject控件、跳转、加载框
public class BaseActivity extends FragmentActivity {
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.getInstance().addActivity(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Binding runs here, so injected fields stay null until a layout is set; onCreate must
		// call setContentView before it uses them.
		initInjectedView();
	}

	private void initInjectedView() {
		// Walks from the runtime class up to, but not including, BaseActivity, so fields declared
		// in intermediate subclasses are bound too.
		for (Class<?> c = getClass(); c != BaseActivity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				try {
					View view = findViewById(inject.id());
					field.setAccessible(true);
					field.set(this, view);
					if (!inject.click().equals("")) {
						// getMethod searches the runtime class for public methods only, inherited
						// ones included; a missing name aborts the binding with the field's name
						// in the message.
						final Method method = getClass().getMethod(inject.click(), View.class);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									method.invoke(BaseActivity.this, v);
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
							}
						});
					}
				} catch (Exception e) {
					throw new RuntimeException("ViewInject " + field.getName(), e);
				}
			}
		}
	}

	public void openActivity(Class<?> pClass) {
		openActivity(pClass, null);
	}

	public void openActivity(Class<?> pClass, Bundle pBundle) {
		Intent intent = new Intent(this, pClass);
		if (pBundle != null) {
			intent.putExtras(pBundle);
		}
		startActivity(intent);
	}

	public void onDialogStart() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.show();
	}

	public void onDialogEnd() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public boolean myonKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
