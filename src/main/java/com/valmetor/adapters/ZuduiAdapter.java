/*
 * Binds team-up rows through SimpleAdapter, then colors the nickname using the ZuduiBean stored
 * under "bean" in each row map.
 */
package com.valmetor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmetor.guild.bean.ZuduiBean;
import com.valmetor.qmcs.R;

import java.util.HashMap;
import java.util.List;

/**
 * 组队列表，昵称按性别着色
 */
public class ZuduiAdapter extends SimpleAdapter {
	private List<HashMap<String, Object>> data;

	public ZuduiAdapter(Context context, List<HashMap<String, Object>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ZuduiBean bean = (ZuduiBean) data.get(position).get("bean");
		TextView tvName = (TextView) view.findViewById(R.id.tv_Name);
		// Sex "1" gives blue, "2" gives pink, and any other value gives dark grey; every branch
		// sets a color, so the result never depends on the layout default. A row without a bean
		// throws NullPointerException.
		if ("1".equals(bean.getSex())) {
			tvName.setTextColor(Color.parseColor("#36baf5"));
		} else if ("2".equals(bean.getSex())) {
			tvName.setTextColor(Color.parseColor("#ff478f"));
		} else {
			tvName.setTextColor(Color.parseColor("#333333"));
		}
		return view;
	}
}
