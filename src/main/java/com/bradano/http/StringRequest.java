/*
 * A Volley request whose body is always decoded as UTF-8, whatever charset the headers give, while
 * caching still follows the response headers. A success goes to the listener given at
 * construction. A failure first shows a short toast with VolleyErrorHelper's message, built with
 * the stored context, and then goes on to Volley's default delivery to the error listener.
 */
package com.bradano.http;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

//按UTF-8读取返回内容的字符串请求，出错时提示VolleyErrorHelper的信息
public class StringRequest extends Request<String> {
	private final Listener<String> mListener;
	private final Context mContext;

	public StringRequest(int method, String url, Listener<String> listener,
			ErrorListener errorListener, Context context) {
		super(method, url, errorListener);
		mListener = listener;
		mContext = context;
	}

	public StringRequest(String url, Listener<String> listener,
			ErrorListener errorListener, Context context) {
		// With no method given, the request is a GET.
		this(Method.GET, url, listener, errorListener, context);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			return Response.success(new String(response.data, "UTF-8"),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new VolleyError(e));
		}
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}

	@Override
	public void deliverError(VolleyError error) {
		Toast.makeText(mContext, VolleyErrorHelper.getMessage(error, mContext),
				Toast.LENGTH_SHORT).show();
		super.deliverError(error);
	}
}
