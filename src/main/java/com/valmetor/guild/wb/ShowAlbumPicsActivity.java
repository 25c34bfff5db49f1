/*
 * Shows one user's album as a grid of photos grouped by day, fetched in full from the server and
 * revealed 21 at a time. A fetch builds a JSON body with the user id and login token and hands a
 * Message plus that body to GetAlbumPicsThread. MyHandler then expects msg.obj to hold the photo
 * list. On a result, the handler resets paging and passes the list to setValue, which shows the
 * first page. Each footer pull calls addValue to append the next page from the list already held.
 * Header pulls and a successful return from the add or delete screens repeat the fetch.
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.adapters.StickyGridAdapter;
import com.valmetor.guild.bean.AlbumPicMsgBean;
import com.valmetor.guild.gh.ImagePagerActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.GetAlbumPicsThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.What;
import com.valmetor.view.PullToRefreshView;
import com.valmetor.view.PullToRefreshView.OnFooterRefreshListener;
import com.valmetor.view.PullToRefreshView.OnHeaderRefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 工会人士的相册
 */
public class ShowAlbumPicsActivity extends Activity implements IActivity,
		OnClickListener, OnFooterRefreshListener, OnHeaderRefreshListener {

	private Button btnBack;
	private TextView tvTitle, tvPicManager;
	private GridView mGridView;
	private PullToRefreshView mPullToRefreshView;
	private StickyGridAdapter adapter;
	/**
	 * Full list from the last fetch, reversed in place by setValue; pages are copied from it into
	 * showList.
	 */
	public static List<AlbumPicMsgBean> lists;
	private LoginInfoUtil loginInfoUtil;
	private int userId;
	private String userName;
	/**
	 * Photo URLs appended in the same order as beans are added to showList; the clicked grid
	 * position is used directly as an index into this list.
	 */
	private ArrayList<String> imageUrls;
	private List<AlbumPicMsgBean> showList;
	/**
	 * Next section number to hand out; static, so numbering continues across reloads and across
	 * instances of this activity.
	 */
	private static int section = 1;
	/**
	 * Maps a formatted day string to the section number it was given; it is not cleared on reload,
	 * so a day keeps the number it first got.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();

	/**
	 * One-based page of lists currently shown; each footer pull increments it.
	 */
	private int page = 1;
	private int count = 0;
	private int pageSize = 21;
	private int pageCount = 0;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_albumpics);
		// Order matters: initialise writes to tvTitle, so views must be looked up first, and
		// setViewsValue reads loginInfoUtil, which initialise creates.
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
		case R.id.tv_managePics:
			new PopupWindows(ShowAlbumPicsActivity.this, tvPicManager);
			break;
		default:
			break;
		}
	}

	@Override
	public void initialise() {
		loginInfoUtil = new LoginInfoUtil(this);
		Intent intent = getIntent();
		userId = intent.getIntExtra("id", 0);
		userName = intent.getStringExtra("name");
		// The id extra defaults to 0 when absent; matching the logged-in id marks the album as the
		// viewer's own. parseInt throws if the stored id is not numeric.
		if (userId == Integer.parseInt(loginInfoUtil.getId())) {
			tvTitle.setText("我的相册");
		} else {
			tvTitle.setText(userName + "的相册");
		}
		// Created on the main thread without a Looper argument, so handleMessage runs on the UI
		// thread and may touch views.
		mHandler = new MyHandler();
		imageUrls = new ArrayList<String>();
		lists = new ArrayList<AlbumPicMsgBean>();
		showList = new ArrayList<AlbumPicMsgBean>();
		JSONObject object = new JSONObject();
		try {
			object.put("userid", userId + "");
			object.put("token", loginInfoUtil.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Message msg = mHandler.obtainMessage();
		HashMap<String, String> map = new HashMap<String,String>();
		map.put("info", "" + object);
		// obj carries the request URL into the thread; MyHandler later casts obj to the photo
		// list.
		msg.obj = "https://api.example/user/user/photoListImage";
		msg.what = What.MESSAGE_GET_HTML;
		new GetAlbumPicsThread(msg, map, ShowAlbumPicsActivity.this).start();
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.title);
		tvPicManager = (TextView) findViewById(R.id.tv_managePics);
		mGridView = (GridView) findViewById(R.id.gridView);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
	}

	@Override
	public void setViewsValue() {
		if (userId == Integer.parseInt(loginInfoUtil.getId())) {
			tvPicManager.setVisibility(View.VISIBLE);
		} else {
			tvPicManager.setVisibility(View.GONE);
		}
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		tvPicManager.setOnClickListener(this);

		mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is sent to ImagePagerActivity as image_index, together with the
				// whole URL list.
				imageBrower(position, imageUrls);
			}
		});
	}

	protected void imageBrower(int position, ArrayList<String> urls) {
		Intent intent = new Intent(ShowAlbumPicsActivity.this,
				ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	void setValue(List<AlbumPicMsgBean> lists) {

		// Reverses in place, so lists keeps this order for later addValue calls.
		Collections.reverse(lists);

		count = lists.size();

		// Ceiling division: 45 photos give 45 / 21 = 2 with remainder 3, so 3 pages; 42 photos
		// give exactly 2; an empty list gives 0.
		if (count % pageSize == 0) {
			pageCount = count / pageSize;
		} else {
			pageCount = count / pageSize + 1;
		}

		int size;

		// Only the first page is shown here, min(pageSize, list size) beans.
		if (pageSize < lists.size()) {
			size = pageSize;
		} else {
			size = lists.size();
		}

		for (int i = 0; i < size; i++) {
			AlbumPicMsgBean bean = lists.get(i);
			// getTime must be a numeric string; a parse failure throws, which MyHandler catches
			// and reports as a failed load.
			String time = DateUtil.paserTimeToYMD(
					Long.parseLong(bean.getTime()), "yyyy年MM月dd日");
			imageUrls.add(bean.getPicUrl());
			// The first photo of a new day takes the next section number, and later photos of that
			// day reuse it. For example, days A, A, B with section at 1 give 1, 1, 2 and leave
			// section at 3.
			if (!sectionMap.containsKey(time)) {
				bean.setSection(section);
				sectionMap.put(time, section++);
			} else {
				bean.setSection(sectionMap.get(time));
			}
			showList.add(bean);
		}

		// A new adapter is built over showList on every load; addValue only notifies this adapter.
		adapter = new StickyGridAdapter(ShowAlbumPicsActivity.this, showList,
				mGridView);
		mGridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	void addValue(int page) {
		// Past the last page only a toast is shown; with an empty list pageCount is 0, so every
		// footer pull lands here.
		if (page <= pageCount) {
			int size;
			// The target end index is min(pageSize * page, list size); with 45 photos page 2 ends
			// at 42 and page 3 at 45.
			if (pageSize * page < lists.size()) {
				size = pageSize * page;
			} else {
				size = lists.size();
			}

			// Starting from showList.size() appends only beans not yet shown, so for page 2 the
			// loop adds indexes 21 to 41.
			for (int i = showList.size(); i < size; i++) {
				AlbumPicMsgBean bean = lists.get(i);
				String time = DateUtil.paserTimeToYMD(
						Long.parseLong(bean.getTime()), "yyyy年MM月dd日");
				imageUrls.add(bean.getPicUrl());
				if (!sectionMap.containsKey(time)) {
					bean.setSection(section);
					sectionMap.put(time, section++);
				} else {
					bean.setSection(sectionMap.get(time));
				}
				showList.add(bean);
			}

			adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(ShowAlbumPicsActivity.this, "已经全部加载!",
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// After a one second delay, advances the page and appends it from memory without a new
		// request.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				page++;
				addValue(page);
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Paging restarts and the whole list is fetched again. The refresh indicator is
				// cleared right after the thread starts, not when the result arrives.
				page = 1;
				JSONObject object = new JSONObject();
				try {
					object.put("userid", userId + "");
					object.put("token", loginInfoUtil.getToken());
				} catch (Exception e) {
					e.printStackTrace();
				}

				Message msg = mHandler.obtainMessage();
				HashMap<String, String> map = new HashMap<String,String>();
				map.put("info", "" + object);
				msg.obj = "https://api.example/user/user/photoListImage";
				msg.what = What.MESSAGE_GET_HTML;
				new GetAlbumPicsThread(msg, map, ShowAlbumPicsActivity.this)
						.start();
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);

	}

	/**
	 * Bottom sheet offered to the album owner for adding or deleting photos; constructing it shows
	 * it at once.
	 */
	public class PopupWindows extends PopupWindow {

		public PopupWindows(Context mContext, View parent) {
			super(mContext);
			View view = View
					.inflate(mContext, R.layout.item_pop_managerpic, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_2));

			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.FILL_PARENT);
			// A background drawable together with outside-touchable lets a touch outside the
			// content dismiss the popup.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);

			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();
			Button btnPostPic = (Button) view.findViewById(R.id.item_pop_postpic);
			Button btnDeletePic = (Button) view.findViewById(R.id.item_pop_deletepic);
			Button btnCancel = (Button) view
					.findViewById(R.id.item_popupwindows_cancel);
			btnPostPic.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ShowAlbumPicsActivity.this,
							AddAlbumPicsActivity.class);
					// Opens the add screen for a result; onActivityResult reloads the album when
					// it returns the success code.
					startActivityForResult(intent, What.REQUEST_ADD_PICS);
					dismiss();
				}
			});
			btnDeletePic.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ShowAlbumPicsActivity.this,
							DeleteAlbumPicsActivity.class);
					startActivityForResult(intent, What.REQUEST_DELETE_PICS);
					dismiss();
				}
			});

			btnCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Either success result triggers the same full re-fetch as a header pull; other request or
		// result codes are ignored.
		if (requestCode == What.REQUEST_ADD_PICS && resultCode == What.RESULT_SUCCESS_CODE) {
			JSONObject object = new JSONObject();
			try {
				object.put("userid", userId + "");
				object.put("token", loginInfoUtil.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}

			Message msg = mHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String,String>();
			map.put("info", "" + object);
			msg.obj = "https://api.example/user/user/photoListImage";
			msg.what = What.MESSAGE_GET_HTML;
			new GetAlbumPicsThread(msg, map, ShowAlbumPicsActivity.this)
					.start();
		} else if (requestCode == What.REQUEST_DELETE_PICS && resultCode == What.RESULT_SUCCESS_CODE) {
			JSONObject object = new JSONObject();
			try {
				object.put("userid", userId + "");
				object.put("token", loginInfoUtil.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}

			Message msg = mHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String,String>();
			map.put("info", "" + object);
			msg.obj = "https://api.example/user/user/photoListImage";
			msg.what = What.MESSAGE_GET_HTML;
			new GetAlbumPicsThread(msg, map, ShowAlbumPicsActivity.this)
					.start();
		}
	}

	class MyHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(ShowAlbumPicsActivity.this, "请求超时,请稍后重试!",
						Toast.LENGTH_SHORT).show();
				break;
			case What.MESSAGE_GET_HTML:
				try {
					// Old entries are dropped before the new list replaces lists, so setValue
					// builds showList and imageUrls from scratch.
					lists.removeAll(lists);
					showList.removeAll(showList);
					// keep the browser's url list in step with the reloaded grid
					imageUrls.clear();
					page = 1;
					// Any failure here, including a wrong obj type or a bad time value inside
					// setValue, lands in the catch and shows the failure toast.
					lists = (List<AlbumPicMsgBean>) msg.obj;
					setValue(lists);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ShowAlbumPicsActivity.this, "获取相册失败!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

}
