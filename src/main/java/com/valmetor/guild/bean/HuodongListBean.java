/*
 * Turns activity-list JSON into HuodongListBean objects, one per array element, each keeping its
 * values as strings. There are two list methods. The JSONArray one uses an array the caller has
 * already parsed, and the String one parses the text first. Both hand each element to
 * jsonObjectToMessage, which copies the present keys, including "type", and adds the host prefix
 * to the image. A key error inside one element only leaves that bean partly filled. Invalid array
 * text or an element that is not an object throws JSONException to the caller.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动的列表信息bean
 */
public class HuodongListBean implements Serializable{
	/** 活动类型 */
	private String huodongType;
	/** 活动状态 */
	private String huodongStatus;
	/** 活动描述 */
	private String huodongDesc;
	private String figure;
	private String huodongId;
	private String name;
	private String content;
	private String starttime;
	private String stoptime;
	
	public HuodongListBean() {
		super();
	}
	
	/**
	 * The getter and setter names drop the huodong prefix: getType reads huodongType, which is
	 * filled from the "type" key.
	 */
	public String getType() {
		return huodongType;
	}

	public void setType(String huodongType) {
		this.huodongType = huodongType;
	}
	
	/**
	 * getStatus and setStatus work on huodongStatus, which is filled from the "status" key.
	 */
	public String getStatus() {
		return huodongStatus;
	}

	public void setStatus(String huodongStatus) {
		this.huodongStatus = huodongStatus;
	}
	
	/**
	 * Filled from the "desc" key.
	 */
	public String getHuodongDesc() {
		return huodongDesc;
	}

	public void setHuodongDesc(String huodongDesc) {
		this.huodongDesc = huodongDesc;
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
	 * The caller passes an object it has already parsed, unlike HuodongContentBean, which parses
	 * the text itself. A null jsonObj ends in a NullPointerException on the first isNull call, and
	 * the JSONException catch does not handle it. Once the try has started, a JSONException stops
	 * the copying and the bean keeps only the earlier fields.
	 */
	public static  HuodongListBean jsonObjectToMessage(JSONObject jsonObj) {
		HuodongListBean bean = new HuodongListBean();
		try {
			if (!jsonObj.isNull("type")) {
				bean.setType(jsonObj.getString("type"));
			}
			if (!jsonObj.isNull("id")) {
				bean.setHuodongId(jsonObj.getString("id"));
			}
			if (!jsonObj.isNull("name")) {
				bean.setName(jsonObj.getString("name"));
			}
			if (!jsonObj.isNull("content")) {
				bean.setContent(jsonObj.getString("content"));
			}
			if (!jsonObj.isNull("starttime")) {
				bean.setStartTime(jsonObj.getString("starttime"));
			}
			if (!jsonObj.isNull("stoptime")) {
				bean.setStopTime(jsonObj.getString("stoptime"));
			}
			if (!jsonObj.isNull("image")) {
				// Same prefixing as in HuodongContentBean: an "image" of "/x.png" is stored as the
				// host prefix followed directly by "/x.png".
				bean.setFigure("http://images.example"+jsonObj.getString("image"));
			}
			if (!jsonObj.isNull("desc")) {
				bean.setHuodongDesc(jsonObj.getString("desc"));
			}
			if (!jsonObj.isNull("status")) {
				bean.setStatus(jsonObj.getString("status"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}
	
	/**
	 * Elements are converted in index order, so list position i matches array index i, and an
	 * empty array gives an empty list. getJSONObject throws JSONException for an element that is
	 * not an object. That aborts the whole call and no partial list is returned.
	 */
	public static List<HuodongListBean> jsonArrayToMessageList(JSONArray jsonArray) throws JSONException {
		//创建空的列表
		List<HuodongListBean> huodonglist = new ArrayList<HuodongListBean>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			HuodongListBean bean = HuodongListBean.jsonObjectToMessage(jsonObj);
			huodonglist.add(bean);
		}
		return huodonglist;
	}
	
	/**
	 * Runs the same loop as the JSONArray version after parsing result. Text that is not a JSON
	 * array throws JSONException from the JSONArray constructor before any element is read.
	 */
	public static List<HuodongListBean> jsonArrayToMessageList(String result) throws JSONException {
		//创建空的列表
		List<HuodongListBean> huodonglist = new ArrayList<HuodongListBean>();
		JSONArray jsonArray = new JSONArray(result);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			HuodongListBean bean = HuodongListBean.jsonObjectToMessage(jsonObj);
			huodonglist.add(bean);
		}
		return huodonglist;
	}

	@Override
	public String toString() {
		return "HuodongListBean [huodongId = " + huodongId +",name ="+ name
				+",content=" + content + ", starttime=" + starttime
				+ ", stoptime=" + stoptime +",figure=" + figure +",desc="+ huodongDesc +",huodongStatus=" + huodongStatus 
				+ ",type=" + huodongType + "]";
	}
	
}
