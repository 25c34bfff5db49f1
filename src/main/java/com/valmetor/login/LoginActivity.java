/*
 * Login screen. It checks that both fields are non-empty, posts the username and password as a
 * JSON string under "info" on a PostDataThread, and handles the reply in MyHandler. A reply whose
 * sign is "success" has its id, token, time, ip, host, figure and username saved through
 * LoginInfoUtil, and the id is copied into UserIdUtil.Id. It then opens the index screen, finishes
 * this one and starts the IM service. Any other sign shows the server's msg text, and unparsable
 * JSON shows a generic failure toast.
 */
package com.valmetor.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.application.ImService;
import com.valmetor.guild.IndexActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.UserIdUtil;
import com.valmetor.util.What;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆
 */
public class LoginActivity extends Activity implements IActivity,
		OnClickListener {

	private EditText etUserName;
	private EditText etPassword;
	private Button btnLogin;
	/**
	 * 会话失效等提示
	 */
	private TextView tvMsg;

	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the views exist, so the handler is ready before any click can post.
		handler = new MyHandler();
		setContentView(R.layout.activity_login);
		initialise();
		// findViewsById must come before setViewsValue, which writes to tvMsg.
		findViewsById();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {

	}

	@Override
	public void findViewsById() {
		etUserName = (EditText) findViewById(R.id.et_username);
		etPassword = (EditText) findViewById(R.id.et_password);
		btnLogin = (Button) findViewById(R.id.btn_login);
		tvMsg = (TextView) findViewById(R.id.tv_msg);
	}

	@Override
	public void setViewsValue() {
		String msg = getIntent().getStringExtra("msg");
		if (msg != null) {
			tvMsg.setText(msg);
		}
	}

	@Override
	public void setViewsOnListener() {
		btnLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String userName = etUserName.getText().toString();
		String password = etPassword.getText().toString();
		// Only empty strings are rejected; input made of spaces still goes to the server.
		if (userName.equals("") || password.equals("")) {
			Toast.makeText(this, "用户名或密码不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject info = new JSONObject();
		try {
			info.put("username", userName);
			info.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		msg.obj = "https://api.example/user/user/login";
		msg.what = What.MESSAGE_POST_LOGIN_HTML;
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("info", info + "");
		new PostDataThread(msg, data, this).start();
	}

	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(LoginActivity.this, "连接服务器失败,请稍后再试!",
						Toast.LENGTH_SHORT).show();
				break;
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(LoginActivity.this, "未连接到网络!",
						Toast.LENGTH_SHORT).show();
				break;
			// 登陆
			case What.MESSAGE_POST_LOGIN_HTML: {
				try {
					JSONObject s = new JSONObject((String) msg.obj);
					// A missing sign throws JSONException and shows the generic toast. A
					// non-success sign breaks out of the switch, so no screen change happens.
					if (!s.getString("sign").equals("success")) {
						Toast.makeText(LoginActivity.this, s.optString("msg"),
								Toast.LENGTH_SHORT).show();
						break;
					}
					String id = s.getString("id");
					// 保存登陆信息
					LoginInfoUtil loginInfo = new LoginInfoUtil(LoginActivity.this);
					// All arguments are read before PutLogInfo runs. A missing id, token, time, ip
					// or host therefore saves nothing and falls to the catch. figure and username
					// use optString, so their absence does not stop the login.
					loginInfo.PutLogInfo(id, s.getString("token"),
							Long.parseLong(s.getString("time")), s.getString("ip"),
							s.getInt("host"), s.optString("figure"));
					loginInfo.setUserName(s.optString("username"));
					// The id is also kept in a static field for code that reads UserIdUtil.Id.
					UserIdUtil.Id = id;
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, "登陆失败,请稍后再试!",
							Toast.LENGTH_SHORT).show();
					// Leaves the switch, so the navigation below runs only after the login info
					// has been saved.
					break;
				}

				Intent intent = new Intent();
				// 跳转主页对话列表界面
				intent.setClass(LoginActivity.this, IndexActivity.class);
				intent.putExtras(new Bundle());
				startActivity(intent);
				// Finishing removes the login screen, so going back from the index screen does not
				// return to it.
				LoginActivity.this.finish();

				// 启动IM服务
				Intent intent2 = new Intent();
				intent2.setClass(LoginActivity.this, ImService.class);
				// The IM service starts only after the new login info has been stored.
				startService(intent2);
			}
				break;
			}
		}
	}
}
