/*
 * Shows the signed-in user's group list in a pull-to-refresh list, with a header for new friends
 * and group talk, and loads it page by page from the server. start() posts the current page and
 * the login token through GetQuanziMsgThread; page 1 is tagged as a refresh, so the handler
 * replaces all rows, and higher pages are tagged as load-more, so it appends them. For each group
 * with a figure, setListMapValue starts another request whose reply replaces the row's default
 * icon by index. listMap is shared by the adapter and the handler, while page and isRefresh track
 * paging and block overlapping refreshes. Tapping a group opens chat if the local group database
 * has it, otherwise its detail screen.
 */
package com.valmetor.guild.zd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.adapters.SimpleAdapter;
import com.valmetor.db.GroupListDataBase;
import com.valmetor.guild.bean.QuanziMsgBean;
import com.valmetor.guild.wb.FriendAskActivity;
import com.valmetor.guild.wb.GroupListActivity;
import com.valmetor.guild.wb.WanBanActivity;
import com.valmetor.guild.xx.ChatActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.GetQuanziMsgThread;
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

public class QuanZiActivity extends Activity implements IActivity,View.OnClickListener,PullToRefreshListVIew.OnRefreshListener, AdapterView.OnItemClickListener {
	private PullToRefreshListVIew mListView;
	private SimpleAdapter adapter ;
	/**
	 * Rows for the adapter; each map holds "image", "name", "id", "num" for display and "bean" for
	 * clicks.
	 */
	private List<HashMap<String, Object>> listMap;
	private MyHandler handler;
	private String url; 
	/**
	 * Time of the last back press that showed the exit toast, used for the double-press exit.
	 */
	private long mExitTime;
	private View Loading;
	private Button btnRefresh;
	private TextView tvTipText,tvWanban;
	/**
	 * One-based page last requested; onLoadMore raises it before the request and the failure
	 * branches lower it again.
	 */
	private int page = 1;
	/**
	 * True while a page-1 refresh runs, so repeated pulls or retry taps do not start a second one.
	 */
	private boolean isRefresh = false;
	private GroupListDataBase glDb;
	private LinearLayout llheader_quanzi;
	private RelativeLayout rlNewFriends,rlGropuTalk;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quanzi);
		this.findViewsById();
		this.initialise();
		this.setViewsValue();
		this.setViewsOnListener();
	}

	@Override
	public void initialise() {
		// The handler must exist before start(), which is called at the end of this method.
		handler = new MyHandler();
		glDb = new GroupListDataBase(this);
		
		
		listMap = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(this, listMap, R.layout.item_quanzi,
        		new String[] {"image", "name","id","num"}, 
        		new int[] {R.id.iv_group_icon,R.id.tv_groupName,R.id.value_id,R.id.value_num});
		// The first load starts here, before setViewsValue sets the adapter; replies come back
		// through the handler's message queue after onCreate finishes.
		start();
	}

	@Override
	public void findViewsById() {
		mListView = (PullToRefreshListVIew) findViewById(R.id.list);
		Loading = findViewById(R.id.content_loading);
		btnRefresh = (Button)findViewById(R.id.btn);
		tvTipText = (TextView)findViewById(R.id.text);
		// The header is added here, which runs before setViewsValue calls setAdapter.
		llheader_quanzi = (LinearLayout)getLayoutInflater().inflate(R.layout.lvheader_quanzi,null);
		rlNewFriends = (RelativeLayout)llheader_quanzi.findViewById(R.id.rl_NewFriends);
		rlGropuTalk = (RelativeLayout)llheader_quanzi.findViewById(R.id.rl_GroupTalk);
		mListView.addHeaderView(llheader_quanzi);//给listview添加HeaderView
		tvWanban = (TextView) findViewById(R.id.tv_wanban);
	}

	@Override
	public void setViewsValue() {
		mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm",System.currentTimeMillis()));//设置刷新时间
		// The two true flags make the image loader pause while the list scrolls and while it
		// flings.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		mListView.setAdapter(adapter);
	}

	@Override
	public void setViewsOnListener() {
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(this);
		mListView.setPullRefreshEnable(true);
		rlNewFriends.setOnClickListener(this);
		rlGropuTalk.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		tvWanban.setOnClickListener(this);
	}
	
	/**
	 * 
	 * 放入数据到listmap
	 * @param list
	 *
	 */
	public void setListMapValue(List<QuanziMsgBean> list)
	{
		for (QuanziMsgBean bean : list) {
			HashMap<String, Object> imap = new HashMap<String,Object>();
			imap.put("name", bean.getGroupName());
			imap.put("id", bean.getGroupId());
			imap.put("num", bean.getGroupMemNum());
			// Every row starts with the default drawable; a later MESSAGE_SAVE_LIST_IMAGE reply
			// may replace it with a Bitmap.
			imap.put("image", R.drawable.mrqz);
			imap.put("bean", bean);
			
			if(bean.getFigure() != null && !bean.getFigure().equals("")){
				Message msg = handler.obtainMessage();
				// The size before this row is added is the index it will get: with 10 rows
				// present, the first new bean sends arg1 10 and lands at index 10.
				msg.arg1 = listMap.size();
				msg.obj = bean;
				msg.what = What.MESSAGE_SAVE_LIST_IMAGE;
				new GetQuanziMsgThread(msg, null, this).start();
			}
			listMap.add(imap);
		}
		setListViewVisbility();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 
	 * 设置列表可见
	 *
	 */
	public void setListViewVisbility()
	{
		// Switches from the loading or error state to the list the first time data arrives; later
		// calls only refresh the adapter.
		if(mListView.getVisibility() == View.GONE)
		{
			Loading.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions include header views: with one header, position 3 maps to listMap index 2, and
		// a header tap gives a negative index and is ignored.
		if(position - mListView.getHeaderViewsCount() >=0){
			QuanziMsgBean bean = (QuanziMsgBean) listMap.get(position - mListView.getHeaderViewsCount()).get("bean");
			String groupId = bean.getGroupId();
			// The same id goes to chat as an int and to the detail screen as the original string.
			if(glDb.isAdded(Integer.parseInt(groupId))){
				Intent intent = new Intent();
				intent.putExtra("GroupId", Integer.parseInt(groupId));
				intent.putExtra("GroupName", bean.getGroupName());
				intent.setClass(this, ChatActivity.class);
				startActivity(intent);
			}else{
				Intent intent = new Intent();
				intent.putExtra("id", groupId);
				intent.setClass(this, QuanZiContentActivity.class);
				startActivity(intent);
			}
		}
		
	}

	@Override
	public void onRefresh() { // 刷新列表
		if (!isRefresh) { 
			page=1;
			isRefresh = true;
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			start();
		}
	}

	@Override
	public void onLoadMore() { // 载入更多
		// No isRefresh guard here; if the request fails, the timeout and connection handlers step
		// page back so the next load-more asks for the same page again.
		page++;
		start();
	}
	
	public void start(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("page", page+"");
			// The token is read from a new LoginInfoUtil on each call.
			obj.put("token", new LoginInfoUtil(this).getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Message msg = handler.obtainMessage();
		HashMap<String,String> map=new HashMap<String,String>();
		map.put("info",obj+"");
		url="https://api.example/union/group/groupList/";
		msg.obj = url;
		// Page 1 replaces the list and higher pages append to it; the chosen what selects the
		// matching handler branch.
		if(page == 1)
			msg.what = What.MESSAGE_REFRESH_HTML;
		else if(page > 1)
			msg.what = What.MESSAGE_GET_HTML;
		new GetQuanziMsgThread(msg, map, this).start();
	}
	
	// 消息处理器
	class MyHandler extends Handler{
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 服务器刷新
			case What.MESSAGE_REFRESH_HTML:
				try {
					List<QuanziMsgBean> list = (List<QuanziMsgBean>) msg.obj;
					System.out.println(list.size());
					// An empty first page leaves the current rows in place; only a non-empty
					// result clears listMap and refills it.
					if(list.size() > 0){
						listMap.removeAll(listMap);
						setListMapValue(list);
						mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm",System.currentTimeMillis()));
						page = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(QuanZiActivity.this,"获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				// Reset after the try, so a failed refresh does not block the next pull.
				isRefresh= false;
				mListView.stopRefresh();
				break;

			// 加载更多
			case What.MESSAGE_GET_HTML:
				try {
					List<QuanziMsgBean> mlist = (List<QuanziMsgBean>) msg.obj;
					setListMapValue(mlist);
				} catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(QuanZiActivity.this,"获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				mListView.stopLoadMore();
				break;
			
			//数据获取错误时，需要进行刷新
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(QuanZiActivity.this,"获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				// The full-screen retry state appears only when nothing is listed; otherwise the
				// toast alone reports the failure.
				if(listMap.size()==0){
					Loading.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setText("无法获得数据，检查网络后刷新");
					tvTipText.setVisibility(View.VISIBLE);
				}
				// Undoes the increment from onLoadMore, so page 3 failing goes back to 2; on page
				// 1 it stays at 1.
				if(page > 1){
					page--;
				}
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			//网络不可用
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(QuanZiActivity.this,"未连接到网络!",Toast.LENGTH_LONG).show();
				if(listMap.size()==0){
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
			case What.MESSAGE_SAVE_LIST_IMAGE:
				try {
					Bitmap bit = (Bitmap)msg.obj;
					// The bound check keeps the get from throwing when a refresh has since shrunk
					// the list; a null Bitmap leaves the default icon.
					if(bit!=null && msg.arg1 < listMap.size()){
						listMap.get(msg.arg1).put("image", bit);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn:
				// Refresh runs only when none is in progress, but the button and tip are hidden
				// either way.
				onRefresh();
				btnRefresh.setVisibility(View.GONE);
				tvTipText.setVisibility(View.GONE);
			break;
			case R.id.tv_wanban:
				Intent wanbanIntent = new Intent();
				wanbanIntent.setClass(this, WanBanActivity.class);
				startActivity(wanbanIntent);
			break;
		    case R.id.rl_NewFriends:
		    	Intent intent = new Intent();
		    	intent.setClass(this, FriendAskActivity.class);
			    startActivity(intent);
			break;
		    case R.id.rl_GroupTalk:
			    Intent groupTalkIntent = new Intent();
		    	groupTalkIntent.setClass(this, GroupListActivity.class);
			    startActivity(groupTalkIntent);
			break;
		}
		
	}
	
	
	//监听返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean flag=false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// mExitTime starts at 0, so the first press always shows the toast; a second press
			// within 2000 ms exits, so presses at 0 and 1500 ms close the app while 0 and 2500 ms
			// show the toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(QuanZiActivity.this, "再按一次退出程序",Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
			// The back key is always consumed; other keys go to the default handling.
			flag=true;
		}
		else{
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
