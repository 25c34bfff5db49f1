/*
 * Shows a cover screen and, after a 1.5 second pause, decides between automatic login and the
 * login screen. A background thread reads the stored login info. When the saved expiry is still in
 * the future, it posts the token through PostDataThread using a Message obtained from MyHandler,
 * and MyHandler handles the outcome on the main thread. The handler either saves the returned
 * session details, opens IndexActivity and starts ImService, or sends the user to LoginActivity.
 * Each branch that leaves the cover screen also finishes it.
 */
package com.valmetor.guild;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.valmetor.application.ImService;
import com.valmetor.login.LoginActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.Params;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.UserIdUtil;
import com.valmetor.util.What;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CoverActivity extends Activity implements IActivity {

	private ImageView iv;

	/**
	 * Created in onCreate before MyThread starts, because the thread obtains its login Message
	 * from this handler.
	 */
	private MyHandler handler;
	private String networkState;
	/**
	 * 用户id
	 */
	private String Id = null;
	/**
	 * 登陆Token
	 */
	private String tokens = null;
	/**
	 * 到期时间
	 */
	private Long expires = (long) 0;
	/**
	 * 聊天服务器地址
	 */
	private String ImHost = null;
	/**
	 * 聊天服务器端口
	 */
	private int ImPort = 0;
	/**
	 * 用户图像地址
	 */
	private String figure = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getApplicationContext();

		handler = new MyHandler();

		setContentView(R.layout.activity_cover);

		initialise();

		findViewsById();

		setViewsValue();

		setViewsOnListener();

		// The pause and the login check run on this thread so the 1.5 s sleep does not block the
		// UI.
		MyThread myThread = new MyThread();
		myThread.start();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	public void initialise() {

		// Stores the display width through Params so other screens can read it later.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		Params pa = new Params(this);
		pa.putWindowWidth(width);

	}

	@Override
	public void findViewsById() {

		iv = (ImageView) findViewById(R.id.cover_image);

	}

	@Override
	public void setViewsValue() {

	}

	@Override
	public void setViewsOnListener() {

	}

	class MyThread extends Thread {
		@Override
		public void run() {
			try {

				// Keeps the cover visible for at least 1500 ms before routing anywhere.
				sleep(1500);
				LoginInfoUtil loginInfo = new LoginInfoUtil(CoverActivity.this);
				// 取出登录信息
				expires = loginInfo.getExpires();
				Id = loginInfo.getId();
				// Publishes the id statically; IndexActivity reads UserIdUtil.Id to pass it to
				// every tab.
				UserIdUtil.Id = Id;
				tokens = loginInfo.getToken();

				// expires is compared in seconds, so the millisecond clock is divided by 1000. For
				// example, a stored expiry of 5000 and a clock of 4,999,500 ms give 4999 < 5000,
				// so auto-login is tried.
				if (System.currentTimeMillis() / 1000 < expires) {
					// 请求自动登陆
					JSONObject tokenJson = new JSONObject();
					try {
						tokenJson.put("token", tokens);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message loginMsg = handler.obtainMessage();
					// obj carries the request address and what selects the handler case; MyHandler
					// expects obj to hold the reply text when the message comes back.
					loginMsg.obj = "https://api.example/user/user/aotuLogin";
					loginMsg.what = What.MESSAGE_POST_LOGIN_HTML;
					HashMap<String, String> data = new HashMap<String, String>();
					// The token JSON is sent as its string form under the key "aotuLogin".
					data.put("aotuLogin", tokenJson + "");
					new PostDataThread(loginMsg, data, CoverActivity.this)
							.start();
				} else {
					// 跳转登陆界面
					Intent intent = new Intent();
					intent.setClass(CoverActivity.this, LoginActivity.class);
					startActivity(intent);
					// Finishing keeps the back button from returning to the cover.
					CoverActivity.this.finish();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// 跳转登陆界面
				Intent intent = new Intent();
				intent.setClass(CoverActivity.this, LoginActivity.class);
				startActivity(intent);
				CoverActivity.this.finish();
			}
		}
	}

	// handler继承handler类，接受线程的消息
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// For ids 5 and 7, a state other than -1 means obj holds a Throwable, which is printed
			// before the normal dispatch on what.
			int id = msg.arg1;
			int state = msg.arg2;
			Object result = msg.obj;
			// 异常处理
			if (id == 5) {
				if (state != -1) {
					((Throwable) result).printStackTrace();
				}
			} else if (id == 7) {
				if (state != -1) {
					((Throwable) result).printStackTrace();
				}
			}

			switch (msg.what) {
			// 跳转登陆界面
			case What.MESSAGE_HTTP_TIMEOUT: {
				Intent intent = new Intent();
				intent.setClass(CoverActivity.this, LoginActivity.class);
				startActivity(intent);
				CoverActivity.this.finish();
			}
				break;

			// 自动登陆
			case What.MESSAGE_POST_LOGIN_HTML: {
				String dataSource = (String) msg.obj;
				// Defaults to "error", so a reply without a "sign" field counts as a failed login.
				String sign = "error";
				JSONObject resultJson = null;
				try {
					resultJson = new JSONObject(dataSource);
					if (!resultJson.isNull("sign")) {
						sign = resultJson.getString("sign");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// 跳转登陆界面
					Intent intent = new Intent();
					intent.setClass(CoverActivity.this, LoginActivity.class);
					startActivity(intent);
					CoverActivity.this.finish();
					// Leaves the switch after a parse failure, so the success check never runs on
					// unparsed data.
					break;
				}
				if (sign.equals("success")) {
					Log.d("自动登陆", "自动登陆成功!");
					// This local shadows the field. It stays 0 when "time" is absent, and in that
					// case the login info is not re-saved.
					long expires = 0;

					try {
						JSONObject s = new JSONObject(dataSource);
						if (!s.isNull("time")) {
							expires = Long.parseLong(s.getString("time"));
						}
						if (!s.isNull("ip")) {
							ImHost = s.getString("ip");
						}
						if (!s.isNull("host")) {
							// The port comes from the "host" key, while the address comes from
							// "ip".
							ImPort = s.getInt("host");
						}
						if (!s.isNull("figure")) {
							figure = s.getString("figure");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// 保存登陆信息
					LoginInfoUtil loginInfo = new LoginInfoUtil(
							CoverActivity.this);
					// ImHost, ImPort and figure keep their earlier field values when their keys
					// are missing.
					if (expires != 0) {
						loginInfo.PutLogInfo(expires, ImHost, ImPort, figure);
					}

					Intent intent = new Intent();
					// 跳转主页对话列表界面
					intent.setClass(CoverActivity.this, IndexActivity.class);
					Bundle b = new Bundle();
					intent.putExtras(b);
					startActivity(intent);
					CoverActivity.this.finish();

					// 启动IM服务
					Intent intent2 = new Intent();
					intent2.setClass(CoverActivity.this, ImService.class);
					startService(intent2);

				} else {
					// 登陆失败
					// 跳转登陆界面
					Log.d("自动登陆", "自动登陆失败!");
					Intent intent = new Intent();
					intent.setClass(CoverActivity.this, LoginActivity.class);
					startActivity(intent);
					CoverActivity.this.finish();
				}
			}
				break;

			// 网络未连接
			case What.MESSAGE_CONNECT_FAILED: {

				// 显示网络错误提示
				Toast.makeText(CoverActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();

				// 跳转登陆界面
				Intent intent = new Intent();
				// The toast is shown first and still appears after this activity finishes.
				intent.setClass(CoverActivity.this, LoginActivity.class);
				startActivity(intent);
				CoverActivity.this.finish();
			}
				break;

			}
		}

	}

}
