/*
 * Holds a game's id, name and intro text and builds them from JSON, either as one object (given as
 * a JSONObject or as a string) or as a list. The list methods delegate to the JSONObject form of
 * jsonObjectToBean. The string form parses the text itself and then repeats the same three key
 * reads. The id arrives as text under "gameid" and is converted to an int, and it stays 0 when the
 * key is missing or null.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏内容bean
 */
public class OfficalGameContentBean implements Serializable{
	private int GameId;
	/** 游戏名 */
	private String gameName;
	private String gameInfo;
	
	public OfficalGameContentBean() {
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
	/**
	 * getInfo and setInfo work on gameInfo, which is filled from the "intro" key.
	 */
	public String getInfo() {
		return gameInfo;
	}
	public void setInfo(String info) {
		this.gameInfo = info;
	}
	
	public static  OfficalGameContentBean jsonObjectToBean(JSONObject jsonObj) {
		OfficalGameContentBean bean = new OfficalGameContentBean();
		try {
			if (!jsonObj.isNull("gamename")) {
				bean.setGameName(jsonObj.getString("gamename"));
			}
			if (!jsonObj.isNull("gameid")) {
				// Integer.parseInt throws NumberFormatException for text such as "12a" or an empty
				// string. That exception is not a JSONException, so it leaves this method and
				// reaches the caller.
				bean.setGameId(Integer.parseInt(jsonObj.getString("gameid")));
			}
			if (!jsonObj.isNull("intro")) {
				bean.setInfo(jsonObj.getString("intro"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}
	
	
	/**
	 * The outer catch handles invalid JSON text and returns a bean with every field at its
	 * default. The inner catch handles errors while reading keys. A NumberFormatException from
	 * parseInt is caught by neither.
	 */
	public static  OfficalGameContentBean jsonObjectToBean(String html ) {
		OfficalGameContentBean bean = new OfficalGameContentBean();
		try {
			JSONObject jsonObject = new JSONObject(html);
			try {
				if (!jsonObject.isNull("gamename")) {
					bean.setGameName(jsonObject.getString("gamename"));
				}
				if (!jsonObject.isNull("gameid")) {
					bean.setGameId(Integer.parseInt(jsonObject.getString("gameid")));
				}
				if (!jsonObject.isNull("intro")) {
					bean.setInfo(jsonObject.getString("intro"));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return bean;
	}

	/**
	 * A JSONException or NumberFormatException from any element propagates to the caller, and the
	 * partial list is discarded.
	 */
	public static List<OfficalGameContentBean> jsonArrayToMessageList(JSONArray jsonArray) throws JSONException {
		//创建空的列表
		List<OfficalGameContentBean> gameList = new ArrayList<OfficalGameContentBean>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			OfficalGameContentBean bean = OfficalGameContentBean.jsonObjectToBean(jsonObj);
			gameList.add(bean);
		}
		return gameList;
	}
	
	/**
	 * Catches every exception, so invalid text gives an empty list, and a bad element, including
	 * one with a non-numeric gameid, ends the loop and returns the beans built before it.
	 */
	public static List<OfficalGameContentBean> jsonArrayToMessageList(String result){
		List<OfficalGameContentBean> gameList = new ArrayList<OfficalGameContentBean> ();
		try {
			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject json = ja.getJSONObject(i);
				OfficalGameContentBean bean = OfficalGameContentBean.jsonObjectToBean(json);
				gameList.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gameList;
	}

	
	public String toString() {
		return "OfficalGameContentBean [GameId=" + GameId +"gameName="+ gameName
				+", gameInfo=" + gameInfo +
				 "]";
	}
	
}
