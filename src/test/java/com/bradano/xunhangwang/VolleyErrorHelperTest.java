package com.bradano.xunhangwang;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.bradano.http.VolleyErrorHelper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolleyErrorHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static ServerError serverError(int status, String body) {
		return new ServerError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), null, false));
	}

	@Test
	public void eachKindOfErrorGivesItsMessage() {
		String down = context.getString(R.string.volley_generic_server_down);
		assertEquals(down, VolleyErrorHelper.getMessage(new TimeoutError(), context));
		assertEquals("账号不存在", VolleyErrorHelper.getMessage(serverError(404, "{\"error\":\"账号不存在\"}"), context));
		assertEquals("unprocessable", VolleyErrorHelper.getMessage(serverError(422, "{\"error\":\"unprocessable\"}"), context));
		assertEquals(down, VolleyErrorHelper.getMessage(serverError(500, "{\"error\":\"x\"}"), context));
		assertEquals(context.getString(R.string.volley_generic_error),
				VolleyErrorHelper.getMessage(new AuthFailureError(), context));
		assertEquals(context.getString(R.string.volley_no_internet),
				VolleyErrorHelper.getMessage(new NoConnectionError(), context));
	}
}
