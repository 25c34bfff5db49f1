/*
 * Holds one reply record: author name, sex and icon, reply text, the text under pingluncontent,
 * floor, publish time and image URLs. jsonObjectToMessage maps one JSON object onto a bean. The
 * two jsonArrayToMessageList overloads, one taking a parsed array and one taking raw text, run it
 * over every element in order. Fields whose key is missing or JSON null stay null, including the
 * image list.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyMsgBean implements Serializable{
	private String replyId;
	private String replyContent;
	private String nickName;
	private String sex;
	private String userIcon;
	private String ContentText;
	/**
	 * Built only from the comma-separated image key, with each entry prefixed by a fixed host;
	 * stays null when that key is absent.
	 */
	private ArrayList<String> ContentUrls;
	private String pubTime;
	private String floor;
	
	public String getReplyContent() {
		return replyContent;
	}
	
	public void setReplyContent(String replyContent){
		this.replyContent = replyContent;
	}
	
	public String getSex(){
		return sex;
	}
	
	public void setSex(String sex){
		this.sex = sex;
	}
	
	public String getFloor(){
		return floor;
	}
	
	public void setFloor(String floor){
		this.floor = floor;
	}
	
	public String getReplyId() {
		return replyId;
	}
	
	public void setReplyId(String ReplyId){
		this.replyId = ReplyId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public String getConentText() {
		return ContentText;
	}

	public void setContentText(String ContentText) {
		this.ContentText = ContentText;
	}

	public ArrayList<String> getContentUrls() {
		return ContentUrls;
	}

	public void setContentUrls(ArrayList<String> ContentUrls) {
		this.ContentUrls = ContentUrls;
	}

	public String getPubTime() {
		return pubTime;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}
	
	/**
	 * Both time and ltime write pubTime, and ltime is read later, so when both keys exist the
	 * ltime value is the one kept.
	 */
	public static ReplyMsgBean jsonObjectToMessage(JSONObject json) {
		ReplyMsgBean bean = new ReplyMsgBean();
		try {
			if(!json.isNull("sex")){
				bean.setSex(json.getString("sex"));
			}
			if(!json.isNull("id")){
				bean.setReplyId(json.getString("id"));
			}
			if(!json.isNull("time")){
				bean.setPubTime(json.getString("time"));
			}
			if(!json.isNull("username")) {
				bean.setNickName(json.getString("username"));
			}
			if(!json.isNull("figure")) {
				bean.setUserIcon(json.getString("figure"));
			}
			if(!json.isNull("content")) {
				bean.setContentText(json.getString("content"));
			}
			if(!json.isNull("ltime")) {
				bean.setPubTime(json.getString("ltime"));
			}
			if(!json.isNull("floor")) {
				bean.setFloor(json.getString("floor"));
			}
			if(!json.isNull("pingluncontent")) {
				bean.setReplyContent(json.getString("pingluncontent"));
			}
			// Each comma-separated part is appended straight to the fixed host prefix with no
			// separator added, so /a.jpg,/b.jpg gives two full URLs in that order.
			if(!json.isNull("image")){
				String[] imageUrlArray = json.getString("image").split(",");
				ArrayList<String> urls = new ArrayList<String>();
				for(int i = 0; i < imageUrlArray.length; i ++){
					urls.add("http://forum.example"+imageUrlArray[i]);
				}
				bean.setContentUrls(urls);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;	
	}
	
	public static List<ReplyMsgBean> jsonArrayToMessageList(JSONArray array) throws JSONException {
		List<ReplyMsgBean> list = new ArrayList<ReplyMsgBean>();
		
		for(int i = 0;i < array.length();i++){
			JSONObject json = array.getJSONObject(i);
			ReplyMsgBean bean = jsonObjectToMessage(json);
			list.add(bean);
		}
		
		return list;
	}
	
	/**
	 * Parses the text, then runs the same loop as the JSONArray overload. Invalid JSON or an
	 * element that is not an object throws JSONException to the caller.
	 */
	public static List<ReplyMsgBean> jsonArrayToMessageList(String html) throws JSONException {
		List<ReplyMsgBean> list = new ArrayList<ReplyMsgBean>();
		JSONArray array = new JSONArray(html);
		
		for(int i = 0;i < array.length();i++){
			JSONObject json = array.getJSONObject(i);
			ReplyMsgBean bean = jsonObjectToMessage(json);
			list.add(bean);
		}
		
		return list;
	}
	@Override
	public String toString() {
		return "ReplyMsgBean [id="+replyId+",nickname=" + nickName + ", userIcon="
				+ userIcon + ", ContentText=" + ContentText + ", ContentUrls="
				+ ContentUrls + ",pubTime=" + pubTime + ",floor="+floor
				+",sex="+sex+"]";
	}
}
