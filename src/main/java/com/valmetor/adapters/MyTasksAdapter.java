/*
 * Binds task rows through SimpleAdapter and turns the status view into a claim button for tasks
 * whose "Receive" value is "1". Tapping it shows the caller's dialog and starts a PostDataThread
 * with a message from the caller's Handler, so the caller owns both the dialog and the result
 * handling.
 */
package com.valmetor.adapters;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmetor.guild.bean.MyTaskBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.What;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的任务列表：任务名、奖励和状态(0 未完成, 1 已完成可领取, 2 已领取)
 */
public class MyTasksAdapter extends SimpleAdapter {
	private Context context;
	private List<HashMap<String, Object>> data;
	private Handler handler;
	private Dialog pd;

	/** 领取任务奖励的接口 */
	private String rewardUrl = "https://guild.example/union/task/taskReward";

	public MyTasksAdapter(Context context, List<HashMap<String, Object>> data,
			int resource, String[] from, int[] to, Handler handler, Dialog pd) {
		super(context, data, resource, from, to);
		this.context = context;
		this.data = data;
		this.handler = handler;
		this.pd = pd;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final HashMap<String, Object> map = data.get(position);
		TextView tvReceive = (TextView) view.findViewById(R.id.tvReceive);
		// Status is read as a String: "1" is claimable, "2" is claimed, and any other value, null
		// included, reads as unfinished. Because the base class inflates a fresh view per call,
		// the disabled state set below never carries over into a claimable row.
		String state = (String) map.get("Receive");
		if ("1".equals(state)) {
			tvReceive.setText("领取");
			tvReceive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					receive((MyTaskBean) map.get("bean"));
				}
			});
		} else {
			tvReceive.setText("2".equals(state) ? "已领取" : "未完成");
			tvReceive.setEnabled(false);
		}
		return view;
	}

	/** 领取奖励，结果由handler的100处理 */
	void receive(MyTaskBean bean) {
		// The dialog is shown before the request starts, and the adapter never dismisses it.
		pd.show();
		LoginInfoUtil loginInfoUtil = new LoginInfoUtil(context);
		JSONObject object = new JSONObject();
		// A failed put is only logged, so the request still goes out with whatever fields were
		// set.
		try {
			object.put("taskid", bean.getTaskId());
			object.put("userid", loginInfoUtil.getId());
			object.put("token", loginInfoUtil.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The message comes from the caller's handler, carries the endpoint URL in obj and
		// MESSAGE_POST_HTML in what, and is passed along with the form map that holds the JSON
		// under "info".
		Message msg = handler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		msg.obj = rewardUrl;
		msg.what = What.MESSAGE_POST_HTML;
		new PostDataThread(msg, map, context).start();
	}
}
