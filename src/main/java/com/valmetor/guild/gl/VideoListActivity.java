/*
 * Shows a paged, pull-to-refresh list of video entries fetched from a remote endpoint. onCreate
 * binds the views, then initialise builds the adapter over listMap and requests page 1. getData
 * hands the page and token to a GetGonglueListThread with a Message whose what tells MyHandler how
 * to treat the reply. On the UI thread, MyHandler either replaces listMap (page 1) or appends to
 * it, and setvalue starts one extra thread per entry that has a figure, so its bitmap can later be
 * put into that row by index. page and isRefresh are shared state that the request, success and
 * failure paths move up, move down or reset.
 */
package com.valmetor.guild.gl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.adapters.SimpleAdapter;
import com.valmetor.guild.bean.GonglueListBean;
import com.valmetor.guild.xx.PushNewsContentActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.GetGonglueListThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.MoguApi;
import com.valmetor.util.What;
import com.valmetor.view.PullToRefreshListVIew;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 类说明：视频界面
 */
public class VideoListActivity extends Activity implements IActivity,
		PullToRefreshListVIew.OnRefreshListener, AdapterView.OnItemClickListener, View.OnClickListener {

	private PullToRefreshListVIew mListView;
	private SimpleAdapter adapter;
	private MyHandler handler;
	private View Loading;// 内容获取中
	private Button btnRefresh, btnBack;// 重试按钮 返回按钮
	private TextView tvTipText;// 提示文本；

	/**
	 * Backing rows for the adapter. Each map holds "name", "date", "bean" and, once downloaded,
	 * "image". The adapter reads this same list, so changing it and then calling
	 * notifyDataSetChanged updates the view.
	 */
	private List<HashMap<String, Object>> listMap;
	/**
	 * Page most recently requested; the failure paths step it back.
	 */
	private int page = 1;
	/**
	 * Set only by onRefresh and cleared by the refresh, done, no-network, timeout and empty
	 * replies; a load-more reply leaves it unchanged.
	 */
	private boolean isRefresh = false;// 判断在获取网络数据中，如果是在加载状态手动设false

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_list);
		// Must run before initialise, which calls mListView.setAdapter.
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		handler = new MyHandler();
		page = 1;
		listMap = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(this, listMap, R.layout.item_video,
				new String[] { "image", "name", "date" }, new int[] {
						R.id.iv_icon, R.id.tvName, R.id.tvDate });// 另写布局
		mListView.setAdapter(adapter);
		getData();
	}

	public void getData() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("page", page + "");
			obj.put("token", new LoginInfoUtil(this).getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		// Page 1 maps to MESSAGE_REFRESH_HTML so the handler clears listMap before adding rows;
		// any later page appends through MESSAGE_GET_HTML.
		if (page == 1) {
			msg.what = What.MESSAGE_REFRESH_HTML;
		} else {
			msg.what = What.MESSAGE_GET_HTML;
		}
		msg.obj = "https://api.example/union/unionpush/pushVoidList";
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("info", obj + "");
		// The request runs off the UI thread, and its outcome comes back to MyHandler through msg.
		new GetGonglueListThread(msg, post, this).start();
	}

	// 初始化控件
	@Override
	public void findViewsById() {
		mListView = (PullToRefreshListVIew) this.findViewById(R.id.list);
		Loading = this.findViewById(R.id.content_loading);
		btnRefresh = (Button) this.findViewById(R.id.btn);
		tvTipText = (TextView) this.findViewById(R.id.text);
		btnBack = (Button) this.findViewById(R.id.back);
	}

	@Override
	public void setViewsValue() {
		mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm",
				System.currentTimeMillis()));
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));// 滚动暂停加载图片的监听
	}

	// 控件事件的监听
	@Override
	public void setViewsOnListener() {
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setOnItemClickListener(this);
		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
	}

	// 获取内容后添值进ListView
	public void setvalue(List<GonglueListBean> list) {
		int l = list.size();
		for (int i = 0; i < l; i++) {
			GonglueListBean bean = list.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", bean.getTitle());
			try {
				// getTime must be a numeric string; if parsing or formatting fails, the row simply
				// has no "date" key.
				map.put("date", DateUtil.GonglueDate(Long.parseLong(bean
						.getTime())));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (bean.getFigure() != null && !bean.getFigure().equals("")) {
				Message msgs = handler.obtainMessage();
				// arg1 is the index this row will have once it is added below, so the bitmap lands
				// on the right row; for example, with 10 rows already present, the third bean of
				// the batch gets index 12.
				msgs.arg1 = listMap.size();
				msgs.obj = bean;
				msgs.what = What.MESSAGE_SAVE_LIST_IMAGE;
				GetGonglueListThread thread = new GetGonglueListThread(msgs,
						null, this);
				thread.start();
			}
			map.put("bean", bean);
			listMap.add(map);
		}
		setListViewVisbility();
		adapter.notifyDataSetChanged();
	}

	// 设置listview显示状态；已装载新数据
	public void setListViewVisbility() {
		// Acts only while the list is still hidden, so it swaps out the loading view on the first
		// batch and does nothing for later ones.
		if (mListView.getVisibility() == View.GONE) {
			Loading.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish(); 
			break;
		case R.id.btn:
			// onRefresh does nothing while a refresh is in flight, but the tip and retry button
			// are hidden either way.
			onRefresh();
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The code treats position as one past the listMap index. Rows without a type open
		// nothing, and a non-numeric id or type makes parseInt throw.
		GonglueListBean bean = (GonglueListBean) listMap.get(position - 1)
				.get("bean");
		if (bean.getType() != null) {
			Intent intent = new Intent();
			intent.putExtra("title", bean.getTitle());
			intent.putExtra("id", Integer.parseInt(bean.getId()));
			intent.putExtra("type", Integer.parseInt(bean.getType()));
			intent.setClass(VideoListActivity.this,
					PushNewsContentActivity.class);
			VideoListActivity.this.startActivity(intent);
		}
	}

	// 刷新
	@Override
	public void onRefresh() {
		// Blocks a second page-1 request until a reply clears isRefresh.
		if (!isRefresh) {
			page = 1;
			isRefresh = true;
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			getData();
		}
	}

	// 加载
	@Override
	public void onLoadMore() {
		// Unlike onRefresh there is no guard here; the failure handlers undo the increment.
		page++;
		getData();
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case What.MESSAGE_GET_HTML:// 获取攻略数据成功，添值
				try {
					@SuppressWarnings("unchecked")
					List<GonglueListBean> list = (List) msg.obj;
					if (list != null) {
						System.out.println(list);
						setvalue(list);
					}
					Loading.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					page = page - 1;
					Toast.makeText(VideoListActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG)
							.show();
				}
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_REFRESH_HTML:// 刷新数据
				try {
					// Removing the list from itself empties it. This happens only when the reply
					// arrives, so the old rows stay visible while the request runs.
					listMap.removeAll(listMap);
					page = 1;
					// A null list throws inside setvalue, which ends in the catch below and shows
					// the retry state.
					List<GonglueListBean> list = (List<GonglueListBean>) msg.obj;
					setvalue(list);
				} catch (Exception e) {
					e.printStackTrace();
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(VideoListActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG)
							.show();
				}
				isRefresh = false;
				mListView.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;
			case What.MESSAGE_SAVE_LIST_IMAGE:// 获取网络图像
				try {
					Bitmap bitmap = (Bitmap) msg.obj;
					if (bitmap != null) {
						// Skips the bitmap when its index no longer exists, for example after a
						// refresh has emptied listMap.
						if (msg.arg1 < listMap.size()) {
							HashMap<String, Object> map = listMap
									.get(msg.arg1);
							map.put("image", bitmap);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case What.MESSAGE_LOADED_DONE:// 全部加载完成。
				Toast.makeText(VideoListActivity.this, "已经全部加载", Toast.LENGTH_SHORT).show();
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_CONNECT_FAILED:// 未连接网络
				Toast.makeText(VideoListActivity.this, "未连接到网络!", Toast.LENGTH_LONG).show();
				Loading.setVisibility(View.GONE);
				// Tip and retry button appear only when no rows are shown; otherwise the existing
				// rows stay and only the toast is shown.
				if (adapter == null || adapter.getCount() == 0) {
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
				}
				// Undoes the onLoadMore increment without going below page 1.
				if (page > 1) {
					page--;
				}
				System.out.println("page=" + page);
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_HTTP_TIMEOUT:// 失败
				Toast.makeText(VideoListActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG)
						.show();
				Loading.setVisibility(View.GONE);
				if (adapter == null || adapter.getCount() == 0) {
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
				}
				// Same rollback as the no-network case: a failed page 3 request puts page back to
				// 2 so the next load-more asks for 3 again.
				if (page > 1) {
					page--;
				}
				System.out.println("page=" + page);
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			// Rows and page stay as they were; only the refresh state and loading view are reset.
			case What.MESSAGE_GET_NONE:// 空的
				Toast.makeText(VideoListActivity.this, "这里空空的!", Toast.LENGTH_LONG).show();
				isRefresh = false;
				mListView.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;
			}
		}
	}
}
