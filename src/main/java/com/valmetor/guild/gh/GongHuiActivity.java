/*
 * Shows a paged, pull-to-refresh list of posts for one category whose id and name arrive as intent
 * extras, and lets the user open a post, publish a new one or retry a failed load. start builds a
 * JSON request from the current page, category id, token and user id and passes it to a
 * GetTieZiMsgThread. Results come back as messages to MyHandler. The shared state is the beans
 * list and the page counter: a first-page result replaces beans, a later-page result appends to
 * it, and failures step page back so the next load-more asks for the same page again.
 */
package com.valmetor.guild.gh;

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
import com.valmetor.guild.bean.TieZiMsgBean;
import com.valmetor.guild.gh.post.PublishedActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.GetTieZiMsgThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.MoguApi;
import com.valmetor.util.UserIdUtil;
import com.valmetor.util.What;
import com.valmetor.view.PullToRefreshListVIew;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GongHuiActivity extends Activity implements IActivity,
		View.OnClickListener, PullToRefreshListVIew.OnRefreshListener, AdapterView.OnItemClickListener {
	private Button btnBack;
	private TextView tvTitle, tvPost;
	private PullToRefreshListVIew mListView;
	private MyHandler handler;
	/**
	 * Number of the page requested next; start sends it and chooses the message kind from it, and
	 * failure cases lower it again when it is above 1.
	 */
	private int page = 1;
	private String url;
	private ListItemAdapter adapter;
	private View Loading;
	private ArrayList<TieZiMsgBean> beans;
	private int fenleiId;
	private String fenleiName;
	private Button btnRefresh;
	private TextView tvTipText;
	/**
	 * Set while a first-page request is in flight so that onRefresh ignores further pulls; the
	 * handler's refresh-ending cases clear it.
	 */
	private boolean isRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gonghui);
		findViewsById();
		initialise();
		// setViewsValue must come after initialise because it shows fenleiName, which initialise
		// reads from the extras.
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.Post:
			Intent intent = new Intent();
			intent.putExtra("id", fenleiId);
			intent.setClass(this, PublishedActivity.class);
			startActivityForResult(intent, What.REQUEST_POST_CODE);
			break;
		}
	}

	@Override
	public void initialise() {
		// The handler has to exist before start runs, because start obtains its request message
		// from it.
		handler = new MyHandler();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The category id is sent with every request as taskid and passed on to PublishedActivity.
		fenleiId = (Integer) bundle.get("id");
		fenleiName = bundle.getString("name");
		url = "https://gonghui.example/union/uniontiezi/tiezilist/";
		beans = new ArrayList<TieZiMsgBean>();
		// Loading begins here with page 1, so the first result arrives as a refresh message.
		start();
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.title);
		tvPost = (TextView) findViewById(R.id.Post);
		mListView = (PullToRefreshListVIew) findViewById(R.id.list);
		Loading = findViewById(R.id.content_loading);
		btnRefresh = (Button) findViewById(R.id.btn);
		tvTipText = (TextView) findViewById(R.id.text);
	}

	@Override
	public void setViewsValue() {
		tvTitle.setText(fenleiName);
		mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm",
				System.currentTimeMillis()));
		mListView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));
		mListView.setDividerHeight(15);
	}

	@Override
	public void setViewsOnListener() {
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(this);
		mListView.setPullRefreshEnable(true);
		tvPost.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRefresh();
				btnRefresh.setVisibility(View.GONE);
				tvTipText.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The list stays hidden behind the loading view until the first result; that first call swaps
	 * the two views and builds the adapter over beans, and every call then refreshes the rows.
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
	public void onRefresh() {
		// Lets only one refresh run at a time; page resets to 1 so start sends a first-page
		// request, which replaces the list when it returns.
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
		// Moves to the next page before requesting it; if the request fails, the handler steps
		// page back down, so page 3 failing leaves page at 2 and the next pull asks for 3 again.
		page++;
		start();

	}

	public void start() {
		JSONObject object = new JSONObject();
		// All values go in as strings; if one put throws, the object is still sent with only the
		// fields added before the failure.
		try {
			object.put("page", page + "");
			object.put("taskid", fenleiId + "");
			LoginInfoUtil loginInfo = new LoginInfoUtil(GongHuiActivity.this);
			String token = loginInfo.getToken();
			object.put("token", token);
			object.put("userid", UserIdUtil.Id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Message msg = handler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		msg.obj = url;
		// 105 = first page (refresh), 104 = further pages (load more)
		if (page == 1) {
			msg.what = What.MESSAGE_REFRESH_HTML;
		} else if (page > 1) {
			msg.what = What.MESSAGE_GET_HTML;
		}
		GetTieZiMsgThread gt = new GetTieZiMsgThread(msg, map, this);
		gt.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps on header rows are ignored; other rows map to beans at position minus one, so row 1
		// opens the first bean.
		if (position >= mListView.getHeaderViewsCount()) {
			TieZiMsgBean bean = this.beans.get(position - 1);
			Intent intent = new Intent();
			intent.setClass(GongHuiActivity.this, TieziContentActivity.class);
			intent.putExtra("bean", bean);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful new post reloads from page 1, while a successful reply only redraws the
		// current rows.
		if (requestCode == What.REQUEST_POST_CODE && resultCode == What.RESULT_SUCCESS_CODE) {
			onRefresh();
		}
		if (requestCode == What.REQUEST_REPLY_CODE && resultCode == What.RESULT_SUCCESS_CODE) {
			adapter.notifyDataSetChanged();
		}

	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 selects which action's reply this is and obj carries the reply string; in the
			// branches that change counts, arg2 is the index into beans of the affected post.
			case What.MESSAGE_POST_HTML:
				if (msg.arg1 == 1) {
					String str = (String) msg.obj;
					// A successful result reloads the whole list through onRefresh rather than
					// changing beans in place.
					if (str.equals("success")) {
						Toast.makeText(GongHuiActivity.this, "成功删除!", Toast.LENGTH_SHORT).show();
						onRefresh();
						Log.d("删除帖子", "删除成功!");
					} else {
						Toast.makeText(GongHuiActivity.this, "删除失败,请稍后重试!",
								Toast.LENGTH_SHORT).show();
						Log.d("删除帖子", "删除失败!");
					}
				} else if (msg.arg1 == 2) {
					String str = (String) msg.obj;
					if (str.equals("zansuccess")) {
						int position = msg.arg2;
						TieZiMsgBean bean = beans.get(position);
						// The count is stored as a string, so it is parsed, incremented and
						// written back, and the flag is set so the row shows the marked state.
						int count = Integer.parseInt(bean.getZanCount());
						count++;
						bean.setZanCount(count + "");
						bean.setIsZanSigned("1");
						setListViewVisbility();
						Log.d("点赞", "点赞成功!");
					} else if (str.equals("zanerror")) {
						Log.d("点赞", "点赞失败!");
					} else if (str.equals("canclesuccess")) {
						int position = msg.arg2;
						TieZiMsgBean bean = beans.get(position);
						int count = Integer.parseInt(bean.getZanCount());
						// A count already at 0 is left alone and, in that case, the flag is not
						// reset and the list is not redrawn.
						if (count > 0) {
							count--;
							bean.setZanCount(count + "");
							bean.setIsZanSigned("0");
							setListViewVisbility();
							Log.d("取消点赞", "取消点赞成功!");
						}
					} else if (str.equals("cancleerror")) {
						Log.d("取消点赞", "取消点赞失败!");
					}
				} else if (msg.arg1 == 3) {
					String str = (String) msg.obj;
					if (str.equals("shousuccess")) {
						int position = msg.arg2;
						TieZiMsgBean bean = beans.get(position);
						int count = Integer.parseInt(bean.getFavCount());
						count++;
						bean.setFavCount(count + "");
						bean.setIsFavSigned("1");
						setListViewVisbility();
						Log.d("收藏", "收藏成功!");
					} else if (str.equals("shouerror")) {
						Log.d("收藏", "收藏失败!");
					} else if (str.equals("canclesuccess")) {
						int position = msg.arg2;
						TieZiMsgBean bean = beans.get(position);
						// Same guard as above for the second counter: at 0 nothing changes.
						int count = Integer.parseInt(bean.getFavCount());
						if (count > 0) {
							count--;
							bean.setFavCount(count + "");
							bean.setIsFavSigned("0");
							setListViewVisbility();
							Log.d("取消收藏", "取消收藏成功!");
						}
					} else if (str.equals("cancleerror")) {
						Log.d("取消收藏", "取消收藏失败!");
					}
				} else if (msg.arg1 == 4) {
					String str = (String) msg.obj;
					if (str.equals("success")) {
						Toast.makeText(GongHuiActivity.this, "转发成功!",
								Toast.LENGTH_LONG).show();
					} else if (str.equals("error")) {
						Toast.makeText(GongHuiActivity.this, "转发失败!",
								Toast.LENGTH_LONG).show();
					}
				} else if (msg.arg1 == 5) {
					String str = (String) msg.obj;
					if (str.equals("success")) {
						Toast.makeText(GongHuiActivity.this, "举报成功!",
								Toast.LENGTH_LONG).show();
					} else if (str.equals("error")) {
						Toast.makeText(GongHuiActivity.this, "举报失败!",
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case What.MESSAGE_REFRESH_HTML:
				try {
					// beans is emptied before the result is read, so if the cast or addAll throws,
					// the list is already empty and the catch shows the retry button and tip.
					beans.removeAll(beans);
					@SuppressWarnings("unchecked")
					ArrayList<TieZiMsgBean> list = (ArrayList<TieZiMsgBean>) msg.obj;
					beans.addAll(list);
					setListViewVisbility();
					// The refresh time shown on the list is updated only when the new page holds
					// at least one post.
					if (beans.size() > 0) {
						mListView.setRefreshTime(MoguApi.DateFormat(
								"MM-dd HH:mm", System.currentTimeMillis()));
						page = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					if (beans == null || beans.size() == 0) {
						tvTipText.setText("获取内容失败,请稍后再试");
						btnRefresh.setVisibility(View.VISIBLE);
						tvTipText.setVisibility(View.VISIBLE);
					}
					Toast.makeText(GongHuiActivity.this, "获取内容失败,请稍后再试",
							Toast.LENGTH_LONG).show();
				}
				// Every refresh result, good or bad, ends the in-flight state and stops the pull
				// animation so another refresh can start.
				isRefresh = false;
				mListView.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;
			case What.MESSAGE_GET_HTML:
				try {
					@SuppressWarnings("unchecked")
					ArrayList<TieZiMsgBean> list = (ArrayList<TieZiMsgBean>) msg.obj;
					// Later pages are appended to the existing beans; on failure, page is stepped
					// back below so the same page is requested again.
					beans.addAll(list);
					setListViewVisbility();
				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					if (beans == null || beans.size() == 0) {
						btnRefresh.setVisibility(View.VISIBLE);
						tvTipText.setText("无法获得数据，检查网络后刷新");
						tvTipText.setVisibility(View.VISIBLE);
					}
					// Steps page back, for example from 3 to 2, so the next onLoadMore retries the
					// page that failed; page 1 is never lowered.
					if (page > 1) {
						page--;
					}
					Toast.makeText(GongHuiActivity.this, "获取内容失败,请稍后再试",
							Toast.LENGTH_LONG).show();
				}
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(GongHuiActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();
				// The retry button and tip appear only when nothing has been loaded yet; with
				// posts already shown, the toast alone reports the failure.
				if (beans == null || beans.size() == 0) {
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setText("无法获得数据，检查网络后刷新");
					tvTipText.setVisibility(View.VISIBLE);
				}
				// A failure message may end either kind of request, so both the refresh and the
				// load-more animations are stopped and the refresh lock is released.
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				Loading.setVisibility(View.GONE);
				if (page > 1) {
					page--;
				}
				break;
			// Only the load-more animation is stopped here; page keeps its value.
			case What.MESSAGE_LOADED_DONE:
				Toast.makeText(GongHuiActivity.this, "已经全部加载",
						Toast.LENGTH_SHORT).show();
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(GongHuiActivity.this, "连接超时,请稍后再试!",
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
			// An empty category still ends the refresh state and hides the loading view, but the
			// list stays hidden because setListViewVisbility is not called.
			case What.MESSAGE_GET_NONE:
				Toast.makeText(GongHuiActivity.this, "欢迎召唤师，请火速发帖",
						Toast.LENGTH_SHORT).show();
				isRefresh = false;
				mListView.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;
			case What.MESSAGE_ERROR:
				// Here obj is a JSON string; a sign field equal to expire gets its own toast
				// without the retry button, and any other sign, a missing sign or unparsable text
				// shows a generic failure plus the retry button when the list is empty.
				if (page > 1) {
					page--;
				}
				String jsonStr = (String) msg.obj;
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				Loading.setVisibility(View.GONE);
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					if (!jsonObject.isNull("sign")) {
						String sign = jsonObject.getString("sign");
						if (sign != null && sign.equals("expire")) {
							Toast.makeText(GongHuiActivity.this, "token过期，请重新登录!",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(GongHuiActivity.this, "获取内容失败!",
									Toast.LENGTH_SHORT).show();
							if (beans == null || beans.size() == 0) {
								btnRefresh.setVisibility(View.VISIBLE);
								tvTipText.setText("无法获得数据，检查网络后刷新");
								tvTipText.setVisibility(View.VISIBLE);
							}
						}
					} else {
						Toast.makeText(GongHuiActivity.this, "获取内容失败!",
								Toast.LENGTH_SHORT).show();
						if (beans == null || beans.size() == 0) {
							btnRefresh.setVisibility(View.VISIBLE);
							tvTipText.setText("无法获得数据，检查网络后刷新");
							tvTipText.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(GongHuiActivity.this, "获取内容失败!",
							Toast.LENGTH_SHORT).show();
					if (beans == null || beans.size() == 0) {
						btnRefresh.setVisibility(View.VISIBLE);
						tvTipText.setText("无法获得数据，检查网络后刷新");
						tvTipText.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
		}
	}

}
