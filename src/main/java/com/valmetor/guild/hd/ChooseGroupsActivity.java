/*
 * Shows the user's groups page by page, lets the user tick some, and submits the ticked group ids
 * as a sign-up for the activity whose id arrives in the launching Intent. Each fetch runs on a
 * GetChooseGroupsThread and each submit on a PostDataThread. Both threads get a Message from
 * MyHandler, and the reply comes back to the UI thread through its what code and obj. A request
 * for page 1 is tagged MESSAGE_REFRESH_HTML and replaces the list, while later pages are tagged
 * MESSAGE_GET_HTML and appended. On timeout or connection failure, page is rolled back.
 */
package com.valmetor.guild.hd;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.adapters.ChooseGroupsAdapter;
import com.valmetor.guild.bean.GroupListBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.GetChooseGroupsThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.MoguApi;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.What;
import com.valmetor.view.PullToRefreshListVIew;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 选择战队
 */
public class ChooseGroupsActivity extends Activity implements IActivity, View.OnClickListener, PullToRefreshListVIew.OnRefreshListener, AdapterView.OnItemClickListener{
	/** 返回按钮 **/
	private Button btnBack;
	/**
	 * Submit control; its click gathers the checked groups and posts them.
	 */
	private TextView tvOk;
	/** 列表 **/
	private PullToRefreshListVIew mListView;
	/** 刷新按钮 **/
	private Button btnRefresh;
	/** 刷新提示 **/
	private TextView tvTipText;
	/** 内容 **/
	private List<HashMap<String, Object>> listMap;
	/**
	 * Holds every loaded group across pages; its size bounds the loop that reads checked state
	 * from the adapter in onClick.
	 */
	private List<GroupListBean> mList;
	private View Loading;
	private ChooseGroupsAdapter adapter;
	private LoginInfoUtil loginInfoUtil;
	/** 加入的战队ID列表 **/
	private String groupIds = "";
	/**
	 * Progress dialog shown while a submit is pending; it is dismissed by the timeout,
	 * connection-failure and post-reply cases of MyHandler.
	 */
	private Dialog pd;
	/** page **/
	private int page = 1;
	/**
	 * Recreated in initialise and again before each submit; each Message is obtained from the
	 * current instance, so its reply goes to that handler.
	 */
	private MyHandler handler;
	/**
	 * Taken from the "id" Intent extra and sent as "huodongid" when submitting.
	 */
	private String HuodongId;
	/** 是否刷新 **/
	private boolean isRefresh = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_groups);
		// Views are looked up before initialise starts the first fetch, so the handler's reply
		// always finds them set.
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		HuodongId = getIntent().getStringExtra("id");
		handler = new MyHandler();
		page = 1;
		listMap = new ArrayList<HashMap<String, Object>>();
		mList = new ArrayList<GroupListBean>();
		loginInfoUtil = new LoginInfoUtil(ChooseGroupsActivity.this);
		// page is 1 here, so the first reply arrives as MESSAGE_REFRESH_HTML.
		getData();
	}
	/** 获取数据 **/
	public void getData(){
		// The whole JSON object is sent as its string form under the single form key "info"; a
		// failing put is only printed and the request still goes out.
		JSONObject object = new JSONObject();
		try {
			object.put("userid", loginInfoUtil.getId());
			object.put("page", String.valueOf(page));
			object.put("token", loginInfoUtil.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		// The what code follows the page, e.g. page 1 gives MESSAGE_REFRESH_HTML, and page 3 after
		// two load-mores gives MESSAGE_GET_HTML.
		if (page==1) {
			msg.what = What.MESSAGE_REFRESH_HTML;
		}else {
			msg.what = What.MESSAGE_GET_HTML;
		}
		msg.obj = "https://service.example/union/group/userGroup";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", ""+object);
		new GetChooseGroupsThread(msg, map, this).start();
	}
	/** 设置数据 **/
	public void setvalue(List<GroupListBean> list){
		// A new adapter is built on every successful reply; it wraps the given list, which onClick
		// later reads the checked flags from.
		adapter = new ChooseGroupsAdapter(this, list);
		mListView.setAdapter(adapter);
		setListViewVisbility();
		adapter.notifyDataSetChanged();
	}
	/** 设置listview显示 **/
	public void setListViewVisbility(){
		// Acts only while the list is still hidden, so the first success hides the spinner, tip
		// and retry button and reveals the list.
		if (mListView.getVisibility()==View.GONE) {
			Loading.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		tvOk = (TextView) findViewById(R.id.tvOk);
		mListView = (PullToRefreshListVIew) findViewById(R.id.list);
		Loading = findViewById(R.id.content_loading);
		btnRefresh = (Button) findViewById(R.id.btn);
		tvTipText = (TextView) findViewById(R.id.text);
	}

	@Override
	public void setViewsValue() {
		mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm",System.currentTimeMillis()));
		// Pauses image loading while the list is scrolled or flung.
		mListView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		tvOk.setOnClickListener(this);
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setOnItemClickListener(this);
		btnRefresh.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tvOk:
			// Builds a comma-joined id string, e.g. checked groups 7 and 12 give "7,12"; num
			// counts them so an empty choice can be rejected.
			int num = 0;
			groupIds = "";
			for (int i = 0; i < mList.size(); i++) {
				GroupListBean bean = (GroupListBean) adapter.getItem(i);
				if (bean.getIsChecked()) {
					num ++;
					 if (groupIds.equals("") ) {
						groupIds = groupIds + bean.getGroupId();
					}else {
						groupIds =groupIds+","+bean.getGroupId();
					}
				}
			}
			if (num > 0) {
				// The dialog is not cancelable, so it stays up until MyHandler handles the post
				// reply or a failure.
				showDialog();
				handler = new MyHandler();
				JSONObject object = new JSONObject();
				try {
					object.put("huodongid", HuodongId);
					object.put("token", loginInfoUtil.getToken());
					object.put("userid", loginInfoUtil.getId());
					// csgameid is sent empty and type is fixed at "5" for this sign-up.
					object.put("csgameid", "");
					object.put("zid", groupIds);
					object.put("type", "5");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = What.MESSAGE_POST_HTML;
				msg.obj = "https://service.example/union/huodong/addHuodong";
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("info", ""+object);
				new PostDataThread(msg, map, ChooseGroupsActivity.this).start();
			}else {
				Toast.makeText(this, "请选择要报名的战队!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn:
			// Retry reloads from page 1 through onRefresh's guard.
			onRefresh();
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// While one refresh is in flight, further pulls are ignored; the handler clears the flag
		// on refresh reply, failure, loaded-done or no-data.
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
		// page is advanced before the fetch so the request asks for the next page; the failure
		// cases step it back.
		page ++;
		getData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	/** 显示进度提示框 **/
	private void showDialog() {
		// Any dialog still showing is closed before a new one replaces it in pd.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = CommonDialog.ProgressDialog(this);
		pd.setCancelable(false);
		pd.show();
	}
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// On timeout the retry button appears only when nothing is listed yet; page steps
			// back, e.g. a failed page 3 returns to 2 so the next load-more asks for 3 again.
			case What.MESSAGE_HTTP_TIMEOUT:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ChooseGroupsActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				Loading.setVisibility(View.GONE);
				if (adapter == null || adapter.getCount() == 0) {
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
				}
				if (page > 1) {
					page--;
				}
				System.out.println("page="+page);
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			// Connection failure is handled the same way as a timeout, with a different toast.
			case What.MESSAGE_CONNECT_FAILED:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ChooseGroupsActivity.this, "未连接到网络!", Toast.LENGTH_LONG).show();
				Loading.setVisibility(View.GONE);
				if (adapter == null || adapter.getCount() == 0) {
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
				}
				if (page > 1) {
					page--;
				}
				System.out.println("page="+page);
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			// No more pages; both pull indicators stop and page keeps the value just asked for.
			case What.MESSAGE_LOADED_DONE:
				Toast.makeText(ChooseGroupsActivity.this, "已经全部加载", Toast.LENGTH_SHORT).show();
				//新增/刷新完毕
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_REFRESH_HTML:
				try {
					// The old list is emptied and then replaced by the list object the thread
					// delivered.
					mList.removeAll(mList);
					page = 1;
					@SuppressWarnings("unchecked")
					List<GroupListBean> refreshList = (List<GroupListBean>) msg.obj;
					mList = refreshList;
					setvalue(mList);
				} catch (Exception e) {
					e.printStackTrace();
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(ChooseGroupsActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				//新增/刷新完毕
				isRefresh = false;
				mListView.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;
			case What.MESSAGE_GET_HTML:
				try {
					@SuppressWarnings("unchecked")
					List<GroupListBean> loadmoreList = (List<GroupListBean>) msg.obj;
					// Appended to what is loaded; on any exception page is stepped back so the
					// same page can be asked for again.
					mList.addAll(loadmoreList);
					setvalue(mList);
					Loading.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					page--;
					Toast.makeText(ChooseGroupsActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_SAVE_LIST_IMAGE:
				try {
					Bitmap bit = (Bitmap) msg.obj;
					if (bit != null) {
						int position = msg.arg1;
						// arg1 is the row the bitmap belongs to and is checked against listMap's
						// size before use.
						if (position < listMap.size()) {
							listMap.get(position).put("image", bit);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case What.MESSAGE_POST_HTML:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// Only "success" finishes the activity; "useradd" and "error" show a toast, and
				// any other reply just closes the dialog.
				String result = (String) msg.obj;
				if (result.equals("success")) {
					Toast.makeText(ChooseGroupsActivity.this, "报名成功!", Toast.LENGTH_SHORT).show();
					finish();
				}else if (result.equals("useradd")) {
					Toast.makeText(ChooseGroupsActivity.this, "您已经报名了!", Toast.LENGTH_SHORT).show();
				}else if (result.equals("error")) {
					Toast.makeText(ChooseGroupsActivity.this, "报名失败，请稍后重试!", Toast.LENGTH_SHORT).show();
				}
				break;
			// No groups to show: the spinner is cleared and the refresh guard is released.
			case What.MESSAGE_GET_NONE:
				Toast.makeText(ChooseGroupsActivity.this, "没有可以报名的战队!", Toast.LENGTH_LONG).show();
				isRefresh = false;
				mListView.stopRefresh();
				Loading.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}
}
