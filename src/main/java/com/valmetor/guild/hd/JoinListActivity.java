/*
 * Shows a paged, pull-to-refresh list of members for the item named by the intent extras "id" and
 * "type". start() packs the page number, login token, id and type into a JSON string under "info"
 * and hands a Message to GetJoinListThread. MyHandler reads the reply's what: page 1 replaces the
 * rows and any later page appends to them. setListMapValue turns each bean into an adapter row and
 * launches a separate fetch for each row's picture, which comes back with its row index in arg1.
 * The fields page and isRefresh are shared by the refresh and load-more callbacks and the handler,
 * which rolls page back when a request fails.
 */
package com.valmetor.guild.hd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.adapters.SimpleAdapter;
import com.valmetor.guild.bean.JoinListBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.GetJoinListThread;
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

public class JoinListActivity extends Activity implements IActivity ,View.OnClickListener,PullToRefreshListVIew.OnRefreshListener{
	
	private PullToRefreshListVIew mListView;
	private SimpleAdapter adapter;
	private Button btnBack,btnRefresh;
	private TextView tvTipText;
	private View Loading;
	/**
	 * Backing rows for the adapter, each keyed "name", "image" and "bean"; "image" starts as a
	 * drawable resource id and is replaced by a Bitmap once fetched.
	 */
	private List<HashMap<String, Object>> listMap;
	private String huodongId;
	private String huodongType;
	private MyHandler handler;
	/**
	 * One-based page to request; it stays at least 1 because failures decrement it only while it
	 * is above 1.
	 */
	private int page = 1;
	/**
	 * Set while a page-1 request is pending so a second pull cannot start another; the handler
	 * clears it on a refresh result or a failure.
	 */
	private boolean isRefresh = false;
	private LoginInfoUtil loginInfoUtil;
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_joinlist);
		findViewsById();
		// Must run before setViewsValue, since it creates the adapter that setViewsValue attaches
		// to the list, and the handler that start() needs.
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	public void initialise(){
		Intent intent = this.getIntent();
		huodongId = intent.getStringExtra("id");
		huodongType = intent.getStringExtra("type");
		handler = new MyHandler();
		loginInfoUtil = new LoginInfoUtil(this);
		listMap = new ArrayList<HashMap<String,Object>>();
		// Binds each row's "image" value to iv_icon and its "name" value to tv_Name.
		adapter = new SimpleAdapter(this, listMap, R.layout.item_join_huodong, new String[]{"image","name"}, new int[]{R.id.iv_icon,R.id.tv_Name});
		start();
	}
	
	public void start(){
		JSONObject object = new JSONObject();
		try {
			object.put("page", page+"");
			object.put("token", loginInfoUtil.getToken());
			object.put("huodongid", huodongId);
			object.put("type", huodongType);
		} catch (Exception e) {
			// A JSON failure is only logged, and the request still goes out with whatever fields
			// were already put.
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		// The whole JSON object is sent as one string under the key "info".
		map.put("info", object+"");
		url = "https://api.example/union/huodong/huodongNumList";
		msg.obj = url;
		
		// The choice of what decides whether the handler replaces the list (page 1) or appends to
		// it (page 2 and up).
		if(page == 1){
			msg.what = What.MESSAGE_REFRESH_HTML;
		}else if(page > 1){
			msg.what = What.MESSAGE_GET_HTML;
		}
		
		new GetJoinListThread(msg, map, this).start();
	}
	
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		mListView = (PullToRefreshListVIew) findViewById(R.id.list);
		Loading = findViewById(R.id.content_loading);
		btnRefresh = (Button) findViewById(R.id.btn);
		tvTipText = (TextView) findViewById(R.id.text);
	}

	public void setViewsValue() {
		mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm", System.currentTimeMillis()));
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		mListView.setAdapter(adapter);
	}

	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		btnRefresh.setOnClickListener(this);
	}

	class MyHandler extends Handler{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(JoinListActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				// The empty-state tip and retry button appear only when nothing is loaded yet;
				// otherwise the existing rows stay and only the toast shows.
				if(listMap.size() == 0){
					Loading.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setText("无法获得数据，检查网络后刷新");
					tvTipText.setVisibility(View.VISIBLE);
				}
				// Undoes onLoadMore's increment so the same page is asked for again: a failed page
				// 3 sets page back to 2, and the next load-more requests 3 again.
				if(page > 1){
					page--;
				}
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
				
			case What.MESSAGE_REFRESH_HTML:
				// 获取内容，设置值
				try {
					List<JoinListBean> list = (List<JoinListBean>) msg.obj;
					System.out.println(list.size());
					// An empty reply keeps the current rows and the page number unchanged.
					if(list.size()>0){
						// Clearing first makes the row indices that setListMapValue hands to the
						// image fetches start again at 0.
						listMap.removeAll(listMap);
						setListMapValue(list);
						mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm", System.currentTimeMillis()));
						page = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(JoinListActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				// Cleared on success and on error alike, so a later pull can start a new refresh.
				isRefresh = false;
				Loading.setVisibility(View.GONE);
				mListView.stopRefresh();
				break;
				
			case What.MESSAGE_GET_HTML:
				try {
					List<JoinListBean> lists = (List<JoinListBean>) msg.obj;
					setListMapValue(lists);
				} catch (Exception e) {
					e.printStackTrace();
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(JoinListActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				Loading.setVisibility(View.GONE);
				mListView.stopLoadMore();
				break;
				
			case What.MESSAGE_SAVE_LIST_IMAGE:
				try {
					Bitmap bit = (Bitmap) msg.obj;
					if(bit !=null){
						// Drops a picture whose row index is no longer within the list, which
						// avoids an out-of-range get.
						if(msg.arg1 < listMap.size()){
							listMap.get(msg.arg1).put("image", bit);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(JoinListActivity.this, "未连接到网络!", Toast.LENGTH_LONG).show();
				if(listMap.size() == 0){
					Loading.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setText("无法获得数据，检查网络后刷新");
					tvTipText.setVisibility(View.VISIBLE);
				}
				if(page > 1){
					page--;
				}
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			default:
				break;
			}
			
		}
	}
	
	public void setListMapValue(List<JoinListBean> list){
		
		for (JoinListBean j : list) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", j.getName());
			map.put("image", R.drawable.default_icon);
			map.put("bean", j);
			
			if(j.getFigure()!=null && !j.getFigure().equals("")){
				Message msg = handler.obtainMessage();
				// The size before the add is the index this row will take: with 5 rows present,
				// the new row becomes index 5.
				msg.arg1 = listMap.size();
				// The image thread receives the bean in obj; the handler later reads obj back as a
				// Bitmap.
				msg.obj = j;			
				msg.what = What.MESSAGE_SAVE_LIST_IMAGE;
				new GetJoinListThread(msg, null, this).start();
			}
			
			listMap.add(map);
		}
		setListViewVisbility();
		adapter.notifyDataSetChanged();
	}
	
	public void setListViewVisbility(){
		// Swaps the loading view, tip and retry button for the list only while the list is hidden.
		if(mListView.getVisibility() == View.GONE){
			Loading.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		// The retry button restarts from page 1 through onRefresh, so it obeys the same in-flight
		// guard.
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
	public void onRefresh() {
		if(!isRefresh){
			page = 1;
			isRefresh = true;
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			start();
		}
		
	}

	@Override
	public void onLoadMore() {
		// The page advances before the request; the failure cases in MyHandler step it back.
		page++;
		start();
	}
}
