/*
 * Defines one permission name constant, JPUSH_MESSAGE, prefixed with the app's package name.
 */
package com.bradano.xunhangwang;

public final class Manifest {
    
    public static final class permission {
		public static final String JPUSH_MESSAGE = "com.bradano.xunhangwang.permission.JPUSH_MESSAGE";
    }
}
