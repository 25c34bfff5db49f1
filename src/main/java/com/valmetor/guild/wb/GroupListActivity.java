/*
 * Shows the current user's groups in a list. The list is loaded from the local group database on
 * creation and kept in step by broadcasts that announce an added, deleted or changed group. Each
 * group becomes a map row with "image", "name", "bean" and "GroupId". The adapter binds only image
 * and name, while the bean and id serve clicks and lookups. Icons are cached on external storage
 * under a name built from the MD5 of the icon URL; an uncached icon shows the default drawable
 * meanwhile.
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetor.application.MyApplication;
import com.valmetor.adapters.SimpleAdapter;
import com.valmetor.db.GroupListDataBase;
import com.valmetor.guild.bean.GroupListMsgBean;
import com.valmetor.guild.xx.ChatActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupListActivity extends Activity implements IActivity,View.OnClickListener,AdapterView.OnItemClickListener {
	
	private Button btnBack;
	private TextView tvTitle;
	private Button addGroup;
	private ListView mlistView;
	private SimpleAdapter adapter;
	/**
	 * Backing list shared with the adapter, so every change here must be followed by
	 * notifyDataSetChanged for the ListView to redraw.
	 */
	private List<HashMap<String, Object>> listMap;
	private LoginInfoUtil loginInfoUtil;
	private GroupListDataBase glDb;
	private MyBroadcastReceive receive;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_list);
		
		// Order matters: views must exist before setViewsValue and setViewsOnListener use them,
		// initialise must build the adapter before setViewsValue attaches it, and setValue fills
		// the list last.
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
		setValue();
	}

	@Override
	public void initialise() {
		loginInfoUtil = new LoginInfoUtil(GroupListActivity.this);
		glDb = new GroupListDataBase(GroupListActivity.this);

		listMap = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(
				GroupListActivity.this, listMap, R.layout.item_group,
				new String[]{"image", "name"},
				new int[]{R.id.iv_group_icon, R.id.tv_groupName});
		
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("added.new.group");
		filter.addAction("delete.group.msg");
		filter.addAction("mode.group.msg");
		// Registered with the MyApplication.BROADCAST permission, so only senders holding it reach
		// this receiver; it is unregistered in onDestroy.
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);
	}

	@Override
	public void findViewsById() {
		btnBack = (Button)this.findViewById(R.id.back);
		tvTitle = (TextView)this.findViewById(R.id.title);
		addGroup = (Button)this.findViewById(R.id.add_group);
		mlistView = (ListView)this.findViewById(R.id.lv_group);
	}

	@Override
	public void setViewsValue() {
		tvTitle.setText("群");
		mlistView.setAdapter(adapter);
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		addGroup.setOnClickListener(this);
		mlistView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.add_group:
			Intent intent = new Intent();
			intent.setClass(GroupListActivity.this, CreateGroupActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Appends one row per bean, then notifies the adapter once for the whole batch.
	 */
	void setListMap(List<GroupListMsgBean> list){
		for (GroupListMsgBean bean : list) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			//添加 HashMap 数据
			String figure = bean.getFigure();
			if (figure == null || figure.equals("")) {
				map.put("image", R.drawable.mrqz);
			}else {
				// picType is the extension including its dot, e.g. ".png" for ".../a.png"; a
				// figure without a dot makes substring(-1) throw.
				String picType = figure.substring(figure.lastIndexOf("."));
				// getPicPath creates an empty "<md5>.tmp" file and returns its path, or null when
				// no external storage is mounted. figurePath swaps ".tmp" for picType, e.g.
				// "<dir>/<md5>.tmp" becomes "<dir>/<md5>.png".
				String tempPath = getPicPath(EncryptionUtil.md5(figure) + ".tmp");
				if (tempPath != null) {
					String figurePath = tempPath.substring(0, tempPath.lastIndexOf("."))+picType;
					File f = new File(figurePath);
					// Until the cached file exists the row keeps the default drawable; the
					// download only produces the file for a later listing and does not update this
					// row.
					if (!f.exists()) {
						map.put("image", R.drawable.mrqz);
						//下载图片  
						DownloadIcon(figure,tempPath,figurePath);	
					}else {
						map.put("image", Uri.parse(figurePath));
					}
					// getPicPath always leaves an empty placeholder behind, so it is deleted here;
					// DownloadIcon recreates tempPath when it writes.
					File ftemp = new File(tempPath);
					if (ftemp.exists()) {
						ftemp.delete();
					}
				}else {
					map.put("image", R.drawable.mrqz);
				}
			}
			map.put("name", bean.getGroupName());
			map.put("bean", bean);
			map.put("GroupId", bean.getGroupId());
			listMap.add(map);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Same row-building as setListMap for a single bean, used when a group is added.
	 */
	void addMap(GroupListMsgBean bean){
			HashMap<String, Object> map = new HashMap<String, Object>();
			//添加 HashMap 数据
			String figure = bean.getFigure();
			if (figure == null || figure.equals("")) {
				map.put("image", R.drawable.mrqz);
			}else {
				String picType = figure.substring(figure.lastIndexOf("."));
				String tempPath = getPicPath(EncryptionUtil.md5(figure) + ".tmp");
				if (tempPath != null) {
					String figurePath = tempPath.substring(0, tempPath.lastIndexOf("."))+picType;
					File f = new File(figurePath);
					if (!f.exists()) {
						map.put("image", R.drawable.mrqz);
						//下载图片  
						DownloadIcon(figure,tempPath,figurePath);	
					}else {
						map.put("image", Uri.parse(figurePath));
					}
					File ftemp = new File(tempPath);
					if (ftemp.exists()) {
						ftemp.delete();
					}
				}else {
					map.put("image", R.drawable.mrqz);
				}
			}
			map.put("name", bean.getGroupName());
			map.put("bean", bean);
			map.put("GroupId", bean.getGroupId());
			listMap.add(map);
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Updates image, name and bean of every row whose GroupId matches; if none matches, a new row
	 * is appended. A bean id of 0, the default when the intent carried no id, is ignored entirely.
	 * Unlike the other builders, this path never starts a download for a missing icon.
	 */
	void ModeMap(GroupListMsgBean bean){
		boolean isHaving = false;
		for (int i = 0; i < listMap.size(); i++) {
			// The stored value is cast to Integer and unboxed for an int comparison against the
			// bean id.
			if ((Integer)listMap.get(i).get("GroupId") == bean.getGroupId()&&(bean.getGroupId() != 0)) {
				isHaving = true;
				String figure = bean.getFigure();
				if (figure == null || figure.equals("")) {
					listMap.get(i).put("image", R.drawable.mrqz);
				}else {
					String picType = figure.substring(figure.lastIndexOf("."));
					String tempPath = getPicPath(EncryptionUtil.md5(figure) + ".tmp");
					if (tempPath != null) {
						String figurePath = tempPath.substring(0, tempPath.lastIndexOf("."))+picType;
						File f = new File(figurePath);
						if (!f.exists()) {
							listMap.get(i).put("image", R.drawable.mrqz);
						}else {
							listMap.get(i).put("image", Uri.parse(figurePath));
						}
						File ftemp = new File(tempPath);
						if (ftemp.exists()) {
							ftemp.delete();
						}
					}else {
						listMap.get(i).put("image", R.drawable.mrqz);
					}
				}
				listMap.get(i).put("name", bean.getGroupName());
				listMap.get(i).put("bean", bean);
			}
		}
		if (!isHaving&&(bean.getGroupId() != 0)) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			//添加 HashMap 数据
			String figure = bean.getFigure();
			if (figure == null || figure.equals("")) {
				map.put("image", R.drawable.mrqz);
			}else {
				String picType = figure.substring(figure.lastIndexOf("."));
				String tempPath = getPicPath(EncryptionUtil.md5(figure) + ".tmp");
				if (tempPath != null) {
					String figurePath = tempPath.substring(0, tempPath.lastIndexOf("."))+picType;
					File f = new File(figurePath);
					if (!f.exists()) {
						map.put("image", R.drawable.mrqz);
					}else {
						map.put("image", Uri.parse(figurePath));
					}
					File ftemp = new File(tempPath);
					if (ftemp.exists()) {
						ftemp.delete();
					}
				}else {
					map.put("image", R.drawable.mrqz);
				}
			}
			map.put("name", bean.getGroupName());
			map.put("bean", bean);
			map.put("GroupId", bean.getGroupId());
			listMap.add(map);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	void setValue(){
		List<GroupListMsgBean> list = glDb.queryLoadGroups();
		setListMap(list);
	}

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (receive != null) {
			unregisterReceiver(receive);
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// position indexes listMap directly because the adapter is backed by the same list.
		GroupListMsgBean bean = (GroupListMsgBean) listMap.get(position).get("bean");
		Intent intent = new Intent();
		intent.putExtra("GroupId", bean.getGroupId());
		intent.putExtra("GroupName", bean.getGroupName());
		intent.setClass(this, ChatActivity.class);
		startActivity(intent);
	}
	
	private class MyBroadcastReceive extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Not chained with else, but the later checks compare other action strings, so only
			// one branch runs per intent.
			if (action.equals("added.new.group")) {
				int groupId = intent.getIntExtra("GroupId", 0);
				GroupListMsgBean bean = glDb.getGroupMsgBeanByGroupId(groupId);
				addMap(bean);
			}
			
			if (action.equals("delete.group.msg")) {
				int groupId = intent.getIntExtra("GroupId", 0);
				// ImService已从数据库删除这个群,按群id删除这一行
				for (int i = 0; i < listMap.size(); i++) {
					if ((Integer) listMap.get(i).get("GroupId") == groupId) {
						// Stepping i back after removal re-checks the element that shifted into
						// slot i. E.g. ids [5,5,7] with groupId 5: index 0 is removed, i returns
						// to 0, and the second 5 is removed too.
						listMap.remove(i--);
					}
				}
				adapter.notifyDataSetChanged();
			}else if (action.equals("mode.group.msg")) {
				int groupId = intent.getIntExtra("GroupId", 0);
				GroupListMsgBean bean = glDb.getGroupMsgBeanByGroupId(groupId);
				ModeMap(bean);
			}
		}
		
	}
	
	
	/**
	 * Runs on a new thread: decodes the URL stream into a Bitmap, writes it as JPEG at quality 100
	 * to tempPath whatever picType was, then renames it to picPath. The rename is what creates the
	 * name setListMap checks for. Errors are only printed.
	 */
	public void DownloadIcon(final String figureUrl, final String tempPath, final String picPath){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {  
	                URL picUrl = new URL(figureUrl);   
	                Bitmap userIcon = BitmapFactory.decodeStream(picUrl.openStream());  
	                FileOutputStream tempOutputStream = null;
	    			try {
	    				tempOutputStream = new FileOutputStream(tempPath);
	    				 userIcon.compress(Bitmap.CompressFormat.JPEG, 100, tempOutputStream);
	    				 File f = new File(tempPath);
	    				 File newF = new File(picPath);
	    				 f.renameTo(newF);
	    			} catch (FileNotFoundException e) {
	    				e.printStackTrace();
	    			}finally{
	    				try {
	    					tempOutputStream.flush();
	    					tempOutputStream.close();
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    				}
	    			}
	            } catch (Exception ex) {   
	                ex.printStackTrace();   
	            }   
			}
		}).start();
	}
	
	//获取图片路径
	private String getPicPath(String picName){
		// The image directory is "<external storage>/<package name>/images/<login id>", so each
		// logged-in user has a separate icon cache.
		String absolutePath = null;
		//判断是否有sdcard
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String thumPicture = Environment.getExternalStorageDirectory().getAbsolutePath()+
					"/"+ getPackageName()+"/images/"+loginInfoUtil.getId();
			File pictureParent = new File(thumPicture);
			File pictureFile = new File(pictureParent, picName);
			// Creates the directory and an empty file as a side effect, so every caller must
			// delete the returned file if it does not use it.
			if (!pictureParent.exists()) {
				pictureParent.mkdirs();
			}
			try {
				if (!pictureFile.exists()) {
					pictureFile.createNewFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The path is returned even if createNewFile failed; only an unmounted card yields
			// null.
			absolutePath = pictureFile.getAbsolutePath();
			Log.e("picturePath ==>>", absolutePath);
			
		}else {
			Log.e("change user icon ==>>", "there is not sdcard!");
		}
		return absolutePath;
	}
}
