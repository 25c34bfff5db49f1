/*
 * Shows one page of ChatEmoji items as a grid of image views, setting each cell's drawable from
 * the emoji's resource id.
 */
package com.valmetor.face;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * 表情页的数据填充器
 */
public class FaceAdapter extends BaseAdapter {
	private List<ChatEmoji> data;
	private Context context;

	public FaceAdapter(Context context, List<ChatEmoji> list) {
		this.context = context;
		this.data = list;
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
		// A recycled view is assumed to be an ImageView created here; new cells fill the width,
		// are 80 pixels tall, and scale the icon to fit inside.
		ImageView iv = (ImageView) convertView;
		if (iv == null) {
			iv = new ImageView(context);
			iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 80));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		iv.setImageResource(data.get(position).getId());
		return iv;
	}
}
