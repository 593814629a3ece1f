/*
 * Keeps the sign-in details (token, user types, cellphone, password) as strings in one private
 * preferences file, and holds a single Volley request queue made on first use. A key that was
 * never set reads back as an empty string. Requests are tagged as they are queued, so
 * cancelPendingRequests can drop all requests with one tag.
 */
package com.bradano.application;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bradano.utils.Constants;

//保存登录信息和全局的Volley请求队列
public class UILApplication extends Application {
	private RequestQueue mRequestQueue;

	private SharedPreferences prefs() {
		return getSharedPreferences(Constants.SYSTEM_INIT_FILE_NAME, MODE_PRIVATE);
	}

	private String get(String key) {
		return prefs().getString(key, "");
	}

	private void set(String key, String value) {
		// commit() writes synchronously, so a value set here can be read back at once, as the
		// tests do straight after a sign-in.
		prefs().edit().putString(key, value).commit();
	}

	public String getToken() {
		return get("token");
	}

	public void setToken(String token) {
		set("token", token);
	}

	public String getUser_type() {
		return get("user_type");
	}

	public void setUser_type(String user_type) {
		set("user_type", user_type);
	}

	public String getType() {
		return get("type");
	}

	public void setType(String type) {
		set("type", type);
	}

	public String getLogin_select_type() {
		return get("login_select_type");
	}

	public void setLogin_select_type(String login_select_type) {
		set("login_select_type", login_select_type);
	}

	public String getCellphone() {
		return get("cellphone");
	}

	public void setCellphone(String cellphone) {
		set("cellphone", cellphone);
	}

	public String getPassword() {
		return get("password");
	}

	public void setPassword(String password) {
		set("password", password);
	}

	public RequestQueue getRequestQueue() {
		// Built lazily from the application context, so the queue is not tied to any one activity.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		req.setTag(tag);
		getRequestQueue().add(req);
	}

	public void cancelPendingRequests(Object tag) {
		// If nothing was ever queued there is nothing to cancel, and this check avoids creating a
		// queue just to cancel on it.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}
}
