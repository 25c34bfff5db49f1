/*
 * Holds the short form of a game (id, name, logo) and builds it from JSON, either one object at a
 * time or as a list. Its keys differ from those of OfficalGameContentBean: the name comes from
 * "gname" and the id from "id", which is parsed from text to an int. The logo is kept exactly as
 * received, with no host prefix.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏简单信息bean
 */
public class OfficalGameMsgBean implements Serializable{
	private int GameId;
	/** 游戏名 */
	private String gameName;
	private String logo;
	
	public OfficalGameMsgBean() {
		super();
	}

	public int getGameId() {
		return GameId;
	}
	public void setGameId(int GameId) {
		this.GameId = GameId;
	}
	public String getGameName() {
		return gameName;
	}
	public void setGameName(String name) {
		this.gameName = name;
	}
	public String getLogo() {
		return logo;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	
	public static  OfficalGameMsgBean jsonObjectToBean(JSONObject jsonObj) {
		OfficalGameMsgBean bean = new OfficalGameMsgBean();
		try {
			if (!jsonObj.isNull("gname")) {
				bean.setGameName(jsonObj.getString("gname"));
			}
			if (!jsonObj.isNull("id")) {
				// An id that is not an integer string throws NumberFormatException, which the
				// JSONException catch does not handle. A missing or null id leaves GameId at 0.
				bean.setGameId(Integer.parseInt(jsonObj.getString("id")));
			}
			if (!jsonObj.isNull("logo")) {
				bean.setLogo(jsonObj.getString("logo"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}

	/**
	 * Any error from an element propagates to the caller and no list is returned.
	 */
	public static List<OfficalGameMsgBean> jsonArrayToMessageList(JSONArray jsonArray) throws JSONException {
		//创建空的列表
		List<OfficalGameMsgBean> gameList = new ArrayList<OfficalGameMsgBean>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			OfficalGameMsgBean bean = OfficalGameMsgBean.jsonObjectToBean(jsonObj);
			gameList.add(bean);
		}
		return gameList;
	}
	
	/**
	 * Swallows every exception. It returns the elements converted before the failure, or an empty
	 * list when the text is not a JSON array.
	 */
	public static List<OfficalGameMsgBean> jsonArrayToMessageList(String result){
		List<OfficalGameMsgBean> gameList = new ArrayList<OfficalGameMsgBean> ();
		try {
			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject json = ja.getJSONObject(i);
				OfficalGameMsgBean bean = OfficalGameMsgBean.jsonObjectToBean(json);
				gameList.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gameList;
	}
	
	public String toString() {
		return "OfficalGameMsgBean [GameId=" + GameId +"gameName="+ gameName
				+", logo=" + logo +
				 "]";
	}
	
}
