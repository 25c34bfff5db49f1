/*
 * Admin screen for a group: shows the current name from "GroupName", lets the user submit a new
 * one, and opens MuteListActivity with the group id. Completing checks the name, posts groupid,
 * name and token through PostDataThread behind a non-cancelable progress dialog. MyHandler closes
 * the dialog and, on "success", returns RESULT_SUCCESS_CODE with the new name under "GroupName".
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.qmcs.R;
import com.valmetor.util.CheckNameUtil;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.What;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 群管理（管理员）：修改群名，进入禁言列表。改名成功后返回1和新的"GroupName"
 */
public class EditGroupInfoActivity extends Activity implements IActivity,
		View.OnClickListener {

	private Button btnBack, btnComplete;
	private EditText etGroupName;
	private RelativeLayout rlMute;

	/**
	 * 0 when the "GroupId" extra is absent; sent to the server as a string and passed on to the
	 * mute list.
	 */
	private int groupId;
	private String groupName;
	private Dialog pd;
	private MyHandler mHandler;
	private LoginInfoUtil loginInfoUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_group_info);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		mHandler = new MyHandler();
		loginInfoUtil = new LoginInfoUtil(this);
		groupId = getIntent().getIntExtra("GroupId", 0);
		groupName = getIntent().getStringExtra("GroupName");
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		btnComplete = (Button) findViewById(R.id.btnComplete);
		etGroupName = (EditText) findViewById(R.id.etValue_groupName);
		rlMute = (RelativeLayout) findViewById(R.id.rl_mute);
	}

	@Override
	public void setViewsValue() {
		etGroupName.setText(groupName);
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		btnComplete.setOnClickListener(this);
		rlMute.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rl_mute:
			Intent intent = new Intent();
			intent.putExtra("GroupId", groupId);
			intent.setClass(this, MuteListActivity.class);
			startActivity(intent);
			break;
		case R.id.btnComplete:
			// Blank input is rejected first; then CheckNameUtil.checkLength with bounds 2 and 10
			// runs on the untrimmed text, so surrounding spaces go through it as well.
			if (etGroupName.getText().toString().trim().equals("")
					|| !CheckNameUtil.checkLength(etGroupName.getText().toString(), 2, 10)) {
				Toast.makeText(this, "请按要求输入有效的战队名!", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject json = new JSONObject();
			try {
				json.put("groupid", groupId + "");
				// The untrimmed text is sent as the new name.
				json.put("name", etGroupName.getText().toString());
				json.put("token", loginInfoUtil.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = mHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("info", json + "");
			msg.obj = "https://api.example/union/group/editGroup/";
			msg.what = What.MESSAGE_POST_HTML;
			new PostDataThread(msg, map, this).start();
			// The dialog opens after the thread starts; the handler closes it before looking at
			// the reply.
			showDialog();
			break;
		default:
			break;
		}
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Closed for every message type so the non-cancelable dialog can never stay on screen.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			switch (msg.what) {
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(EditGroupInfoActivity.this, "未连接到网络!", Toast.LENGTH_LONG).show();
				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(EditGroupInfoActivity.this, "连接超时,请稍后再试!", Toast.LENGTH_LONG).show();
				break;
			case What.MESSAGE_POST_HTML:
				if ("success".equals(msg.obj)) {
					Toast.makeText(EditGroupInfoActivity.this, "成功修改群名!", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// Reads the field again at reply time; the modal dialog blocks input in
					// between, so it matches what was sent.
					intent.putExtra("GroupName", etGroupName.getText().toString());
					setResult(What.RESULT_SUCCESS_CODE, intent);
					finish();
				} else {
					Toast.makeText(EditGroupInfoActivity.this, "修改失败,请稍后重试!", Toast.LENGTH_SHORT).show();
				}
				break;
			}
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
}
