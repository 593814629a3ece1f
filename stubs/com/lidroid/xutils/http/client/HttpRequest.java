// Stand-in for xUtils 2: holds the request method constants.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		POST
	}
}
