/*
 * Shows the members of one group, given by the "GroupId" intent extra, as a pull-to-refresh list
 * filled in pages of 20 from a local member database. Each row is a map with name, bean, GroupId,
 * id and image keys. The image starts as a default drawable or a cached png on external storage,
 * and missing icons are fetched on a background thread and handed back through the handler by row
 * index. A broadcast receiver keeps the rows in step with members added, removed or changed
 * elsewhere.
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.application.MyApplication;
import com.valmetor.adapters.SimpleAdapter;
import com.valmetor.db.GroupMemberDataBase;
import com.valmetor.guild.bean.GroupMemBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.MoguApi;
import com.valmetor.util.What;
import com.valmetor.view.PullToRefreshListVIew;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupMemActivity extends Activity implements IActivity,
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshListVIew.OnRefreshListener {
	private PullToRefreshListVIew mListView;
	private SimpleAdapter adapter;
	/**
	 * Backs the adapter and is changed only on the main thread, from the receiver, the handler and
	 * the UI callbacks; a row's index here is what icon download messages point at.
	 */
	private List<HashMap<String, Object>> listMap;
	private MyBroadcastReceive receive;
	/**
	 * One-based page number passed to the database query; onRefresh resets it to 1 and onLoadMore
	 * increments it.
	 */
	private int page = 1;
	private MyHandler handler;
	private Button btnBack;
	private TextView tvTitle,tvTipText;
	private GroupMemberDataBase gmDb;
	/**
	 * Defaults to 0 when the extra is missing; ModeMap then never appends new rows.
	 */
	private int groupId;
	private View Loading;
	private Button btnRefresh;
	private LoginInfoUtil loginInfoUtil;
	/**
	 * Guards onRefresh against re-entry and is also cleared by the failure messages in the
	 * handler.
	 */
	private boolean isRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_mem);
		// Views must be found before initialise, because initialise already loads the first page
		// and setListMap touches the list view, loading view and buttons.
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		handler = new MyHandler();
		gmDb = new GroupMemberDataBase(this);
		listMap = new ArrayList<HashMap<String, Object>>();
		// Only "image" and "name" are bound to views; the other row keys are carried for lookups
		// by click and broadcast handlers.
		adapter = new SimpleAdapter(this, listMap, R.layout.item_group_mem,
				new String[] { "image", "name" }, new int[] { R.id.mem_icon,
						R.id.tvNickname });
		loginInfoUtil = new LoginInfoUtil(this);
		groupId = getIntent().getIntExtra("GroupId", 0);
		setValue();
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("added.new.groupmem");
		filter.addAction("group.delete.mem");
		filter.addAction("mode.group.mem.msg");
		// Only senders holding the MyApplication.BROADCAST permission reach this receiver; it is
		// unregistered in onDestroy.
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		mListView = (PullToRefreshListVIew) findViewById(R.id.list);
		Loading = findViewById(R.id.content_loading);
		tvTipText = (TextView) findViewById(R.id.text);
		btnRefresh = (Button) findViewById(R.id.btn);
		tvTitle = (TextView) findViewById(R.id.title);
	}

	@Override
	public void setViewsValue() {
		tvTitle.setText("成员");
		mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm",
				System.currentTimeMillis()));
		// Pauses ImageLoader work while the list scrolls and while it flings.
		mListView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));
		mListView.setAdapter(adapter);
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(this);
		mListView.setPullRefreshEnable(true);
		btnRefresh.setOnClickListener(this);
	}

	/**
	 * Appends rather than replaces, so callers wanting a fresh list clear listMap first. The icon
	 * path is the md5 of the URL plus ".tmp", created empty by getPicPath, then given a ".png"
	 * ending, e.g. ".../images/7/<hash>.tmp" becomes ".../images/7/<hash>.png".
	 */
	public void setListMap(List<GroupMemBean> list) {
		String figureUrl;
		for (GroupMemBean bean : list) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", bean.getNickname());
			map.put("bean", bean);
			map.put("GroupId", bean.getGroupId());
			map.put("id", bean.getUserId());
			figureUrl = bean.getFigure();
			if (figureUrl != null && !figureUrl.equals("")) {
				String picType = ".png";
				String tempPath = getPicPath(EncryptionUtil.md5(figureUrl)
						+ ".tmp");
				if (tempPath != null) {
					String figurePath = tempPath.substring(0,
							tempPath.lastIndexOf("."))
							+ picType;
					File f = new File(figurePath);
					if (!f.exists()) {
						map.put("image", R.drawable.default_icon);
						Message msg = handler.obtainMessage();
						// The list size before this row is added equals the index the row will
						// get, so the handler can later swap in the downloaded bitmap.
						msg.arg1 = listMap.size();
						msg.obj = bean;
						msg.what = What.MESSAGE_SAVE_LIST_IMAGE;
						DownloadIcon(msg, figureUrl, tempPath, figurePath);
					} else {
						map.put("image", Uri.parse(figurePath));
					}
					// Removes the empty placeholder that getPicPath created, whether or not a
					// download was started.
					File ftemp = new File(tempPath);
					if (ftemp.exists()) {
						ftemp.delete();
					}
				} else {
					map.put("image", R.drawable.default_icon);
				}
			}else{
				map.put("image", R.drawable.default_icon);
			}
			listMap.add(map);
		}
		// The first load that finishes hides the loading view, retry button and tip, even when the
		// page came back empty.
		if (mListView.getVisibility() == View.GONE) {
			Loading.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		// Ends any pull or load-more gesture so the list leaves its busy state.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Drops beans for other groups, then builds the row as setListMap does and appends it at the
	 * end.
	 */
	public void AddMap(GroupMemBean bean) {
		if (bean.getGroupId() != groupId)
			return;
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", bean.getNickname());
		map.put("bean", bean);
		map.put("GroupId", bean.getGroupId());
		map.put("id", bean.getUserId());
		String figureUrl = bean.getFigure();
		if (figureUrl != null && !figureUrl.equals("")) {
			String picType = ".png";
			String tempPath = getPicPath(EncryptionUtil.md5(figureUrl) + ".tmp");
			if (tempPath != null) {
				String figurePath = tempPath.substring(0,
						tempPath.lastIndexOf("."))
						+ picType;
				File f = new File(figurePath);
				if (!f.exists()) {
					map.put("image", R.drawable.default_icon);
					Message msg = handler.obtainMessage();
					msg.arg1 = listMap.size();
					msg.obj = bean;
					msg.what = What.MESSAGE_SAVE_LIST_IMAGE;
					DownloadIcon(msg, figureUrl, tempPath, figurePath);
				} else {
					map.put("image", Uri.parse(figurePath));
				}
				File ftemp = new File(tempPath);
				if (ftemp.exists()) {
					ftemp.delete();
				}
			} else {
				map.put("image", R.drawable.default_icon);
			}
		} else {
			map.put("image", R.drawable.default_icon);
		}
		listMap.add(map);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Updates name and image of each row whose group and user ids match; the cast values unbox, so
	 * the comparison is numeric. No download is started here, so a missing png leaves the default
	 * icon. If nothing matched and the bean belongs to this non-zero group, a new row is appended
	 * instead.
	 */
	void ModeMap(GroupMemBean bean) {
		boolean isHaving = false;
		for (int i = 0; i < listMap.size(); i++) {
			if (bean.getGroupId() != 0
					&& (Integer) listMap.get(i).get("GroupId") == bean
							.getGroupId()
					&& (Integer) listMap.get(i).get("id") == bean.getUserId()) {
				isHaving = true;
				listMap.get(i).put("name", bean.getNickname());
				String figureUrl = bean.getFigure();
				if (figureUrl != null && !figureUrl.equals("")) {
					String picType = ".png";
					String tempPath = getPicPath(EncryptionUtil.md5(figureUrl)
							+ ".tmp");
					if (tempPath != null) {
						String figurePath = tempPath.substring(0,
								tempPath.lastIndexOf("."))
								+ picType;
						File f = new File(figurePath);
						if (!f.exists()) {
							listMap.get(i).put("image", R.drawable.default_icon);
						} else {
							listMap.get(i).put("image", Uri.parse(figurePath));
						}
						File ftemp = new File(tempPath);
						if (ftemp.exists()) {
							ftemp.delete();
						}
					} else {
						listMap.get(i).put("image", R.drawable.default_icon);
					}
				} else {
					listMap.get(i).put("image", R.drawable.default_icon);
				}
			}
		}
		if (!isHaving && bean.getGroupId() == groupId && groupId != 0) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", bean.getNickname());
			map.put("bean", bean);
			map.put("GroupId", bean.getGroupId());
			map.put("id", bean.getUserId());
			String figureUrl = bean.getFigure();
			if (figureUrl != null && !figureUrl.equals("")) {
				String picType = ".png";
				String tempPath = getPicPath(EncryptionUtil.md5(figureUrl)
						+ ".tmp");
				if (tempPath != null) {
					String figurePath = tempPath.substring(0,
							tempPath.lastIndexOf("."))
							+ picType;
					File f = new File(figurePath);
					if (!f.exists()) {
						map.put("image", R.drawable.default_icon);
					} else {
						map.put("image", Uri.parse(figurePath));
					}
					File ftemp = new File(tempPath);
					if (ftemp.exists()) {
						ftemp.delete();
					}
				} else {
					map.put("image", R.drawable.default_icon);
				}
			} else {
				map.put("image", R.drawable.default_icon);
			}
			listMap.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs the query on the calling thread and appends its result.
	 */
	public void setValue() {
		List<GroupMemBean> list;
		list = gmDb.queryMemOnpageByGroupId(groupId, page, 20);
		setListMap(list);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Retry button shown after a failed load; it reloads from page 1.
		case R.id.btn:
			onRefresh();
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receive != null) {
			unregisterReceiver(receive);
		}
	}
	
	/**
	 * Decodes the bitmap straight from the URL stream and posts it to the handler, replacing the
	 * bean in msg.obj. It then writes the bitmap to the temp path as JPEG at quality 100 and
	 * renames it to the png path, so later loads find it on disk. Any exception is printed and
	 * swallowed, in which case no message is sent and the row keeps its default icon.
	 */
	public void DownloadIcon(final Message msg, final String imageUrl,
			final String tempPath, final String picPath) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL picUrl = new URL(imageUrl);
					Bitmap userIcon = BitmapFactory.decodeStream(picUrl
							.openStream());
					msg.obj = userIcon;
					// Posted before the disk write so the row updates without waiting for the
					// file.
					msg.sendToTarget();
					FileOutputStream fileStream = null;
					try {
						fileStream = new FileOutputStream(tempPath);
						userIcon.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
						File f = new File(tempPath);
						File newF = new File(picPath);
						// The file appears under picPath only after it is written, so the exists
						// checks never see a partly written icon.
						f.renameTo(newF);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						try {
							fileStream.flush();
							fileStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Returns an absolute path under external storage, package name, "images" and the logged-in
	 * id, creating missing folders and an empty file there. Returns null when external storage is
	 * not mounted, which callers turn into the default icon.
	 */
	private String getPicPath(String picName) {
		String picturePath = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String thumPicture = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/"
					+ getPackageName()
					+ "/images/"
					+ loginInfoUtil.getId();
			File pictureParent = new File(thumPicture);
			File pictureFile = new File(pictureParent, picName);

			if (!pictureParent.exists())
				pictureParent.mkdirs();
			try {

				if (!pictureFile.exists())
					pictureFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
			picturePath = pictureFile.getAbsolutePath();
			Log.e("picturePath ==>>", picturePath);
		} else {
			Log.e("change user icon ==>>", "there is not sdcard!");
		}
		return picturePath;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List position 1 maps to listMap index 0, so positions are shifted down by one.
		GroupMemBean bean=(GroupMemBean) listMap.get(position-1).get("bean");
		Intent intent=new Intent();
		intent.putExtra("id", bean.getUserId());
		intent.putExtra("GroupId", bean.getGroupId());
		intent.setClass(this, ShowUserInfoActivity.class);
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		if (!isRefresh) {
			// Removing the list from itself empties it.
			listMap.removeAll(listMap);
			page = 1;
			isRefresh = true;
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			setValue();
			isRefresh = false;
		}
	}

	@Override
	public void onLoadMore() {
		// Incremented before the query, so the first load-more after the initial page asks for
		// page 2.
		page++;
		setValue();
	}

	/**
	 * Runs on the main thread, so its changes to listMap do not race the handler.
	 */
	private class MyBroadcastReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("added.new.groupmem")) {
				int groupId = intent.getIntExtra("GroupId", 0);
				int userId = intent.getIntExtra("id", 0);
				// Reads the full member from the database using the ids carried in the broadcast.
				GroupMemBean bean = gmDb.getGroupMem(groupId, userId);
				AddMap(bean);
			}
			if (action.equals("group.delete.mem")) {
				int groupId = intent.getIntExtra("GroupId", 0);
				int userId = intent.getIntExtra("id", 0);
				// ImService已从数据库删除这个成员,按群和成员id删除这一行
				for (int i = 0; i < listMap.size(); i++) {
					if ((Integer) listMap.get(i).get("GroupId") == groupId && (Integer) listMap.get(i).get("id") == userId) {
						// Steps the index back so the row that shifts into slot i is checked on
						// the next pass.
						listMap.remove(i--);
					}
				}
				adapter.notifyDataSetChanged();
			} else if (action.equals("mode.group.mem.msg")) {
				int groupId = intent.getIntExtra("GroupId", 0);
				int userId = intent.getIntExtra("id", 0);
				GroupMemBean bean = gmDb.getGroupMem(groupId, userId);
				ModeMap(bean);
			}
		}
	}

	/**
	 * Created in initialise on the main thread, so messages from download threads are handled
	 * there.
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_SAVE_LIST_IMAGE:
				try {
					Bitmap bit = (Bitmap) msg.obj;
					// A row index taken before a refresh may now be past the end of a cleared
					// list; such bitmaps are dropped.
					if (bit != null && msg.arg1 < listMap.size()) {
						listMap.get(msg.arg1).put("image", bit);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(GroupMemActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();
				// Retry button and tip are shown only when nothing was loaded; otherwise the
				// existing rows stay visible.
				if (listMap.size() == 0) {
					Loading.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setText("无法获得数据，检查网络后刷新");
					tvTipText.setVisibility(View.VISIBLE);
				}
				// Releases the refresh guard and stops the list's busy indicators so the user can
				// pull again.
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(GroupMemActivity.this, "获取内容失败,请稍后再试",
						Toast.LENGTH_LONG).show();
				if (listMap.size() == 0) {
					Loading.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setText("无法获得数据，检查网络后刷新");
					tvTipText.setVisibility(View.VISIBLE);
				}
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			}
		}
	}
}
