/*
 * Shows a pull-to-refresh list of team postings fetched page by page from a remote endpoint, and
 * lets the user open a posting, create one, or open their profile from a small avatar. start()
 * builds the request and hands a prepared Message to GetZuduiListThread, and results come back
 * through MyHandler. The message code tells the handler whether the page replaces the list (page
 * 1) or is appended to it. setListMapValue turns each bean into a row map and, for beans with a
 * figure, starts another thread whose bitmap later replaces that row's image by index. A broadcast
 * receiver reloads the avatar from external storage when the icon changes.
 */
package com.valmetor.guild.zd;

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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.application.MyApplication;
import com.valmetor.adapters.ZuduiAdapter;
import com.valmetor.guild.IndexActivity;
import com.valmetor.guild.bean.ZuduiBean;
import com.valmetor.guild.wd.WoDeActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.GetZuduiListThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.MoguApi;
import com.valmetor.util.What;
import com.valmetor.view.PullToRefreshListVIew;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ZuduiActivity extends Activity implements IActivity,View.OnClickListener,PullToRefreshListVIew.OnRefreshListener,AdapterView.OnItemClickListener,IndexActivity.OnTabActivityResultListener{
	private ZuduiAdapter adapter;
	private PullToRefreshListVIew mListView;
	private View Loading;
	private MyHandler handler;
	private String url;
	/**
	 * Page to request next; 1 means a refresh that replaces the rows, and it is stepped back when
	 * a load-more fails.
	 */
	private int page =1;
	/**
	 * Rows backing the adapter; each map holds the binding keys plus the original bean under
	 * "bean".
	 */
	private List<HashMap<String,Object>> listMap;
	private Button btnRefresh;
	private TextView tvTipText;
	/**
	 * Set while a refresh is in flight, so a second pull does not send a duplicate request before
	 * the handler clears it.
	 */
	private boolean isRefresh = false;
	private TextView tvAddteam;
	private LoginInfoUtil loginInfoUtil;
	private ImageView ivSamllIcon;
	private MyBroadcastReceive receive;
	private String iconPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: views are found before initialise sets the avatar and builds the adapter,
		// and the adapter must exist before setViewsValue attaches it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zudui);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}
	/**
	 * Rebuilds the avatar path from the md5 of the user id; clearing the URI first makes the
	 * ImageView load the file again even when the path is unchanged.
	 */
	private class MyBroadcastReceive extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// 修改头像
			if (intent.getAction().equals("msg.update.own.icon") && loginInfoUtil.getFigure() != null) {
				String iconPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "/head/" + loginInfoUtil.getId() + "/" + EncryptionUtil.md5(loginInfoUtil.getId()+"") + ".png";
				if (iconPath != null && !TextUtils.isEmpty(iconPath)) {
					ivSamllIcon.setImageURI(null);
					ivSamllIcon.setImageURI(Uri.parse(iconPath));
				}
			}
		}
		
	}
	/**
	 * Created in initialise on the main thread, so its messages run there and can touch views
	 * directly.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_HTTP_TIMEOUT:
				// 发生错误
				Toast.makeText(ZuduiActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				// The placeholder and retry button only appear when nothing has been shown yet;
				// existing rows stay visible.
				if(listMap.size() == 0){
					Loading.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					tvTipText.setText("无法获得数据，检查网络后刷新");
					tvTipText.setVisibility(View.VISIBLE);
				}
				// Undoes onLoadMore's increment: a failed request for page 3 returns page to 2, so
				// the next load-more asks for 3 again.
				if(page > 1){
					page--;
				}
				isRefresh = false;
				mListView.stopRefresh();
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(ZuduiActivity.this, "未连接到网络!", Toast.LENGTH_LONG).show();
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
			case What.MESSAGE_REFRESH_HTML:
				// 刷新成功
				try {
					List<ZuduiBean> list = (List<ZuduiBean>) msg.obj;
					System.out.println(list.size());
					// An empty result keeps the current rows instead of clearing the list.
					if(list.size()>0){
						// Removing the list from itself empties it before the fresh page is added.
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
					Toast.makeText(ZuduiActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				isRefresh = false;
				Loading.setVisibility(View.GONE);
				mListView.stopRefresh();
				break;
			// Appends the next page; isRefresh is left alone because onLoadMore never sets it.
			case What.MESSAGE_GET_HTML:
				// 加载更多
				try {
					List<ZuduiBean> mlist = (List<ZuduiBean>) msg.obj;
					setListMapValue(mlist);
				} catch (Exception e) {
					e.printStackTrace();
					tvTipText.setText("获取内容失败,请稍后再试");
					tvTipText.setVisibility(View.VISIBLE);
					btnRefresh.setVisibility(View.VISIBLE);
					Toast.makeText(ZuduiActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				Loading.setVisibility(View.GONE);
				mListView.stopLoadMore();
				break;
			case What.MESSAGE_SAVE_LIST_IMAGE:
				// 下载图片
				try {
					Bitmap bit = (Bitmap) msg.obj;
					// arg1 is the row index chosen when the download started; the bounds check
					// drops the bitmap if the list has since shrunk below it.
					if(bit != null && msg.arg1 < listMap.size()){
						listMap.get(msg.arg1).put("image", bit);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is skipped and the rest shift by one, so position 1 reads listMap index 0.
		if(position>0){
			ZuduiBean bean = (ZuduiBean)listMap.get(position-1).get("bean");
			// Compares the logged-in id with the poster's id so a user cannot open their own
			// posting.
			if(!loginInfoUtil.getId().equals(bean.getUserId())){
				Intent intent = new Intent();
				intent.putExtra("bean", bean);
				intent.setClass(this, TeamContentActivity.class);
				startActivity(intent);
			}else{
				Toast.makeText(this, "召唤师不能添加自己为好友!", Toast.LENGTH_SHORT).show();
			}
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
		// Raising page above 1 makes start() tag the request as a load-more, so page 1 becomes a
		// request for page 2.
		page++;
		start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn:
			onRefresh();
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			break;
		case R.id.tv_addTeam:
			// A null or blank nickname blocks creating a team.
			if(loginInfoUtil.getUserName()==null || loginInfoUtil.getUserName().trim().equals("")){
				Toast.makeText(this, "你的昵称为空,需要设置昵称后才可以发起组队!", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent();
				intent.setClass(this, AddZuduiActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
		
	}
	@Override
	public void initialise() {
		// The handler must exist before start(), which obtains its Message from it.
		handler = new MyHandler();
		loginInfoUtil = new LoginInfoUtil(this);
		listMap = new ArrayList<HashMap<String,Object>>();
		// The key array and the view-id array match by position, e.g. "Level" fills R.id.tvLevel.
		adapter = new ZuduiAdapter(this, listMap, R.layout.item_zudui,
				new String[] { "Level","image","name","date","intro" }, 
				new int[] { R.id.tvLevel,R.id.iv_icon,R.id.tv_Name,R.id.tvDate,R.id.tvInfo });
		start();
		if (loginInfoUtil.getFigure() != null) {
			 iconPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "/head/" + loginInfoUtil.getId() + "/" + EncryptionUtil.md5(loginInfoUtil.getFigure()+"") + ".png";
		}
		if (iconPath != null && !TextUtils.isEmpty(iconPath)) {
			ivSamllIcon.setImageURI(Uri.parse(iconPath));
		}
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("msg.update.own.icon");
		// Only broadcasts from senders holding the MyApplication.BROADCAST permission are
		// delivered; onDestroy unregisters the receiver.
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);
	}
	
	/**
	 * 发送请求
	 */
	public void start(){
		// The page and token are sent as one JSON string under the "info" key; if a put fails, the
		// request still goes out with whatever fields were set.
		JSONObject object = new JSONObject();
        try {
        	object.put("page", page+"");
        	object.put("token", new LoginInfoUtil(this).getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Message msg = handler.obtainMessage();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("info", object+"");
        url = "https://api.example/union/team/teamList";
        // The thread receives the URL in msg.obj and the form fields in the map.
        msg.obj = url;
        // page 1 gets the refresh code and any higher page the load-more code, which decides how
        // MyHandler merges the result.
        if (page == 1) {
            msg.what = What.MESSAGE_REFRESH_HTML;
        } else if (page > 1) {
            msg.what = What.MESSAGE_GET_HTML;
        }
        new GetZuduiListThread(msg, map, this).start();
	}

	@Override
	public void findViewsById() {
		mListView = (PullToRefreshListVIew)findViewById(R.id.list);
		Loading = findViewById(R.id.content_loading);
		btnRefresh = (Button)findViewById(R.id.btn);
		tvTipText = (TextView)findViewById(R.id.text);
		tvAddteam = (TextView)findViewById(R.id.tv_addTeam);
		ivSamllIcon = (ImageView)findViewById(R.id.smallLogo);
	}
	@Override
	public void setViewsValue() {
		mListView.setRefreshTime(MoguApi.DateFormat("MM-dd HH:mm", System.currentTimeMillis()));
		// Pauses image loading while the list is scrolled or flung.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		mListView.setAdapter(adapter);
	}

	@Override
	public void setViewsOnListener() {
		mListView.setOnRefreshListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setOnItemClickListener(this);
		mListView.setPullRefreshEnable(true);
		btnRefresh.setOnClickListener(this);
		tvAddteam.setOnClickListener(this);
		ivSamllIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ZuduiActivity.this, WoDeActivity.class);
					// The request goes through the parent activity with code 2, so the result
					// arrives in onTabActivityResult.
					getParent().startActivityForResult(intent, 2);
			}
		});
	}

	
	/**
	 * Turns each bean into a row, shows the default icon first and queues an avatar download only
	 * for beans with a non-empty figure.
	 */
	public void setListMapValue(List<ZuduiBean> list){
        for(ZuduiBean bean :list){
        	HashMap<String, Object> map = new HashMap<String, Object>();
        	map.put("name", bean.getUserName());
        	map.put("Level", bean.getLevel());
        	try {
				// If the date is not a number or cannot be formatted, the row gets no "date"
				// entry.
				map.put("date", DateUtil.ZuduiDate(Long.parseLong(bean.getDate())));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	map.put("intro", bean.getMessage());
        	map.put("image", R.drawable.default_icon);
        	map.put("bean", bean);
        	//判断是否有头像，若有则下载头像
        	if(bean.getFigure() != null && !bean.getFigure().equals("")){
        		Message msg = handler.obtainMessage();
                // listMap.size() taken before the add equals this row's future index, e.g. with 10
                // rows the eleventh bean's image message carries 10.
                msg.arg1 = listMap.size();
                msg.obj = bean;
                msg.what = What.MESSAGE_SAVE_LIST_IMAGE;
                new GetZuduiListThread(msg, null, this).start();
        	}
        	listMap.add(map);
        }
		setListViewVisbility();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Swaps the loading and retry views for the list the first time data arrives; later calls only
	 * notify the adapter.
	 */
	public void setListViewVisbility(){
		if(mListView.getVisibility() == View.GONE){
			Loading.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.GONE);
			tvTipText.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result of 1 for request code 2 carries the new avatar as a "bitmap" extra.
		if (requestCode == 2 && resultCode == 1) {
			Bitmap bitmap = data.getExtras().getParcelable("bitmap");
			if(bitmap != null){
				ivSamllIcon.setImageBitmap(bitmap);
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
}
