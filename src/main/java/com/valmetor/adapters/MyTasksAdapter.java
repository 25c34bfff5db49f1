package com.valmetor.adapters;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valmetor.guild.bean.MyTaskBean;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的任务列表：任务名、奖励和状态(0 未完成, 1 已完成可领取, 2 已领取)
 */
public class MyTasksAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<HashMap<String, Object>> data;
	private int resource;
	private String[] from;
	private int[] to;
	private Handler handler;
	private Dialog pd;

	/** 领取任务奖励的接口 */
	private String rewardUrl = "http://guild.example/union/task/taskReward";

	public MyTasksAdapter(Context context, List<HashMap<String, Object>> data,
			int resource, String[] from, int[] to, Handler handler, Dialog pd) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		this.handler = handler;
		this.pd = pd;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resource, parent, false);
		}
		final HashMap<String, Object> map = data.get(position);
		((TextView) convertView.findViewById(to[0])).setText((String) map.get(from[0]));
		((TextView) convertView.findViewById(to[1])).setText((String) map.get(from[1]));
		TextView tvReceive = (TextView) convertView.findViewById(to[2]);
		String state = (String) map.get(from[2]);
		if ("1".equals(state)) {
			tvReceive.setText("领取");
			tvReceive.setEnabled(true);
			tvReceive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					receive((MyTaskBean) map.get("bean"));
				}
			});
		} else {
			tvReceive.setText("2".equals(state) ? "已领取" : "未完成");
			tvReceive.setEnabled(false);
			tvReceive.setOnClickListener(null);
		}
		return convertView;
	}

	/** 领取奖励，结果由handler的100处理 */
	void receive(MyTaskBean bean) {
		pd.show();
		LoginInfoUtil loginInfoUtil = new LoginInfoUtil(context);
		JSONObject object = new JSONObject();
		try {
			object.put("taskid", bean.getTaskId());
			object.put("userid", loginInfoUtil.getId());
			object.put("token", loginInfoUtil.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		msg.obj = rewardUrl;
		msg.what = 100;
		new PostDataThread(msg, map, context).start();
	}
}
