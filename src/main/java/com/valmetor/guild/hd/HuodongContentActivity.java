/*
 * Shows one event's details fetched from a server and lets the user sign up for it. onCreate binds
 * views, then initialise reads the event id and type from the launching Intent and starts a
 * background fetch. The reply comes back through MyHandler, which fills the screen in setValueMap
 * and may start a second fetch for the event picture. The status stored in setValueMap gates the
 * sign-up button in onClick: type "1" events post a game ID directly, and type "5" events hand off
 * to ChooseGroupsActivity. A progress dialog covers only the sign-up post.
 */
package com.valmetor.guild.hd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.guild.bean.HuodongContentBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.GetHuodongContentThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.What;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 活动详情与报名
 * 
 */
public class HuodongContentActivity extends Activity implements IActivity,
		OnClickListener {
	/**
	 * Progress dialog for the sign-up post; showDialog recreates it, and the handler's post,
	 * timeout and connection-failure branches dismiss it.
	 */
	private Dialog pd;
	private Button btnBack, btnRegister;
	private ImageView figure, ivHuodongState;
	private TextView huodongName, huodongTime, huodongContent, huodongRule,
			RegisterCount,tvNumregisterTip, tvTip;
	private MyHandler handler;
	private EditText etGameId;
	private LoginInfoUtil loginInfoUtil;
	private String HuodongId;
	/**
	 * Status text from the last loaded event; it stays null until setValueMap runs, so taps on the
	 * sign-up button before the content arrives do nothing.
	 */
	private String status;
	/**
	 * Only "1" and "5" change the layout or the sign-up flow; any other value, or a missing extra,
	 * keeps the layout defaults and leaves the sign-up button inert.
	 */
	private String huodongType; // 判断活动类型
	private RelativeLayout rlNumregister, rlGameId;

	/**
	 * Views must be bound before initialise, because initialise changes the game-ID row and the
	 * count label straight away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huodong_content);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	/**
	 * Adapts the form to the event type, then requests the event content; MyHandler expects the
	 * reply under MESSAGE_GET_HTML with a HuodongContentBean as its payload.
	 */
	@Override
	public void initialise() {
		Intent i = getIntent();
		HuodongId = i.getStringExtra("id");
		huodongType = i.getStringExtra("type");
		if (huodongType!=null && huodongType.equals("1")) {
			rlGameId.setVisibility(View.VISIBLE);
			tvNumregisterTip.setText("人已报名");
		}else if (huodongType!=null && huodongType.equals("5")) {
			rlGameId.setVisibility(View.GONE);
			tvNumregisterTip.setText("战队已报名");
		}
		loginInfoUtil = new LoginInfoUtil(this);
		// A Handler built with no arguments binds to the current thread's looper, here the main
		// thread, so its callbacks may touch views.
		handler = new MyHandler();
		// 获取活动内容
		JSONObject obj = new JSONObject();
		try {
			obj.put("huodongid", HuodongId);
			obj.put("token", loginInfoUtil.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		msg.what = What.MESSAGE_GET_HTML;
		msg.obj = "https://guild.example/union/huodong/huodongInfo";
		HashMap<String, String> map = new HashMap<String, String>();
		// The JSON request travels as a string in a single form field named "info"; the sign-up
		// post uses the same shape.
		map.put("info", "" + obj);
		new GetHuodongContentThread(msg, map, this).start();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		figure = (ImageView) findViewById(R.id.iv_icon);
		huodongName = (TextView) findViewById(R.id.tvHuodongName);
		huodongTime = (TextView) findViewById(R.id.tvHuodongTime);
		huodongContent = (TextView) findViewById(R.id.tvHuodongContent);
		huodongRule = (TextView) findViewById(R.id.value_huodong_rule);
		RegisterCount = (TextView) findViewById(R.id.value_Numregister);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		etGameId = (EditText) findViewById(R.id.et_game_id);
		rlNumregister = (RelativeLayout) findViewById(R.id.rl_Numregister);
		rlGameId = (RelativeLayout) findViewById(R.id.rl_gameId);
		ivHuodongState = (ImageView) findViewById(R.id.iv_state);
		tvTip = (TextView) findViewById(R.id.tip);
		tvNumregisterTip = (TextView) findViewById(R.id.value_Numregistertip);
	}

	@Override
	public void setViewsValue() {

	}

	/**
	 * Called from the handler once content arrives. A start or stop time that is not a numeric
	 * long makes parseLong throw; the handler's catch then ends the fill partway and leaves the
	 * later fields unset.
	 */
	@SuppressWarnings("deprecation")
	public void setValueMap(HuodongContentBean h) {
		huodongName.setText(h.getName());
		String startDate = DateUtil.paserTimeToYMD(Long.parseLong(h.getStartTime()), "yyyy.MM.dd");
		String stopDate = DateUtil.paserTimeToYMD(Long.parseLong(h.getStopTime()), "yyyy.MM.dd");
		huodongContent.setText(startDate + "-" + stopDate);
		status = h.getStatus();
		if (h.getStatus().equals("报名中")) {
			ivHuodongState
					.setImageResource(R.drawable.baomingzhong);
		} else if (h.getStatus().equals("已结束")) {
			ivHuodongState
					.setImageResource(R.drawable.yijieshu);
		} else if (h.getStatus().equals("进行中")) {
			ivHuodongState
					.setImageResource(R.drawable.jinxingzhong);
		} else if (h.getStatus().equals("已满")) {
			ivHuodongState
					.setImageResource(R.drawable.yiman);
		}
		// Only the exact text "报名中" enables signing up; every other status, including one with no
		// matching badge image above, greys the button out.
		if (status != null && status.equals("报名中")) {
			btnRegister.setText("我要报名");
			btnRegister.setTextColor(Color.parseColor("#ffffff"));
			btnRegister.setBackgroundColor(Color.parseColor("#0295C9"));
		} else {
			btnRegister.setText("报名结束");
			btnRegister.setTextColor(Color.parseColor("#ffffff"));
			btnRegister.setBackgroundColor(Color.parseColor("#666666"));
		}
		huodongRule.setText(h.getContent());
		RegisterCount.setText(h.getJoinNum());
		// A count of "0" hides the row, which also removes this screen's only way to open
		// JoinListActivity; a count such as "12" keeps the row visible and tappable.
		if (h.getJoinNum().equals("0")) {
			rlNumregister.setVisibility(View.GONE);
		}
		// The picture is fetched on a second thread with the bean as the message payload; the
		// handler expects a Bitmap or null back under MESSAGE_SAVE_LIST_IMAGE.
		if(h.getFigure() != null&&!h.getFigure().equals("")){
			//图片
			Message msg = handler.obtainMessage();
			msg.obj = h;
			msg.what = What.MESSAGE_SAVE_LIST_IMAGE;
			new GetHuodongContentThread(msg, null, this).start();
		}
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		rlNumregister.setOnClickListener(this);
		tvTip.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rl_Numregister:
			Intent i = new Intent();
			i.setClass(this, JoinListActivity.class);
			i.putExtra("id", HuodongId);
			i.putExtra("type", huodongType);
			startActivity(i);
			break;
		case R.id.tip:
			Intent idTipIntent = new Intent();
			idTipIntent.setClass(this, IdTipActivity.class);
			startActivity(idTipIntent);
			break;
		case R.id.btnRegister:
			// Sign-up taps are silently ignored unless the last loaded status is "报名中".
			if (status != null && status.equals("报名中")) {
				if (huodongType != null && huodongType.equals("1")) {
					// Blank or whitespace-only IDs are rejected with a toast before any request is
					// made, but a non-blank ID is sent untrimmed.
					if (etGameId.getText().toString() == null
							|| etGameId.getText().toString().trim().equals("")) {
						Toast.makeText(this, "请输入你的游戏ID", Toast.LENGTH_SHORT).show();
					} else {
						showDialog();
						handler = new MyHandler();
						JSONObject obj = new JSONObject();
						try {
							obj.put("huodongid", HuodongId);
							obj.put("token", loginInfoUtil.getToken());
							obj.put("userid", loginInfoUtil.getId());
							obj.put("csgameid", etGameId.getText().toString());
							// On this path zid is sent empty and type is fixed to "1", matching
							// the event type that shows the game-ID row.
							obj.put("zid", "");
							obj.put("type", "1");
						} catch (Exception e) {
							e.printStackTrace();
						}
						Message msg = handler.obtainMessage();
						msg.what = What.MESSAGE_POST_HTML;
						msg.obj = "https://guild.example/union/huodong/addHuodong";
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("info", "" + obj);
						new PostDataThread(msg, map, this).start();
					}
				} else if (huodongType != null && huodongType.equals("5")) {
					Intent chooseGroupsIntent = new Intent();
					chooseGroupsIntent.putExtra("id", HuodongId);
					chooseGroupsIntent.setClass(this, ChooseGroupsActivity.class);
					startActivity(chooseGroupsIntent);
				}
			}
			break;
		}

	}

	/**
	 * Any dialog still showing is dismissed before a new one is made, so repeated taps never stack
	 * dialogs. It cannot be cancelled, so it stays until a reply, timeout or connection failure
	 * reaches the handler.
	 */
	private void showDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = CommonDialog.ProgressDialog(this);
		pd.setCancelable(false);
		pd.show();
	}

	/**
	 * Runs on the main thread and dispatches on msg.what; each case casts msg.obj to the type its
	 * sender is expected to supply.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case What.MESSAGE_POST_HTML:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				String result = (String) msg.obj;
				// Only "success" closes the screen; an unrecognised reply just dismisses the
				// dialog and shows no message.
				if (result.equals("success")) {
					Toast.makeText(HuodongContentActivity.this, "报名成功!",
							Toast.LENGTH_SHORT).show();
					finish();
				}else if(result.equals("useradd")){
					Toast.makeText(HuodongContentActivity.this, "您已经报名了!",
							Toast.LENGTH_SHORT).show();
				}else if(result.equals("end")){
					Toast.makeText(HuodongContentActivity.this, "报名已满!",
							Toast.LENGTH_SHORT).show();
				}else if(result.equals("error")){
					Toast.makeText(HuodongContentActivity.this, "报名失败，请稍后重试!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Any failure while filling the views, such as a wrong payload type or a bad time
			// value, is only logged.
			case What.MESSAGE_GET_HTML:
				try {
					HuodongContentBean huodongContentBean = (HuodongContentBean) msg.obj;
					setValueMap(huodongContentBean);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// A null bitmap and a payload of the wrong type both fall back to the load_failed
			// image.
			case What.MESSAGE_SAVE_LIST_IMAGE:
				try {
					Bitmap bit = (Bitmap) msg.obj;
					if(bit!=null){
						figure.setImageBitmap(bit);
					}else{
						figure.setImageResource(R.drawable.load_failed);
					}
				} catch (Exception e) {
					e.printStackTrace();
					figure.setImageResource(R.drawable.load_failed);
				}
				break;
			// The null and isShowing checks let these branches run whether or not a sign-up post
			// opened the dialog.
			case What.MESSAGE_HTTP_TIMEOUT:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(HuodongContentActivity.this, "获取内容失败,请稍后再试",
						Toast.LENGTH_LONG).show();
				break;
			case What.MESSAGE_CONNECT_FAILED:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(HuodongContentActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

}
