package com.valmetor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载网络图片
 */
public class BitmapUtil {

	public BitmapUtil() {
	}

	/** 列表缩略图：长边超过480时按2的倍数缩小 */
	public static Bitmap createNewsListImage(String url) throws IOException {
		byte[] data = download(url);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > 480) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/** 原图 */
	public static Bitmap getBitmapByUrl(String url) throws IOException {
		byte[] data = download(url);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
