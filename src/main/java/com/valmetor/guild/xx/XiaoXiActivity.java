/*
 * Shows the recent-conversation tab. It reads recent messages from RecentMsgDataBase and turns
 * each one into a row map for FriendMsgAdapter. The whole list is rebuilt when a registered
 * broadcast arrives or a chat returns result 1. onCreate calls findViewsById before initialise
 * because initialise sets the small icon view, and initialise creates the database helpers and the
 * adapter that setViewsValue and setValue use. Avatars are cached under <external
 * storage>/<package>/head/<user id> as md5-named files; a missing one is fetched on a background
 * thread that writes a .tmp file and renames it to .png.
 */
package com.valmetor.guild.xx;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.application.MyApplication;
import com.valmetor.adapters.FriendMsgAdapter;
import com.valmetor.db.FriendAskDataBase;
import com.valmetor.db.FriendMsgDataBase;
import com.valmetor.db.GroupListDataBase;
import com.valmetor.db.RecentMsgDataBase;
import com.valmetor.db.SyncInfoDataBase;
import com.valmetor.db.UserFriendDataBase;
import com.valmetor.guild.IndexActivity;
import com.valmetor.guild.bean.MessageMsgBean;
import com.valmetor.guild.wb.FriendAskActivity;
import com.valmetor.guild.wb.WanBanActivity;
import com.valmetor.guild.wd.WoDeActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.What;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity runs inside a tab host. Screens started through getParent() return their results to
 * onTabActivityResult instead of onActivityResult.
 */
public class XiaoXiActivity extends Activity implements IActivity,View.OnClickListener,AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener,IndexActivity.OnTabActivityResultListener{
	
