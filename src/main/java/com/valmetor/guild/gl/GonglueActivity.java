/*
 * Shows a paged, pull-to-refresh list of articles and keeps a small user icon in the header.
 * getData posts the page number and token to GetGonglueListThread. Page 1 is tagged
 * MESSAGE_REFRESH_HTML and later pages MESSAGE_GET_HTML, and MyHandler replaces or appends rows to
 * match. setvalue turns each bean into a map keyed for SimpleAdapter and starts a separate thread
 * for each thumbnail; the result comes back as MESSAGE_SAVE_LIST_IMAGE carrying the row index in
 * arg1. Failed loads step page back so the next load-more asks for the same page again. The icon
 * is read from external storage, reloaded on the "msg.update.own.icon" broadcast, and replaced by
 * a bitmap returned from WoDeActivity.
 */
package com.valmetor.guild.gl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.application.MyApplication;
import com.valmetor.adapters.SimpleAdapter;
import com.valmetor.guild.IndexActivity.OnTabActivityResultListener;
import com.valmetor.guild.bean.GonglueListBean;
import com.valmetor.guild.wd.WoDeActivity;
import com.valmetor.guild.xx.PushNewsContentActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.GetGonglueListThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.MoguApi;
import com.valmetor.util.What;
import com.valmetor.view.PullToRefreshListVIew;
import com.valmetor.view.PullToRefreshListVIew.OnRefreshListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 攻略
 */
