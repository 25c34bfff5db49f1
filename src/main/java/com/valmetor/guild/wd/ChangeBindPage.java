/*
 * Shows a dialog where the user types a new phone number to bind. On save, it builds a JSON body
 * from the stored user id, the typed number and the token, and posts it on a PostDataThread. The
 * reply comes back through handler, which switches on the message's what code. Only the string
 * "success" closes the dialog with a success toast; any other reply leaves the dialog open and
 * shows a failure toast. show must run before any reply arrives, because the handler reads context
 * and dialog, which show sets.
 */
package com.valmetor.guild.wd;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.qmcs.R;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.What;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 修改绑定的手机号
 */
public class ChangeBindPage {

	/**
	 * Set by show; the handler also uses it for its toasts.
	 */
	private Context context;
	private Dialog dialog;

	/** 绑定手机号的接口 */
	private String bindUrl = "https://api.example/user/user/bindPhone";

	public void show(Context ctx) {
		context = ctx;
		dialog = new Dialog(context, R.style.WhiteDialog);
		// The content view has to be set before the findViewById calls below, or they find
		// nothing.
		dialog.setContentView(R.layout.tpl_change_userinfo_dialog);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_tv_title);
		final EditText etInfo = (EditText) dialog.findViewById(R.id.dialog_ev_info);
		TextView tvHint = (TextView) dialog.findViewById(R.id.dialog_tv_hint);
		tvTitle.setText("更换绑定手机");
		tvHint.setText("请输入新的手机号");

		dialog.findViewById(R.id.dialog_btn_save).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A new LoginInfoUtil is made on each tap, so the id and token are read
						// when the tap happens rather than when the dialog opened.
						LoginInfoUtil loginInfoUtil = new LoginInfoUtil(context);
						JSONObject object = new JSONObject();
						try {
							object.put("userid", loginInfoUtil.getId());
							object.put("phone", etInfo.getText().toString());
							object.put("token", loginInfoUtil.getToken());
						} catch (Exception e) {
							e.printStackTrace();
						}
						Message msg = handler.obtainMessage();
						HashMap<String, String> map = new HashMap<String, String>();
						// The whole JSON object goes as one string under the form key "info". The
						// message carries the URL in obj and the what code that the handler's
						// success branch listens for.
						map.put("info", "" + object);
						msg.obj = bindUrl;
						msg.what = What.MESSAGE_POST_HTML;
						new PostDataThread(msg, map, context).start();
					}
				});
		dialog.show();
	}

	/**
	 * Created when this object is constructed, and bound to that thread's Looper. Timeout and
	 * no-network codes only show a toast; any other what code is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_POST_HTML:
				if ("success".equals(msg.obj)) {
					Toast.makeText(context, "绑定成功!", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				} else {
					Toast.makeText(context, "绑定失败,请稍后重试!", Toast.LENGTH_SHORT).show();
				}
				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(context, "连接超时,请稍后再试!", Toast.LENGTH_SHORT).show();
				break;
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(context, "未连接到网络!", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
