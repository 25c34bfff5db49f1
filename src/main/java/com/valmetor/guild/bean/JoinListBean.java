/*
 * Holds one recently joined member (name, avatar, game id) and builds lists of these members from
 * a JSON array string. The list method parses the text and passes each element to
 * jsonObjectToMessage. That method copies "username", "figure" and "gameid" when they are present
 * and not null. Unlike the activity beans, figure is stored exactly as received, with no host
 * prefix.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最近加入成员bean
 */
public class JoinListBean implements Serializable{
	/** 成员名字 */
	private String name;
	/** 成员头像 */
	private String figure;
	private String gameid;
	
	public JoinListBean() {
		super();
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFigure() {
		return figure;
	}
	public void setFigure(String figure) {
		this.figure = figure;
	}	
	
	public String getGameId() {
		return gameid;
	}
	
	/**
	 * The setter is named setGameID while the getter is getGameId; both work on gameid.
	 */
	public void setGameID(String gameid) {
		this.gameid = gameid;
	}
	public static  JoinListBean jsonObjectToMessage(JSONObject json) {
		JoinListBean bean = new JoinListBean();
		try {
			if (!json.isNull("username")) {
				bean.setName(json.getString("username"));
			}
			if (!json.isNull("figure")) {
				bean.setFigure(json.getString("figure"));
			}
			if (!json.isNull("gameid")) {
				bean.setGameID(json.getString("gameid"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}
	
	/**
	 * Beans are added in array order. Invalid text, or an element that is not an object, throws
	 * JSONException out of the method and the partial list is dropped.
	 */
	public static List<JoinListBean> jsonArrayToMessageList(String result) throws JSONException {
		//创建空的列表
		List<JoinListBean> joinlist = new ArrayList<JoinListBean>();
		JSONArray jsonArray = new JSONArray(result);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			JoinListBean bean = JoinListBean.jsonObjectToMessage(jsonObj);
			joinlist.add(bean);
		}
		return joinlist;
	}

	@Override
	public String toString() {
		return "JoinListBean [name=" + name + ", figure=" + figure + ",gameid = " + gameid +"]";
	}

	
	
	
}
