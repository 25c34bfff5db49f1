/*
 * Shows one group's page: the group id and name come from the launching intent, the icon comes
 * from a local cache file or a download, and the info text is fetched from the server by
 * GetZhanduiInfoThread. Background work reports through mHandler, so the view updates run on the
 * main thread. Leaving the group sends a GroupLeaveRequest over NetworkThread, shows a progress
 * dialog and starts a TimeoutThread. The dialog is closed either by the "group.leave.rsp"
 * broadcast or by the timeout after 20 seconds; on success the activity finishes with
 * RESULT_LEAVE_GROUP_SUCCESS. The edit and info screens return their changes through
 * onActivityResult.
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import client.NetworkThread;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.application.MyApplication;
import com.valmetor.db.GroupListDataBase;
import com.valmetor.guild.bean.ZhanduiInfoBean;
import com.valmetor.guild.gh.ChangeGuildInfoActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.GetZhanduiInfoThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.What;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

import protocol.Common;
import protocol.Im;

/**
 * 这个类是进入战队主页面的入口，用来展示战队信息，和提供操作战队的操作入口
 */
public class GroupInfoActivity extends Activity implements IActivity,
		View.OnClickListener {
	private Button btnBack, btnExitGroup;
	private RelativeLayout rlInfo, rlMemList, rlInviteFriends, rlEditGroup;
	private TextView tvGroupName, tvGroupId,tvZhanduiInfo;
	/**
	 * Read from the "GroupId" extra and 0 when the extra is absent; 0 leaves the id text unset.
	 */
	private int groupId;
	private String groupName;
	private ImageView ivEnter1, ivGroupIcon;
	private LoginInfoUtil loginInfoUtil;

	private GroupListDataBase glDb;
	private MyHandler mHandler;

	/**
	 * Written just before message 103 is posted, by the download thread or by setViewsValue, and
	 * read by the handler when it shows the icon.
	 */
	private String headPath;
	private MyBroadcastReceive receive;
	// 退出战队
	private Dialog pd;
	/**
	 * Holds only the timer for the most recent leave request.
	 */
	private TimeoutThread timeOutThread;
	private Context mcontext;
	
	/**
	 * Stays null until the server info arrives, which is why the info row's click checks it before
	 * passing "INFO".
	 */
	private ZhanduiInfoBean infoBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info);
		// Views are looked up first. setViewsValue and setViewsOnListener then need the glDb,
		// loginInfoUtil, groupId and groupName that initialise sets up.
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		glDb = new GroupListDataBase(this);
		mHandler = new MyHandler();
		loginInfoUtil = new LoginInfoUtil(this);
		Intent intent = this.getIntent();
		groupId = intent.getIntExtra("GroupId", 0);
		groupName = intent.getStringExtra("GroupName");
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("group.leave.rsp");
		// The receiver only accepts broadcasts from senders holding MyApplication.BROADCAST and is
		// unregistered in onDestroy.
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);
		
		//战队信息从服务器获取
		JSONObject object = new JSONObject();
		// If a put fails, the stack trace is printed and the request is still sent with whatever
		// fields were added.
		try {
			object.put("groupid", "" + groupId);
			object.put("token", loginInfoUtil.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// msg.obj starts as the request URL, but the handler casts obj to ZhanduiInfoBean for
		// MESSAGE_GET_GULDINFO, so the thread must replace obj with the bean before sending.
		Message msg = mHandler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		msg.obj = "https://gonghui.xiaomogu.com/union/group/groupInfo";
		msg.what = What.MESSAGE_GET_GULDINFO;
		new GetZhanduiInfoThread(msg, map,this).start();
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		btnExitGroup = (Button) findViewById(R.id.btn_exit_group);
		rlMemList = (RelativeLayout) findViewById(R.id.rlGuildMem);
		rlInviteFriends = (RelativeLayout) findViewById(R.id.rlInviteFriends);
		rlEditGroup = (RelativeLayout) findViewById(R.id.rl_edit);
		ivEnter1 = (ImageView) findViewById(R.id.iv_enter1);
		tvGroupName = (TextView) findViewById(R.id.tv_groupname);
		tvGroupId = (TextView) findViewById(R.id.tv_groupId);
		ivGroupIcon = (ImageView) findViewById(R.id.iv_group_icon);
		tvZhanduiInfo = (TextView)findViewById(R.id.value_zhandui_info);
		rlInfo = (RelativeLayout) findViewById(R.id.rl_zhanduiInfo);
	}

	@Override
	public void setViewsValue() {

		tvGroupName.setText(groupName);
		if (groupId != 0)
			tvGroupId.setText(groupId + "");

		// The figure value is used as the icon's download URL.
		String figure = glDb.getFigureByGroupId(groupId);

		if (figure != null && !figure.equals("")) {
			String picType = ".png";
			// The cache name is the MD5 of the figure plus ".tmp". A temp path ".../ab12.tmp"
			// becomes the picPath ".../ab12.png". getTempPath returns null when there is no
			// external storage, and then no icon is loaded.
			String tempPath = getTempPath(EncryptionUtil.md5(figure) + ".tmp");
			if (tempPath != null) {
				String picPath = tempPath.substring(0, tempPath
						.lastIndexOf("."))
						+ picType;
				File f = new File(picPath);
				// A missing .png triggers a download; an existing one is shown straight away
				// through message 103.
				if (!f.exists()) {
					DownloadIcon(figure, tempPath, picPath);
				} else {

					headPath = picPath;
					mHandler.sendEmptyMessage(103);
				}
				// Removes the .tmp file that getTempPath created, if it still exists.
				File f1 = new File(tempPath);
				if (f1.exists()) {
					f1.delete();
				}
			}
		}

	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		btnExitGroup.setOnClickListener(this);
		
		rlMemList.setOnClickListener(this);
		rlInviteFriends.setOnClickListener(this);
		// Only admins get a listener on the edit row; other members get no arrow and no click.
		if (glDb.isAdmin(groupId, Integer.parseInt(loginInfoUtil.getId()))) {
			rlEditGroup.setOnClickListener(this);
		} else {
			ivEnter1.setVisibility(View.GONE);
		}
		rlInfo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// The result carries the currently shown name, so a rename made on the edit screen
			// reaches the caller.
			Intent intent = new Intent();
			intent.putExtra("GroupName", tvGroupName.getText());
			setResult(1, intent);
			finish();
			break;
		case R.id.btn_exit_group:
			new AlertDialog.Builder(this).setTitle("提示：")
			.setMessage("是否确定要退出这个群组?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(NetworkThread.getInstance().isConnected()){//判断当前连接是否打开
						// The dialog is created before sending so that pd exists when the response
						// broadcast or the timeout checks it.
						showDialog();
						Im.GroupLeaveRequest.Builder groupLeaveRequestBuilder=Im.GroupLeaveRequest.newBuilder();
						groupLeaveRequestBuilder.setGroupId(groupId);
						Im.GroupLeaveRequest groupLeaveRequest=groupLeaveRequestBuilder.build();
						// The leave request is sent without encryption; the reply arrives later as
						// the "group.leave.rsp" broadcast.
						protocol.Message message=new protocol.Message(Common.MessageCommand.CMD_GROUP_LEAVE_REQ, Common.MessageEncrypt.ENCRYPT_NONE, groupLeaveRequest.toByteArray());
						NetworkThread.getInstance().sendMessage(message);
						if(timeOutThread!=null){ // an earlier request's timer must not close this request's dialog
							timeOutThread.interrupt();
						}
						timeOutThread=new TimeoutThread(GroupInfoActivity.this);
						timeOutThread.start();      //发送完数据包后创建一个线程来统计是否在规定的时间里面得到服务器返回的数据包
					}else {
						//未已连接error
						Toast.makeText(GroupInfoActivity.this, "未连接到服务器,检查网络后重试!", Toast.LENGTH_SHORT).show();
					}
				}
			}).setNegativeButton("取消", null)
			.show();
			break;
		case R.id.rl_edit:
			Intent intent1 = new Intent();
			intent1.putExtra("GroupId", groupId);
			intent1.putExtra("GroupName", groupName);
			intent1.setClass(this, EditGroupInfoActivity.class);
			// This request code, and REQUEST_CHANGE_GROUP_INFO, are the ones onActivityResult
			// matches to apply the returned changes.
			startActivityForResult(intent1, What.REQUEST_CHANGE_GROUP_NAMEORFIGURE);
			break;
		case R.id.rlGuildMem:
			Intent intent2 = new Intent();
			intent2.putExtra("GroupId", groupId);
			intent2.setClass(this, GroupMemActivity.class);
			startActivity(intent2);
			break;
		case R.id.rlInviteFriends:
			Intent intent3 = new Intent();
			intent3.putExtra("GroupId", groupId);
			intent3.setClass(this, InviteFriendActivity.class);
			startActivity(intent3);
			break;
		case R.id.rl_zhanduiInfo:
			Intent intent4 = new Intent();
			if(infoBean!=null){
				intent4.putExtra("INFO", infoBean.getInfo());
			}
			intent4.putExtra("GroupId", groupId);
			intent4.setClass(this, ChangeGuildInfoActivity.class);
			startActivityForResult(intent4, What.REQUEST_CHANGE_GROUP_INFO);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds <external storage>/<package>/head/<user id>/picName, creating the folders and an
	 * empty file if needed. Returns null when storage is not mounted.
	 */
	private String getTempPath(String picName) {
		String picturePath = null;
		// 只有SDCard可用时才返回路径，否则返回null
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String thumPicture = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + getPackageName() + "/head/"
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
			Log.e("change user icon ==>>", "there is not sdcard!");
		}

		return picturePath;
	}

	/**
	 * On a new thread, decodes the image at figureUrl, writes it as JPEG to tempPath and renames
	 * that file to picPath. It then sets headPath, posts message 103 and broadcasts
	 * "mode.group.msg" with the GroupId. Any exception is printed and no icon is shown.
	 */
	public void DownloadIcon(final String figureUrl, final String tempPath,final String picPath) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				URL picUrl;
				try {
					picUrl = new URL(figureUrl);
					Bitmap userIcon = BitmapFactory.decodeStream(picUrl
							.openStream());
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(tempPath);

						userIcon.compress(Bitmap.CompressFormat.JPEG,
								100, fos);
						
						// 创建一个temp文件
						File f = new File(tempPath);
						// 创建文件要修正得文件
						File newF = new File(picPath);
						// 改文件名
						f.renameTo(newF);
						
						headPath = picPath;
						mHandler.sendEmptyMessage(103);
						Intent intent = new Intent();
						intent.setAction("mode.group.msg");
						intent.putExtra("GroupId", groupId);
						sendBroadcast(intent);
						

					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} finally {
						try {
							fos.flush();
							fos.close();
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
	 * Reached through the handler, so the text is set on the main thread. The bean is kept for the
	 * info row's click.
	 */
	void setZhanduiInfo(ZhanduiInfoBean bean){
		infoBean = bean;
		tvZhanduiInfo.setText(bean.getInfo());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The edit screen returns "GroupName" and optionally a "bitmap"; a null bitmap keeps the
		// current icon.
		if (requestCode == What.REQUEST_CHANGE_GROUP_NAMEORFIGURE && resultCode == What.RESULT_SUCCESS_CODE && data != null) {
			String groupName = data.getStringExtra("GroupName");
			Bitmap bitmap = data.getParcelableExtra("bitmap");
			tvGroupName.setText(groupName);
			if (bitmap != null)
				ivGroupIcon.setImageBitmap(bitmap);
		}
		// The info screen returns the new text under "intro".
		if (requestCode == What.REQUEST_CHANGE_GROUP_INFO && resultCode == What.RESULT_SUCCESS_CODE && data != null) {
			String info = data.getStringExtra("intro");
			tvZhanduiInfo.setText(info);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// receive is set in initialise, so it is registered whenever this check is reached.
		if (receive != null)
			unregisterReceiver(receive);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key goes through the back button's path, so the result intent with the group
		// name is set here too.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClick(btnBack);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 这个线程在规定的时间后检查进度对话框是否仍在显示,如果仍在显示表示服务器没有返回数据,则关闭对话框并提示请求超时
	 */
	class TimeoutThread extends Thread {

		private Context mContext;

		public TimeoutThread(Context context) {
			mContext = context;
		}

		@Override
		public void run() {

			try {
				// 20000 ms is 20 seconds. If pd is still showing afterwards, no response arrived.
				// An interrupt from a newer request ends the wait without the check.
				sleep(20000);
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					mHandler.sendEmptyMessage(What.MESSAGE_HTTP_TIMEOUT);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	// 广播接收者
	private class MyBroadcastReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog is dismissed first, so a TimeoutThread that wakes later finds it not
			// showing and stays silent.
			if (intent.getAction().equals("group.leave.rsp")) {//发送的广播,数据已经返回
				if (pd != null && pd.isShowing())
					pd.dismiss();
				Bundle bundle=intent.getExtras();
                int errorCode=bundle.getInt("errorCode");
              //如果errorcode=0表示已经成功
				switch (errorCode) {
				case Common.ErrorCode.E_SUCCESS_VALUE:
					Toast.makeText(GroupInfoActivity.this, "成功退出战队!",
							Toast.LENGTH_SHORT).show();
					Intent intent2 = new Intent();
					// This result code tells the caller the user has left, so it can drop the
					// group.
					GroupInfoActivity.this.setResult(What.RESULT_LEAVE_GROUP_SUCCESS, intent2);
					GroupInfoActivity.this.finish();
					break;
				case Common.ErrorCode.E_OTHER_ERR_VALUE:
					Toast.makeText(GroupInfoActivity.this, "退出战队失败!",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}

	}

	/**
	 * Handles three cases: 103 shows the cached icon at headPath, MESSAGE_HTTP_TIMEOUT shows the
	 * timeout toast, and MESSAGE_GET_GULDINFO applies the fetched info bean.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 103:
				ivGroupIcon.setImageURI(Uri.parse(headPath));
				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(GroupInfoActivity.this, "请求超时,请稍后重试!",
						Toast.LENGTH_SHORT).show();
				break;
			case What.MESSAGE_GET_GULDINFO:
				ZhanduiInfoBean bean = (ZhanduiInfoBean) msg.obj;
				setZhanduiInfo(bean);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Any dialog that is still showing is dismissed before pd is replaced, so the old one is not
	 * left on screen with no reference. The new dialog cannot be cancelled, so it stays until the
	 * response broadcast or the timeout closes it.
	 */
	private void showDialog() {

		if (pd != null && pd.isShowing()) {

			pd.dismiss();

		}

		pd = CommonDialog.ProgressDialog(this);

		pd.setCancelable(false);

		pd.show();

	}
}
