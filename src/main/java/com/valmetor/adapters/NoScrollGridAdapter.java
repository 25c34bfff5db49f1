/*
 * Shows a post's image URLs as a grid of thumbnails, loading each URL into the cell's image view
 * through ImageLoader.
 */
package com.valmetor.adapters;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetor.qmcs.R;

/**
 * 帖子图片九宫格的适配器，getItem返回图片地址
 */
public class NoScrollGridAdapter extends BaseAdapter {
	private Context ctx;
	private ArrayList<String> imageUrls;

	public NoScrollGridAdapter(Context ctx, ArrayList<String> urls) {
		this.ctx = ctx;
		this.imageUrls = urls;
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused, and a new one is inflated without a parent only when none is
		// offered.
		if (convertView == null) {
			convertView = View.inflate(ctx, R.layout.item_gridview, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_image);
		// Built per call; loading and failure both show the same placeholder, and images are
		// cached in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_loading)
				.showImageOnFail(R.drawable.img_loading)
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(imageUrls.get(position),
				imageView, options);
		return convertView;
	}
}
