/*
 * Shows one user's posting, passed in as a ZuduiBean extra, and offers chat if that user is
 * already in the local friend database, or otherwise a friend request and a copyable QQ number.
 * initialise fills the name, date and text from the bean, loads the avatar on GetZuduiListThread
 * when a figure is set, and registers a receiver for "friend.requestion.rsp". A friend request is
 * a CMD_FRIEND_REQ protobuf message, sent only while NetworkThread reports a connection and
 * covered by a progress dialog and a 20-second TimeoutThread. The broadcast reply closes the
 * dialog and reports the error code. onCreate's order matters: views are found before initialise
 * writes to them, and setViewsValue needs the userId and ufDb that initialise sets.
 */
package com.valmetor.guild.zd;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import client.NetworkThread;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.application.MyApplication;
import com.valmetor.db.UserFriendDataBase;
import com.valmetor.guild.bean.ZuduiBean;
import com.valmetor.guild.xx.ChatActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.GetZuduiListThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.What;

import java.text.ParseException;

import protocol.Common;
import protocol.Im;

public class TeamContentActivity extends Activity implements IActivity,
		View.OnClickListener {
	private Button btnBack, btnAddFriend, btnSendMsg, btnAddQq;
	private ImageView ivFigure;
	private TextView tvUserName, tvDate, tvInfo;
	private RelativeLayout rlTip;
	private EditText etTip;
	private MyBroadcastReceive receive;
	private LoginInfoUtil loginInfoUtil;
	private String loginId;
	/**
	 * Local friend store; setViewsValue asks it whether userId is already a friend.
	 */
	private UserFriendDataBase ufDb;
	private String userId;
	/**
	 * Taken from the "bean" extra, which is required because initialise reads from it directly.
	 */
	private ZuduiBean zuduiBean;
	private MyHandler handler;
	private Dialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teamcontent);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		loginInfoUtil = new LoginInfoUtil(this);
		loginId = loginInfoUtil.getId();
		ufDb = new UserFriendDataBase(this);
		handler = new MyHandler();
		zuduiBean = (ZuduiBean) getIntent().getSerializableExtra("bean");
		userId = zuduiBean.getUserId();
		tvUserName.setText(zuduiBean.getUserName());
		// Sex "1" colours the name blue and "2" pink; any other value keeps the layout's colour,
		// and getSex must not return null because equals is called on it.
		if (zuduiBean.getSex().equals("1")) {
			tvUserName.setTextColor(Color.parseColor("#36baf5"));
		} else if (zuduiBean.getSex().equals("2")) {
			tvUserName.setTextColor(Color.parseColor("#ff478f"));
		}
		try {
			// The date is stored as a numeric string and parsed to a long for DateUtil.ZuduiDate;
			// a non-numeric value or a ParseException leaves tvDate unchanged.
			tvDate.setText(DateUtil.ZuduiDate(Long.parseLong(zuduiBean
					.getDate())));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Level and message are joined with a comma, so level "30" and message "hi" show as
		// "30,hi".
		tvInfo.setText(zuduiBean.getLevel() + "," + zuduiBean.getMessage());
		// The default icon stays in place until the download finishes; MyHandler reads obj under
		// MESSAGE_SAVE_LIST_IMAGE as a Bitmap.
		ivFigure.setImageResource(R.drawable.default_icon);
		if (zuduiBean.getFigure() != null && !zuduiBean.getFigure().equals("")) {
			Message msg = handler.obtainMessage();
			msg.obj = zuduiBean;
			msg.what = What.MESSAGE_SAVE_LIST_IMAGE;
			new GetZuduiListThread(msg, null, this).start();
		}
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction("friend.requestion.rsp");
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);

	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		ivFigure = (ImageView) findViewById(R.id.iv_icon);
		tvUserName = (TextView) findViewById(R.id.tv_Name);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		rlTip = (RelativeLayout) findViewById(R.id.rl_tip);
		etTip = (EditText) findViewById(R.id.etValue_tip);
		btnAddFriend = (Button) findViewById(R.id.btnAddFriend);
		btnSendMsg = (Button) findViewById(R.id.btnSendMsg);
		btnAddQq = (Button) findViewById(R.id.btnAddQQ);

	}

	@Override
	public void setViewsValue() {
		// userId must be a decimal integer here; a friend sees only the send-message button, while
		// a non-friend sees the add button, the note field and, subject to the check below, the QQ
		// button.
		if (ufDb.isFriend(Integer.parseInt(userId))) {
			btnSendMsg.setVisibility(View.VISIBLE);
			btnAddFriend.setVisibility(View.GONE);
			rlTip.setVisibility(View.GONE);
		} else {
			btnSendMsg.setVisibility(View.GONE);
			btnAddFriend.setVisibility(View.VISIBLE);
			rlTip.setVisibility(View.VISIBLE);
			btnAddQq.setVisibility(View.VISIBLE);
		}
		// The QQ button is shown only for a non-friend with a non-empty QQ value, labelled with
		// the prefix followed by the number.
		if (zuduiBean.getQQ() == null || zuduiBean.getQQ().equals("")
				|| ufDb.isFriend(Integer.parseInt(userId))) {
			btnAddQq.setVisibility(View.GONE);
		} else {
			btnAddQq.setText("加TA的QQ:" + zuduiBean.getQQ());
			btnAddQq.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		btnAddFriend.setOnClickListener(this);
		btnSendMsg.setOnClickListener(this);
		btnAddQq.setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.btnAddFriend:
			// With a null userId, a generic failure toast is shown; when disconnected, no dialog
			// is opened and no message is queued.
			if (userId != null) {
				int friendId = Integer.parseInt(userId);
				if (NetworkThread.getInstance().isConnected()) {
					showDialog();
					Im.FriendRequest.Builder friendRequestBuilder = Im.FriendRequest
							.newBuilder();
					friendRequestBuilder.setUserId(friendId);
					// Whatever is typed in the note field is sent as the request message, and it
					// may be empty.
					friendRequestBuilder.setMsg(etTip.getText().toString());
					Im.FriendRequest friendRequest = friendRequestBuilder
							.build();
					protocol.Message message = new protocol.Message(
							Common.MessageCommand.CMD_FRIEND_REQ,
							Common.MessageEncrypt.ENCRYPT_NONE,
							friendRequest.toByteArray());
					NetworkThread.getInstance().sendMessage(message);
					TimeoutThread timeOutThread = new TimeoutThread(this);
					timeOutThread.start();
				} else {
					Toast.makeText(
							this,
							"未连接到服务器,检查网络后重试!",
							Toast.LENGTH_SHORT).show();
				}
			} else {

				Toast.makeText(this,
						"操作失败,请稍后重试!",
						Toast.LENGTH_SHORT).show();

			}
			break;
		case R.id.btnSendMsg:
			Intent intent = new Intent();
			// If the bean is null, ChatActivity still starts, but without the FriendName and
			// FriendId extras.
			if (zuduiBean != null) {
				intent.putExtra("FriendName", zuduiBean.getUserName());
				intent.putExtra("FriendId", Integer.parseInt(zuduiBean
						.getUserId()));
			}
			intent.setClass(this, ChatActivity.class);
			startActivity(intent);
			break;
		case R.id.btnAddQQ:
			// This is the plain-text setText of android.content.ClipboardManager, which is
			// deprecated, hence the annotation on onClick.
			ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(zuduiBean.getQQ());
			Toast.makeText(this, "成功复制QQ号码!", Toast.LENGTH_LONG)
					.show();
			break;

		default:
			break;
		}

	}

	private void showDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = CommonDialog.ProgressDialog(this);
		pd.setCancelable(false);
		pd.show();
	}

	private class MyBroadcastReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("friend.requestion.rsp")) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				int code = intent.getExtras().getInt("errorCode");
				// Only success closes the activity; any code not listed just closes the dialog
				// with no toast.
				switch (code) {
				case Common.ErrorCode.E_SUCCESS_VALUE:
					Toast.makeText(TeamContentActivity.this,
							"成功发送好友请求!",
							Toast.LENGTH_SHORT).show();
					TeamContentActivity.this.finish();
					break;
				case Common.ErrorCode.E_OTHER_ERR_VALUE:
					Toast.makeText(TeamContentActivity.this,
							"发送好友请求失败，未知错误!",
							Toast.LENGTH_SHORT).show();
					break;
				case Common.ErrorCode.E_UN_AUTH_VALUE:
					Toast.makeText(TeamContentActivity.this,
							"会话未授权!",
							Toast.LENGTH_SHORT).show();
					break;
				case Common.ErrorCode.E_ALREADY_FRIEND_VALUE:
					Toast.makeText(TeamContentActivity.this,
							"对方已经是好友!",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}

		}
	}

	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_SAVE_LIST_IMAGE:
				try {
					// A failed cast is printed and the default icon stays.
					Bitmap bit = (Bitmap) msg.obj;
					ivFigure.setImageBitmap(bit);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	}

	// Closes the progress dialog if no response arrived within 20 seconds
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
		// Unregistering here pairs with the registration in initialise.
		if (receive != null) {
			unregisterReceiver(receive);
		}
	}
}
