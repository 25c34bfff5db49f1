/*
 * Edits a group's introduction text. The group id and current text come from the launching Intent
 * and are placed in an editable field. On completion the text is validated, Base64-encoded and
 * posted as JSON by a PostDataThread, while a non-cancelable progress dialog is shown. MyHandler
 * handles the replies: it dismisses that dialog (the shared pd field) and, when the response is
 * "success", returns the plain new text to the caller through setResult before finishing.
 */
package com.valmetor.guild.gh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class ChangeGuildInfoActivity extends Activity implements IActivity,
		View.OnClickListener {

	private Button btnBack;
	private EditText etGroupInfo;
	private String info;
	private Button btnComplete;

	/**
	 * Progress dialog shared between showDialog, which creates it, and MyHandler, which dismisses
	 * it when any reply arrives.
	 */
	private Dialog pd;
	private MyHandler mHandler;
	private LoginInfoUtil loginInfoUtil;
	/**
	 * Read from the "GroupId" extra, defaulting to 0 when it is absent.
	 */
	private int groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_zhandui_info);
		findViewsById();
		// initialise must run before setViewsValue, because setViewsValue writes the info string
		// that initialise reads from the Intent.
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	/**
	 * 初始化数据。
	 */
	@Override
	public void initialise() {
		mHandler = new MyHandler();
		Intent intent = getIntent();
		groupId = intent.getIntExtra("GroupId", 0);
		info = intent.getStringExtra("INFO");
		loginInfoUtil = new LoginInfoUtil(this);
	}

	/**
	 * 获取组件id。
	 */
	@Override
	public void findViewsById() {
		btnBack = (Button) this.findViewById(R.id.back);// 通过findViewById()方法实例R.java中的控件
		etGroupInfo = (EditText) this.findViewById(R.id.etValue_groupInfo);// 通过findViewById()方法实例R.java中的控件
		btnComplete = (Button) this.findViewById(R.id.btnComplete);
	}

	/**
	 * 为组件赋值。
	 */
	@Override
	public void setViewsValue() {
		etGroupInfo.setText(info);
	}

	/**
	 * 设置组件的监听器。
	 */
	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		btnComplete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnComplete:
			JSONObject json = new JSONObject();
			// Input is rejected if it is null, empty or whitespace-only, or if
			// CheckNameUtil.checkLength fails for the bounds 8 and 100. In each of these cases a
			// toast is shown and no request is sent.
			if (etGroupInfo.getText() == null
					|| etGroupInfo.getText().length() == 0
					|| etGroupInfo.getText().toString().trim().equals("")
					|| !CheckNameUtil.checkLength(
							etGroupInfo.getText().toString(), 8, 100)) {
				Toast.makeText(ChangeGuildInfoActivity.this, "请按要求输入战队介绍!",
						Toast.LENGTH_LONG).show();
				return;
			}

			// The bytes use the platform default charset. Base64.DEFAULT pads the output and
			// inserts line breaks.
			String EncodedContent = Base64.encodeToString(etGroupInfo.getText()
					.toString().getBytes(), android.util.Base64.DEFAULT);
			// If any put fails, the exception is only printed and the request is still sent with
			// the fields added so far.
			try {
				json.put("groupid", groupId + "");
				json.put("fieldname", "groupintro");
				json.put("value", EncodedContent);
				json.put("token", loginInfoUtil.getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The message is taken from mHandler, so its target is this activity's handler. The
			// URL travels in obj, and what is set to MESSAGE_POST_HTML, the case handleMessage
			// reads as the server reply.
			Message msg = mHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			// The whole JSON object is serialized into one form field named "info".
			map.put("info", json + "");
			String url = "https://api.example/user/user/groupinfo/";
			msg.obj = url;
			msg.arg1 = 1;
			msg.what = What.MESSAGE_POST_HTML;
			new PostDataThread(msg, map, this).start();
			// The dialog is non-cancelable, so the user cannot submit again until a handler branch
			// dismisses it.
			showDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Created in initialise on the main thread, so handleMessage runs on the UI thread and may
	 * touch views and the dialog.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_CONNECT_FAILED:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ChangeGuildInfoActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();
				break;

			case What.MESSAGE_HTTP_TIMEOUT:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ChangeGuildInfoActivity.this, "连接超时,请稍后再试!",
						Toast.LENGTH_LONG).show();
				break;
			case What.MESSAGE_POST_HTML:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				String result = (String) msg.obj;
				// Only the exact string "success" counts as success. Any other response shows the
				// failure toast and leaves the screen open for another try.
				if (result.equals("success")) {
					Toast.makeText(ChangeGuildInfoActivity.this, "成功修改战队介绍!",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					// The caller receives the unencoded text typed by the user, not the Base64
					// form sent to the server.
					intent.putExtra("intro", etGroupInfo.getText().toString());// 把数据放入intent中
					setResult(What.RESULT_SUCCESS_CODE, intent);// 返回intent
					finish();
				} else {
					Toast.makeText(ChangeGuildInfoActivity.this, "修改失败,请稍后重试!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * Any dialog already showing is dismissed first, so at most one progress dialog is visible at
	 * a time.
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
