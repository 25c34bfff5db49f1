/*
 * The "mine" screen. On create it shows the saved user name and requests the user's profile in the
 * background. When the profile arrives, it replaces the name and, if no avatar is held yet, starts
 * a download of the avatar image. The guild row chains two requests, the user's guild list and
 * then the first guild's details, before opening the guild edit screen. All replies come through
 * MyHandler, keyed by the message's what code. The bitmap field is shared by the edit-page result
 * and the avatar download, and the edit-page image wins.
 */
package com.valmetor.guild.wd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.application.UpdateService;
import com.valmetor.guild.bean.GuildInfoBean;
import com.valmetor.guild.bean.GuildMsgBean;
import com.valmetor.guild.bean.UserInfoBean;
import com.valmetor.guild.gh.GonghuiInfoEditActivity;
import com.valmetor.guild.wb.PhotoAlbumActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.GetGuildInfoThread;
import com.valmetor.util.GetUserInfoThread;
import com.valmetor.util.GetUserUnionThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.What;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的
 */
public class WoDeActivity extends Activity implements IActivity,
		View.OnClickListener {

	private Button btnBack;
	private ImageView ivIcon;
	private TextView tvNickname;
	private LoginInfoUtil loginInfoUtil;
	private MyHandler mHandler;
	/**
	 * Stays null until the first profile reply arrives; the edit row checks it before opening the
	 * edit page.
	 */
	private UserInfoBean userInfoBean;
	/**
	 * Avatar currently shown. Once it is set by the edit page or a download, later downloads never
	 * replace it. Back returns it to the caller.
	 */
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode);
		// Views are found first so they exist when replies arrive. initialise must come before
		// setViewsValue because it creates loginInfoUtil.
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		loginInfoUtil = new LoginInfoUtil(this);
		mHandler = new MyHandler();
		getUserInfo();
	}

	/** 获取自己的资料,编辑资料页需要 */
	void getUserInfo() {
		JSONObject object = new JSONObject();
		try {
			// If the stored id is not numeric, parseInt throws into the catch before the token is
			// put, so both keys are missing from the request.
			object.put("id", Integer.parseInt(loginInfoUtil.getId()));
			object.put("token", loginInfoUtil.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = mHandler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		msg.obj = "https://guild.example/user/user/userShowInfo";
		msg.what = What.MESSAGE_GET_USERINFO;
		// The reply is expected as MESSAGE_GET_USERINFO with a UserInfoBean in obj.
		new GetUserInfoThread(msg, map, this).start();
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		ivIcon = (ImageView) findViewById(R.id.iv_user_icon);
		tvNickname = (TextView) findViewById(R.id.tv_nickname);
	}

	@Override
	public void setViewsValue() {
		tvNickname.setText(loginInfoUtil.getUserName());
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		findViewById(R.id.rl_editpage).setOnClickListener(this);
		findViewById(R.id.rl_mytiezi).setOnClickListener(this);
		findViewById(R.id.rl_myzan).setOnClickListener(this);
		findViewById(R.id.rl_mycomment).setOnClickListener(this);
		findViewById(R.id.rl_myshou).setOnClickListener(this);
		findViewById(R.id.rl_mytask).setOnClickListener(this);
		findViewById(R.id.rl_myalbum).setOnClickListener(this);
		findViewById(R.id.rl_myguild).setOnClickListener(this);
		findViewById(R.id.rl_update).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.back:
			// The bitmap may still be null here. Result code 1 lets the caller pick up a changed
			// avatar.
			intent.putExtra("bitmap", bitmap);
			setResult(1, intent);
			finish();
			break;
		case R.id.rl_editpage:
			// While the profile has not arrived, the tap asks for it again instead of opening the
			// edit page.
			if (userInfoBean == null) {
				Toast.makeText(this, "正在获取资料,请稍后!", Toast.LENGTH_SHORT).show();
				getUserInfo();
				break;
			}
			intent.putExtra("bean", userInfoBean);
			intent.setClass(this, EditPageActivity.class);
			startActivityForResult(intent, What.REQUEST_EDITPAGE_CODE);
			break;
		case R.id.rl_mytiezi:
			intent.setClass(this, MyTieziActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_myzan:
			// These three rows open the same screen and differ only in the type extra: 1, 2 or 3.
			intent.putExtra("type", 1);
			intent.setClass(this, MyReplyActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_mycomment:
			intent.putExtra("type", 2);
			intent.setClass(this, MyReplyActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_myshou:
			intent.putExtra("type", 3);
			intent.setClass(this, MyReplyActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_mytask:
			intent.setClass(this, MyTaskActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_myalbum:
			intent.putExtra("id", Integer.parseInt(loginInfoUtil.getId()));
			intent.setClass(this, PhotoAlbumActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_myguild:
			getUserUnion();
			break;
		case R.id.rl_update:
			intent.putExtra("IsCheck", true);
			intent.setClass(this, UpdateService.class);
			startService(intent);
			break;
		default:
			break;
		}
	}

	/** 我的公会 */
	void getUserUnion() {
		// First step of the guild row. It asks for page 1 of the user's guilds, and the handler's
		// MESSAGE_REFRESH_HTML branch passes the first guild's id to getGuildInfo.
		JSONObject object = new JSONObject();
		try {
			object.put("userid", loginInfoUtil.getId());
			object.put("page", "1");
			object.put("token", loginInfoUtil.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = mHandler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		msg.obj = "https://api.example/union/userPriInfo/userUnion/";
		msg.what = What.MESSAGE_REFRESH_HTML;
		new GetUserUnionThread(msg, map, this).start();
	}

	/**
	 * Second step. The reply, MESSAGE_GET_GULDINFO with a GuildInfoBean, opens
	 * GonghuiInfoEditActivity with that bean.
	 */
	void getGuildInfo(String guildId) {
		JSONObject object = new JSONObject();
		try {
			object.put("unionid", guildId);
			object.put("token", loginInfoUtil.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = mHandler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		msg.obj = "https://guild.example/union/union/unionInfo";
		msg.what = What.MESSAGE_GET_GULDINFO;
		new GetGuildInfoThread(msg, map, this).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only edit-page results with code 1 and data are used. userInfoBean is non-null here
		// because the edit page only opens once it is set.
		if (requestCode == What.REQUEST_EDITPAGE_CODE && resultCode == 1
				&& data != null) {
			String nickname = data.getStringExtra("nickname");
			tvNickname.setText(nickname);
			userInfoBean.setNickName(nickname);
			Bitmap bit = data.getParcelableExtra("bitmap");
			// A returned avatar replaces the shown one and sets bitmap, so the avatar download in
			// the next profile reply is skipped.
			if (bit != null) {
				bitmap = bit;
				ivIcon.setImageBitmap(bit);
			}
			// Fetches the profile again so the held bean matches what the edit page saved.
			getUserInfo();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key goes through the same path as the back button, so the bitmap result is
			// set before finishing. Returning true stops the default handling.
			onClick(btnBack);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class MyHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_GET_USERINFO:
				try {
					// A null or wrong-typed obj throws here and lands in the catch, which shows
					// the failure toast.
					userInfoBean = (UserInfoBean) msg.obj;
					tvNickname.setText(userInfoBean.getNickName());
					// The avatar is downloaded only when none is held yet and the figure is not
					// empty.
					if (bitmap == null && userInfoBean.getFigure() != null
							&& !userInfoBean.getFigure().equals("")) {
						Message m = mHandler.obtainMessage();
						m.obj = userInfoBean.getFigure();
						m.what = What.MESSAGE_GET_USER_FIGURE;
						// This two-argument thread takes the figure from m.obj, and its reply is
						// handled as MESSAGE_GET_USER_FIGURE.
						new GetUserInfoThread(m, WoDeActivity.this).start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(WoDeActivity.this, "获取用户信息失败，请稍后重试!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case What.MESSAGE_GET_USER_FIGURE:
				// 编辑资料换过的头像优先
				if (bitmap == null && msg.obj instanceof Bitmap) {
					// A null or non-Bitmap reply fails the check above and keeps the current
					// image.
					bitmap = (Bitmap) msg.obj;
					ivIcon.setImageBitmap(bitmap);
				}
				break;
			case What.MESSAGE_REFRESH_HTML:
				try {
					List<GuildMsgBean> list = (List<GuildMsgBean>) msg.obj;
					// An empty or missing list throws, and the catch shows the same "not joined"
					// toast as MESSAGE_NOJOIN_GUILD.
					getGuildInfo(list.get(0).getGuildId());
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(WoDeActivity.this, "你还没有加入公会!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case What.MESSAGE_NOJOIN_GUILD:
				Toast.makeText(WoDeActivity.this, "你还没有加入公会!",
						Toast.LENGTH_SHORT).show();
				break;
			case What.MESSAGE_GET_GULDINFO:
				try {
					GuildInfoBean bean = (GuildInfoBean) msg.obj;
					Intent intent = new Intent();
					intent.putExtra("bean", bean);
					intent.setClass(WoDeActivity.this,
							GonghuiInfoEditActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(WoDeActivity.this, "获取公会信息失败,请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(WoDeActivity.this, "连接超时,请稍后再试!",
						Toast.LENGTH_SHORT).show();
				break;
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(WoDeActivity.this, "未连接到网络!",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
}
