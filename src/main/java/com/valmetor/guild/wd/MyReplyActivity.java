/*
 * Shows a paged, pull-to-refresh list of the user's posts, chosen by the intent's "type" extra (1,
 * 2 or 3, which also picks the title). start() packs page, token, user id and type into a JSON
 * string and hands it, with a Message from MyHandler, to GetTieZiMsgThread. Replies return through
 * MyHandler, which replaces the list for page 1 or appends for later pages, then redraws through
 * setListViewVisbility. The page and isRefresh fields are shared by the request path and the
 * handler, and on network failure the handler rolls the page back. Per-row actions from
 * ListItemAdapter, which holds the same handler, come back as MESSAGE_POST_HTML and update single
 * beans in place.
 */
package com.valmetor.guild.wd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.adapters.ListItemAdapter;
import com.valmetor.guild.IndexActivity;
import com.valmetor.guild.bean.TieZiMsgBean;
import com.valmetor.guild.gh.TieziContentActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.GetTieZiMsgThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.MoguApi;
import com.valmetor.util.What;
import com.valmetor.view.PullToRefreshListVIew;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MyReplyActivity extends Activity implements IActivity,
		View.OnClickListener, PullToRefreshListVIew.OnRefreshListener,
		AdapterView.OnItemClickListener,
		IndexActivity.OnTabActivityResultListener {

	private Button btnBack; // 返回按钮
	private TextView tvTitle; // 标题
	private PullToRefreshListVIew mListView; // 自己定义的Listview
	private ArrayList<TieZiMsgBean> beans; // 存放帖子数据
	private ListItemAdapter adapter; // 加载适配器

	/**
	 * Loading placeholder; every result path except load-more success and MESSAGE_LOADED_DONE
	 * hides it.
	 */
	private View Loading;

	private MyHandler handler;
	/**
	 * 0 when the intent has no "type" extra; then no title case matches and the layout's title
	 * stays.
	 */
	private int type; // 请求参数

	/**
	 * 1-based page to request next; onLoadMore raises it before sending, and failures lower it
	 * again.
	 */
	private int page = 1; // 帖子页数
	/**
	 * Set by onRefresh and cleared by the handler on a refresh result, empty result, connection
	 * failure or timeout, so a second pull cannot start an overlapping refresh.
	 */
	private boolean isRefresh = false; // 帖子是否在刷新中

	/* 请求网址 */
	private String url;

	private LoginInfoUtil loginInfoUtil;

	private Button btnRefresh; // 刷新按钮
	private TextView tvTipText; // 提示

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_reply);

		// Views are looked up before initialise() sends the first request, so the handler can
		// touch them whenever a reply arrives, and setViewsValue runs after initialise because the
		// title depends on type.
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		}

	}

	@Override
	public void initialise() {
		// Read before start() is called below, because the request body includes it.
		type = getIntent().getIntExtra("type", 0);
		loginInfoUtil = new LoginInfoUtil(this);
		handler = new MyHandler();
		// type =1 我的点赞
		// type =2 我的评论
		// type =3 我的收藏
		url = "https://api.example/union/userPriInfo/userInfo/";

		// Must exist before start(), since the handler adds to it when the first reply arrives.
		beans = new ArrayList<TieZiMsgBean>();
		start();
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.title);
		mListView = (PullToRefreshListVIew) findViewById(R.id.list);
		Loading = findViewById(R.id.content_loading);

		btnRefresh = (Button) findViewById(R.id.btn);
		tvTipText = (TextView) findViewById(R.id.text);

	}

	@Override
	public void setViewsValue() {
		mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm",
				System.currentTimeMillis()));
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		mListView.setDividerHeight(15);
		switch (type) {
		case 1:
			tvTitle.setText("我的点赞");
			break;
		case 2:
			tvTitle.setText("我的评论");
			break;
		case 3:
			tvTitle.setText("我的收藏");
			break;

		}

	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(this);
		mListView.setPullRefreshEnable(true);
		/* 刷新的处理 */
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRefresh();
				btnRefresh.setVisibility(View.GONE);
				tvTipText.setVisibility(View.GONE);
			}

		});
	}

	public void start() {
		JSONObject object = new JSONObject();
		try {
			// Page is sent as a string while type stays an int; if put throws, the request is
			// still sent with the fields already added.
			object.put("page", page + "");
			object.put("token", loginInfoUtil.getToken());
			object.put("userid", loginInfoUtil.getId());
			object.put("type", type);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Message msg = handler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		// The whole JSON object travels as one string under the "info" key.
		map.put("info", object + "");

		msg.obj = url;
		// Page 1 is tagged as a refresh so the handler replaces the list; any later page is tagged
		// so it appends.
		if (page == 1) {
			msg.what = What.MESSAGE_REFRESH_HTML;
		} else if (page > 1) {
			msg.what = What.MESSAGE_GET_HTML;
		}
		new GetTieZiMsgThread(msg, map, this).start();
	}

	/**
	 * 设置视图的显示
	 */
	public void setListViewVisbility() {
		// The adapter is created only the first time the list is still hidden; later calls just
		// notify it of changes to the shared beans list.
		if (mListView.getVisibility() == View.GONE) {
			Loading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);

			adapter = new ListItemAdapter(this, beans, handler);
			mListView.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		onTabActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of 1 for request 1 reloads from page 1, while request 3 only redraws rows whose
		// beans may have been changed in place.
		if (requestCode == 1 && resultCode == 1) {
			onRefresh();
		}

		if (requestCode == 3 && resultCode == 1) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header rows are skipped, and one is subtracted for the pull-to-refresh header: tapping
		// position 3 opens beans index 2.
		if (position >= mListView.getHeaderViewsCount()) {
			TieZiMsgBean bean = beans.get(position - 1);
			Intent intent = new Intent();
			intent.setClass(this, TieziContentActivity.class);
			intent.putExtra("bean", bean);
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh() {
		if (!isRefresh) {
			page = 1;
			isRefresh = true;
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			start();
		}
	}

	@Override
	public void onLoadMore() {
		// Incremented before the request, e.g. 1 to 2; a connection failure or timeout lowers it
		// back so the same page is asked for again.
		page++;
		start();
	}

	/**
	 * 处理请求结果的 Handler
	 */
	class MyHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 没有数据时
			case What.MESSAGE_GET_NONE:
				Toast.makeText(MyReplyActivity.this, "这里空空的,什么也没有!", Toast.LENGTH_SHORT)
						.show();
				isRefresh = false;
				mListView.stopRefresh();
				Loading.setVisibility(View.GONE);

				break;
			// 刷新结果
			case What.MESSAGE_REFRESH_HTML:

				try {
					// Clears the current rows before adding the fresh page-1 results, so refresh
					// never duplicates entries.
					beans.removeAll(beans);
					ArrayList<TieZiMsgBean> lists = (ArrayList<TieZiMsgBean>) msg.obj;
					beans.addAll(lists);
					setListViewVisbility();
					// The refresh time and page reset happen only when the reply holds at least
					// one post.
					if (beans.size() > 0) {
						mListView.setRefreshTime(MoguApi
								.DateFormat("MM-dd HH:mm",
										System.currentTimeMillis()));

						page = 1;

					}

				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					tvTipText.setText("获取内容失败,请稍后再试");
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setVisibility(View.VISIBLE);
					Toast.makeText(MyReplyActivity.this, "获取内容失败,请稍后再试",
							Toast.LENGTH_LONG).show();

				}
				isRefresh = false;
				mListView.stopRefresh();

				Loading.setVisibility(View.GONE);
				return;

			// 加载更多结果
			case What.MESSAGE_GET_HTML:

				try {
					ArrayList<TieZiMsgBean> lists = (ArrayList<TieZiMsgBean>) msg.obj;
					beans.addAll(lists);
					setListViewVisbility();
				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					tvTipText.setText("获取内容失败,请稍后再试");
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setVisibility(View.VISIBLE);
					Toast.makeText(MyReplyActivity.this, "获取内容失败,请稍后再试",
							Toast.LENGTH_LONG).show();
				}
				// Load-more does not touch isRefresh, so a pull-to-refresh can still start while a
				// load-more is pending.
				mListView.stopLoadMore();
				break;

			// 已经全部加载
			case What.MESSAGE_LOADED_DONE:
				Toast.makeText(MyReplyActivity.this, "已经全部加载",
						Toast.LENGTH_SHORT).show();
				mListView.stopLoadMore();
				break;

			// 网络没有连接时
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(MyReplyActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();
				if (beans == null || beans.size() == 0) {
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setText("无法获得数据，检查网络后刷新");
					tvTipText.setVisibility(View.VISIBLE);
				}
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				Loading.setVisibility(View.GONE);
				// Page 1 is never lowered, keeping page at or above 1 for start().
				if (page > 1) {
					page--;
				}

				break;

			// 网络连接超时时
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(MyReplyActivity.this, "连接超时,请稍后再试!",
						Toast.LENGTH_LONG).show();
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				Loading.setVisibility(View.GONE);
				if (beans == null || beans.size() == 0) {
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setText("无法获得数据，检查网络后刷新");
					tvTipText.setVisibility(View.VISIBLE);
				}
				if (page > 1) {
					page--;
				}
				break;

			// 删除、点赞、收藏、转发的结果
			case What.MESSAGE_POST_HTML:
				// arg1 names the action (1 delete, 2 like, 3 favourite, 4 forward) and arg2 is the
				// row's index straight into beans, with no header offset.
				if (msg.arg1 == 1) {
					if (((String) msg.obj).equals("success")) {
						Toast.makeText(MyReplyActivity.this, "成功删除!",
								Toast.LENGTH_SHORT).show();
						// A successful delete reloads from page 1 rather than removing the one
						// bean.
						onRefresh();
						Log.d("删除帖子", "删除成功!");
					} else {
						Toast.makeText(MyReplyActivity.this, "删除失败,请稍后重试!",
								Toast.LENGTH_SHORT).show();
						Log.d("删除帖子", "删除失败!");
					}

				} else if (msg.arg1 == 2) {
					String result = (String) msg.obj;
					if (result.equals("zansuccess")) {
						int currentPosition = msg.arg2;

						TieZiMsgBean bean = beans.get(currentPosition);
						// Counts are stored as strings, so each change parses, adjusts and writes
						// the number back.
						int zanCount = Integer.parseInt(bean.getZanCount());
						zanCount++;
						bean.setZanCount(zanCount + "");
						bean.setIsZanSigned("1");
						setListViewVisbility();
						Log.d("点赞", "点赞成功!");
					} else if (result.equals("zanerror")) {
						Log.d("点赞", "点赞失败!");
					} else if (result
							.equals("canclesuccess")) {
						int currentPosition = msg.arg2;

						TieZiMsgBean bean = beans.get(currentPosition);
						int zanCount = Integer.parseInt(bean.getZanCount());
						// A zero count is left unchanged and the liked flag is not cleared, so the
						// count never goes negative.
						if (zanCount > 0) {
							zanCount--;
							bean.setZanCount(zanCount + "");
							bean.setIsZanSigned("0");
							setListViewVisbility();
							Log.d("取消点赞", "取消点赞成功!");
						}

					} else if (result
							.equals("cancleerror")) {
						Log.d("取消点赞", "取消点赞失败!");
					}
				} else if (msg.arg1 == 3) {
					String result = (String) msg.obj;
					if (result.equals("shousuccess")) {
						int currentPosition = msg.arg2;

						TieZiMsgBean bean = beans.get(currentPosition);
						int FavCount = Integer.parseInt(bean.getFavCount());
						FavCount++;
						bean.setFavCount(FavCount + "");
						bean.setIsFavSigned("1");

						setListViewVisbility();
						Log.d("收藏", "收藏成功!");
					} else if (result.equals("shouerror")) {
						Log.d("收藏", "收藏失败!");

					} else if (result
							.equals("canclesuccess")) {
						int currentPosition = msg.arg2;

						TieZiMsgBean bean = beans.get(currentPosition);
						int favCount = Integer.parseInt(bean.getFavCount());
						if (favCount > 0) {
							favCount--;
							bean.setFavCount(favCount + "");
							bean.setIsFavSigned("0");
							setListViewVisbility();
							Log.d("取消收藏", "取消收藏成功!");
						}

					} else if (result
							.equals("cancleerror")) {
						Log.d("取消收藏", "取消收藏失败!");
					}
				} else if (msg.arg1 == 4) {
					String result = (String) msg.obj;
					if (result.equals("success")) {
						Toast.makeText(MyReplyActivity.this, "转发成功!",
								Toast.LENGTH_LONG).show();
					} else if (result.equals("error")) {
						Toast.makeText(MyReplyActivity.this, "转发失败!",
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
	}

}
