/*
 * Holds only the group introduction text, read from the groupintro key of a JSON object. When that
 * key is missing or null, or reading it fails, Info stays null.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ZhanduiInfoBean implements Serializable{
	private String Info;

	public String getInfo() {
		return Info;
	}

	public void setInfo(String info) {
		this.Info = info;
	}
	
	public static  ZhanduiInfoBean jsonObjectToBean(JSONObject json) {
		ZhanduiInfoBean bean = new ZhanduiInfoBean();
		
		try {
			if(!json.isNull("groupintro")){
				bean.setInfo(json.getString("groupintro"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return bean;	
	}
	
	@Override
	public String toString() {
		return "ZhanduiInfoBean [Info="+ Info+"]";
	}
}
