/*
 * Fetches the bytes at a URL and decodes them into a Bitmap; the list-image method just forwards
 * to getBitmapByUrl.
 */
package com.valmetor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 下载网络图片
 */
public class BitmapUtil {

	/** 列表里的图片 */
	public static Bitmap createNewsListImage(String url) throws IOException {
		return getBitmapByUrl(url);
	}

	public static Bitmap getBitmapByUrl(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		// The stream is closed whether decoding returns or throws.
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}
