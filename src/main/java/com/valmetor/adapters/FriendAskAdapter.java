/*
 * Extends the map-binding SimpleAdapter for friend requests. After the base class fills the row,
 * each row looks up its request's current state in FriendAskDataBase and shows either the accept
 * button or the added label. Accepting only sends a request over NetworkThread; the row changes
 * once the stored state becomes 1 and the list is drawn again.
 */
package com.valmetor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import client.NetworkThread;

import com.valmetor.db.FriendAskDataBase;
import com.valmetor.guild.bean.FriendAskMsgBean;
import com.valmetor.qmcs.R;

import java.util.HashMap;
import java.util.List;

import protocol.Common;
import protocol.Im;
import protocol.Message;

/**
 * 新的朋友列表：未处理的请求显示"同意"按钮，已同意的显示"已添加"。
 * 同意后服务器的回应由ImService写进数据库，所以每行的状态从数据库读
 */
public class FriendAskAdapter extends SimpleAdapter {
	private Context mContext;
	private List<HashMap<String, Object>> listMap;
	private FriendAskDataBase faDb;

	public FriendAskAdapter(Context context, List<HashMap<String, Object>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
		listMap = data;
		faDb = new FriendAskDataBase(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Each row map must hold the FriendAskMsgBean under "bean", and the bean's state is
		// overwritten from the database on every draw.
		final FriendAskMsgBean bean = (FriendAskMsgBean) listMap.get(position).get("bean");
		bean.setState(faDb.GetStateById(bean.getFriendId()));
		View btnAgree = view.findViewById(R.id.btnAgree);
		View tvAlreadyAdd = view.findViewById(R.id.tvAlreadyAdd);
		// State 1 means accepted; any other value keeps the button visible.
		if (bean.getState() == 1) {
			btnAgree.setVisibility(View.GONE);
			tvAlreadyAdd.setVisibility(View.VISIBLE);
		} else {
			btnAgree.setVisibility(View.VISIBLE);
			tvAlreadyAdd.setVisibility(View.GONE);
		}
		btnAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When connected, wraps a FriendAllowRequest carrying the requester's id in an
				// unencrypted CMD_FRIEND_ALLOW_REQ message and leaves the row unchanged until the
				// state changes in the database; otherwise only a toast is shown.
				if (NetworkThread.getInstance().isConnected()) {
					Im.FriendAllowRequest.Builder friendAllowRequestBuilder = Im.FriendAllowRequest.newBuilder();
					friendAllowRequestBuilder.setUserId(bean.getFriendId());
					Im.FriendAllowRequest friendAllowRequest = friendAllowRequestBuilder.build();
					Message message = new Message(Common.MessageCommand.CMD_FRIEND_ALLOW_REQ, Common.MessageEncrypt.ENCRYPT_NONE, friendAllowRequest.toByteArray());
					NetworkThread.getInstance().sendMessage(message);
				} else {
					Toast.makeText(mContext, "未连接到服务器,检查网络后重试!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return view;
	}
}
