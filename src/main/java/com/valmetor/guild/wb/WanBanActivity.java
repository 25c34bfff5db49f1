/*
 * Friends hub: lists local friends from UserFriendDataBase by nickname, opens ShowUserInfoActivity
 * for a tapped one, and routes six text entries to their screens. A receiver registered for three
 * friend actions, under the MyApplication.BROADCAST permission, reloads the whole list from the
 * database whenever one arrives, so the list follows changes made elsewhere. The receiver is
 * unregistered in onDestroy.
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.valmetor.application.MyApplication;
import com.valmetor.adapters.SimpleAdapter;
import com.valmetor.db.UserFriendDataBase;
import com.valmetor.guild.bean.FriendListMsgBean;
import com.valmetor.guild.fx.FaXianActivity;
import com.valmetor.guild.zd.QuanZiActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.IActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 玩伴：好友列表（点开看资料），以及添加好友、新的朋友、群、官方群、圈子、发现的入口
 */
public class WanBanActivity extends Activity implements IActivity,
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Button btnBack;
	private ListView lvFriend;
	private SimpleAdapter adapter;
	/**
	 * Each row holds "name" for display and "bean" so a tap can find the friend id.
	 */
	private List<HashMap<String, Object>> listMap;
	private UserFriendDataBase ufDb;
	private MyBroadcastReceive receive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wanban);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
		setValue();
	}

	@Override
	public void initialise() {
		ufDb = new UserFriendDataBase(this);
		listMap = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(this, listMap, R.layout.item_group_mem,
				new String[] { "name" }, new int[] { R.id.tvNickname });
		// 好友列表由同步推送更新
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("added.new.friend");
		filter.addAction("delete.friend.msg");
		filter.addAction("mode.friend.msg");
		// With the permission argument, only senders holding MyApplication.BROADCAST reach this
		// receiver; onReceive then runs on the main thread.
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		lvFriend = (ListView) findViewById(R.id.lv_friend);
	}

	@Override
	public void setViewsValue() {
		lvFriend.setAdapter(adapter);
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		findViewById(R.id.tv_add_friend).setOnClickListener(this);
		findViewById(R.id.tv_new_friends).setOnClickListener(this);
		findViewById(R.id.tv_group).setOnClickListener(this);
		findViewById(R.id.tv_offical_group).setOnClickListener(this);
		findViewById(R.id.tv_quanzi).setOnClickListener(this);
		findViewById(R.id.tv_faxian).setOnClickListener(this);
		lvFriend.setOnItemClickListener(this);
	}

	/**
	 * A full rebuild: clears the rows and refills them from queryLoadFriends, so repeated
	 * broadcasts never duplicate friends.
	 */
	void setValue() {
		listMap.clear();
		for (FriendListMsgBean bean : ufDb.queryLoadFriends()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", bean.getNickname());
			map.put("bean", bean);
			listMap.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Each entry sets cls and falls through to the single startActivity below; back returns
		// early because it has no target screen.
		Class<?> cls = null;
		switch (v.getId()) {
		case R.id.back:
			finish();
			return;
		case R.id.tv_add_friend:
			cls = AddFriendActivity.class;
			break;
		case R.id.tv_new_friends:
			cls = FriendAskActivity.class;
			break;
		case R.id.tv_group:
			cls = GroupListActivity.class;
			break;
		case R.id.tv_offical_group:
			cls = OfficalGrouplistActivity.class;
			break;
		case R.id.tv_quanzi:
			cls = QuanZiActivity.class;
			break;
		case R.id.tv_faxian:
			cls = FaXianActivity.class;
			break;
		}
		startActivity(new Intent(this, cls));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list has no header, so the position indexes listMap directly.
		FriendListMsgBean bean = (FriendListMsgBean) listMap.get(position).get("bean");
		Intent intent = new Intent();
		intent.putExtra("id", bean.getFriendId());
		intent.setClass(this, ShowUserInfoActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in initialise so it stops getting broadcasts after
		// the screen is gone.
		if (receive != null) {
			unregisterReceiver(receive);
		}
	}

	private class MyBroadcastReceive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread, so setValue can update the adapter directly.
			setValue();
		}
	}
}
