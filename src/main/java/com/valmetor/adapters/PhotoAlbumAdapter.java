/*
 * Binds album rows from maps the way SimpleAdapter does, pairing from[i] keys with to[i] view ids.
 * Unlike SimpleAdapter it recycles row views, and it loads image values as URLs through
 * ImageLoader with one shared set of display options.
 */
package com.valmetor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetor.qmcs.R;

import java.util.HashMap;
import java.util.List;

/**
 * 相册列表：封面(网络图片地址)和相册名
 */
public class PhotoAlbumAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<HashMap<String, Object>> data;
	private int resource;
	private String[] from;
	private int[] to;
	private DisplayImageOptions options;

	public PhotoAlbumAdapter(Context context, List<HashMap<String, Object>> data,
			int resource, String[] from, int[] to) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		// Built once: a null URL shows default_icon instead of the loading image, and failures
		// also fall back to it.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_loading)
				.showImageForEmptyUri(R.drawable.default_icon)
				.showImageOnFail(R.drawable.default_icon).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because rows are recycled, every bound view must be overwritten below, which is why null
		// text becomes an empty string instead of being skipped.
		if (convertView == null) {
			convertView = inflater.inflate(resource, parent, false);
		}
		HashMap<String, Object> map = data.get(position);
		// to must be at least as long as from. An ImageView value must be a String URL or null,
		// since it is cast; ids not found in the row are ignored because null matches neither
		// type.
		for (int i = 0; i < from.length; i++) {
			View v = convertView.findViewById(to[i]);
			Object value = map.get(from[i]);
			if (v instanceof ImageView) {
				// 没有封面时显示默认图
				ImageLoader.getInstance().displayImage((String) value,
						(ImageView) v, options);
			} else if (v instanceof TextView) {
				((TextView) v).setText(value == null ? "" : value.toString());
			}
		}
		return convertView;
	}
}
