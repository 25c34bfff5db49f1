/*
 * Shows a group's description, fetched over HTTP, and lets the user send a request to join the
 * group over the shared NetworkThread connection. initialise starts GetQuanZiContentThread with a
 * JSON body, and the result comes back to MyHandler on the UI thread. Tapping the join text shows
 * a progress dialog, sends a CMD_GROUP_JOIN_REQ protobuf message and starts a 20-second
 * TimeoutThread. The reply arrives as a "cmd.group.join.rsp" broadcast, which closes the dialog
 * and reports the outcome. The dialog field pd is shared by the click handler, the receiver and
 * the timeout thread, and each of them dismisses it only if it is still showing.
 */
package com.valmetor.guild.zd;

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
import android.widget.TextView;
import android.widget.Toast;

import client.NetworkThread;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.application.MyApplication;
import com.valmetor.guild.bean.QuanZiContentBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.GetQuanZiContentThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.What;

import java.util.HashMap;

import org.json.JSONObject;

import protocol.Common;
import protocol.Im;
import protocol.Message;

public class QuanZiContentActivity extends Activity implements IActivity,
		View.OnClickListener {
	private Button btnBack;
	private String groupId;
	private TextView tvGroupInfo, tvJoinGroup;
	private MyHandler handler;
	private String url;
	private MyBroadcastReceive receive;
	/**
	 * Progress dialog for the pending join request; replaced by showDialog and closed by the reply
	 * receiver or by TimeoutThread.
	 */
	private Dialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quanzi_content);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.tvJoinGroup:
			// The dialog is shown before the request is sent, because the receiver only dismisses
			// pd when it exists and is showing.
			showDialog();
			Im.GroupJoinRequest.Builder groupJoinRequestBuilder = Im.GroupJoinRequest
					.newBuilder();
			// groupId comes from the "id" intent extra as a string and must hold a decimal integer
			// for parseInt.
			groupJoinRequestBuilder
					.setGroupId(Integer.parseInt(groupId));
			groupJoinRequestBuilder.setMsg("");
			Im.GroupJoinRequest groupJoinRequest = groupJoinRequestBuilder
					.build();
			protocol.Message message = new protocol.Message(
					Common.MessageCommand.CMD_GROUP_JOIN_REQ,
					Common.MessageEncrypt.ENCRYPT_NONE,
					groupJoinRequest.toByteArray());
			NetworkThread.getInstance().sendMessage(message);
			// Each tap starts its own timeout thread; if the dialog is still up after 20 seconds,
			// MyHandler shows the timeout toast.
			TimeoutThread timeOutThread = new TimeoutThread(this);
			timeOutThread.start();
			break;
		default:
			break;
		}

	}

	@Override
	public void initialise() {
		groupId = getIntent().getStringExtra("id");
		handler = new MyHandler();
		// The request body is this JSON object with "groupid" and "token", placed in the map under
		// "info" as its string form; if building it fails, the trace is printed and the request is
		// still sent with whatever keys were set.
		JSONObject object = new JSONObject();
		try {
			object.put("groupid", groupId);
			object.put("token", new LoginInfoUtil(this).getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The message goes to GetQuanZiContentThread with the URL in obj and MESSAGE_GET_HTML in
		// what; under that same what, MyHandler later reads obj as a QuanZiContentBean.
		android.os.Message msg = handler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", "" + object);
		url = "https://api.example/union/group/groupInfo/";
		msg.obj = url;
		msg.what = What.MESSAGE_GET_HTML;
		new GetQuanZiContentThread(msg, map, this).start();
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cmd.group.join.rsp");
		// Only senders holding the MyApplication.BROADCAST permission can reach this receiver;
		// onDestroy unregisters it.
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);

	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		tvJoinGroup = (TextView) findViewById(R.id.tvJoinGroup);
		tvGroupInfo = (TextView) findViewById(R.id.tv_value_group_info);

	}

	@Override
	public void setViewsValue() {

	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		tvJoinGroup.setOnClickListener(this);
	}

	private class MyBroadcastReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cmd.group.join.rsp")) {
				int errorCode = intent.getExtras().getInt("errorCode");
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// Only E_SUCCESS closes the activity; E_OTHER_ERR and any unlisted code both show
				// the generic failure toast.
				switch (errorCode) {
				case Common.ErrorCode.E_SUCCESS_VALUE:
					Toast.makeText(QuanZiContentActivity.this,
							"加入成功!", Toast.LENGTH_SHORT)
							.show();
					QuanZiContentActivity.this.finish();
					break;
				case Common.ErrorCode.E_OTHER_ERR_VALUE:
					Toast.makeText(QuanZiContentActivity.this,
							"加入失败!", Toast.LENGTH_SHORT)
							.show();
					break;
				case Common.ErrorCode.E_UNEXIST_GROUP_VALUE:
					Toast.makeText(QuanZiContentActivity.this,
							"加入失败,群不存在", Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					Toast.makeText(QuanZiContentActivity.this,
							"加入失败!", Toast.LENGTH_SHORT)
							.show();
					break;
				}
			}

		}

	}

	class MyHandler extends Handler {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case What.MESSAGE_GET_HTML:
				try {
					// If obj is null or not a QuanZiContentBean, the exception is caught and a
					// "try again later" toast is shown.
					QuanZiContentBean bean = (QuanZiContentBean) msg.obj;
					tvGroupInfo.setText(bean.getGroupInfo());
				} catch (Exception e) {
					e.printStackTrace();
					Toast
							.makeText(QuanZiContentActivity.this,
									"获取内容失败,请稍后再试",
									Toast.LENGTH_LONG).show();
				}
				break;
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(QuanZiContentActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();
				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(QuanZiContentActivity.this, "连接超时,请稍后再试!",
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Any dialog still showing is dismissed before pd is replaced, so repeated taps leave only one
	 * dialog on screen; because it cannot be cancelled, only the reply, the timeout or finishing
	 * the activity removes it.
	 */
	private void showDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = CommonDialog.ProgressDialog(this);
		pd.setCancelable(false);
		pd.show();
	}

	// Closes the progress dialog and reports a timeout if no response arrived within 20 seconds
	class TimeoutThread extends Thread {
		private Context mContext;

		public TimeoutThread(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			try {
				sleep(20 * 1000);
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					handler.sendEmptyMessage(What.MESSAGE_HTTP_TIMEOUT);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receive != null) {
			unregisterReceiver(receive);
		}
	}
}
