/*
 * Holds one group record parsed from JSON object text: id, name, image reference, member count and
 * introduction text. The static factory fills each field only when its key is present and not JSON
 * null, and leaves the rest at null or zero; toString prints every field for logging.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class QuanZiContentBean implements Serializable{
	private String groupId;
	private String groupName;
	private String figure;
	private int MemNum;
	private String groupIfno;
	
	public String getGroupInfo(){
		return groupIfno;
	}
	
	public void setGroupInfo(String info){
		this.groupIfno = info;
	}
	
	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getFigure() {
		return figure;
	}

	public int getGroupMemNum() {
		return MemNum;
	}

	public void setGroupId(String id) {
		this.groupId = id;
	}

	public void setGroupName(String name) {
		this.groupName = name;
	}

	public void setFigure(String figure) {
		this.figure = figure;
	}

	public void setMemNum(int MemNum) {
		this.MemNum = MemNum;
	}
	
	/**
	 * Parses the whole text as one JSON object. If parsing fails, the stack trace is printed and a
	 * bean with every field null and the count at zero is still returned, so callers never get
	 * null.
	 */
	public static QuanZiContentBean jsonObjectTobean(String html) {
		QuanZiContentBean bean = new QuanZiContentBean();
		JSONObject json;
		try {
			json = new JSONObject(html);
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
				bean.setMemNum(json.getInt("groupmember"));
			}
			if(!json.isNull("groupintro")){
				bean.setGroupInfo(json.getString("groupintro"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return bean;	
	}
	
	@Override
	public String toString() {
		return "QuanziMsgBean [groupId=" + groupId + ", groupName="
				+ groupName + ", figure=" + figure + ", MemNum=" + MemNum
				+ ",groupIfno=" +groupIfno+"]";
	}
}
