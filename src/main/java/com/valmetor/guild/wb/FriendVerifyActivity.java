/*
 * Lets the user write a verification message and send a friend request to the user id passed in
 * the "FriendId" extra. A send builds an Im.FriendRequest, wraps it in a CMD_FRIEND_REQ Message
 * and hands it to the NetworkThread singleton. It then shows a progress dialog the user cannot
 * cancel and starts a 20-second TimeoutThread. The dialog, held in pd, is closed by whichever
 * comes first: the "friend.requestion.rsp" broadcast, which also shows a toast for the result
 * code, or the timeout, which reports through MyHandler.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class FriendVerifyActivity extends Activity implements IActivity, View.OnClickListener
{

	private Button btnBack;
	private TextView tvSend;
	private EditText etVerifyMsg;
	private ImageView ivDelete;
	
	/**
	 * 0 stands for "no id passed", and onClick refuses to send in that case.
	 */
	private int friendId;
	
	private Dialog pd;

	private MyBroadcastReceive receive;
	private MyHandler mHandler;
	private TimeoutThread timeOutThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_verify);

		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			finish();
			break;
		case R.id.send:
			if (friendId != 0)
			{
				// No dialog or timer is started when offline; only a toast is shown.
				if (NetworkThread.getInstance().isConnected())
				{
					// 发送好友请求
					showDialog();
					
					Im.FriendRequest.Builder friendRequestBuilder=Im.FriendRequest.newBuilder();
					friendRequestBuilder.setUserId(friendId);
					friendRequestBuilder.setMsg(etVerifyMsg.getText().toString());
					
					Im.FriendRequest friendRequest=friendRequestBuilder.build();
					// The payload is the serialized protobuf bytes, sent unencrypted.
					Message message=new Message(Common.MessageCommand.CMD_FRIEND_REQ, Common.MessageEncrypt.ENCRYPT_NONE, friendRequest.toByteArray());
					NetworkThread.getInstance().sendMessage(message);
					
					// Every send starts its own timer and stops the earlier one, so it cannot close
					// this send's dialog.
					if(timeOutThread!=null)
						timeOutThread.interrupt();
					timeOutThread=new TimeoutThread(this);
					timeOutThread.start();
				} else
				{
					Toast.makeText(this, "未连接到服务器,检查网络后重试!", Toast.LENGTH_SHORT).show();
				}
			} else
			{
				Toast.makeText(this, "用户ID不存在!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ivDeleteText:
			etVerifyMsg.setText("");
			break;
		}
	}

	@Override
	public void initialise()
	{
		// The extra key is "FriendId", with 0 as the default when it is absent.
		friendId = getIntent().getIntExtra("FriendId", 0);
		mHandler=new MyHandler();
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("friend.requestion.rsp");
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);
	}

	@Override
	public void findViewsById()
	{
		btnBack = (Button) findViewById(R.id.back);
		tvSend = (TextView) findViewById(R.id.send);
		etVerifyMsg = (EditText) findViewById(R.id.etVerifyMsg);
		ivDelete = (ImageView) findViewById(R.id.ivDeleteText);
	}

	@Override
	public void setViewsValue()
	{

	}

	@Override
	public void setViewsOnListener()
	{
		btnBack.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
		tvSend.setOnClickListener(this);
		etVerifyMsg.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{

				// The clear-text icon is shown only while the message field holds text.
				if (s.length() == 0)
				{
					ivDelete.setVisibility(View.GONE);
				} else
				{
					ivDelete.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Any dialog still showing is dismissed before pd is replaced, so pd always refers to the
	 * newest dialog.
	 */
	private void showDialog()
	{
		if (pd != null && pd.isShowing())
			pd.dismiss();
		pd = CommonDialog.ProgressDialog(this);
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(receive!=null)
			unregisterReceiver(receive);
	}
	
	private class MyBroadcastReceive extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("friend.requestion.rsp"))
			{
				if(pd!=null&&pd.isShowing())
				{
					pd.dismiss();
				}
				// Codes not listed below show no toast, but the dialog has already been dismissed.
				int code=intent.getExtras().getInt("errorCode");
				switch (code)
				{
					case Common.ErrorCode.E_SUCCESS_VALUE:
						Toast.makeText(FriendVerifyActivity.this, "成功发送好友请求!", Toast.LENGTH_SHORT).show();
						break;
					case Common.ErrorCode.E_OTHER_ERR_VALUE:
						Toast.makeText(FriendVerifyActivity.this, "发送好友请求失败，未知错误!", Toast.LENGTH_SHORT).show();
						break;
					case Common.ErrorCode.E_UN_AUTH_VALUE:
						Toast.makeText(FriendVerifyActivity.this, "会话未授权!", Toast.LENGTH_SHORT).show();
						break;
					case Common.ErrorCode.E_ALREADY_FRIEND_VALUE:
						Toast.makeText(FriendVerifyActivity.this, "对方已经是好友!", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
	}
	
	class TimeoutThread extends Thread
	{
		
		private Context mContext;
		public TimeoutThread(Context context) {
			mContext = context;
		}

		@Override
		public void run()
		{
			try
			{
				// Waits 20000 ms, that is 20 s; an interrupt during the sleep ends the thread
				// without touching the dialog.
				sleep(20000);
				// If the response broadcast already dismissed the dialog, the timeout does
				// nothing.
				if(pd!=null&&pd.isShowing())
				{
					pd.dismiss();
					// The toast goes through mHandler, which was created in initialise, so it runs
					// on the thread that created the handler rather than on this one.
					mHandler.sendEmptyMessage(What.MESSAGE_HTTP_TIMEOUT);
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			super.run();
		}
		
	}
	
	class MyHandler extends Handler{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				case What.MESSAGE_HTTP_TIMEOUT:
					Toast.makeText(FriendVerifyActivity.this, "请求超时,请稍后重试!", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
	
}
