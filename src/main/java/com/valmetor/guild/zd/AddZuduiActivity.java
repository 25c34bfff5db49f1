/*
 * Lets the user publish a team-up request: a minimum level, a short declaration, an optional QQ
 * value and a QQ or WeChat choice. onCreate runs findViewsById, initialise, setViewsValue and
 * setViewsOnListener in that order, so views and the handler exist before listeners and the send
 * button can use them. The send button checks input, shows a blocking progress dialog and hands a
 * JSON payload to a PostDataThread together with a Message from MyHandler. MyHandler closes the
 * dialog when that message comes back and either finishes the screen on a "success" string or
 * shows an error toast.
 */
package com.valmetor.guild.zd;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.qmcs.R;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.What;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 添加组队
 */
public class AddZuduiActivity extends Activity implements IActivity,
		View.OnClickListener {
	private static final int SHOW_DATAPICK = 0;
	private static final int DATE_DIALOG_ID = 1;
	private static final int SHOW_TIMEPICK = 2;
	private static final int TIME_DIALOG_ID = 3;
	private Button btnBack,btnAddTeam;
	private EditText etLevel,etDeclaration,etQq;
	private RadioGroup radioGroup;
	private LoginInfoUtil loginInfoUtil;
	/**
	 * Kept so showDialog can replace an open dialog and MyHandler can close it when the post
	 * returns.
	 */
	private Dialog pd; // 对话框
	/**
	 * mYear to mMinute are filled from the current Calendar by setDateTime and setTimeOfDay;
	 * mMonth is zero-based as Calendar returns it.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * Last counted level length, shown against MAX_LEVEL_LENGTH in the counter text.
	 */
	private int RECENT_LEVEL_LENGTH = 0;
	private final int MAX_LEVEL_LENGTH = 4;
	private MyHandler handler;
	private int RECENT_DECLARATION_LENGTH = 0;
	private final int MAX_DECLARATION_LENTH = 20;
	private TextView tvLevelCharNum,tvDeclarationNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_zudui);
		this.findViewsById();
		this.initialise();
		this.setViewsValue();
		this.setViewsOnListener();
	}

	@Override
	public void initialise() {
		loginInfoUtil = new LoginInfoUtil(this);
		// A Handler built with no Looper binds to the creating thread, here the main thread, so
		// handleMessage can touch views.
		handler = new MyHandler();
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		btnAddTeam = (Button) findViewById(R.id.btnSendAsk);
		radioGroup = (RadioGroup)findViewById(R.id.platRadioGroup);
		etLevel = (EditText)findViewById(R.id.value_level);
		etDeclaration = (EditText)findViewById(R.id.Value_TeamDeclaration);
		etQq = (EditText)findViewById(R.id.value_Qq);
		tvLevelCharNum = (TextView)findViewById(R.id.tv_levelCharNum);
		tvDeclarationNum = (TextView)findViewById(R.id.tv_TeamlCharNum);
	}

	@Override
	public void setViewsValue() {
		// Starts with QQ checked, so the platform switch in onClick normally finds a checked id.
		radioGroup.check(R.id.rb_qq);
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		btnAddTeam.setOnClickListener(this);
		//集合等级最多4字的监听
		etLevel.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field hides the counter; any other length shows "n/4", red only at
				// exactly 4: 3 characters give "3/4" in gray, 4 give "4/4" in red.
				if(s.length() == 0){
					tvLevelCharNum.setVisibility(View.GONE);
				}
				else{
					RECENT_LEVEL_LENGTH = etLevel.getText().length();
					tvLevelCharNum.setVisibility(View.VISIBLE);
					tvLevelCharNum.setText(RECENT_LEVEL_LENGTH + "/" + MAX_LEVEL_LENGTH);
					if(RECENT_LEVEL_LENGTH == MAX_LEVEL_LENGTH){
						tvLevelCharNum.setTextColor(Color.RED);
					}
					else{
						tvLevelCharNum.setTextColor(Color.GRAY);
					}
					
				}
				
			}
		});
		
		//招队宣言一行20字监听
				etDeclaration.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Same counter rule with a limit of 20: 12 characters show "12/20" in
						// gray, 20 show "20/20" in red.
						if(s.length() == 0){
							tvDeclarationNum.setVisibility(View.GONE);
						}
						else{
							RECENT_DECLARATION_LENGTH = etDeclaration.getText().length();
							tvDeclarationNum.setVisibility(View.VISIBLE);
							tvDeclarationNum.setText(RECENT_DECLARATION_LENGTH + "/" + MAX_DECLARATION_LENTH);
							if(RECENT_DECLARATION_LENGTH == MAX_DECLARATION_LENTH){
								tvDeclarationNum.setTextColor(Color.RED);
							}
							else{
								tvDeclarationNum.setTextColor(Color.GRAY);
							}
							
						}
						
					}
				});
	}


	private void setDateTime() {
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	private void setTimeOfDay() {

		final Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnSendAsk:
			//最低段位不能为空
			if(etLevel.getText().toString() != null && !(etLevel.getText().toString().trim()).equals("")){
				if(etDeclaration.getText().toString() != null && !(etDeclaration.getText().toString().trim()).equals("")){
					showDialog();
					// Default "1" is also kept when the checked id matches neither button,
					// including -1 for no selection.
					String platform = "1";
					RadioButton rb = (RadioButton)radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
					switch (radioGroup.getCheckedRadioButtonId()) {
					case R.id.rb_qq:
						platform = "1";
					break;
		
					case R.id.rb_wechat:
						platform = "2";
					break;
		
					default:
					break;
					}
					// Seconds since the epoch as a string: 12,345,678 ms becomes "12345" through
					// integer division.
					String strDate = (new Date().getTime()/1000)+"";
					JSONObject object = new JSONObject();
					// A put failure is only printed, so the request can still go out with a partly
					// filled payload.
					try {
						object.put("userid", loginInfoUtil.getId());
						object.put("token", loginInfoUtil.getToken());
						object.put("platform", platform);
						object.put("lv", etLevel.getText().toString());
						object.put("message", etDeclaration.getText().toString());
						object.put("QQ", etQq.getText().toString());
						object.put("ltime", strDate);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message msg = handler.obtainMessage();
					HashMap<String, String> map = new HashMap<String,String>();
					// The whole JSON object goes out as one string under the "info" form key.
					map.put("info", object+"");
					msg.obj = "https://api.example/union/team/addTeam";
					// The handler branch for this what reads msg.obj back as a String result, so
					// the reply is expected to replace the URL stored here.
					msg.what = What.MESSAGE_POST_HTML;
					new PostDataThread(msg, map, this).start();
		
				}
				else{
					Toast.makeText(AddZuduiActivity.this, "请填写你的组队宣言!", Toast.LENGTH_SHORT).show();
				}
			}
			else{
				Toast.makeText(AddZuduiActivity.this, "请填写你的段位!", Toast.LENGTH_SHORT).show();
			}
			
			break;
		default:
			break;
		}
	}

	// 显示对话框
	private void showDialog() {
		// Dismissing first keeps an earlier dialog from staying on screen once pd points to the
		// new one.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = CommonDialog.ProgressDialog(this);
		// Not cancelable, so the user cannot close it while the post runs; every handled reply
		// closes it.
		pd.setCancelable(false);
		pd.show();
	}

	// 消息处理器
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 提交组队请求的返回结果
			case What.MESSAGE_POST_HTML:
				if (null != pd && pd.isShowing()) {
					pd.dismiss();
				}
				String result = (String) msg.obj;
				// Only the exact string "success" counts as success and closes the screen; null or
				// any other text shows the failure toast and keeps the form.
				if (null != result && result.equals("success")) {
					Toast.makeText(AddZuduiActivity.this, "成功发起组队请求!", Toast.LENGTH_LONG).show();
					finish();
				}else{
					Toast.makeText(AddZuduiActivity.this, "发表失败,请稍后重试!", Toast.LENGTH_LONG).show();
				}
				break;
			// 获取失败
			case What.MESSAGE_HTTP_TIMEOUT:
				if (null != pd && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AddZuduiActivity.this, "获取内容失败,请稍后再试",
						Toast.LENGTH_LONG).show();
				break;
			// 网络不可用
			case What.MESSAGE_CONNECT_FAILED:
				if (null != pd && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AddZuduiActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

}
