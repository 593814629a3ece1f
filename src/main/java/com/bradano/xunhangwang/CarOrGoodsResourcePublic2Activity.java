/*
 * Shows a page whose title comes from the intent extra "text" and whose body is the "url" extra
 * loaded into a WebView, with the top bar's edit icon hidden. The WebViewClient keeps link
 * navigation inside this WebView. Both the back icon and the back key finish the screen.
 */
package com.bradano.xunhangwang;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import net.tsz.afinal.annotation.view.ViewInject;

//网页界面：标题为"text"，WebView打开"url"
public class CarOrGoodsResourcePublic2Activity extends BaseActivity {
	@ViewInject(click = "clickEvent", id = R.id.car_resourc_back)
	ImageView car_resourc_backview;
	@ViewInject(id = R.id.top_text)
	TextView top_textview;
	@ViewInject(id = R.id.top_edit_img)
	ImageView top_edit_imgview;
	@ViewInject(id = R.id.webview)
	WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call runs the base class binding, so the injected views used below are set only
		// after it.
		setContentView(R.layout.main);
		top_textview.setText(getIntent().getStringExtra("text"));
		top_edit_imgview.setVisibility(View.INVISIBLE);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	public void clickEvent(View v) {
		if (v.getId() == R.id.car_resourc_back) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.myonKeyDown(keyCode, event);
	}
}
