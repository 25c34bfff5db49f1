/*
 * Fills a list of post categories, binding each GuildFenleiBean's name to a text view and loading
 * its logo URL through the shared ImageLoader.
 */
package com.valmetor.adapters;

import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetor.guild.bean.GuildFenleiBean;
import com.valmetor.qmcs.R;

/**
 * 公会帖子分类的适配器：分类图标和名称
 */
public class FenleiAdapter extends BaseAdapter {
	private Context mContext;
	private List<GuildFenleiBean> items;

	public FenleiAdapter(Context ctx, List<GuildFenleiBean> list) {
		this.mContext = ctx;
		this.items = list;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused, and a missing one is inflated with no parent.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_fenlei, null);
		}
		ImageView ivLogo = (ImageView) convertView.findViewById(R.id.iv_fenlei_logo);
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_fenlei_name);
		GuildFenleiBean bean = items.get(position);
		tvName.setText(bean.getFenleiName());
		// Options are rebuilt on every call: a loading placeholder, a failure image, memory and
		// disk caching, and RGB_565 decoding, which uses two bytes per pixel instead of four at
		// the cost of alpha.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_loading)
				.showImageOnFail(R.drawable.load_failed).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(bean.getFenleitLogo(), ivLogo,
				options);
		return convertView;
	}
}
