/*
 * Returns true when data contains both '{' and '}', in any order.
 */
package com.bradano.http;

public class CheckData  {
	public static Boolean check_nodata(String data) {
		return data.indexOf("{") != -1 && data.indexOf("}") != -1;
	}

}
