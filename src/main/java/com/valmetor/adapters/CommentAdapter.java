/*
 * Binds a list of ReplyMsgBean replies under one post into comment_item rows, reusing inflated
 * views through a ViewHolder stored as the row's tag. Each row shows a nickname coloured by sex,
 * the text, any quoted reply, the floor, a relative time, the avatar and an optional image grid.
 * Tapping a grid image opens ImagePagerActivity at that index. The reply button opens
 * ReplyActivity with both the post and the tapped reply.
 */
package com.valmetor.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetor.guild.bean.ReplyMsgBean;
import com.valmetor.guild.bean.TieZiMsgBean;
import com.valmetor.guild.gh.ImagePagerActivity;
import com.valmetor.guild.gh.ReplyActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.view.NoScrollGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ReplyMsgBean> items;
	private Handler handler;
	private TieZiMsgBean tieziMsgbean;

	public CommentAdapter(Context ctx, TieZiMsgBean bean,
			ArrayList<ReplyMsgBean> list, Handler mHandler) {
		this.mContext = ctx;
		this.items = list;
		this.handler = mHandler;
		this.tieziMsgbean = bean;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the list shows no rows instead of failing.
		return null == items ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		private ImageView iv_UserIcon, iv_tieziTag;
		private TextView tv_content, tv_NickName, tv_Date, tv_Floor,
				tv_ReplyContent, tv_keyReply;
		private Button btn_Reply;
		private NoScrollGridView gridview;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are looked up only when a row is first inflated; a recycled convertView already
		// carries its holder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.comment_item, null);
			holder.iv_UserIcon = (ImageView) convertView
					.findViewById(R.id.ivUserIcon);// 头像
			holder.tv_content = (TextView) convertView.findViewById(R.id.tvText);// 内容
			holder.tv_ReplyContent = (TextView) convertView
					.findViewById(R.id.tvReplyContent);
			holder.tv_keyReply = (TextView) convertView
					.findViewById(R.id.tvKey_reply);
			holder.tv_NickName = (TextView) convertView
					.findViewById(R.id.tvNickname);
			holder.tv_Date = (TextView) convertView.findViewById(R.id.tvPubTime);// 时间
			holder.btn_Reply = (Button) convertView.findViewById(R.id.btn_reply);// 回复
			holder.tv_Floor = (TextView) convertView.findViewById(R.id.floor);// 楼层号
			holder.gridview = (NoScrollGridView) convertView
					.findViewById(R.id.gridview);// 图片
			holder.iv_tieziTag = (ImageView) convertView
					.findViewById(R.id.iv_tieziTag);// 新帖子标签或者精帖子标签或者置顶标签
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every value and listener below is set again on each call, because a recycled row still
		// shows the previous bean's content.
		final ReplyMsgBean bean = items.get(position);
		holder.tv_NickName.setText(bean.getNickName());
		// Sex "1" gives blue, "2" gives pink, and anything else, including null, gives dark grey.
		if (bean.getSex() != null && bean.getSex().equals("1")) {
			holder.tv_NickName.setTextColor(Color.parseColor("#36baf5"));
		} else if (bean.getSex() != null && bean.getSex().equals("2")) {
			holder.tv_NickName.setTextColor(Color.parseColor("#ff478f"));
		} else {
			holder.tv_NickName.setTextColor(Color.parseColor("#333333"));
		}
		holder.tv_content.setText(bean.getConentText());
		holder.tv_ReplyContent.setText(bean.getReplyContent());
		// The reply label shows only when the quoted reply text is non-null and non-empty.
		if (bean.getReplyContent() != null
				&& !bean.getReplyContent().equals("")) {
			holder.tv_keyReply.setVisibility(View.VISIBLE);
		} else {
			holder.tv_keyReply.setVisibility(View.GONE);
		}
		// For example, floor 5 reads "5楼".
		holder.tv_Floor.setText(bean.getFloor() + "楼");
		// PubTime is parsed as a long and turned into text relative to now by DateUtil. If either
		// step fails, the exception is printed and the date view keeps whatever text it already
		// had.
		try {
			holder.tv_Date.setText(DateUtil.DateToNow(Long.parseLong(bean
					.getPubTime().toString())));// 设置发表时间
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Avatars show a loading placeholder, fall back to default_icon on failure, are cached in
		// memory and on disk, and are decoded as RGB_565.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_loading).showImageOnFail(
						R.drawable.default_icon).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(bean.getUserIcon(),
				holder.iv_UserIcon, options);

		final ArrayList<String> imageUrls = bean.getContentUrls();
		// The grid is shown only when there is at least one image URL; a null or empty list hides
		// it.
		if (imageUrls != null && imageUrls.size() != 0) {
			holder.gridview.setVisibility(View.VISIBLE);
			holder.gridview.setAdapter(new NoScrollGridAdapter(mContext,
					imageUrls));
		} else {
			holder.gridview.setVisibility(View.GONE);
		}

		holder.gridview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String filePath = (String) parent
								.getItemAtPosition(position);
						// 图片浏览
						imageBrower(position, imageUrls);
					}
				});

		// Passes the post, this row's reply and type "1". ListItemAdapter opens the same activity
		// with type "0" and only the post.
		holder.btn_Reply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 回帖
				Intent intent = new Intent();
				intent.setClass(mContext, ReplyActivity.class);
				intent.putExtra("TieZiMsgBean", tieziMsgbean);
				intent.putExtra("ReplyMsgBean", bean);
				intent.putExtra("type", "1");
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Opens the pager on the full URL list at the tapped index; for example, the third image gives
	 * image_index 2.
	 */
	protected void imageBrower(int position, ArrayList<String> urls) {
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}

}
