/*
 * Builds one activity record from a JSON text string and keeps every value as a String in a
 * Serializable bean. The static factory parses the text and, for each key that is present and not
 * null, copies it into the matching field through the setters. The image value gets a fixed host
 * prefix. Parse errors are printed and swallowed, so the caller always gets a bean back, with some
 * or all fields left null.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动的具体内容信息bean
 */
public class HuodongContentBean implements Serializable{
	/** 活动状态 */
	private String status;
	private String desc;
	/**
	 * Filled from the "usernum" key and kept as text, so a caller that needs a number must convert
	 * it.
	 */
	private String joinNum;
	/**
	 * Holds the full image address with the host prefix already added by the factory, not the raw
	 * "image" value.
	 */
	private String figure;
	/**
	 * Filled from the JSON "id" key.
	 */
	private String huodongId;
	private String name;
	private String content;
	private String starttime;
	private String stoptime;
	
	public HuodongContentBean() {
		super();
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getJoinNum() {
		return joinNum;
	}

	public void setJoinNum(String joinNum) {
		this.joinNum = joinNum;
	}

	public String getFigure() {
		return figure;
	}

	public void setFigure(String figure) {
		this.figure = figure;
	}

	public String getHuodongId() {
		return huodongId;
	}

	public void setHuodongId(String huodongId) {
		this.huodongId = huodongId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getStartTime() {
		return starttime;
	}

	public void setStartTime(String starttime) {
		this.starttime = starttime;
	}

	public String getStopTime() {
		return stoptime;
	}

	public void setStopTime(String stoptime) {
		this.stoptime = stoptime;
	}
	
	/**
	 * isNull is true both for a missing key and for a JSON null, so either case leaves that field
	 * null. All steps share one try block. A JSONException, including one thrown by the JSONObject
	 * constructor for invalid text, stops the copying at that point and returns the bean with only
	 * the earlier fields set. Invalid text gives a bean with every field null.
	 */
	public static  HuodongContentBean jsonObjectToMessage(String jsonStr) {
		HuodongContentBean bean = new HuodongContentBean();
		try {
			JSONObject json = new JSONObject(jsonStr);
			if (!json.isNull("desc")) {
				bean.setDesc(json.getString("desc"));
			}
			if (!json.isNull("id")) {
				bean.setHuodongId(json.getString("id"));
			}
			if (!json.isNull("name")) {
				bean.setName(json.getString("name"));
			}
			if (!json.isNull("content")) {
				bean.setContent(json.getString("content"));
			}
			if (!json.isNull("starttime")) {
				bean.setStartTime(json.getString("starttime"));
			}
			if (!json.isNull("stoptime")) {
				bean.setStopTime(json.getString("stoptime"));
			}
			if (!json.isNull("image")) {
				// The raw value is appended with no separator inserted, so an "image" of
				// "/a/b.png" becomes the prefix immediately followed by "/a/b.png".
				bean.setFigure("http://images.example"+json.getString("image"));
			}
			if (!json.isNull("usernum")) {
				bean.setJoinNum(json.getString("usernum"));
			}
			if (!json.isNull("status")) {
				bean.setStatus(json.getString("status"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}

	@Override
	public String toString() {
		return "HuodongContentBean [huodongId = " + huodongId +",name ="+ name
				+",content=" + content + ", starttime=" + starttime
				+ ", stoptime=" + stoptime +",figure=" + figure +",joinNum ="+ joinNum +",desc" + desc +",status=" + status
				+ "]";
	}
	
	
	
}
