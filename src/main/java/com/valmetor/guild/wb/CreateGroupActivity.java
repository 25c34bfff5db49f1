/*
 * Takes a group name and intro from the user, checks their lengths, and sends a create-group
 * request as a protobuf message over the shared network connection. The reply comes back later as
 * a broadcast with action "create.group.rsp". The receiver closes the progress dialog and then
 * either finishes the screen on success or shows the error code. After each send, a TimeoutThread
 * waits 20 seconds; if the dialog is still showing, it closes it and posts a timeout message to
 * MyHandler. The click handler, the receiver and the timer thread all share the dialog field pd.
 */
package com.valmetor.guild.wb;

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

import com.valmetor.application.MyApplication;
import com.valmetor.qmcs.R;
import com.valmetor.util.CheckNameUtil;
import com.valmetor.util.IActivity;
import com.valmetor.util.What;

import protocol.Common;
import protocol.Im;
import protocol.Message;

public class CreateGroupActivity extends Activity implements IActivity, View.OnClickListener{

	private Button btnBack,btnComplete;
	private TextView tvTitle;// 标题
	private EditText etGroupName,etGroupInfo;
	
	private MyHandler mHandler;
	private MyBroadcastReceive receive;
	
	private Dialog pd;
	private TimeoutThread timeOutThread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		findViewsById();
		// mHandler is created here, before setViewsOnListener attaches the click listeners, so no
		// click can start a timer thread before the handler it posts to exists.
		initialise();
		setViewsValue();
		setViewsOnListener();
	}
	@Override
	public void initialise() {
		mHandler = new MyHandler();
	}
	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.title);
		btnComplete = (Button) findViewById(R.id.btnComplete);
		
		etGroupName = (EditText) findViewById(R.id.etValue_groupName);
		etGroupInfo = (EditText) findViewById(R.id.etValue_groupInfo);
		
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("create.group.rsp");
		// Only senders holding the MyApplication.BROADCAST permission reach this receiver;
		// onDestroy unregisters it.
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);
	}
	@Override
	public void setViewsValue() {
		
	}
	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		btnComplete.setOnClickListener(this);
	}
	/**
	 * 广播接收者
	 */
	private class MyBroadcastReceive extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("create.group.rsp")){
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Bundle bundle = intent.getExtras();
				int errorCode = (Integer) bundle.get("errorCode");
				switch (errorCode) {
				// Any code other than success counts as a failure and keeps the screen open, so
				// the user can edit the fields and retry.
				case Common.ErrorCode.E_SUCCESS_VALUE:
					Toast.makeText(CreateGroupActivity.this, "成功创建战队!",
							Toast.LENGTH_LONG).show();
					finish();
					break;
				default:
					Toast.makeText(CreateGroupActivity.this, "创建失败,错误码:"+errorCode,
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnComplete:
			// The name must be non-empty and not blank, and must pass CheckNameUtil.checkLength
			// with bounds 2 and 10; the untrimmed text is what gets checked and sent.
			if (etGroupName.getText()==null||etGroupName.getText().length()==0||
					etGroupName.getText().toString().trim().equals("")||!CheckNameUtil.checkLength(etGroupName.getText().toString(), 2, 10)) {
				Toast.makeText(CreateGroupActivity.this,"请按要求输入有效的战队名!" , Toast.LENGTH_SHORT).show();
				return ;
			}
			// The intro follows the same rules, with length bounds 8 and 100.
			if (etGroupInfo.getText()==null||etGroupInfo.getText().length()==0||
					etGroupInfo.getText().toString().trim().equals("")||!CheckNameUtil.checkLength(etGroupInfo.getText().toString(), 8, 100)) {
				Toast.makeText(CreateGroupActivity.this,"请按要求输入战队介绍!" , Toast.LENGTH_LONG).show();
				return ;
			}
			if (NetworkThread.getInstance().isConnected()) {
				// The dialog is shown before sending, so the response receiver and the timer have
				// something to dismiss.
				showDialog(); // 显示正在提交对话框
				Im.CreateGroupRequest.Builder createGroupRequestBuilder = Im.CreateGroupRequest.newBuilder();
				createGroupRequestBuilder.setName(etGroupName.getText().toString());
				createGroupRequestBuilder.setIntro(etGroupInfo.getText().toString());
				Im.CreateGroupRequest createGroupRequest = createGroupRequestBuilder.build();
				Message message = new Message(
						Common.MessageCommand.CMD_CREATE_GROUP_REQ,
						Common.MessageEncrypt.ENCRYPT_NONE,
						createGroupRequest.toByteArray());
				NetworkThread.getInstance().sendMessage(message);
				if (timeOutThread != null) { // an earlier request's timer must not close this request's dialog
					timeOutThread.interrupt();
				}
				// The timer is started only after the send; without a connection, no dialog or
				// timer is created.
				timeOutThread = new TimeoutThread(this);
				timeOutThread.start();
			} else {
				Toast.makeText(CreateGroupActivity.this, "未连接到服务器,检查网络后重试!",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receive != null) {
			// This matches the registration in findViewsById, so the receiver does not outlive the
			// activity.
			unregisterReceiver(receive);
		}
	}
	/**
	 * 超时线程
	 */
	class TimeoutThread extends Thread {
		private Context mContext;

		public TimeoutThread(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public void run() {
			try {
				// The wait is 20000 ms (20 s); an interrupt from a newer request lands in the
				// catch block and skips the dialog check.
				sleep(20000);
				// If the response already closed the dialog, this does nothing and no timeout
				// toast appears.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					// The toast is raised through MyHandler because the handler was built on the
					// main thread in initialise and this code runs on a background thread.
					mHandler.sendEmptyMessage(What.MESSAGE_HTTP_TIMEOUT);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	/**
	 * Handler处理机制
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(CreateGroupActivity.this, "请求超时,请稍后重试!",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Any dialog still showing is replaced with a non-cancelable progress dialog, so it closes
	 * only through the response receiver or the timer.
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
