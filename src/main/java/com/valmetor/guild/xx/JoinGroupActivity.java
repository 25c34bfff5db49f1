/*
 * Lets the user join a group by id. A click validates the id, shows a progress dialog that can't
 * be dismissed by the user, sends a join request through the shared NetworkThread and starts a
 * 20-second timer. The "cmd.group.join.rsp" broadcast receiver, registered in initialise, closes
 * the dialog. On success it records the note as a chat message in the local databases, updates the
 * recent-message list and sends the note to the group. If the dialog is still showing when the
 * timer ends, the timer closes it and shows a toast through the handler. onCreate's steps must run
 * in order, because the listeners need the views found first.
 */
package com.valmetor.guild.xx;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import client.NetworkThread;

import cn.smssdk.gui.CommonDialog;

import com.google.protobuf.ByteString;
import com.valmetor.application.MyApplication;
import com.valmetor.db.FriendMsgDataBase;
import com.valmetor.db.GroupListDataBase;
import com.valmetor.db.RecentMsgDataBase;
import com.valmetor.guild.wb.CreateGroupActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.What;

import java.text.ParseException;
import java.util.Date;

import protocol.Common;
import protocol.Im;
import protocol.Message;

/**
 * 加入战队界面
 *
 */
public class JoinGroupActivity extends Activity implements IActivity,View.OnClickListener{
	private Button btnBack;		//返回按钮
	private TextView tvCreateCrop;	//创建战队按钮
	private EditText etGroupId,etMsg;	//战队编号及附言编辑框
	private Button btnJoinGroup;	//加入战队按钮
	
	/**
	 * Read and closed by the click handler, the receiver and the timer thread; showDialog replaces
	 * it on each click.
	 */
	private Dialog pd;
	private FriendMsgDataBase fmDb;	//朋友聊天信息数据库
	private RecentMsgDataBase rmDb;	//最近消息数据库
	private GroupListDataBase glDb;	//战队列表数据库
	
