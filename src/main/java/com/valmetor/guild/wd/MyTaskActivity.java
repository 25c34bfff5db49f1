/*
 * Shows a paged, pull-to-refresh list of the user's tasks and their rewards. getData posts a page
 * request on a GetMyTasksThread, passing a Message that is tagged to replace or append the list,
 * and MyHandler receives the result on the main thread. MyHandler fills the shared listMap through
 * setvalue, toggles the loading, tip and retry views, and moves page back after a failure. The
 * handler and progress dialog are also given to the adapter, so a claim result comes back through
 * the same handler and triggers a refresh.
 */
package com.valmetor.guild.wd;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.adapters.MyTasksAdapter;
import com.valmetor.guild.bean.MyTaskBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.GetMyTasksThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.MoguApi;
import com.valmetor.util.What;
import com.valmetor.view.PullToRefreshListVIew;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的任务列表
 */
public class MyTaskActivity extends Activity implements IActivity,
		View.OnClickListener, PullToRefreshListVIew.OnRefreshListener {
	private TextView tvTipText;
	private View Loading;
	private Button btnBack, btnRefresh;
	private MyHandler handler;
	/**
	 * One-based page number for the next request; onLoadMore raises it before fetching, and
	 * failure paths lower it again.
	 */
	private int page = 1;
	private PullToRefreshListVIew mListView;
	private MyTasksAdapter adapter;
	private List<HashMap<String, Object>> listMap;
	/**
	 * Guards onRefresh so that a second pull or retry tap does not start another first-page fetch
	 * until the refresh result or an error clears it.
	 */
	private boolean isRefresh = false;
	private Dialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mytask);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		// The handler and dialog must exist before the adapter is built, because the adapter
		// receives both.
		handler = new MyHandler();
		page = 1;
		listMap = new ArrayList<HashMap<String, Object>>();
		pd = CommonDialog.ProgressDialog(this);
		adapter = new MyTasksAdapter(this, listMap, R.layout.item_mytasks,
				new String[] { "name", "intro", "Receive" }, new int[] {
						R.id.tvTaskName, R.id.tvTaskAward, R.id.tvReceive },
				handler, pd);
		mListView.setAdapter(adapter);
		// The first load runs with page 1, so its result arrives as a refresh and clears the list.
		getData();
	}

	/**
	 * The request body is a single "info" field that holds the page and token as a JSON string; if
	 * the token lookup throws, the request is still sent with whatever fields were already set.
	 */
	public void getData() {
		JSONObject object = new JSONObject();
		try {
			object.put("page", page + "");
			object.put("token", new LoginInfoUtil(this).getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		// 105: first page (replace list), 104: next page (append)
		if (page == 1)
			msg.what = What.MESSAGE_REFRESH_HTML;
		else
			msg.what = What.MESSAGE_GET_HTML;
		msg.obj = "https://guild.example/union/task/taskList";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		new GetMyTasksThread(msg, map, MyTaskActivity.this).start();
	}

	/**
	 * Builds one row map per bean, keyed as the adapter expects. For example, exp "20" and mcoin
	 * "0" give the intro "经验:20" only, because zero amounts are left out. A non-numeric amount
	 * makes parseInt throw, and the caller's catch turns that into the failure tip.
	 */
	public void setvalue(List<MyTaskBean> list) {
		for (MyTaskBean bean : list) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", bean.getTaskName());
			String RewardContent = "";
			if (bean.getExp() != null && Integer.parseInt(bean.getExp()) > 0)
				RewardContent += "经验:" + Integer.parseInt(bean.getExp());
			if (bean.getMcoin() != null && Integer.parseInt(bean.getMcoin()) > 0)
				RewardContent += "蘑币:" + Integer.parseInt(bean.getMcoin());
			map.put("intro", RewardContent);
			map.put("Receive", bean.getTaskState());
			map.put("bean", bean);
			listMap.add(map);
		}
		setListViewVisbility();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Swaps the placeholder views for the list only while the list is hidden, so later pages leave
	 * the views alone.
	 */
	public void setListViewVisbility() {
		if (mListView.getVisibility() == View.GONE) {
			Loading.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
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
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn:
			onRefresh();
			break;
		default:
			break;
		}
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case What.MESSAGE_GET_HTML:
				try {
					// Any cast or parse failure lands in the catch, which shows the retry tip and
					// undoes the page step that onLoadMore made.
					List<MyTaskBean> list = (List<MyTaskBean>) msg.obj;
					setvalue(list);
					Loading.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					page--;
					Toast.makeText(MyTaskActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_REFRESH_HTML:
				try {
					// Clears every row before adding page 1, so a refresh never duplicates items.
					listMap.removeAll(listMap);
					page = 1;
					List<MyTaskBean> list = (List<MyTaskBean>) msg.obj;
					setvalue(list);
					Loading.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(MyTaskActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				// Runs after both the success and failure branches so a later pull can refresh
				// again.
				isRefresh = false;
				mListView.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(MyTaskActivity.this, "未连接到网络!", Toast.LENGTH_LONG).show();
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				Loading.setVisibility(View.GONE);
				// The error tip and retry button show only when there are no rows, so rows already
				// loaded stay in view.
				if (adapter == null || adapter.getCount() == 0) {
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
				}
				// Undoes the failed next-page step but never goes below page 1.
				if (page > 1)
					page--;
				System.out.println("page=" + page);
				break;
			case What.MESSAGE_LOADED_DONE:
				Toast.makeText(MyTaskActivity.this, "已经全部加载", Toast.LENGTH_SHORT).show();
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_POST_HTML:
				String result = (String) msg.obj;
				if (pd != null && pd.isShowing())
					pd.dismiss();
				// A successful claim reloads from page 1 so the changed task states are shown.
				if (result.equals("success")) {
					Toast.makeText(MyTaskActivity.this, "领取成功!", Toast.LENGTH_SHORT).show();
					onRefresh();
				} else {
					Toast.makeText(MyTaskActivity.this, "领取失败!", Toast.LENGTH_SHORT).show();
				}
				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(MyTaskActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				Loading.setVisibility(View.GONE);
				if (adapter == null || adapter.getCount() == 0) {
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
				}
				if (page > 1)
					page--;
				System.out.println("page=" + page);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onRefresh() {
		// Page is reset here, and again when the result arrives, so a retry after a failed load
		// starts from the first page.
		if (!isRefresh) {
			page = 1;
			isRefresh = true;
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			getData();
		}
	}

	@Override
	public void onLoadMore() {
		// Has no busy guard, so each load-more event moves to the next page even while a request
		// is still running.
		page++;
		getData();
	}
}
