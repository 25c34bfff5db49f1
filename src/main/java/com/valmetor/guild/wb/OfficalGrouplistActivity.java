/*
 * Shows a pull-to-refresh list of game groups that is fetched page by page and opens a group's
 * content screen on tap. start() packs the page number and login token into a JSON body and hands
 * a handler message to a worker thread: page 1 is tagged as a refresh and later pages as
 * load-more. MyHandler takes each result on the main thread. Bean lists go through setListMapValue
 * into row maps, and per-row icon messages later swap a placeholder image by row index. The page
 * and isRefresh fields are shared between the request side and the handler: failures roll page
 * back, and isRefresh blocks overlapping refreshes.
 */
package com.valmetor.guild.wb;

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
import com.valmetor.guild.bean.OfficalGameMsgBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.GetOfficalGameThread;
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

public class OfficalGrouplistActivity extends Activity implements IActivity,
		View.OnClickListener, PullToRefreshListVIew.OnRefreshListener, AdapterView.OnItemClickListener {
	private Button btnBack;
	private Button btnRefresh;
	private PullToRefreshListVIew lvOfficalGroup;
	/**
	 * Each row holds "name", "image" (a drawable id placeholder or a Bitmap) and "bean"; the
	 * adapter binds only image and name, while onItemClick reads the bean.
	 */
	private List<HashMap<String, Object>> listMap;
	private SimpleAdapter adapter;
	private String url;
	private MyHandler handler;
	/**
	 * One-based page. onLoadMore raises it before the request, and failures lower it again, so a
	 * failed page 3 leaves page at 2 and the next pull asks for page 3 again.
	 */
	private int page = 1;
	/**
	 * Set by onRefresh and cleared by the handler's timeout, connection-failure, empty and
	 * refresh-result cases; onLoadMore does not consult it.
	 */
	private boolean isRefresh = false;
	private TextView tvTipText;
	private View Loading;
	/**
	 * Read by the failure cases: when null or empty, the retry button and tip text are shown
	 * instead of leaving a blank screen.
	 */
	private ArrayList<OfficalGameMsgBean> beans;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_officalgroup_list);
		findViewsById();
		// Runs after findViewsById because handler callbacks touch the views, and it creates the
		// handler before calling start().
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		lvOfficalGroup = (PullToRefreshListVIew) findViewById(R.id.list);
		btnRefresh = (Button) findViewById(R.id.btn);
		tvTipText = (TextView) findViewById(R.id.text);
		Loading = findViewById(R.id.content_loading);
	}

	@Override
	public void initialise() {
		url = "https://api.example/union/group/game/";
		handler = new MyHandler();
		listMap = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(OfficalGrouplistActivity.this, listMap,
				R.layout.item_group,
				new String[] { "image", "name" },
				new int[] { R.id.iv_group_icon,
						R.id.tv_groupName });
		// Sends the first request with page 1, so it is tagged as a refresh; the reply is handled
		// on the main thread only after onCreate returns, by which point the adapter is attached.
		start();

	}

	@Override
	public void setViewsValue() {
		lvOfficalGroup.setAdapter(adapter);
		lvOfficalGroup.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm", System.currentTimeMillis()));
		// Both flags pause image loading while the list is scrolling and flinging.
		lvOfficalGroup.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		lvOfficalGroup.setDividerHeight(15);
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		lvOfficalGroup.setOnRefreshListener(this);
		lvOfficalGroup.setPullLoadEnable(true);
		lvOfficalGroup.setOnItemClickListener(this);
		lvOfficalGroup.setPullRefreshEnable(true);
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

	@Override
	public void onRefresh() {
		if (!isRefresh) {
			// A refresh always restarts from page 1 so the handler replaces rather than appends
			// rows.
			page = 1;
			isRefresh = true;
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			start();
		}
	}

	@Override
	public void onLoadMore() {
		page++;
		start();
	}

	public void start() {
		JSONObject object = new JSONObject();
		try {
			object.put("page", page + "");
			// If building the JSON fails, the request is still sent with whatever fields were
			// added.
			object.put("token", new LoginInfoUtil(this).getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Message msg = handler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		// The whole JSON body travels as text under the single form key "info".
		map.put("info", object + "");
		msg.obj = url;
		// The message code decides what the handler does with the result: refresh replaces the
		// rows, get appends them; page never drops below 1 because failures only decrement when it
		// is above 1.
		if (page == 1) {
			msg.what = What.MESSAGE_REFRESH_HTML;
		} else if (page > 1) {
			msg.what = What.MESSAGE_GET_HTML;
		}
		new GetOfficalGameThread(msg, map, this).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions count the list's header views, so the header count is subtracted; with one
		// header, tapping position 1 opens row 0.
		OfficalGameMsgBean bean = (OfficalGameMsgBean) listMap.get(
				position - lvOfficalGroup.getHeaderViewsCount()).get("bean");

		int gameid = bean.getGameId();
		Intent intent = new Intent();
		intent.putExtra("id", gameid);
		intent.setClass(this, OfficalContentActivity.class);
		startActivity(intent);
	}

	class MyHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(OfficalGrouplistActivity.this, "连接超时,请稍后再试!", Toast.LENGTH_LONG)
						.show();
				if (page > 1) {
					page--;
				}
				isRefresh = false;
				lvOfficalGroup.stopRefresh();
				lvOfficalGroup.stopLoadMore();
				Loading.setVisibility(View.GONE);
				if (beans == null || beans.size() == 0) {
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setText("无法获得数据，检查网络后刷新");
					tvTipText.setVisibility(View.VISIBLE);
				}
				break;

			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(OfficalGrouplistActivity.this, "未连接到网络!", Toast.LENGTH_LONG)
						.show();
				if (beans == null || beans.size() == 0) {
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setText("无法获得数据，检查网络后刷新");
					tvTipText.setVisibility(View.VISIBLE);
				}
				if (page > 1) {
					page--;
				}
				isRefresh = false;
				lvOfficalGroup.stopRefresh();
				lvOfficalGroup.stopLoadMore();
				Loading.setVisibility(View.GONE);
				break;

			// Only closes the load-more footer; page stays at the value just requested.
			case What.MESSAGE_LOADED_DONE:
				Toast.makeText(OfficalGrouplistActivity.this, "已经全部加载", Toast.LENGTH_SHORT)
						.show();
				lvOfficalGroup.stopLoadMore();
				break;
			// Stops the refresh but leaves existing rows in place.
			case What.MESSAGE_GET_NONE:
				Toast.makeText(OfficalGrouplistActivity.this, "欢迎召唤师，请火速发帖",
						Toast.LENGTH_SHORT).show();
				isRefresh = false;
				lvOfficalGroup.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;
			case What.MESSAGE_GET_HTML:
				try {
					// A null or wrongly typed result lands in the catch and shows a toast; the
					// footer is closed either way.
					ArrayList<OfficalGameMsgBean> lists = (ArrayList<OfficalGameMsgBean>) msg.obj;
					setListMapValue(lists);
				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					Toast.makeText(OfficalGrouplistActivity.this,
							"获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				lvOfficalGroup.stopLoadMore();
				break;
			case What.MESSAGE_REFRESH_HTML:
				try {
					ArrayList<OfficalGameMsgBean> lists = (ArrayList<OfficalGameMsgBean>) msg.obj;
					// An empty refresh result keeps the old rows; otherwise every row is removed
					// before the new ones are appended.
					if (lists.size() > 0) {
						listMap.removeAll(listMap);
						setListMapValue(lists);
						lvOfficalGroup
								.setRefreshTime(MoguApi
										.DateFormat("MM-dd HH:mm", System
												.currentTimeMillis()));
						page = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					tvTipText.setText("获取内容失败,请稍后再试");
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setVisibility(View.VISIBLE);
					Toast.makeText(OfficalGrouplistActivity.this,
							"获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				// Runs whatever the outcome, so a failed refresh still re-enables pull-to-refresh.
				isRefresh = false;
				lvOfficalGroup.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;
			case What.MESSAGE_SAVE_LIST_IMAGE:
				try {
					Bitmap bit = (Bitmap) msg.obj;
					// arg1 is the row index recorded when the icon request was sent; the bound
					// check skips the update if the list has since shrunk.
					if (msg.arg1 < listMap.size()) {

						try {
							listMap.get(msg.arg1).put("image", bit);
						} catch (Exception e) {
							e.printStackTrace();
							// If storing the bitmap fails, the row falls back to the launcher
							// icon.
							listMap.get(msg.arg1).put("image",
									R.drawable.ic_launcher);
						}

						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	public void setListMapValue(List<OfficalGameMsgBean> list) {

		// Each new row starts with the launcher icon; rows whose bean has a logo also get a
		// background icon request. The index is listMap.size() taken before the add, so with 10
		// rows the first new bean gets index 10.
		for (OfficalGameMsgBean bean : list) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", bean.getGameName());
			map.put("image", R.drawable.ic_launcher);
			map.put("bean", bean);
			if (bean.getLogo() != null) {
				Message msg = handler.obtainMessage();
				msg.arg1 = listMap.size();
				msg.obj = bean;
				msg.what = What.MESSAGE_SAVE_LIST_IMAGE;
				// No form map is passed for icon requests; the bean itself travels in msg.obj.
				new GetOfficalGameThread(msg, null, this).start();
			}
			listMap.add(map);
		}
		setListViewVisbility();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 设置列表的显示效果
	 */
	public void setListViewVisbility() {
		// Only the first filled result swaps the loading view, retry button and tip for the list.
		if (lvOfficalGroup.getVisibility() == View.GONE) {
			Loading.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			lvOfficalGroup.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

}
