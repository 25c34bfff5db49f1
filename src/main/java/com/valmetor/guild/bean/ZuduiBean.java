/*
 * Parses team-up posts from a JSON array string into beans whose fields are set only by the static
 * parser. It is Serializable, so a bean can travel in an Intent or Bundle.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组队信息bean
 */
public class ZuduiBean implements Serializable {
	private String userId;
	private String userName;
	/** 段位 */
	private String level;
	/** 发布时间（秒） */
	private String date;
	/** 组队宣言 */
	private String message;
	private String figure;
	/** 1 男，2 女 */
	private String sex;
	private String QQ;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getLevel() {
		return level;
	}

	public String getDate() {
		return date;
	}

	public String getMessage() {
		return message;
	}

	public String getFigure() {
		return figure;
	}

	public String getSex() {
		return sex;
	}

	public String getQQ() {
		return QQ;
	}

	public static ZuduiBean jsonObjectToMessage(JSONObject json) throws JSONException {
		ZuduiBean bean = new ZuduiBean();
		// "userid" is required. Every other field is optional and defaults to an empty string,
		// except "ltime", which defaults to "0", and "QQ", which is null when absent or JSON null.
		bean.userId = json.getString("userid");
		bean.userName = json.optString("username");
		bean.level = json.optString("lv");
		bean.date = json.optString("ltime", "0");
		bean.message = json.optString("message");
		bean.figure = json.optString("figure");
		bean.sex = json.optString("sex");
		bean.QQ = json.isNull("QQ") ? null : json.getString("QQ");
		return bean;
	}

	public static List<ZuduiBean> jsonArrayToMessageList(String result) throws JSONException {
		List<ZuduiBean> list = new ArrayList<ZuduiBean>();
		JSONArray jsonArray = new JSONArray(result);
		// An element without "userid" throws and discards the elements already parsed.
		for (int i = 0; i < jsonArray.length(); i++) {
			list.add(jsonObjectToMessage(jsonArray.getJSONObject(i)));
		}
		return list;
	}
}