	private MyBroadcastReceive receive;	//广播接收器
	private MyHandler mHandler;
	/**
	 * Kept so a later click can interrupt this timer before starting its own.
	 */
	private TimeoutThread timeOutThread;	//上一次请求的计时线程

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_group);
		
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.tv_createCrop:
				Intent intent = new Intent();
				intent.setClass(this, CreateGroupActivity.class);
				startActivity(intent);
				break;
			case R.id.btnJoinGroup:
				showDialog();
				String groupId = etGroupId.getText().toString();
				if(groupId != null && !groupId.trim().equals("")){
					Im.GroupJoinRequest.Builder groupRequestBuilder=Im.GroupJoinRequest.newBuilder();
					// An id that is not a number is told the same as an empty one.
					try {
						groupRequestBuilder.setGroupId(Integer.parseInt(groupId.trim()));
					} catch (NumberFormatException e) {
						if(pd != null && pd.isShowing()){
							pd.dismiss();
						}
						Toast.makeText(this, "请输入战队Id！", Toast.LENGTH_LONG).show();
						break;
					}
					groupRequestBuilder.setMsg(etMsg.getText().toString());
					Im.GroupJoinRequest groupRequest=groupRequestBuilder.build();
					// The request goes out unencrypted; its answer comes back only as the
					// "cmd.group.join.rsp" broadcast handled by MyBroadcastReceive.
					Message message = new Message(Common.MessageCommand.CMD_GROUP_JOIN_REQ, Common.MessageEncrypt.ENCRYPT_NONE, groupRequest.toByteArray());
					NetworkThread.getInstance().sendMessage(message);
					// 开始计时线程，20秒后开始提示超时
					// Each click starts its own 20-second timer and stops the earlier one, which could
					// otherwise close this request's dialog.
					if(timeOutThread != null){
						timeOutThread.interrupt();
					}
					timeOutThread = new TimeoutThread(this);
					timeOutThread.start();
				}else{
					if(pd != null && pd.isShowing()){
						pd.dismiss();
					}
					Toast.makeText(this, "请输入战队Id！", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void initialise() {
		// Created here on the main thread, so its messages are handled on the main thread even
		// when the timer thread posts them.
		mHandler = new MyHandler();
		fmDb = new FriendMsgDataBase(this);
		rmDb = new RecentMsgDataBase(this);
		glDb = new GroupListDataBase(this);
		
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cmd.group.join.rsp");
		// Passing MyApplication.BROADCAST as the permission means only senders holding it can
		// deliver the join response here.
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		tvCreateCrop = (TextView) findViewById(R.id.tv_createCrop);
		etGroupId = (EditText) findViewById(R.id.etGroupId);
		etMsg = (EditText) findViewById(R.id.etMsg);
		btnJoinGroup = (Button) findViewById(R.id.btnJoinGroup);
	}

	@Override
	public void setViewsValue() {

	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		tvCreateCrop.setOnClickListener(this);
		btnJoinGroup.setOnClickListener(this);
	}
	
	private void showDialog(){
		// Closes the previous dialog before a repeat click replaces the reference, so that dialog
		// can't be left open and out of reach.
		if(pd != null && pd.isShowing()){
			pd.dismiss();
		}
		pd = CommonDialog.ProgressDialog(this);
		// Not cancelable, so only the response, the timeout or an empty or bad id closes it.
		pd.setCancelable(false);
		pd.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receive != null){
			// Pairs with the registration in initialise; leaving it registered would leak the
			// activity after it is destroyed.
			unregisterReceiver(receive);
		}
	}

	private class MyBroadcastReceive extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("cmd.group.join.rsp")){
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				Bundle bundle = intent.getExtras();
				int errorCode = bundle.getInt("errorCode");
				switch (errorCode) {
				case Common.ErrorCode.E_SUCCESS_VALUE:
					Toast.makeText(JoinGroupActivity.this, "成功加入战队!", Toast.LENGTH_SHORT).show();
					// finish only schedules the close, so the bookkeeping and the chat send below
					// still run in this call.
					finish();
					// Time in whole seconds, the same unit the 60-second gap check below assumes
					// for the stored times.
					long nowDate = (new Date()).getTime()/1000;
					// Reads the id back from the field; the click handler has already checked that
					// it parses as an int.
					int groupId = Integer.parseInt(etGroupId.getText().toString().trim());
					long lastTime = fmDb.getLastTimeByGroupId(groupId);
					LoginInfoUtil loginInfoUtil = new LoginInfoUtil(JoinGroupActivity.this);
					//插入消息分隔数据
					if(nowDate-lastTime > 60){
						try {
							fmDb.insert(0L, 0, groupId, nowDate, 1, DateUtil.ChatDate(nowDate), null, null, 0, 0, 1, 1, 1, 1);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					//插入聊天记录
					int id = fmDb.insert(0L, 0, groupId, nowDate, 1, etMsg.getText().toString(), null, null, 0, 0, 1, 1, 1, 0);
			    	//聊天列表消息
					String figure = glDb.getFigureByGroupId(groupId);
					String name = glDb.getGroupNameById(groupId);
					int ret = rmDb.update(groupId, name, Integer.parseInt(loginInfoUtil.getId()), loginInfoUtil.getUserName(), etMsg.getText().toString(), figure, nowDate, 1, 2, 1, 1,false);
					// An update count of 0 means the group had no recent-message row yet, so a new
					// one is inserted instead.
					if(ret == 0){
						rmDb.insert(groupId, name, Integer.parseInt(loginInfoUtil.getId()), loginInfoUtil.getUserName(), etMsg.getText().toString(), figure, nowDate, 1, 2, 0, 1, 1);
					}
					//发送聊天数据
					Im.ChatRequest.Builder chatRequestBuilder = Im.ChatRequest.newBuilder();
					chatRequestBuilder.setDestGroupId(groupId);
					chatRequestBuilder.setDestUserId(0);
					chatRequestBuilder.setMsgType(1);
					chatRequestBuilder.setContent(ByteString.copyFrom(etMsg.getText().toString().getBytes()));
					// The echo is the local row id as text; for example, id 42 becomes "42".
					chatRequestBuilder.setEcho(id+"");
					Im.ChatRequest request = chatRequestBuilder.build();
			    	Message cmd = new Message(Common.MessageCommand.CMD_CHAT_REQ, Common.MessageEncrypt.ENCRYPT_NONE, request.toByteArray());
			    	NetworkThread.getInstance().sendMessage(cmd);
					break;
				case Common.ErrorCode.E_UNEXIST_GROUP_VALUE:
					Toast.makeText(JoinGroupActivity.this, "战队ID不存在!", Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(JoinGroupActivity.this, "加入失败，未知错误!", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
		
	}
	
	/**
	 * 超时计时线程
	 */
	class TimeoutThread extends Thread {
		private Context mContext;
		
		public TimeoutThread(Context context){
			this.mContext = context;
		}
		
		@Override
		public void run() {
			// 休眠20秒钟
			try {
				// A newer click interrupts this sleep, which jumps to the catch block, so a stale
				// timer never closes the new request's dialog.
				sleep(20000);
				if(pd != null && pd.isShowing()){
					pd.dismiss();
					// The toast is sent to the main-thread handler instead of being shown directly
					// from this worker thread.
					mHandler.sendEmptyMessage(What.MESSAGE_HTTP_TIMEOUT);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * 消息处理
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {              
                // Only this code is handled; the timer thread is the only sender in this class.
                case What.MESSAGE_HTTP_TIMEOUT:
                	//response timeout
                	Toast.makeText(JoinGroupActivity.this, "请求超时,请稍后重试!", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	}
}
