/*
 * Adapter for the invite-friend list over SortModel rows. A row shows a letter header only when it
 * is the first row with that sort letter. This is found through the SectionIndexer methods, which
 * use the first char of getSortLetters as the section number. Each row also shows the avatar, the
 * name and the checked state taken from the model. updateListView swaps in a new list and redraws.
 */
package com.valmetor.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetor.qmcs.R;

import java.util.List;

/**
 * 邀请好友列表：每个字母的第一行显示字母，行里有头像、名字和勾选框
 */
public class InviteSortAdapter extends BaseAdapter implements SectionIndexer {
	private List<SortModel> list;
	private Context mContext;

	public InviteSortAdapter(Context mContext, List<SortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/** 数据变化时（过滤、增加好友）调用 */
	public void updateListView(List<SortModel> list) {
		// The given list object itself is kept, and notifyDataSetChanged redraws the rows from it.
		this.list = list;
		notifyDataSetChanged();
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
	public View getView(int position, View view, ViewGroup parent) {
		view = LayoutInflater.from(mContext).inflate(R.layout.item_invite_friend, parent, false);
		SortModel mContent = list.get(position);
		TextView tvLetter = (TextView) view.findViewById(R.id.catalog);
		// 某个字母的第一个好友上面显示这个字母
		if (position == getPositionForSection(getSectionForPosition(position))) {
			tvLetter.setVisibility(View.VISIBLE);
			tvLetter.setText(mContent.getSortLetters());
		} else {
			tvLetter.setVisibility(View.GONE);
		}
		ImageView ivIcon = (ImageView) view.findViewById(R.id.friend_icon);
		// Rows without a figure keep the default icon; rows with one have it replaced once
		// ImageLoader finishes.
		ivIcon.setImageResource(R.drawable.default_icon);
		if (mContent.getFigure() != null && !mContent.getFigure().equals("")) {
			ImageLoader.getInstance().displayImage(mContent.getFigure(), ivIcon);
		}
		((TextView) view.findViewById(R.id.tvnickName)).setText(mContent.getName());
		((CheckBox) view.findViewById(R.id.cbInvite)).setChecked(mContent.getIsChecked());
		return view;
	}

	/** 第position行的首字母的char值 */
	@Override
	public int getSectionForPosition(int position) {
		// For example, "A" gives 65. An empty sort letter string throws here.
		return list.get(position).getSortLetters().charAt(0);
	}

	/** 首字母为section的第一行，没有时为-1 */
	@Override
	public int getPositionForSection(int section) {
		// Linear scan from the top, so the first match is returned.
		for (int i = 0; i < getCount(); i++) {
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
