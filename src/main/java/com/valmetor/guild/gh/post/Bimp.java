/*
 * Static state shared by the image-picking screens (picked file paths, their decoded bitmaps and
 * how many paths have been decoded), plus a decoder that shrinks a file by a power of two until
 * each side is at most 1000 pixels.
 */
package com.valmetor.guild.gh.post;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 选中的图片：路径(selectedPaths)、压缩后的图片(bmp)及已处理的张数(max)
 */
public class Bimp {
	/**
	 * Index in selectedPaths up to which bitmaps have been made; callers decode only from here on.
	 */
	public static int max = 0;
	public static List<String> selectedPaths = new ArrayList<String>();	//选中图片的路径
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();	//压缩后的图片

	/**
	 * 按比例缩小图片，使其宽高都不超过1000像素
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, and the stream is reopened because that pass has
		// used it up.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int i = 0;
		// Example: 3000x2000 needs i=2 (750x500), so inSampleSize is 4.
		while ((options.outWidth >> i) > 1000 || (options.outHeight >> i) > 1000) {
			i += 1;
		}
		in = new BufferedInputStream(new FileInputStream(path));
		options.inSampleSize = (int) Math.pow(2.0D, i);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}
}
