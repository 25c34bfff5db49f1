/*
 * Shows the signed-in user's own posts in a pull-to-refresh list that also loads more pages as the
 * user scrolls. start() sends the page number and the login token and id to a GetTieZiMsgThread,
 * together with a message from MyHandler; MyHandler then handles the replies on the main thread
 * and updates beans and the adapter. The fields page, beans and isRefresh are shared between the
 * request side and the handler. initialise() creates the handler and login helper before calling
 * start(), so a request is already running before the listeners are attached in onCreate.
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

public class MyTieziActivity extends Activity implements IActivity,
		View.OnClickListener, PullToRefreshListVIew.OnRefreshListener,
		AdapterView.OnItemClickListener,
		IndexActivity.OnTabActivityResultListener {

	private LoginInfoUtil loginInfoUtil;
	private Button btnBack, btnRefresh;
	private PullToRefreshListVIew mListView;
	private View Loading;
	/**
	 * One-based page number of the next request; load-more raises it, and failure handlers lower
	 * it again.
	 */
	private int page = 1;
	private String url;
	private MyHandler handler;
	private ListItemAdapter adapter;
	private ArrayList<TieZiMsgBean> beans;
	/**
	 * Set while a refresh is in progress, so a second pull or retry tap can't start another one;
	 * the refresh, timeout, connect-failed and no-posts replies clear it.
	 */
	private boolean isRefresh = false;
	private TextView tvTipText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_tiezi);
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
		default:
			break;
		}
	}

	@Override
	public void initialise() {
		loginInfoUtil = new LoginInfoUtil(this);
		handler = new MyHandler();
		// The same endpoint serves both the first page and later pages; only the page number in
		// the request body changes.
		url = "https://api.example/union/userPriInfo/userTiezi/";
		beans = new ArrayList<TieZiMsgBean>();
		start();
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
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
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(this);
		mListView.setPullRefreshEnable(true);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRefresh();
				btnRefresh.setVisibility(View.GONE);
				tvTipText.setVisibility(View.GONE);
			}
		});
	}

	// Loads the current page; the first page replaces the list (105), later pages append (104)
	public void start() {
		JSONObject object = new JSONObject();
		try {
			object.put("page", page + "");
			object.put("token", loginInfoUtil.getToken());
			object.put("userid", loginInfoUtil.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The message's what code tells the handler whether to replace the list or append to it.
		// The handler later casts msg.obj to a list of beans.
		Message msg = handler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		msg.obj = url;
		// A page below 1 leaves what at the handler's default, so no list case matches it.
		if (page == 1) {
			msg.what = What.MESSAGE_REFRESH_HTML;
		} else if (page > 1) {
			msg.what = What.MESSAGE_GET_HTML;
		}
		GetTieZiMsgThread thread = new GetTieZiMsgThread(msg, map, this);
		thread.start();
	}

	/**
	 * The adapter is created only once, on the first call that finds the list still GONE. After
	 * that, calls reuse it and just redraw the rows from the shared beans list.
	 */
	public void setListViewVisbility() {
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

	/**
	 * Request code 1 with result 1 reloads from page 1. Request code 3 with result 1 only redraws
	 * the rows, because the beans were edited in place.
	 */
	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == 1) {
			onRefresh();
		}
		if (requestCode == 3 && resultCode == 1) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Created with no Looper argument during onCreate, so it is bound to the main thread, and
	 * every UI change below runs there.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {

			switch (msg.what) {
			// arg1 picks the action (1 delete, 2 like, 3 favourite, 4 forward), obj holds the
			// result string, and arg2 is the row's index into beans.
			case What.MESSAGE_POST_HTML:
				if (msg.arg1 == 1) {
					if (((String) msg.obj).equals("success")) {
						Toast.makeText(MyTieziActivity.this, "成功删除!",
								Toast.LENGTH_SHORT).show();
						onRefresh();
						Log.d("删除帖子", "删除成功!");
					} else {
						Toast.makeText(MyTieziActivity.this, "删除失败,请稍后重试!",
								Toast.LENGTH_SHORT).show();

						Log.d("删除帖子", "删除失败!");
					}
				} else if (msg.arg1 == 2) {
					String result = (String) msg.obj;
					if (result.equals("zansuccess")) {
						int index = msg.arg2;
						TieZiMsgBean bean = beans.get(index);
						// Counts are stored as strings, so each change parses, adjusts and writes
						// them back. For example, "5" becomes 6 and is stored as "6".
						int currCount = Integer.parseInt(bean.getZanCount());
						++currCount;
						bean.setZanCount(currCount + "");
						bean.setIsZanSigned("1");
						setListViewVisbility();
						Log.d("点赞", "点赞成功!");
					} else if (result.equals("zanerror")) {
						Log.d("点赞", "点赞失败!");

					} else if (result.equals("canclesuccess")) {
						int index = msg.arg2;
						TieZiMsgBean bean = beans.get(index);
						int currCount = Integer.parseInt(bean.getZanCount());
						// A count already at "0" is left unchanged, and in that case the liked
						// flag is not cleared either.
						if (currCount > 0) {
							--currCount;
							bean.setZanCount(currCount + "");
							bean.setIsZanSigned("0");
							setListViewVisbility();
							Log.d("取消点赞", "取消点赞成功!");
						}
					} else if (result.equals("cancleerror")) {
						Log.d("取消点赞", "取消点赞失败!");
					}
				} else if (msg.arg1 == 3) {
					String result = (String) msg.obj;
					if (result.equals("shousuccess")) {
						int index = msg.arg2;
						TieZiMsgBean bean = beans.get(index);
						int currCount = Integer.parseInt(bean.getFavCount());
						++currCount;
						bean.setFavCount(currCount + "");
						bean.setIsFavSigned("1");
						setListViewVisbility();
						Log.d("收藏", "收藏成功!");
					} else if (result.equals("shouerror")) {
						Log.d("收藏", "收藏失败!");

					} else if (result.equals("canclesuccess")) {
						int index = msg.arg2;
						TieZiMsgBean bean = beans.get(index);
						int currCount = Integer.parseInt(bean.getFavCount());
						if (currCount > 0) {
							--currCount;
							bean.setFavCount(currCount + "");
							bean.setIsFavSigned("0");
							setListViewVisbility();
							Log.d("取消收藏", "取消收藏成功!");
						}
					} else if (result.equals("cancleerror")) {
						Log.d("取消收藏", "取消收藏失败!");
					}
				} else if (msg.arg1 == 4) {
					String result = (String) msg.obj;
					if (result.equals("success")) {
						Toast.makeText(MyTieziActivity.this, "转发成功!",
								Toast.LENGTH_LONG).show();
					} else if (result.equals("error")) {
						Toast.makeText(MyTieziActivity.this, "转发失败!",
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Adds the next page's beans to the end of the list. stopLoadMore runs whether or not
			// the cast succeeded, so the footer never stays in its loading state.
			case What.MESSAGE_GET_HTML: {
				try {
					ArrayList<TieZiMsgBean> lists = (ArrayList<TieZiMsgBean>) msg.obj;
					beans.addAll(lists);
					setListViewVisbility();
				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					Toast.makeText(MyTieziActivity.this, "获取内容失败,请稍后再试",
							Toast.LENGTH_LONG).show();
				}
				mListView.stopLoadMore();
				break;
			}
			case What.MESSAGE_REFRESH_HTML:

				try {
					// Clears the list before adding page 1, so a reload replaces the rows rather
					// than duplicating them.
					beans.removeAll(beans);
					ArrayList<TieZiMsgBean> lists = (ArrayList<TieZiMsgBean>) msg.obj;
					beans.addAll(lists);
					setListViewVisbility();
					if (beans.size() > 0) {
						mListView
								.setRefreshTime(MoguApi.DateFormat(
										"MM-dd HH:mm", System
												.currentTimeMillis()));
						// Resets page to 1 only when rows came back; an empty result leaves page
						// as it was.
						page = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					tvTipText.setText("获取内容失败,请稍后再试");
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setVisibility(View.VISIBLE);
					Toast.makeText(MyTieziActivity.this, "获取内容失败,请稍后再试",
							Toast.LENGTH_LONG).show();
				}
				// Cleared whatever the outcome, so the next pull or retry tap is accepted.
				isRefresh = false;
				mListView.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;

			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(MyTieziActivity.this, "连接超时,请稍后再试!",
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
				// Undoes the increment made in onLoadMore, so the next load-more asks for the same
				// page again. For example, if loading page 3 times out, page drops back to 2, and
				// the next scroll requests 3 again.
				if (page > 1) {
					page--;
				}
				break;
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(MyTieziActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();
				// The retry button and hint appear only when no rows are shown, so an existing
				// list stays visible when a later page fails.
				if (beans == null || beans.size() == 0) {
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setText("无法获得数据，检查网络后刷新");
					tvTipText.setVisibility(View.VISIBLE);
				}
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				Loading.setVisibility(View.GONE);
				if (page > 1) {
					page--;
				}
				break;
			case What.MESSAGE_LOADED_DONE:
				Toast.makeText(MyTieziActivity.this, "已经全部加载", Toast.LENGTH_SHORT)
						.show();
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_GET_NONE:
				Toast.makeText(MyTieziActivity.this, "你还没有发表过帖子!", Toast.LENGTH_SHORT).show();
				isRefresh = false;
				mListView.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Positions below the header count are header rows and are ignored. After that,
		// subtracting one maps position 1 to beans[0].
		if (position >= mListView.getHeaderViewsCount()) {
			TieZiMsgBean bean = beans.get(position - 1);
			Intent intent = new Intent();
			intent.setClass(MyTieziActivity.this, TieziContentActivity.class);
			// The bean goes into the intent as an extra, so the detail screen gets the data
			// without a new request.
			intent.putExtra("bean", bean);
			startActivity(intent);
		}
	}
    
	@Override
	public void onRefresh() {
		// Ignored while a refresh is already running. The retry button and hint are hidden before
		// page 1 is requested.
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
		// Unlike onRefresh, this has no in-progress guard. The page is raised before the request,
		// and a failed request lowers it again in the handler.
		page++;
		start();
	}

}
