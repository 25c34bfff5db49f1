/*
 * Holds a group summary (id, name, image reference, member count) read from JSON.
 * jsonArrayToMessageList parses array text and hands each element to jsonObjectTobean, keeping the
 * results in array order.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuanziMsgBean implements Serializable{
	private String groupId;
	private String groupName;
	private String figure;
	private int MemNum;
	
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String id) {
		this.groupId = id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String name) {
		this.groupName = name;
	}

	public String getFigure() {
		return figure;
	}

	public void setFigure(String figure) {
		this.figure = figure;
	}

	public int getGroupMemNum() {
		return MemNum;
	}

	public void setGroupMemNum(int MemNum) {
		this.MemNum = MemNum;
	}
	
	/**
	 * Copies only keys that are present and not JSON null. A JSONException from a wrongly typed
	 * value stops the copying at that key, so the bean keeps the fields set before it. A null
	 * argument is not caught and throws.
	 */
	public static QuanziMsgBean jsonObjectTobean(JSONObject json) {
		QuanziMsgBean bean = new QuanziMsgBean();
		try {
			if(!json.isNull("id")) {
				bean.setGroupId(json.getString("id"));
			}
			if(!json.isNull("name")) {
				bean.setGroupName(json.getString("name"));
			}
			if(!json.isNull("gimage")) {
				bean.setFigure(json.getString("gimage"));
			}
			if(!json.isNull("groupmember")) {
				bean.setGroupMemNum(json.getInt("groupmember"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;	
	}
	
	/**
	 * Malformed text or an element that is not an object throws JSONException to the caller, and
	 * no list is returned; an empty array gives an empty list.
	 */
	public static List<QuanziMsgBean> jsonArrayToMessageList(String html) throws JSONException {
		List<QuanziMsgBean> list = new ArrayList<QuanziMsgBean>();
		JSONArray array = new JSONArray(html);
		for(int i = 0;i < array.length();i++){
			JSONObject json = array.getJSONObject(i);
			QuanziMsgBean bean = jsonObjectTobean(json);
			list.add(bean);
		}
		return list;
	}
	
	@Override
	public String toString() {
		return "QuanziMsgBean [groupId=" + groupId + ", groupName="
				+ groupName + ", figure=" + figure + ", MemNum=" + MemNum
				+ "]";
	}
}
