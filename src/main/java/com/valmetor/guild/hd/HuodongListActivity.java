/*
 * Shows a paged, pull-to-refresh list of activities fetched from a remote endpoint, with the
 * user's small avatar in the header. getData hands each request to a GetHuodongListThread along
 * with a Message obtained from MyHandler, so the result can be dispatched back on the activity's
 * thread. There, the what code picks one of several paths: replace the rows, append rows, report
 * an error, or attach a row image. The page counter and the isRefresh flag are shared by the
 * refresh and load-more callbacks and the handler branches, and the failure branches roll page
 * back. An icon-update broadcast and a forwarded tab result both redraw the avatar.
 */
package com.valmetor.guild.hd;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.application.MyApplication;
import com.valmetor.adapters.SimpleAdapter;
import com.valmetor.guild.IndexActivity;
import com.valmetor.guild.bean.HuodongListBean;
import com.valmetor.guild.wd.WoDeActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.GetHuodongListThread;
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

public class HuodongListActivity extends Activity implements IActivity, View.OnClickListener, PullToRefreshListVIew.OnRefreshListener, AdapterView.OnItemClickListener, IndexActivity.OnTabActivityResultListener{
	private SimpleAdapter adapter;
	private PullToRefreshListVIew mListView;//下拉刷新的listView
	private List<HashMap<String, Object>> listMap;//数据列表
	private TextView tvTitle;//顶部标题
	private View Loading;//正在加载
	private Button btnRefresh;//重新刷新按钮
	private TextView tvTipText;//提示刷新文本
	private LoginInfoUtil loginInfoUtil;//获取标示类
	private long mExitTime;//退出时间
	/**
	 * Server page number, starting at 1; load-more advances it before each request and failed
	 * requests step it back.
	 */
	private int page=1;	
	private MyHandler handler;
	private boolean isRefresh=false;
	private ImageView ivSamllIcon;//小图标
	private MyBroadcastReceive receive;
	
