/*
 * Posts a reply either to a thread or, when a ReplyMsgBean is passed, to one of its comments. The
 * Intent must carry the TieZiMsgBean in both cases, because its id is sent with every reply.
 * Sending posts a JSON form through PostDataThread with a message from MyHandler and shows a
 * progress dialog. MyHandler then closes the dialog and either finishes with RESULT_SUCCESS_CODE
 * or shows an error toast.
 */
package com.valmetor.guild.gh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.guild.bean.ReplyMsgBean;
import com.valmetor.guild.bean.TieZiMsgBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.UserIdUtil;
import com.valmetor.util.What;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 回复帖子，或回复某条评论(带"ReplyMsgBean"时)
 */
public class ReplyActivity extends Activity implements IActivity,
		View.OnClickListener {
	private Button btnBack, btnSend;
	private TextView tvTitle, tvQuote;
	private EditText etContent;
	private TieZiMsgBean tieziBean;
	private ReplyMsgBean replyBean;
	private MyHandler handler;
	private Dialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);
		// Views are found before the beans are read, and setViewsValue runs only after both,
		// because it writes the beans' text into those views.
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		// Created on the main thread, so its callbacks run there too.
		handler = new MyHandler();
		Intent intent = getIntent();
		tieziBean = (TieZiMsgBean) intent.getSerializableExtra("TieZiMsgBean");
		replyBean = (ReplyMsgBean) intent.getSerializableExtra("ReplyMsgBean");
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		btnSend = (Button) findViewById(R.id.btnSend);
		tvTitle = (TextView) findViewById(R.id.title);
		tvQuote = (TextView) findViewById(R.id.tvQuote);
		etContent = (EditText) findViewById(R.id.etContent);
	}

	@Override
	public void setViewsValue() {
		// A comment reply quotes that comment; otherwise the thread's own text is quoted.
		if (replyBean != null) {
			tvTitle.setText("回复" + replyBean.getNickName());
			tvQuote.setText(replyBean.getNickName() + ": "
					+ replyBean.getConentText());
		} else {
			tvTitle.setText("回复帖子");
			tvQuote.setText(tieziBean.getNickName() + ": "
					+ tieziBean.getConentText());
		}
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		btnSend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnSend:
			String content = etContent.getText().toString();
			// Blank or whitespace-only input only shows a toast and sends nothing.
			if (content.trim().equals("")) {
				Toast.makeText(this, "请输入回复内容!", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject object = new JSONObject();
			try {
				object.put("tieziid", tieziBean.getTieziId());
				object.put("userid", UserIdUtil.Id);
				// type is "2", and replyid is empty for a direct reply to the thread. A failed put
				// is only logged, and the request is still sent.
				object.put("type", "2");
				object.put("content", content);
				object.put("replyid", replyBean != null ? replyBean.getReplyId() : "");
				object.put("token", new LoginInfoUtil(this).getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("info", object + "");
			msg.obj = "https://forum.example/union/uniontiezi/tieziComment";
			msg.what = What.MESSAGE_POST_HTML;
			// The dialog is created after the thread starts. Any reply delivered through this
			// handler still cannot be handled until onClick has returned and the dialog is
			// showing, because the handler runs on this same thread.
			new PostDataThread(msg, map, this).start();
			pd = CommonDialog.ProgressDialog(this);
			pd.show();
			break;
		}
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Every message closes the dialog first, whatever the outcome; the null check covers a
			// message arriving before any send has created a dialog.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			switch (msg.what) {
			case What.MESSAGE_POST_HTML:
				// Only an obj equal to "success" counts as posted; the success code is returned to
				// the caller and the activity closes.
				if ("success".equals(msg.obj)) {
					Toast.makeText(ReplyActivity.this, "回复成功!",
							Toast.LENGTH_SHORT).show();
					setResult(What.RESULT_SUCCESS_CODE);
					finish();
				} else {
					Toast.makeText(ReplyActivity.this, "回复失败,请稍后重试!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(ReplyActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();
				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(ReplyActivity.this, "连接超时,请稍后再试!",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
}
