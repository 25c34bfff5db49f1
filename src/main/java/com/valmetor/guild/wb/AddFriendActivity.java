/*
 * Sends a friend request over the shared NetworkThread connection and reports the server's answer.
 * A click on add checks the connection, shows a non-cancelable progress dialog, validates the id,
 * sends a FriendRequest as CMD_FRIEND_REQ and starts a 20-second TimeoutThread. The answer arrives
 * as a "friend.requestion.rsp" broadcast, which closes the dialog and shows a toast chosen by
 * errorCode. If the dialog is still up when the timer ends, the timer closes it and posts a
 * timeout message to MyHandler. The dialog field pd is the state that the validation, response and
 * timeout paths all check.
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
import com.valmetor.util.IActivity;
import com.valmetor.util.What;

import protocol.Common;
import protocol.Im;
import protocol.Message;

public class AddFriendActivity extends Activity implements IActivity {

	private EditText etFirendId,etMsg;
	private Button btnAdd,btnBack;
	private TextView tvTitle;
	private MyHandler mHandler;

	private Dialog pd;
	private MyBroadcastReceive receive;
	private TimeoutThread timeOutThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_add_friend);
		this.findViewsById();
		initialise();
		this.setViewsValue();
		this.setViewsOnListener();
	}
	
	@Override
	public void initialise() {
		mHandler = new MyHandler();
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("friend.requestion.rsp");
		// Only senders holding the MyApplication.BROADCAST permission can reach this receiver;
		// with a null scheduler onReceive runs on the main thread.
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);
	}

	@Override
	public void findViewsById() {
		tvTitle = (TextView) this.findViewById(R.id.title);
		etFirendId = (EditText) this.findViewById(R.id.etFriendId);
		btnAdd = (Button) this.findViewById(R.id.btnAddFriend);
		etMsg = (EditText) this.findViewById(R.id.etMsg);
		btnBack = (Button) this.findViewById(R.id.back);
	}

	@Override
	public void setViewsValue() {
		tvTitle.setText("添加好友");
	}

	@Override
	public void setViewsOnListener() {
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no connection, no dialog is shown and nothing is sent.
				if(NetworkThread.getInstance().isConnected()){
					// The dialog opens before validation, so each rejection path below has to
					// dismiss it itself.
					showDialog();
					String friendId = etFirendId.getText().toString();
					if((friendId==null) || (friendId.trim().equals(""))){
						if(pd!=null && pd.isShowing()){
							pd.dismiss();
						}
						Toast.makeText(AddFriendActivity.this, "请输入好友的Id！", Toast.LENGTH_LONG).show();
						return;
					}
					Im.FriendRequest.Builder friendRequestBuilder = Im.FriendRequest.newBuilder();
					// The id field is read as a decimal int; anything else is refused like an empty id.
					try {
						friendRequestBuilder.setUserId(Integer.parseInt(friendId));
					} catch (NumberFormatException e) {
						if(pd!=null && pd.isShowing()){
							pd.dismiss();
						}
						Toast.makeText(AddFriendActivity.this, "请输入好友的Id！", Toast.LENGTH_LONG).show();
						return;
					}
					friendRequestBuilder.setMsg(etMsg.getText().toString());
					Im.FriendRequest friendRequest = friendRequestBuilder.build();
					// The protobuf bytes go out unencrypted, under the friend-request command.
					Message message = new Message(Common.MessageCommand.CMD_FRIEND_REQ, Common.MessageEncrypt.ENCRYPT_NONE, friendRequest.toByteArray());
					NetworkThread.getInstance().sendMessage(message);
					// After 20 s, a dialog that is still showing means no response broadcast
					// arrived. An earlier request's timer is stopped so it cannot close this one's dialog.
					if(timeOutThread!=null){
						timeOutThread.interrupt();
					}
					timeOutThread = new TimeoutThread(AddFriendActivity.this);
					timeOutThread.start();
				}else{
					Toast.makeText(AddFriendActivity.this, "未连接到服务器,检查网络后重试!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Closes any dialog still open so they never stack; being non-cancelable, the new one closes
	 * only on a response, a timeout or a rejected id.
	 */
	private void showDialog(){
		if(pd!=null && pd.isShowing()){
			pd.dismiss();
		}
		pd = CommonDialog.ProgressDialog(this);
		pd.setCancelable(false);
		pd.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered in initialise, and it is unregistered here so it does not
		// outlive the activity.
		if(receive!=null){
			unregisterReceiver(receive);
		}
	}
	
	private class MyBroadcastReceive extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("friend.requestion.rsp")){
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				// Any code not listed below falls to default, which shows the same text as
				// E_OTHER_ERR.
				int code = intent.getExtras().getInt("errorCode");
				switch (code) {
				case Common.ErrorCode.E_SUCCESS_VALUE:
					Toast.makeText(AddFriendActivity.this, "成功发送好友请求!", Toast.LENGTH_SHORT).show();
					break;
				case Common.ErrorCode.E_OTHER_ERR_VALUE:
					Toast.makeText(AddFriendActivity.this, "发送好友请求失败，未知错误!", Toast.LENGTH_SHORT).show();
					break;
				case Common.ErrorCode.E_UN_AUTH_VALUE:
					Toast.makeText(AddFriendActivity.this, "会话未授权!", Toast.LENGTH_SHORT).show();
					break;
				case Common.ErrorCode.E_ALREADY_FRIEND_VALUE:
					Toast.makeText(AddFriendActivity.this, "对方已经是好友!", Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(AddFriendActivity.this, "发送好友请求失败，未知错误!", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
		
	}

	/**
	 * Runs off the UI thread, so it posts its timeout notice through mHandler; an interrupt during
	 * the sleep skips both the dismiss and the notice.
	 */
	class TimeoutThread extends Thread{
		private Context mContext;
		public TimeoutThread(Context context){
			mContext = context;
		}
		@Override
		public void run() {
			try {
				sleep(20000);
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
					mHandler.sendEmptyMessage(What.MESSAGE_HTTP_TIMEOUT);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			super.run();
		}
		
	}
	
	/**
	 * Created in initialise on the UI thread, so handleMessage and its toast run there.
	 */
	class MyHandler extends Handler{
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(AddFriendActivity.this, "请求超时,请稍后重试!", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		};
	}

}
