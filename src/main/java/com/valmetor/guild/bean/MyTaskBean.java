/*
 * Builds task entries (id, name, experience reward, coin reward, state, type) from JSON, either
 * one at a time or as a list. Both list methods walk the array in order and pass each element to
 * jsonObjectToMessage, which copies present, non-null keys into String fields. A JSONException
 * while reading an element's keys is printed and the partly filled bean is kept. Array-level
 * errors propagate to the caller.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务信息bean
 */
public class MyTaskBean implements Serializable{
	/** 任务id */
	private String taskId;
	/** 任务名 */
	private String taskName;
	/** 经验值 */
	private String exp;
	/** 零币 */
	private String mcoin;
	/** 任务状态*/
	private String taskState;
	/** 任务类型*/
	private String taskType;
	
	public MyTaskBean() {
		super();
	}

	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	/**
	 * Filled from "exp_value" and kept as text, so callers convert it themselves if they need a
	 * number.
	 */
	public String getExp() {
		return exp;
	}
	public void setExp(String exp) {
		this.exp = exp;
	}
	/**
	 * Filled from the "micon_value" key, not from a key named mcoin.
	 */
	public String getMcoin() {
		return mcoin;
	}
	public void setMcoin(String mcoin) {
		this.mcoin = mcoin;
	}
	public String getTaskState() {
		return taskState;
	}
	public void setTaskState(String taskState) {
		this.taskState = taskState;
	}
	public String getTaskType() {
		return taskType;
	}
	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}
	
	/**
	 * Keys map to fields as follows: id to taskId, taskname to taskName, exp_value to exp,
	 * micon_value to mcoin, state to taskState and tasktype to taskType. All reads share one try
	 * block. A JSONException on the third key, for example, leaves mcoin, taskState and taskType
	 * null, and the bean is still returned.
	 */
	public static  MyTaskBean jsonObjectToMessage(JSONObject jsonObj) {
		MyTaskBean bean = new MyTaskBean();
		try {
			if (!jsonObj.isNull("id")) {
				bean.setTaskId(jsonObj.getString("id"));
			}
			if (!jsonObj.isNull("taskname")) {
				bean.setTaskName(jsonObj.getString("taskname"));
			}
			if (!jsonObj.isNull("exp_value")) {
				bean.setExp(jsonObj.getString("exp_value"));
			}
			if (!jsonObj.isNull("micon_value")) {
				bean.setMcoin(jsonObj.getString("micon_value"));
			}
			if (!jsonObj.isNull("state")) {
				bean.setTaskState(jsonObj.getString("state"));
			}
			if (!jsonObj.isNull("tasktype")) {
				bean.setTaskType(jsonObj.getString("tasktype"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}

	/**
	 * Converts the elements in index order. A non-object element throws JSONException and no list
	 * is returned.
	 */
	public static List<MyTaskBean> jsonArrayToMessageList(JSONArray jsonArray) throws JSONException {
		//创建空的列表
		List<MyTaskBean> myTaskList = new ArrayList<MyTaskBean>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			MyTaskBean bean = MyTaskBean.jsonObjectToMessage(jsonObj);
			myTaskList.add(bean);
		}
		return myTaskList;
	}
	
	/**
	 * The parameter named jsonArray is raw text that is parsed here. Invalid text throws
	 * JSONException before any bean is built.
	 */
	public static List<MyTaskBean> jsonArrayToMessageList(String jsonArray) throws JSONException {
		//创建空的列表
		List<MyTaskBean> myTaskList = new ArrayList<MyTaskBean>();
		JSONArray ja = new JSONArray(jsonArray);
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jsonObj = ja.getJSONObject(i);
			MyTaskBean bean = MyTaskBean.jsonObjectToMessage(jsonObj);
			myTaskList.add(bean);
		}
		return myTaskList;
	}
	
	
	@Override
	public String toString() {
		return "MyTaskBean [taskId = " + taskId +",taskName ="+ taskName
				+",exp=" + exp + ",mcoin=" + mcoin
				+ ", taskState=" + taskState +", taskType=" + taskType
				+ "]";
	}
	
}