public class GonglueActivity extends Activity implements IActivity,
		OnRefreshListener, OnItemClickListener, OnTabActivityResultListener,
		OnClickListener {

	private PullToRefreshListVIew mListView;// 自定义的下拉刷新ListView
	
	private View Loading;//加载视图
	private Button btnRefresh;//刷新按钮
	private TextView tvTipText;//提示文字
	
	private ImageView ivSamllIcon;
	private TextView tvVideo;
	
	/**
	 * Starts at 0, so the first back press is always treated as more than 2000 ms after the last
	 * one.
	 */
	private long mExitTime;// 上次点击退出应用的时间
	// 页码
	private int page = 1;
	// 数据集合
	private List<HashMap<String, Object>> listMap;
	// 简单适配器
	private SimpleAdapter adapter;

	private MyHandler handler;

	/**
	 * Set while a page-1 refresh is in flight so that a second pull does not start another; the
	 * handler clears it when a reply arrives.
	 */
	private boolean isRefresh = false;

	private LoginInfoUtil loginInfoUtil;

	private MyBroadcastReceive receive;

	private String iconPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gonglue);
		// Views must be looked up first, because initialise sets the adapter on mListView and
		// getData needs the handler created in initialise.
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();

	}

	@Override
	public void initialise() {
		// Created before getData, which calls handler.obtainMessage.
		handler = new MyHandler();
		page = 1;
		listMap = new ArrayList<HashMap<String, Object>>();
		loginInfoUtil = new LoginInfoUtil(this);
		receive = new MyBroadcastReceive();
		// Because of the permission argument, only senders holding MyApplication.BROADCAST can
		// deliver this action. The receiver is unregistered in onDestroy.
		registerReceiver(receive, new IntentFilter("msg.update.own.icon"), MyApplication.BROADCAST, null);
		// Each row map's "image", "type", "name" and "date" values are bound to the matching view
		// ids; the "bean" key is kept only for item clicks.
		adapter = new SimpleAdapter(this, listMap, R.layout.item_gonglue,
				new String[] { "image", "type", "name", "date" }, new int[] {
						R.id.iv_icon, R.id.tv_type, R.id.tvName, R.id.tvDate });
		mListView.setAdapter(adapter);
		getData();
		
		loginInfoUtil = new LoginInfoUtil(this);
		if (loginInfoUtil.getFigure() != null) {
			// The icon file lives at <external storage>/<package>/head/<user id>/<md5 of
			// figure>.png. When there is no figure, iconPath stays null and the icon view keeps
			// its layout image.
			iconPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/"
					+ getPackageName()
					+ "/head/"
					+ loginInfoUtil.getId()
					+ "/"
					+ EncryptionUtil.md5(loginInfoUtil.getFigure() + "") + ".png";
		}
		if (iconPath != null && !TextUtils.isEmpty(iconPath)) {
			ivSamllIcon.setImageURI(Uri.parse(iconPath));
		}
	}

	/**
	 * The request body is the JSON text of {page, token}, sent as the "info" parameter. Page 1
	 * asks for MESSAGE_REFRESH_HTML so the handler clears the list first. For example, a load-more
	 * from page 1 makes page 2 and uses MESSAGE_GET_HTML, so rows are appended.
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
		if(page == 1){
			msg.what = What.MESSAGE_REFRESH_HTML;
		}else{
			msg.what = What.MESSAGE_GET_HTML;
		}
		msg.obj = "https://guild-api.example/union/unionpush/pushList";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		new GetGonglueListThread(msg, map, this).start();
	}

	@Override
	public void findViewsById() {
		mListView = (PullToRefreshListVIew) findViewById(R.id.list);
		
		Loading = findViewById(R.id.content_loading);
		btnRefresh = (Button) findViewById(R.id.btn);
		tvTipText = (TextView) findViewById(R.id.text);
		
		ivSamllIcon = (ImageView) findViewById(R.id.smallLogo);
		tvVideo = (TextView) findViewById(R.id.tvVideo);
	}

	@Override
	public void setViewsValue() {
		mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm",
				System.currentTimeMillis()));
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
	}

	/**
	 * 加载数据(ListView)
	 * 
	 * @param list
	 */
	public void setvalue(List<GonglueListBean> list) {
		// Types "1", "3" and "4" get a bracketed label; any other or null type gets an empty
		// label.
		for (GonglueListBean bean : list) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String type = "";
			// 判断类别
			if (bean.getType() != null && bean.getType().equals("1")) {
				type = "【资讯】";
			} else if (bean.getType() != null && bean.getType().equals("3")) {
				type = "【攻略】";
			} else if (bean.getType() != null && bean.getType().equals("4")) {
				type = "【视频】";
			}
			map.put("type", type);
			map.put("name", bean.getTitle());
			// If the time is not numeric or cannot be formatted, the row simply has no "date"
			// entry.
			try {
				map.put("date", DateUtil.GonglueDate(Long.parseLong(bean
						.getTime())));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// 有无图片
			if (bean.getFigure() != null && !bean.getFigure().equals("")) {
				// 发Message去下载
				Message msg = handler.obtainMessage();
				// The size is read before this row is added, so it equals the index the row will
				// take. For example, with 10 rows already present, the eleventh bean gets arg1 10
				// and is stored at index 10.
				msg.arg1 = listMap.size();
				msg.obj = bean;
				msg.what = What.MESSAGE_SAVE_LIST_IMAGE;
				// No parameter map is passed; the bean in msg.obj carries what the image thread
				// needs.
				new GetGonglueListThread(msg, null, this).start();
			}
			map.put("bean", bean);
			listMap.add(map);
		}
		setListViewVisbility();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 显示ListView，隐藏Loading
	 */
	public void setListViewVisbility() {
		// Only the first successful load swaps the loading and tip views for the list; later loads
		// leave the visibility alone.
		if (mListView.getVisibility() == View.GONE) {
			Loading.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setViewsOnListener() {
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setOnItemClickListener(this);
		btnRefresh.setOnClickListener(this);
		
		ivSamllIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GonglueActivity.this, WoDeActivity.class);
				// Started from the parent Activity with request code 2, so the result arrives
				// through onTabActivityResult instead of this Activity's own onActivityResult.
				getParent().startActivityForResult(intent, 2);
			}
		});
		tvVideo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GonglueActivity.this, VideoListActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 双击退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two back presses within 2000 ms end the process. A slower press only shows the toast
			// and restarts the timer.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(GonglueActivity.this, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches the request code 2 used by the icon click. A result code of 1 is expected to
		// carry a "bitmap" extra.
		if (requestCode == 2 && resultCode == 1) {
			Bitmap bitmap = data.getExtras().getParcelable("bitmap");
			if (bitmap != null) {
				ivSamllIcon.setImageBitmap(bitmap);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked position is offset by one before indexing listMap, so list position 1 maps
		// to row 0.
		GonglueListBean bean = (GonglueListBean) listMap.get(position - 1).get(
				"bean");
		if (bean.getType() != null) {
				Intent intent = new Intent();
				intent.putExtra("title", bean.getTitle());
				// Integer.parseInt throws if the bean id is not a decimal integer.
				intent.putExtra("id", Integer.parseInt(bean.getId()));
				intent.setClass(this, PushNewsContentActivity.class);
				startActivity(intent);
		}
	}

	@Override
	public void onRefresh() {
		if (isRefresh == false) {
			page = 1;
			isRefresh = true;
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			getData();
		}
	}

	@Override
	public void onLoadMore() {
		// Incremented before the request and not guarded by isRefresh. The failure cases below
		// step it back.
		page++;
		getData();
	}

	// 线程返回后处理消息类
	class MyHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the handler (the UI thread here), so every branch
			// may touch views directly.
			super.handleMessage(msg);
			switch (msg.what) {
			// 刷新成功，已经全加载
			case What.MESSAGE_LOADED_DONE:
				Toast.makeText(GonglueActivity.this, "已经全部加载",
						Toast.LENGTH_SHORT).show();
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			// 没网络
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(GonglueActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();
				Loading.setVisibility(View.GONE);
				// The tip and retry button are shown only when nothing is listed yet. An existing
				// list stays visible after a failed reload.
				if (adapter == null || adapter.getCount() == 0) {
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
				}

				// Undoes the increment from onLoadMore. For example, if page 3 fails, page becomes
				// 2 and the next load-more asks for 3 again. Page 1 is never decremented.
				if (page > 1) {
					page--;
				}
				System.out.println("page=" + page);
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			// 获取内容失败
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(GonglueActivity.this, "获取内容失败,请稍后再试",
						Toast.LENGTH_LONG).show();
				Loading.setVisibility(View.GONE);
				if (adapter == null || adapter.getCount() == 0) {
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
				}
				if (page > 1) {
					page--;
				}
				System.out.println("page=" + page);
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			// 刷新
			case What.MESSAGE_REFRESH_HTML:
				try {
					// Removing every element of the list from itself leaves it empty before the
					// new page is filled in.
					listMap.removeAll(listMap);
					page = 1;
					List<GonglueListBean> list = (List<GonglueListBean>) msg.obj;
					setvalue(list);
				} catch (Exception e) {
					e.printStackTrace();
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(GonglueActivity.this, "获取内容失败,请稍后再试",
							Toast.LENGTH_LONG).show();
				}
				isRefresh = false;
				mListView.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;
			// 加载更多
			case What.MESSAGE_GET_HTML:
				try {
					List<GonglueListBean> list = (List<GonglueListBean>) msg.obj;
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
					// Unlike the network-failure branches, this decrement has no page > 1 check.
					page--;
					Toast.makeText(GonglueActivity.this, "获取内容失败,请稍后再试",
							Toast.LENGTH_LONG).show();
				}
				mListView.stopLoadMore();
				break;

			case What.MESSAGE_GET_NONE:
				Toast.makeText(GonglueActivity.this, "这里空空的!", Toast.LENGTH_LONG)
						.show();
				isRefresh = false;
				mListView.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;
			// 缩略图
			case What.MESSAGE_SAVE_LIST_IMAGE:
				try {
					Bitmap bit = (Bitmap) msg.obj;
					if (bit != null) {
						// A refresh between the image request and this reply can shrink listMap,
						// so an index past the current end is ignored.
						if (msg.arg1 < listMap.size()) {
							listMap.get(msg.arg1).put("image", bit);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receive != null) {
			unregisterReceiver(receive);
		}
	}

	private class MyBroadcastReceive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("msg.update.own.icon")) {
				if (loginInfoUtil.getFigure() != null) {
					String iconPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/"
							+ getPackageName()
							+ "/head/"
							+ loginInfoUtil.getId()
							+ "/"
							+ EncryptionUtil.md5(loginInfoUtil.getId() + "")
							+ ".png";
					if (iconPath != null && !TextUtils.isEmpty(iconPath)) {
						// Clearing the URI first makes the view reload the same path, since
						// ImageView skips setImageURI when given the URI it already shows.
						ivSamllIcon.setImageURI(null);
						ivSamllIcon.setImageURI(Uri.parse(iconPath));
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn:
			// The retry button goes through onRefresh, so nothing is fetched if a refresh is
			// already running.
			onRefresh();
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}
}
