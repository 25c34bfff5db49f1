/*
 * Supplies album pictures to a grid with sticky date headers. getView loads each AlbumPicMsgBean's
 * picture URL into a recycled cell, while getHeaderId and getHeaderView give the header library
 * each position's section and its date text.
 */
package com.valmetor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.valmetor.guild.bean.AlbumPicMsgBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;

import java.util.List;

/**
 * 按日期分组显示相册图片，点击交给GridView的OnItemClickListener
 */
public class StickyGridAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {
	private LayoutInflater mInflater;
	private List<AlbumPicMsgBean> list;
	private DisplayImageOptions options;

	public StickyGridAdapter(Context context, List<AlbumPicMsgBean> list,
			GridView mGridView) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
		// Options shared by all cells: a placeholder while loading, the default icon on failure,
		// memory and disk caching, and RGB_565 decoding to halve bitmap memory.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_loading)
				.showImageOnFail(R.drawable.default_icon).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		// Inflated only when no recycled cell is offered; the image is replaced on every call.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_image_grid, parent, false);
		}
		iv = (ImageView) convertView.findViewById(R.id.image);
		ImageLoader.getInstance().displayImage(list.get(position).getPicUrl(),
				iv, options);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The header library treats positions with equal ids as one group, so the section must be
		// equal for every picture meant to sit under the same header.
		return list.get(position).getSection();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.photo_header, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.header);
		// The time string is parsed as a long, so a non-numeric value throws
		// NumberFormatException; the result is formatted as year, month and day.
		tv.setText(DateUtil.paserTimeToYMD(
				Long.parseLong(list.get(position).getTime()), "yyyy年MM月dd日"));
		return convertView;
	}
}
