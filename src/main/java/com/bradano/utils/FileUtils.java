/*
 * Creates a new, empty, uniquely named IMG_*.jpg file in the xunhangwang folder on external
 * storage, creating the folder first if needed.
 */
package com.bradano.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

//相机和裁剪写入的图片文件
public class FileUtils {
	public static File getImageFile() {
		File dir = new File(Environment.getExternalStorageDirectory(), "xunhangwang");
		dir.mkdirs();
		try {
			return File.createTempFile("IMG_", ".jpg", dir);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
