/*
 * Parses list items from a JSON array string into read-only beans whose fields are set only by the
 * static parser.
 */
package com.valmetor.guild.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 攻略/资讯/视频列表bean
 */
public class GonglueListBean {
	private String id;
	private String title;
	/** 1 资讯，3 攻略，4 视频 */
	private String type;
	/** 发布时间（秒） */
	private String time;
	/** 缩略图完整地址 */
	private String figure;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getTime() {
		return time;
	}

	public String getFigure() {
		return figure;
	}

	public static GonglueListBean jsonObjectToMessage(JSONObject json) throws JSONException {
		GonglueListBean bean = new GonglueListBean();
		// Only "id" is required and throws JSONException when absent. A missing title or type
		// becomes empty, a missing ctime becomes "0", and image is null when absent or JSON null.
		bean.id = json.getString("id");
		bean.title = json.optString("title");
		bean.type = json.optString("type");
		bean.time = json.optString("ctime", "0");
		bean.figure = json.isNull("image") ? null : json.getString("image");
		return bean;
	}

	public static List<GonglueListBean> jsonArrayToMessageList(String result) throws JSONException {
		List<GonglueListBean> list = new ArrayList<GonglueListBean>();
		JSONArray jsonArray = new JSONArray(result);
		// One bad element aborts the whole list, because the exception is not caught here.
		for (int i = 0; i < jsonArray.length(); i++) {
			list.add(jsonObjectToMessage(jsonArray.getJSONObject(i)));
		}
		return list;
	}
}
