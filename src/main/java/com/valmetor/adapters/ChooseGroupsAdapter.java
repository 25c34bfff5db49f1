/*
 * Shows a list of groups, each row with an icon, a name and a check box, and keeps each row's
 * checked state in its GroupListBean rather than in the view. The choices therefore live in the
 * list the caller passed in, which the adapter holds by reference.
 */
package com.valmetor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetor.guild.bean.GroupListBean;
import com.valmetor.qmcs.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 选择战队列表，勾选的战队记在bean里
 */
public class ChooseGroupsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<GroupListBean> list;

	public ChooseGroupsAdapter(Context context, List<GroupListBean> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled and a view is inflated only when none is offered, so every field below
		// must be reset for the new position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_choose_groups, parent, false);
		}
		final GroupListBean bean = list.get(position);
		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_Name);
		CheckBox cbChoose = (CheckBox) convertView.findViewById(R.id.cb_choose);
		tvName.setText(bean.getGroupName());
		// Resets to the default icon first so a recycled row does not keep showing the previous
		// group's picture while the new one loads.
		ivIcon.setImageResource(R.drawable.default_icon);
		ImageLoader.getInstance().displayImage(bean.getFigure(), ivIcon);
		// The old listener must be cleared before setChecked; otherwise restoring the state would
		// fire the listener still bound to the row's previous bean and overwrite that bean's
		// choice.
		cbChoose.setOnCheckedChangeListener(null);
		cbChoose.setChecked(bean.getIsChecked());
		cbChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				bean.setIsChecked(isChecked);
			}
		});
		return convertView;
	}
}
