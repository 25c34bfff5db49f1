/*
 * Binds recent-message rows through SimpleAdapter and hides the unread badge when the row has no
 * unread messages.
 */
package com.valmetor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valmetor.qmcs.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 最近消息列表的适配器：没有未读消息时隐藏未读数
 */
public class FriendMsgAdapter extends SimpleAdapter {

	public FriendMsgAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Only the String "0" hides the badge; a missing key or a non-String value such as Integer
		// 0 leaves it visible.
		Object unread = ((Map<?, ?>) getItem(position)).get("unreadCount");
		view.findViewById(R.id.tv_unread).setVisibility("0".equals(unread) ? View.GONE : View.VISIBLE);
		return view;
	}
}