	//用于记录存所的路径
	private String iconPath = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huodong_list);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}
	
	@Override
	public void initialise() {
		// The handler must exist before getData below, because getData obtains its Message from
		// it.
		handler=new MyHandler();
		page=1;
		listMap=new ArrayList<HashMap<String,Object>>();
		loginInfoUtil = new LoginInfoUtil(this);
		// Each key fills the view id at the same index, for example "name" goes to tvHuodongName
		// and "intro" to tvHuodongContent.
		adapter=new SimpleAdapter(this, listMap, R.layout.item_huodong, new String[]{"huodongState","image","name","intro","date"}, new int[]{R.id.iv_state,R.id.iv_icon,R.id.tvHuodongName,R.id.tvHuodongContent,R.id.tvHuodongTime});
		mListView.setAdapter(adapter);
		getData();//第一次加载数据
		
		// The avatar path is built only when the login record has a figure, as external
		// storage/package/head/id/md5 of figure.png; with no figure iconPath stays null and the
		// layout's default image remains.
		if (loginInfoUtil.getFigure() != null) {
			iconPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/"
					+ getPackageName()
					+ "/head/"
					+ loginInfoUtil.getId()
					+ "/"
					+ EncryptionUtil.md5(loginInfoUtil.getFigure() + "")
					+ ".png";
		}
		
		//判断sdcard上是否已保存,如果是,设置头像
		if (iconPath != null && !TextUtils.isEmpty(iconPath)) {
			ivSamllIcon.setImageURI(Uri.parse(iconPath));
		}
				
		// Passing MyApplication.BROADCAST as the permission means only senders holding it reach
		// this receiver; onDestroy unregisters it.
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("msg.update.own.icon");		
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);
	}
	public void getData(){
		JSONObject object=new JSONObject();
		// Exceptions from put are only logged, so the request still goes out with whichever fields
		// were set.
		try {
			object.put("page", page+"");
			object.put("token", new LoginInfoUtil(this).getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg=handler.obtainMessage();
		// Page 1 is tagged MESSAGE_REFRESH_HTML so the handler replaces the rows; any later page
		// is tagged MESSAGE_GET_HTML so its rows are appended.
		if(page==1)
			msg.what=What.MESSAGE_REFRESH_HTML;
		else
			msg.what=What.MESSAGE_GET_HTML;
		msg.obj="https://api.example/union/huodong/dkHuodongList";
		HashMap<String, String> map=new HashMap<String, String>();
		// The whole JSON object is sent as its text in a single "info" field; for page 2 it
		// carries a "page" value of "2" plus the token.
		map.put("info", object+"");
		new GetHuodongListThread(msg, map, this).start();//获取获得列表线程
		
	}
	public void setvalue(List<HuodongListBean> value){
		// Each bean becomes one row map appended to listMap; start and stop times are parsed as
		// long values, so a non-numeric time throws out to the handler's catch.
		for(HuodongListBean bean:value){
			HashMap<String, Object> map=new HashMap<String, Object>();
			map.put("name", bean.getName());
			String start=DateUtil.paserTimeToYMD(Long.parseLong(bean.getStartTime()), "yyyy.MM.dd");
			String end=DateUtil.paserTimeToYMD(Long.parseLong(bean.getStopTime()), "yyyy.MM.dd");
			// A status outside the four matched strings leaves "huodongState" unset, so that row
			// gets no state badge.
			if(bean.getStatus().equals("报名中"))
				map.put("huodongState", R.drawable.baomingzhong);
			else if(bean.getStatus().equals("已满"))
				map.put("huodongState", R.drawable.yiman);
			else if(bean.getStatus().equals("已结束"))
				map.put("huodongState", R.drawable.yijieshu);
			else if(bean.getStatus().equals("进行中"))
				map.put("huodongState", R.drawable.jinxingzhong);
			// The intro text has the form yyyy.MM.dd-yyyy.MM.dd.
			map.put("intro", start+"-"+end);
			if(bean.getFigure()!=null&&!bean.getFigure().equals("")){
				Message msg=handler.obtainMessage();
				// arg1 is taken before this row is added below, so it equals the row's future
				// index; with two rows already present, the image is stored at index 2.
				msg.arg1=listMap.size();
				msg.obj=bean;
				msg.what=What.MESSAGE_SAVE_LIST_IMAGE;
				new GetHuodongListThread(msg, null, this).start();//获取活动图标
			}
			map.put("bean", bean);
			listMap.add(map);
		}
		setListViewVisbility();//设置列表图是否可见
		adapter.notifyDataSetChanged();//刷新数据
		
	}
	
	/**
	 * 设置列表图是否可见
	 */
	public void setListViewVisbility(){
		// Only the first successful load swaps the loading and error views for the list; after
		// that, this check makes the method a no-op.
		if(mListView.getVisibility()==View.GONE){
			Loading.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public void findViewsById() {
		tvTitle=(TextView) findViewById(R.id.title);
		mListView=(PullToRefreshListVIew) findViewById(R.id.list);
		Loading=findViewById(R.id.content_loading);
		btnRefresh=(Button) findViewById(R.id.btn);
		tvTipText=(TextView) findViewById(R.id.text);
		ivSamllIcon = (ImageView)findViewById(R.id.smallLogo);
	}

	@Override
	public void setViewsValue() {
		tvTitle.setText("活动");
		mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm",System.currentTimeMillis()));
		// Image loading is paused while the list is scrolled or flung.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
	}

	@Override
	public void setViewsOnListener() {
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setOnItemClickListener(this);
		btnRefresh.setOnClickListener(this);
		ivSamllIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(HuodongListActivity.this, WoDeActivity.class);
				// Launching through the parent tab activity with request code 2 sends the result
				// back to the parent, which forwards it to onTabActivityResult here.
				getParent().startActivityForResult(intent, 2);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn:
				onRefresh();
				btnRefresh.setVisibility(View.GONE);
				tvTipText.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public void onRefresh() {
		// isRefresh blocks a second refresh until code 19, 105, 17, 13 or 16 clears it.
		if(isRefresh==false){
			// A refresh always restarts from page 1.
			page=1;
			isRefresh=true;
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			getData();
		}
	}

	@Override
	public void onLoadMore() {
		// page advances before the request, and the failure branches undo it, so the next
		// load-more asks for the same page again.
		page++;
		getData();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Two back presses within 2000 ms exit the process: after a press at t, a second press
			// at t+1500 ms exits, while one at t+2500 ms only shows the toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position runs one ahead of listMap, so tapping position 3 opens the bean stored
		// in listMap entry 2.
		HuodongListBean bean=(HuodongListBean) listMap.get(position-1).get("bean");
		Intent intent=new Intent();
		intent.putExtra("id", bean.getHuodongId());
		intent.putExtra("type", bean.getType());
		intent.setClass(this, HuodongContentActivity.class);
		startActivity(intent);
	}
	/**
	 * MyHandler is created in initialise on the activity's thread, so its branches can update
	 * views directly.
	 */
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case What.MESSAGE_GET_HTML://当获取列表线程成功
					try {
						@SuppressWarnings("unchecked")
						List<HuodongListBean> value=(List<HuodongListBean>) msg.obj;
						// New rows are appended after the existing ones.
						setvalue(value);
						Loading.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
						Loading.setVisibility(View.GONE);
						tvTipText.setText("获取内容失败,请稍后再试");
						tvTipText.setVisibility(View.VISIBLE);
						btnRefresh.setVisibility(View.VISIBLE);
						// Rolls page back so the next load-more retries the page that failed.
						page--;
						Toast.makeText(HuodongListActivity.this, "获取内容失败,请稍后再试",Toast.LENGTH_LONG).show();
					}
					mListView.stopLoadMore();
					break;
				case What.MESSAGE_HTTP_TIMEOUT://当获取列表线程失败
					Toast.makeText(HuodongListActivity.this, "获取内容失败,请稍后再试",Toast.LENGTH_LONG).show();
					Loading.setVisibility(View.GONE);
					// The retry prompt appears only when no rows are shown; otherwise the existing
					// rows stay and only the toast reports the failure.
					if(adapter==null||adapter.getCount()==0){
						tvTipText.setText("获取内容失败,请稍后再试");
						tvTipText.setVisibility(View.VISIBLE);
						btnRefresh.setVisibility(View.VISIBLE);
					}
					// page is never rolled back below 1.
					if(page>1)
						page--;
					System.out.println("page="+page);
					isRefresh=false;
					mListView.stopRefresh();
					mListView.stopLoadMore();
					break;
				case What.MESSAGE_CONNECT_FAILED://当没有网络时
					Toast.makeText(HuodongListActivity.this, "未连接到网络!",Toast.LENGTH_LONG).show();
					Loading.setVisibility(View.GONE);
					if(adapter==null||adapter.getCount()==0){
						tvTipText.setText("获取内容失败,请稍后再试");
						tvTipText.setVisibility(View.VISIBLE);
						btnRefresh.setVisibility(View.VISIBLE);
					}
					if(page>1)
						page--;
					System.out.println("page="+page);
					isRefresh=false;
					mListView.stopRefresh();
					mListView.stopLoadMore();
					break;
					
				case What.MESSAGE_GET_NONE://当没有活动时
					Toast.makeText(HuodongListActivity.this, "目前没有活动!",Toast.LENGTH_LONG).show();
					isRefresh=false;
					mListView.stopRefresh();
					Loading.setVisibility(View.GONE);
					break;
					
				case What.MESSAGE_REFRESH_HTML://当刷新获取列表线程成功时
					try {
						// Emptying listMap first makes the refreshed page replace the rows instead
						// of extending them.
						listMap.removeAll(listMap);
						page=1;
						@SuppressWarnings("unchecked")
						List<HuodongListBean> value=(List<HuodongListBean>) msg.obj;
						setvalue(value);	
					} catch (Exception e) {
						e.printStackTrace();
						tvTipText.setText("获取内容失败,请稍后再试");
						tvTipText.setVisibility(View.VISIBLE);
						btnRefresh.setVisibility(View.VISIBLE);
						Toast.makeText(HuodongListActivity.this, "获取内容失败,请稍后再试",Toast.LENGTH_LONG).show();
					}
					// isRefresh is cleared after success and failure alike, so the next pull can
					// start a refresh.
					isRefresh=false;
					mListView.stopRefresh();
					Loading.setVisibility(View.GONE);
					break;
				case What.MESSAGE_LOADED_DONE://当全部活动加载完毕
					Toast.makeText(HuodongListActivity.this, "已经全部加载",Toast.LENGTH_SHORT).show();
					isRefresh=false;
					mListView.stopRefresh();
					mListView.stopLoadMore();
					break;
					
				case What.MESSAGE_SAVE_LIST_IMAGE://活动图标获取完成
					try {
						Bitmap bit=(Bitmap) msg.obj;
						// The index check drops an image whose row no longer exists, for example
						// when a refresh emptied the list before the image arrived.
						if(bit!=null&&msg.arg1<listMap.size()){
							listMap.get(msg.arg1).put("image", bit);
							adapter.notifyDataSetChanged();//刷新数据
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
		
	}
	//处理从父页面onActivityResult转来的结果
	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches request code 2 from the avatar click; the avatar changes only when the extras
		// carry a non-null "bitmap".
		if (requestCode == 2 && resultCode == RESULT_FIRST_USER) {
			Bitmap photo = data.getExtras().getParcelable("bitmap"); // 获取传递的参数
			if(photo != null){
				ivSamllIcon.setImageBitmap(photo);
			}
			
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(receive != null){
			unregisterReceiver(receive);
		}
	}
	
	private class MyBroadcastReceive extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws only for the icon-update action, and only when a figure is recorded.
			if(intent.getAction().equals("msg.update.own.icon") && loginInfoUtil.getFigure() != null){
				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/"
						+ getPackageName()
						+ "/head/"
						+ loginInfoUtil.getId()
						+ "/"
						+ EncryptionUtil.md5(loginInfoUtil.getId() + "")
						+ ".png";
				if(path != null && !TextUtils.isEmpty(path)){
					// Clearing the URI first forces ImageView to reload even when the new path
					// equals the current one, so a rewritten file is shown.
					ivSamllIcon.setImageURI(null);
					ivSamllIcon.setImageURI(Uri.parse(path));
				}
			}
		}
		
	}
}
