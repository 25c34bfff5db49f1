/*
 * Binds TieZiMsgBean posts into item_tiezi rows and wires each row's actions. A row shows the
 * author, a post tag, the content with a header when the post is a forward, counts for praise,
 * replies, favourites and forwards with marked ones in red, a relative time, the avatar and an
 * image grid. Praise, favourite and a confirmed forward build a JSON body, put it as "info" in a
 * map, and hand it with a Message from the shared handler to PostDataThread. Reply, the avatar and
 * More open other screens.
 */
package com.valmetor.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmetor.db.UserFriendDataBase;
import com.valmetor.guild.bean.TieZiMsgBean;
import com.valmetor.guild.gh.ImagePagerActivity;
import com.valmetor.guild.gh.PopupWindows;
import com.valmetor.guild.gh.ReplyActivity;
import com.valmetor.guild.gh.TieziContentActivity;
import com.valmetor.guild.wb.ShowUserInfoActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.Params;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.UserIdUtil;
import com.valmetor.util.What;
import com.valmetor.view.NoScrollGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ListItemAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<TieZiMsgBean> items;
	private Handler handler;
	/**
	 * One UserFriendDataBase is opened per adapter in the constructor and passed to every row's
	 * More popup.
	 */
	private UserFriendDataBase ufDb;

	public ListItemAdapter(Context ctx, ArrayList<TieZiMsgBean> list,
			Handler mHandler) {
		this.mContext = ctx;
		this.items = list;
		this.handler = mHandler;
		ufDb = new UserFriendDataBase(ctx);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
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
		private TextView tv_content, tv_NickName, tv_Date, tv_Zan, tv_Reply,
				tv_Fav, tv_Forward;
		private Button btn_More;
		private NoScrollGridView gridview;
		private LinearLayout ll_Reply, ll_Fav, ll_zan, ll_Forward;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The sizing and icon setup below runs only when a row is first inflated; recycled rows
		// keep it through the holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_tiezi, null);
			holder.iv_UserIcon = (ImageView) convertView
					.findViewById(R.id.ivUserIcon);// 头像
			holder.tv_content = (TextView) convertView.findViewById(R.id.tvText);// 内容
			holder.tv_NickName = (TextView) convertView
					.findViewById(R.id.tvNickname);
			holder.tv_Date = (TextView) convertView.findViewById(R.id.tvPubTime);// 时间
			holder.btn_More = (Button) convertView.findViewById(R.id.more);// 更多
			holder.iv_tieziTag = (ImageView) convertView
					.findViewById(R.id.iv_tieziTag);// 新帖子标签或者精帖子标签或者置顶标签
			holder.tv_Zan = (TextView) convertView.findViewById(R.id.tvZan);// 赞数量
			holder.tv_Reply = (TextView) convertView.findViewById(R.id.tvReply);// 回复数量
			holder.tv_Fav = (TextView) convertView.findViewById(R.id.tvFav);// 收藏数量
			holder.tv_Forward = (TextView) convertView
					.findViewById(R.id.tvForwarding);// 转发数量
			holder.gridview = (NoScrollGridView) convertView
					.findViewById(R.id.gridview);// 图片

			holder.ll_zan = (LinearLayout) convertView.findViewById(R.id.ll_zan);// 赞布局
			holder.ll_Fav = (LinearLayout) convertView.findViewById(R.id.ll_Fav);// 收藏布局
			holder.ll_Reply = (LinearLayout) convertView
					.findViewById(R.id.ll_Reply);// 回复布局
			holder.ll_Forward = (LinearLayout) convertView
					.findViewById(R.id.ll_Forwarding);// 转发布局

			// Each of the four action areas gets a quarter of the window width less 3 px as its
			// minimum width. For example, a 1080 px window gives 1080 / 4 = 270, minus 3 = 267.
			Params params = new Params(mContext);
			int winWidth = params.getWindowWidth();
			int lineWidth = winWidth / 4;
			int realWidthLine = lineWidth - 3;
			holder.ll_zan.setMinimumWidth(realWidthLine);
			holder.ll_Reply.setMinimumWidth(realWidthLine);
			holder.ll_Fav.setMinimumWidth(realWidthLine);
			holder.ll_Forward.setMinimumWidth(realWidthLine);

			// setCompoundDrawables draws with the bounds already set on the drawable, so each icon
			// is given 0..50 px bounds before it is attached to the left of its count text.
			Drawable zanPicture = mContext.getResources().getDrawable(
					R.drawable.praise);
			zanPicture.setBounds(0, 0, 50, 50);
			holder.tv_Zan.setCompoundDrawables(zanPicture, null, null, null);

			Drawable replyPicture = mContext.getResources().getDrawable(
					R.drawable.reply);
			replyPicture.setBounds(0, 0, 50, 50);
			holder.tv_Reply.setCompoundDrawables(replyPicture, null, null, null);

			Drawable favPicture = mContext.getResources().getDrawable(
					R.drawable.fav);
			favPicture.setBounds(0, 0, 50, 50);
			holder.tv_Fav.setCompoundDrawables(favPicture, null, null, null);

			Drawable forwardPicture = mContext.getResources().getDrawable(
					R.drawable.forwarding);
			forwardPicture.setBounds(0, 0, 50, 50);
			holder.tv_Forward.setCompoundDrawables(forwardPicture, null, null,
					null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// All bound values and listeners below are reassigned on each call, because the row may be
		// recycled from another position.
		final TieZiMsgBean bean = items.get(position);
		System.out.println("bean = " + bean);
		holder.tv_NickName.setText(bean.getNickName());
		if (bean.getSex() != null && bean.getSex().equals("1")) {
			holder.tv_NickName.setTextColor(Color.parseColor("#36baf5"));
		} else if (bean.getSex() != null && bean.getSex().equals("2")) {
			holder.tv_NickName.setTextColor(Color.parseColor("#ff478f"));
		} else {
			holder.tv_NickName.setTextColor(Color.parseColor("#333333"));
		}
		// The tag is hidden first so a recycled row loses a stale tag. The checks run in order and
		// a later match replaces the image, so top beats jing, which beats xin; a post that is
		// both new and top shows ding.
		holder.iv_tieziTag.setVisibility(View.GONE);
		if (bean.getIsNewTiezi() != null && bean.getIsNewTiezi().equals("1")) {
			holder.iv_tieziTag.setImageResource(R.drawable.xin);
			holder.iv_tieziTag.setVisibility(View.VISIBLE);
		}
		if (bean.getIsHandPack() != null && bean.getIsHandPack().equals("1")) {
			holder.iv_tieziTag.setImageResource(R.drawable.jing);
			holder.iv_tieziTag.setVisibility(View.VISIBLE);
		}
		if (bean.getIsTop() != null && bean.getIsTop().equals("1")) {
			holder.iv_tieziTag.setImageResource(R.drawable.ding);
			holder.iv_tieziTag.setVisibility(View.VISIBLE);
		}

		// For a forward, the text is "转发自:" plus the name, two newlines and the content. The span
		// covers the 4-character prefix plus the name at 18 px; a name "abc" gives span 0..7.
		if (bean.getIsForward().equals("1")) {
			holder.tv_content.setText("转发自:" + bean.getForwardName() + "\n\n"
					+ bean.getConentText());
			Spannable sp = new SpannableString(holder.tv_content.getText());
			sp.setSpan(new AbsoluteSizeSpan(18), 0, bean.getForwardName()
					.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tv_content.setText(sp);
		} else if (bean.getIsForward().equals("0")) {
			// A non-forward post shows its desc when it is non-empty and falls back to the content
			// text otherwise. Any isForward value other than "0" or "1" leaves the text as it was.
			if(bean.getDesc()!=null&&!bean.getDesc().equals("")){
				
				holder.tv_content.setText(bean.getDesc());

			}else{
				holder.tv_content.setText(bean.getConentText());
			}
			
			
		}

		// tv_Reply's colour list serves as the unmarked colour so the texts match. A value other
		// than "0" or "1" keeps the recycled colour.
		if (bean.getIsZanSigned().equals("0")) {
			holder.tv_Zan.setTextColor(holder.tv_Reply.getTextColors());// 设为默认颜色
		} else if (bean.getIsZanSigned().equals("1")) {
			holder.tv_Zan.setTextColor(Color.parseColor("#ff0000"));// 设为红色
		}
		if (bean.getIsFavSigned().equals("0")) {
			holder.tv_Fav.setTextColor(holder.tv_Reply.getTextColors());// 设为默认颜色
		} else if (bean.getIsFavSigned().equals("1")) {
			holder.tv_Fav.setTextColor(Color.parseColor("#ff0000"));// 设为红色
		}
		// Each count is parsed as an int and shown only when it is zero or more. A negative count
		// leaves the previous text, and a non-numeric one throws NumberFormatException out of
		// getView.
		if (Integer.parseInt(bean.getZanCount()) >= 0) {
			holder.tv_Zan.setText(bean.getZanCount());
		}
		if (Integer.parseInt(bean.getReplyCount()) >= 0) {
			holder.tv_Reply.setText(bean.getReplyCount());
		}
		if (Integer.parseInt(bean.getFavCount()) >= 0) {
			holder.tv_Fav.setText(bean.getFavCount());
		}
		if (Integer.parseInt(bean.getForwardCount()) >= 0) {
			holder.tv_Forward.setText(bean.getForwardCount());
		}
		// If parsing fails, the trace is printed and the date view keeps its previous text.
		try {
			holder.tv_Date.setText(DateUtil.DateToNow(Long.parseLong(bean
					.getPubTime().toString())));// 设置发表时间
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_loading).showImageOnFail(
						R.drawable.default_icon).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(bean.getUserIcon(),
				holder.iv_UserIcon, options);

		// The grid is visible only for a non-empty URL list, and tapping an image opens the pager
		// at that image.
		final ArrayList<String> imageUrls = bean.getContentUrls();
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

		// Opens the author's profile with the user id parsed as an int. When the author is the
		// logged-in user from LoginInfoUtil, the tap does nothing.
		holder.iv_UserIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginInfoUtil loginInfo = new LoginInfoUtil(mContext);
				if (!loginInfo.getId().equals(bean.getUserId())) {
					Intent intent = new Intent();
					intent.putExtra("id", Integer.parseInt(bean.getUserId()));
					intent.setClass(mContext, ShowUserInfoActivity.class);
					mContext.startActivity(intent);
				}
			}
		});

		holder.ll_zan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 赞
				JSONObject object = new JSONObject();
				// The praise body holds the post id, the user id, type "1", empty content and the
				// login token. A JSON error is printed and the partly filled object is still sent.
				try {
					object.put("tieziid", bean.getTieziId());
					object.put("userid", UserIdUtil.Id);
					object.put("type", "1");
					object.put("content", "");
					object.put("token",
							new LoginInfoUtil(mContext).getToken());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// obj carries the target URL and arg1 = 2 marks praise; favourite uses 3 and
				// forward 4, so the MESSAGE_POST_HTML handling can tell them apart. arg2 holds the
				// row position.
				Message msg = handler.obtainMessage();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("info", object + "");
				msg.obj = "https://forum.example/union/uniontiezi/tieziComment";
				msg.arg1 = 2;
				msg.arg2 = position; // 记录控件所在的位置
				msg.what = What.MESSAGE_POST_HTML;
				new PostDataThread(msg, map, mContext).start();
			}
		});

		// This sends the same request as praise, but with type "3" and arg1 = 3.
		holder.ll_Fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 收藏
				JSONObject object = new JSONObject();
				try {
					object.put("tieziid", bean.getTieziId());
					object.put("userid", UserIdUtil.Id);
					object.put("type", "3");
					object.put("content", "");
					object.put("token",
							new LoginInfoUtil(mContext).getToken());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("info", object + "");
				msg.obj = "https://forum.example/union/uniontiezi/tieziComment";
				msg.arg1 = 3;
				msg.arg2 = position; // 记录控件所在的位置
				msg.what = What.MESSAGE_POST_HTML;
				new PostDataThread(msg, map, mContext).start();
			}
		});

		// With no replies yet, the reply screen opens for a result under REQUEST_REPLY_CODE with
		// type "0"; with one or more replies, the post's detail screen opens instead. mContext
		// must be an Activity here, because it is cast for startActivityForResult.
		holder.ll_Reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 回复
				if (Integer.parseInt(bean.getReplyCount()) == 0) {
					Intent intent = new Intent();
					intent.setClass(mContext, ReplyActivity.class);
					intent.putExtra("TieZiMsgBean", bean);
					intent.putExtra("type", "0");
					((Activity) mContext).startActivityForResult(intent,
							What.REQUEST_REPLY_CODE);
				} else if (Integer.parseInt(bean.getReplyCount()) > 0) {
					Intent intent = new Intent();
					intent.setClass(mContext, TieziContentActivity.class);
					intent.putExtra("bean", bean);
					mContext.startActivity(intent);
				}
			}
		});

		// The forward request is sent only after the user confirms in the dialog; Cancel just
		// closes it.
		holder.ll_Forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 转发
				new AlertDialog.Builder(mContext)
						.setTitle("提示：")
						.setMessage("确定要转发这条帖子吗?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The body carries taskid from fenleiId, the post id, the
										// user id and the token. arg2 is never set, so it stays 0
										// as obtainMessage returned it.
										JSONObject object = new JSONObject();
										try {
											object.put("taskid",
													bean.getFenleiId());
											object.put("tieziid",
													bean.getTieziId());
											object.put("userid",
													UserIdUtil.Id);
											object.put(
													"token",
													new LoginInfoUtil(mContext)
															.getToken());
										} catch (Exception e) {
											e.printStackTrace();
										}
										Message msg = handler.obtainMessage();
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("info", object + "");
										msg.obj = "https://forum.example/union/uniontiezi/tiezizhuan/";
										msg.arg1 = 4;
										msg.what = What.MESSAGE_POST_HTML;
										new PostDataThread(msg, map, mContext).start();
									}
								}).setNegativeButton("取消", null).show();
			}
		});

		holder.btn_More.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a PopupWindows from the root view, this post, the shared handler and the
				// adapter's database.
				new PopupWindows(mContext, v.getRootView(), bean, handler,
						ufDb);
			}
		});

		return convertView;
	}

	/**
	 * Opens the pager on the full URL list at the tapped index, as in CommentAdapter.
	 */
	protected void imageBrower(int position, ArrayList<String> urls) {
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}

}