	private MyBroadcastReceive receive;
	private ListView lvMsgs;
	private TextView tvTitle;
	private ImageView ivSamllIcon;
	private FriendAskDataBase faDb;
	private SyncInfoDataBase siDb;
	private FriendMsgDataBase fmDb;
	private UserFriendDataBase ufDb;
	private RecentMsgDataBase rmDb;
	private GroupListDataBase glDb;
	private LoginInfoUtil loginInfoUtil;
	private FriendMsgAdapter adapter;
	/**
	 * Each row map uses the keys image, title, intro, date, unreadCount and bean. The adapter
	 * holds this same list instance, so the view is refreshed by clearing it, refilling it and
	 * calling notifyDataSetChanged.
	 */
	private List<HashMap<String,Object>> listMap;
	/**
	 * Stays null when the login info has no figure, and then the cached-file branch in initialise
	 * is skipped.
	 */
	private String iconPath;
	private TextView tvWanban;	private TextView tvGroup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaoxi);
		// The order matters: the views must exist before initialise sets the icon, and the adapter
		// must exist before setViewsValue and setValue use it.
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
		setValue();
	}

	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:finish();
			break;
		case R.id.smallLogo:
			Intent intent = new Intent();
			intent.setClass(XiaoXiActivity.this, WoDeActivity.class);
			// The parent activity launches the profile screen with request code 2, which
			// onTabActivityResult matches to read back the new avatar bitmap.
			getParent().startActivityForResult(intent, 2);
			
			break;
		case R.id.tv_wanban:
			Intent intent2 = new Intent();
			intent2.setClass(XiaoXiActivity.this, WanBanActivity.class);
			startActivity(intent2);
			break;
		case R.id.tv_Corp:
			Intent intent3 = new Intent();
			intent3.setClass(XiaoXiActivity.this, JoinGroupActivity.class);
			startActivity(intent3);
			break;
		
		default:
			break;
		}
	}

	@Override
	public void initialise() {
		receive=new MyBroadcastReceive();
		IntentFilter filter=new IntentFilter();
		filter.addAction("new.friend.msg");
		filter.addAction("msg.send.state.change");
		filter.addAction("new.group.msg");
		filter.addAction("delete.friend.msg");
		filter.addAction("delete.group.msg");
		filter.addAction("new.system.push.msg");
		filter.addAction("new.send.msg");
		filter.addAction("new.msg.verfication");
		filter.addAction("added.new.group");
		filter.addAction("msg.update.own.icon");
		filter.addAction("mode.group.msg");
		// Registered with the MyApplication.BROADCAST permission, so a sender must hold that
		// permission for this receiver to get its broadcasts.
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);//注册广播接收器
		listMap = new ArrayList<HashMap<String,Object>>();
		faDb = new FriendAskDataBase(XiaoXiActivity.this);
		siDb = new SyncInfoDataBase(XiaoXiActivity.this);
		fmDb = new FriendMsgDataBase(XiaoXiActivity.this);
		ufDb = new UserFriendDataBase(XiaoXiActivity.this);
		glDb = new GroupListDataBase(XiaoXiActivity.this);
		rmDb = new RecentMsgDataBase(XiaoXiActivity.this);
		// The key array and the view-id array pair by index: "image" goes to friend_icon, "title"
		// to tvnickName, and so on through "unreadCount" to tv_unread.
		adapter= new FriendMsgAdapter(XiaoXiActivity.this,listMap,R.layout.item_xiaoxi,new String[] { "image", "title","intro","date" ,"unreadCount"},
				new int[] { R.id.friend_icon, R.id.tvnickName, R.id.tvRecentMsg,R.id.tvdate,R.id.tv_unread });
		loginInfoUtil = new LoginInfoUtil(XiaoXiActivity.this);
		if(loginInfoUtil.getFigure() != null){
			String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// For example, user id 42 gives <sdcard>/<package>/head/42/<md5 of figure>.png.
			iconPath = sdcardPath + "/" + getPackageName() + "/head/"
					+ loginInfoUtil.getId() + "/" + EncryptionUtil.md5(loginInfoUtil.getFigure() + "")
					+ ".png";
		}
		File fIcon = iconPath != null ? new File(iconPath) : null;
		// A cached own avatar is shown at once. Otherwise, if a figure URL exists, it is
		// downloaded and the view is updated later through the msg.update.own.icon broadcast.
		if(iconPath != null && ! TextUtils.isEmpty(iconPath) && fIcon.exists()){
			ivSamllIcon.setImageURI(Uri.parse(iconPath));
		}
		else if(loginInfoUtil.getFigure() != null && ! loginInfoUtil.getFigure().equals(""))
		{
			
			String picType = ".png";
			// getHeadTempPath creates an empty .tmp file and returns its path, or null when
			// storage is not mounted. picPath only swaps the extension, so ".../abc.tmp" becomes
			// ".../abc.png".
			String tempPath = getHeadTempPath(EncryptionUtil.md5(loginInfoUtil.getFigure()+"") + ".tmp");
			if(tempPath != null){
				String picPath =  tempPath.substring(0, tempPath.lastIndexOf(".")) + picType;
					DownloadOwnIcon(loginInfoUtil.getFigure(),tempPath,picPath);
			}
		}
	}
	
	/**
	 * 复制单个文件
	 * @param oldPath String 原文件路径 如：c:/fqf.txt
	 * @param newPath String 复制后路径 如：f:/fqf.txt
	 */
	public void copyFile(String oldPath, String newPath) { 
		// Streams oldPath into newPath in 1444-byte chunks. It does nothing when the source is
		// missing, and any exception is printed and swallowed, so the caller gets no failure
		// signal.
		try { 
			int bytesum = 0; 
			int byteread = 0; 
			File oldfile = new File(oldPath); 
			if (oldfile.exists()) { //文件存在时 
				InputStream inStream = new FileInputStream(oldPath); //读入原文件 
				FileOutputStream fs = new FileOutputStream(newPath); 
				byte[] buffer = new byte[1444]; 
				while ( (byteread = inStream.read(buffer)) != -1) { 
					bytesum += byteread; //字节数 文件大小
					System.out.println(bytesum); 
					fs.write(buffer, 0, byteread); 
				} 
				inStream.close(); 
				fs.close(); 
			}
		}
		catch (Exception e) { 
		System.out.println("复制单个文件操作出错"); 
		e.printStackTrace(); 
		} 
}
	
	@Override
	public void findViewsById() {
		lvMsgs = (ListView) findViewById(R.id.lv_xiaoxi);
		tvTitle = (TextView) findViewById(R.id.title);
		ivSamllIcon = (ImageView) findViewById(R.id.smallLogo);
		tvWanban = (TextView) findViewById(R.id.tv_wanban);
		tvGroup = (TextView) findViewById(R.id.tv_Corp);
	}

	@Override
	public void setViewsValue() {
		lvMsgs.setAdapter(adapter);
		tvTitle.setText("掌上超神");
	}

	@Override
	public void setViewsOnListener() {
		lvMsgs.setOnItemClickListener(XiaoXiActivity.this);
		ivSamllIcon.setOnClickListener(XiaoXiActivity.this);
		tvWanban.setOnClickListener(this);
		tvGroup.setOnClickListener(this);
	}
	/**set data to list,and show list**/
	void setListMap(List<MessageMsgBean> list) {
		// Appends one row per bean and never clears listMap, so every caller empties the list
		// first to avoid duplicate rows.
		for (MessageMsgBean bean : list) {
			HashMap<String,Object> map = new HashMap<String,Object>();
			int unReadCount = bean.getUnReadCount();
			String figure = bean.getFigure();
			boolean isAdmin = glDb.isAdmin(bean.getGroupId(),Integer.parseInt(loginInfoUtil.getId()));
			// The image is chosen in this order: push id 1, 3 or 4 first, then idType 4
			// (verification), then the sender's figure. For example, a bean with push id 3 and
			// idType 4 gets the gonglue drawable.
			if(bean.getPushId() == 1){
				map.put("image", R.drawable.zixun);
			}else if(bean.getPushId() == 3){
				map.put("image", R.drawable.gonglue);
			}else if(bean.getPushId() == 4){
				map.put("image", R.drawable.shipin);
			}else if(bean.getIdType() == 4){
				map.put("image", R.drawable.msg_ver);
			}else{
				// When the .png is already cached, its Uri is used. Otherwise the row gets a
				// placeholder (mrqz for idType 2, default_icon for the rest) and a download
				// starts. The placeholder stays until the list is rebuilt.
				if(figure != null && ! figure.equals("") && !figure.equals("http://portal.example")){
					String picType = ".png";
					String tempPath = getHeadTempPath(EncryptionUtil.md5(figure) + ".tmp");
					if(tempPath != null){
						String figurePath = tempPath.substring(0, tempPath.lastIndexOf(".")) + picType;
						File f = new File(figurePath);
						if(! f.exists()){
							if(bean.getIdType() == 2){
								map.put("image", R.drawable.mrqz);
							}else{
								map.put("image", R.drawable.default_icon);
							}
							DownloadIcon(figure,tempPath,figurePath);
						}else{
							map.put("image", Uri.parse(figurePath));
						}
						// getHeadTempPath creates the .tmp file as a side effect, and this removes
						// it if it is still present.
						File ftemp = new File(tempPath);
						if(ftemp.exists()){
							ftemp.delete();
						}
					}else{
						if(bean.getIdType() == 2){
							map.put("image", R.drawable.mrqz);
						}else{
							map.put("image", R.drawable.default_icon);
						}
					}
				}
				else{
					if(bean.getIdType() == 2){
						map.put("image", R.drawable.mrqz);
					}else{
						map.put("image", R.drawable.default_icon);
					}
				}
			}
			// Group rows are titled with the group name. The sender's nickname plus ":" is put in
			// front of the text only when someone other than the current user sent it. For
			// example, "Ann" sending "hi" shows "Ann:hi".
			String GroupTalkerName = "";
			if(bean.getGroupId() == 0){
				map.put("title", bean.getNickname());
			}
			else{
				if(bean.getSenderId() == 0){
					map.put("title", bean.getGroupName());
				}else if(bean.getSenderId() != 0){
					map.put("title", bean.getGroupName());
					if(Integer.parseInt(loginInfoUtil.getId()) != bean.getSenderId()){
						GroupTalkerName = bean.getNickname()+":";
					}
				}
			}
							
			// A sender id of 0 with idType other than 3 gets fixed text: admins see the
			// team-created line and everyone else sees the welcome line. When no branch matches,
			// the row has no "intro" key.
			if(isAdmin && bean.getSenderId() == 0 && bean.getIdType() != 3){
				map.put("intro", "成功创建战队，邀请召唤师好友一起加入吧!");
			}else if( ! isAdmin && bean.getSenderId() == 0 && bean.getIdType() != 3){
				map.put("intro", "欢迎召唤师加入，让我们一起战斗起来!");
			}else if(bean.getMsgType() == 1)
			{
				map.put("intro", GroupTalkerName+bean.getMsg());
			}else if(bean.getMsgType() == 2){
				map.put("intro", GroupTalkerName+"[图片]");
			}else if(bean.getMsgType() == 3){
				map.put("intro",GroupTalkerName+"[语音]");
			}
			// Only sent messages show a state: state 0 shows the failed text, state 1 shows the
			// sending text, and anything else shows the stored time.
			if(bean.getIsSend() ==1 && bean.getState() == 0){
				map.put("date", "发送失败");
			}else if(bean.getIsSend() ==1 && bean.getState() == 1){
				map.put("date", "正在发送");
			}else{
				map.put("date", bean.getTime());
			}
			// Counts above 99 are capped for display, so 150 becomes "99+".
			if(unReadCount <= 99){
				map.put("unreadCount", unReadCount+"");
			}else{
				map.put("unreadCount", "99+");
			}
			// The bean is kept in the row so onItemClick can read the ids for the next screen.
			map.put("bean", bean);
			listMap.add(map);
		}
		adapter.notifyDataSetChanged();
		
	}
	/**query data from database and set data**/
	void setValue(){
		
		// Reloads every recent message from the database, so any change in it shows up after the
		// caller clears listMap.
		List<MessageMsgBean> list = rmDb.queryRecentMsg();
		setListMap(list);
		
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receive != null){
			unregisterReceiver(receive);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A verification row (idType 4) opens the friend-request screen. Any other row opens a
		// chat through the parent with REQUEST_CHAT_CODE, and a result of 1 from that chat
		// triggers a rebuild in onTabActivityResult.
		MessageMsgBean bean = (MessageMsgBean) listMap.get(position).get("bean");
		if(bean.getIdType() == 4){
			Intent intent2 = new Intent();
			intent2.setClass(XiaoXiActivity.this, FriendAskActivity.class);
			startActivity(intent2);
		}else{
			Intent intent = new Intent();
			intent.putExtra("FriendName", bean.getNickname());
			intent.putExtra("GroupName", bean.getGroupName());
			intent.putExtra("FriendId", bean.getFriendId());
			intent.putExtra("GroupId", bean.getGroupId());
			intent.putExtra("PushId", bean.getPushId());
			intent.setClass(XiaoXiActivity.this, ChatActivity.class);
			getParent().startActivityForResult(intent, What.REQUEST_CHAT_CODE);
		}
	
	}
	
	
	private class MyBroadcastReceive extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if(action.equals("new.friend.msg")||action.equals("new.group.msg")
					||action.equals("delete.friend.msg")||action.equals("delete.group.msg")
					||action.equals("new.system.push.msg")||action.equals("new.send.msg")
					||action.equals("new.msg.verfication")||action.equals("added.new.group")
					||action.equals("mode.group.msg")){
				System.out.println("XiaoxiActivity--receive NEW_FRIEND_MEG broadcast");
				// Empties the shared list before setValue appends fresh rows.
				listMap.removeAll(listMap);
				setValue();
			}else if(action.equals("msg.send.state.change")||action.equals("resend.failure.msg")){
				// the rows hold the state text copied from the database, so they are built again
				listMap.removeAll(listMap);
				setValue();
			}else if(action.equals("msg.update.own.icon")){
				if(loginInfoUtil.getFigure() != null){
					String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					// This path uses the md5 of the user id, which matches the copy that
					// DownloadOwnIcon writes before it sends this broadcast.
					String iconPath = sdcardPath + "/" + getPackageName() + "/head/"
							+ loginInfoUtil.getId() + "/" + EncryptionUtil.md5(loginInfoUtil.getId() + "")
							+ ".png";
					if(iconPath != null && ! TextUtils.isEmpty(iconPath)){
						System.out.println("iconPath="+iconPath);
						// Clearing the URI first stops ImageView from skipping the reload when it
						// is given the same URI again.
						ivSamllIcon.setImageURI(null);
						ivSamllIcon.setImageURI(Uri.parse(iconPath));
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Runs on its own thread. It decodes the image from the URL, writes it as JPEG at quality 100
	 * to the .tmp path, then renames it to picPath. It does not touch the UI, so the new icon
	 * appears only on the next rebuild.
	 */
	public void DownloadIcon(final String figureUrl,final String tempPath,final String picPath){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL picUrl = new URL(figureUrl);
					Bitmap userIcon = BitmapFactory.decodeStream(picUrl.openStream());
					FileOutputStream outStream = null;
					try {
						outStream = new FileOutputStream(tempPath);
						userIcon.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
						File f = new File(tempPath);
						File newF = new File(picPath);
						f.renameTo(newF);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}finally{
						try {
							outStream.flush();
							outStream.close();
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
	 * Does the same as DownloadIcon, then copies the result to the md5-of-id .png and broadcasts
	 * msg.update.own.icon. This activity's receiver handles that broadcast to refresh the small
	 * icon on the main thread.
	 */
	public void DownloadOwnIcon(final String figureUrl,final String tempPath,final String picPath){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL picUrl = new URL(figureUrl);
					Bitmap userIcon = BitmapFactory.decodeStream(picUrl.openStream());
					FileOutputStream outStream = null;
					try {
						outStream = new FileOutputStream(tempPath);
						userIcon.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
						File f = new File(tempPath);
						File newF = new File(picPath);
						f.renameTo(newF);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}finally{
						try {
							outStream.flush();
							outStream.close();
							String iconIdPath = getHeadTempPath(EncryptionUtil.md5(loginInfoUtil.getId() + "") + ".png");
							copyFile(picPath, iconIdPath);
							Intent intent = new Intent();
							intent.setAction("msg.update.own.icon");
							sendBroadcast(intent);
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
	
	private String getTempPath(final String picName){
		// Works like getHeadTempPath but under the images/<user id> folder. It creates the missing
		// directories and an empty file, and returns null when storage is not mounted.
		String picturePath = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String thumPicture = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + getPackageName() + "/images/"
					+ loginInfoUtil.getId();
			File pictureParent = new File(thumPicture);
			File pictureFile = new File(pictureParent, picName);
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
			picturePath = pictureFile.getAbsolutePath();
			Log.e("picturePath ==>>", picturePath);
		} else {
			Log.e("change user icon ==>>", "there is not sdcard!") ;
		}
		return picturePath;
	}
	
	private String getHeadTempPath(final String picName){
		// Creates head/<user id> and an empty file named picName if they are missing, and returns
		// its absolute path. When external storage is not mounted it returns null, which callers
		// check before building .png paths.
		String picturePath = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String thumPicture = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + getPackageName() + "/head/"
					+ loginInfoUtil.getId();
			File pictureParent = new File(thumPicture);
			File pictureFile = new File(pictureParent, picName);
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
			picturePath = pictureFile.getAbsolutePath();
			Log.e("picturePath ==>>", picturePath);
		} else {
			Log.e("change user icon ==>>", "there is not sdcard!") ;
		}
		return picturePath;
	}
	/**
	 * Holds the time of the last back press. It starts at 0, so the first press always shows the
	 * toast.
	 */
	private long mExitTime;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// A second press within 2000 ms ends the process. For example, presses at t and t+1500
			// exit, but a press at t+2500 shows the toast again and resets the timer.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				System.exit(0);

			}
			// Returning true consumes the back key, so the activity is not finished by the default
			// handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// A chat that returns 1 causes a full rebuild. Request 2 with result 1 carries the new
		// avatar as a "bitmap" parcelable extra.
		if (requestCode == What.REQUEST_CHAT_CODE && resultCode == 1) {
			listMap.removeAll(listMap);
			setValue();
		}else if(requestCode == 2 && resultCode == 1){
			Bitmap bitmap = data.getExtras().getParcelable("bitmap");
			if(bitmap != null){
				ivSamllIcon.setImageBitmap(bitmap);
			}
		}
		
	}

}
