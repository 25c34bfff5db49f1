/*
 * Shows one post, passed in as a serialized TieZiMsgBean under "bean", as a list header and pages
 * its replies below it. initialise calls start, which builds a JSON "info" body with the post id,
 * page and token and hands it to GetReplyMsgThread. Replies come back on MyHandler, which replaces
 * the list for page 1 and appends for later pages. The page counter and the isRefresh flag are
 * shared between the pull-to-refresh callbacks and the handler, which rolls page back when a load
 * ends with nothing more or fails.
 */
package com.valmetor.guild.gh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.adapters.CommentAdapter;
import com.valmetor.adapters.NoScrollGridAdapter;
import com.valmetor.guild.bean.ReplyMsgBean;
import com.valmetor.guild.bean.TieZiMsgBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.GetReplyMsgThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.MoguApi;
import com.valmetor.util.What;
import com.valmetor.view.NoScrollGridView;
import com.valmetor.view.PullToRefreshListVIew;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 帖子内容和它的评论
 */
public class TieziContentActivity extends Activity implements IActivity,
		View.OnClickListener, PullToRefreshListVIew.OnRefreshListener {
	private Button btnBack, btnReply;
	private PullToRefreshListVIew mListView;
	private View header;
	/**
	 * The post whose replies are shown; read from the launching intent, then handed to the adapter
	 * and to the reply screen.
	 */
	private TieZiMsgBean bean;
	/**
	 * Backing list of the adapter; the handler changes it in place and then notifies, so the
	 * adapter must keep this same instance.
	 */
	private ArrayList<ReplyMsgBean> beans;
	private CommentAdapter adapter;
	private MyHandler handler;
	/**
	 * 1-based page to request next; 1 means the reply replaces the list, anything higher appends
	 * to it.
	 */
	private int page = 1;
	/**
	 * Set while a page-1 reload is in flight so repeated pulls or onRestart don't start another
	 * one; cleared by the handler on a refresh result, an empty result or an error.
	 */
	private boolean isRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tiezi_content);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		handler = new MyHandler();
		bean = (TieZiMsgBean) getIntent().getSerializableExtra("bean");
		beans = new ArrayList<ReplyMsgBean>();
		// The first request starts here, before setViewsValue; MyHandler runs on the main thread,
		// so its messages are handled only after onCreate has finished wiring the list.
		adapter = new CommentAdapter(this, bean, beans, handler);
		start();
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		btnReply = (Button) findViewById(R.id.btnReply);
		mListView = (PullToRefreshListVIew) findViewById(R.id.list);
		header = getLayoutInflater().inflate(R.layout.tiezi_content_header,
				mListView, false);
	}

	@Override
	public void setViewsValue() {
		((TextView) header.findViewById(R.id.tvNickname)).setText(bean.getNickName());
		((TextView) header.findViewById(R.id.tvText)).setText(bean.getConentText());
		// pubTime is parsed as a long; a null or non-numeric value throws and is caught, so the
		// rest of the header still fills in and only the time stays empty.
		try {
			((TextView) header.findViewById(R.id.tvPubTime)).setText(DateUtil
					.DateToNow(Long.parseLong(bean.getPubTime())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Avatar options: a placeholder while loading, a fallback icon on failure, caching in
		// memory and on disk, and RGB_565, which takes two bytes per pixel instead of the four of
		// ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_loading).showImageOnFail(
						R.drawable.default_icon).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(bean.getUserIcon(),
				(ImageView) header.findViewById(R.id.ivUserIcon), options);
		NoScrollGridView gridView = (NoScrollGridView) header.findViewById(R.id.gridview);
		// Final so the click listener can capture it; the whole URL list plus the tapped index go
		// to ImagePagerActivity so the pager opens on that picture.
		final ArrayList<String> imageUrls = bean.getContentUrls();
		if (imageUrls != null && imageUrls.size() != 0) {
			gridView.setAdapter(new NoScrollGridAdapter(this, imageUrls));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(TieziContentActivity.this,
							ImagePagerActivity.class);
					intent.putExtra("image_urls", imageUrls);
					intent.putExtra("image_index", position);
					startActivity(intent);
				}
			});
		} else {
			// A post without pictures hides the grid, so the header leaves no empty block.
			gridView.setVisibility(View.GONE);
		}
		// Added before setAdapter, so the post stays above the first reply row.
		mListView.addHeaderView(header, null, false);
		mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm",
				System.currentTimeMillis()));
		mListView.setAdapter(adapter);
	}

	@Override
	public void setViewsOnListener() {
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		btnBack.setOnClickListener(this);
		btnReply.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnReply:
			// Opens the reply screen with the post and type "0"; on return, onRestart reloads page
			// 1 so a new reply shows up.
			Intent intent = new Intent(this, ReplyActivity.class);
			intent.putExtra("TieZiMsgBean", bean);
			intent.putExtra("type", "0");
			startActivity(intent);
			break;
		}
	}

	/**
	 * Runs on any return from a stopped state, such as coming back from the image pager, not only
	 * from the reply screen.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// 从回复界面回来时重新加载评论
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// Only one page-1 reload at a time; a pull during a reload is ignored until the handler
		// clears the flag.
		if (!isRefresh) {
			isRefresh = true;
			page = 1;
			start();
		}
	}

	@Override
	public void onLoadMore() {
		// Bumps the page before the request goes out; the handler takes it back if that page is
		// empty or the request fails.
		page++;
		start();
	}

	/**
	 * Sends tieziid, page (as a string) and token as JSON text in a single "info" form field.
	 */
	public void start() {
		JSONObject object = new JSONObject();
		// A failed put is only printed; the request still goes out with whichever fields were
		// added.
		try {
			object.put("tieziid", bean.getTieziId());
			object.put("page", page + "");
			object.put("token", new LoginInfoUtil(this).getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The message is bound to MyHandler so the worker thread can answer through it; obj
		// carries the URL to the thread.
		Message msg = handler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		msg.obj = "https://gonghui.example/union/uniontiezi/tieziReplyList/";
		// Page 1 uses MESSAGE_REFRESH_HTML, whose handler case replaces the list; any later page,
		// for example 3, uses MESSAGE_GET_HTML, which appends.
		msg.what = page == 1 ? What.MESSAGE_REFRESH_HTML : What.MESSAGE_GET_HTML;
		new GetReplyMsgThread(msg, map, this).start();
	}

	class MyHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Page-1 result: replaces every reply, stamps the refresh time and releases the
			// isRefresh guard.
			case What.MESSAGE_REFRESH_HTML:
				beans.clear();
				beans.addAll((List<ReplyMsgBean>) msg.obj);
				adapter.notifyDataSetChanged();
				mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm",
						System.currentTimeMillis()));
				isRefresh = false;
				mListView.stopRefresh();
				break;
			// Later page: appended after the replies already shown.
			case What.MESSAGE_GET_HTML:
				beans.addAll((List<ReplyMsgBean>) msg.obj);
				adapter.notifyDataSetChanged();
				mListView.stopLoadMore();
				break;
			// Empty result: the list is cleared and treated as a finished refresh.
			case What.MESSAGE_GET_NONE:
				beans.clear();
				adapter.notifyDataSetChanged();
				isRefresh = false;
				mListView.stopRefresh();
				break;
			// No more replies: the increment from onLoadMore is undone, so if page 4 is empty it
			// drops back to 3 and the next pull asks for 4 again.
			case What.MESSAGE_LOADED_DONE:
				Toast.makeText(TieziContentActivity.this, What.LOADED_DONE,
						Toast.LENGTH_SHORT).show();
				page--;
				mListView.stopLoadMore();
				break;
			// Any failure: page goes down only when above 1, so it never drops below 1; both
			// indicators stop because either a refresh or a load-more may have sent the request.
			case What.MESSAGE_CONNECT_FAILED:
			case What.MESSAGE_HTTP_TIMEOUT:
			case What.MESSAGE_ERROR:
				Toast.makeText(TieziContentActivity.this,
						What.ERROR_COMMENT_LOADED, Toast.LENGTH_SHORT).show();
				if (page > 1) {
					page--;
				}
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			}
		}
	}
}
