/*
 * Binds a list of maps to inflated rows, putting the value under from[i] into the view with id
 * to[i] and choosing how to set it from the view type and the value type. The subclasses here call
 * super.getView and then adjust the returned view, relying on it being freshly inflated each time.
 */
package com.valmetor.adapters;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 把Map中的值绑定到布局中的控件：Integer图片资源、Bitmap、Uri和文字
 */
public class SimpleAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<? extends Map<String, ?>> data;
	private int resource;
	private String[] from;
	private int[] to;

	public SimpleAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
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
		// 每次用布局的初始样子，没有值的控件保持布局默认
		View view = inflater.inflate(resource, parent, false);
		Map<String, ?> map = data.get(position);
		for (int i = 0; i < from.length; i++) {
			Object value = map.get(from[i]);
			View v = view.findViewById(to[i]);
			// A missing key, a null value or a missing view leaves that view as the layout defines
			// it.
			if (value == null || v == null) {
				continue;
			}
			// ImageView values are tried as an Integer resource id, a Bitmap and a Uri, in that
			// order, and anything else is turned into a string and parsed as a Uri; TextView
			// values go through String.valueOf, so Integer 5 shows as "5".
			if (v instanceof ImageView) {
				if (value instanceof Integer) {
					((ImageView) v).setImageResource((Integer) value);
				} else if (value instanceof Bitmap) {
					((ImageView) v).setImageBitmap((Bitmap) value);
				} else if (value instanceof Uri) {
					((ImageView) v).setImageURI((Uri) value);
				} else {
					((ImageView) v).setImageURI(Uri.parse(value.toString()));
				}
			} else if (v instanceof TextView) {
				((TextView) v).setText(String.valueOf(value));
			}
		}
		return view;
	}
}
