/*
 * Holds one post record: post id, category id, author id, name, sex and icon, text, description,
 * image URLs, publish time, four counters and several flag fields. jsonObjectToMessage fills a
 * bean from one JSON object. The two jsonArrayToMessageList overloads apply it to each element of
 * a parsed array or of raw array text, keeping order. Counters and flags are kept as the strings
 * the server sends, so callers must parse or compare them themselves.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TieZiMsgBean implements Serializable{
	private String tieZiId;
	private String userId;
	private String nickName;
	private String userIcon;
	private String ContentText;
	/**
	 * Null unless the image key is present; otherwise holds one URL per comma-separated part of
	 * that value.
	 */
	private ArrayList<String> ContentUrls;
	private String pubTime;
	/**
	 * The counters are stored unparsed, with no numeric check, so a value that is not a number
	 * passes through unchanged.
	 */
	private String zanCount;
	private String replyCount;
	/**
	 * This flag and the other is-fields are copied verbatim from the JSON and are never
	 * interpreted in this class.
	 */
	private String isZanSigned;
	private String favCount;
	private String isFavSigned;
	private String forwardCount;
	private String FenleiId;
	private String isForward;
	private String forwardUsername;
	private String isHandPack;
	private String isNewtieZi;
	private String sex;
	private String desc;
	private String isTop;
	
	public String getDesc(){
		return desc;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public String getIsTop() {
		return isTop;
	}

	public void setIsTop(String top) {
		this.isTop = top;
	}

	public String getIsHandPack() {
		return isHandPack;
	}

	public void setIsHandPck(String isHandPack) {
		this.isHandPack = isHandPack;
	}
	
	public String getIsNewTiezi() {
		return isNewtieZi;
	}

	public void setIsNewTiezi(String isNewtieZi) {
		this.isNewtieZi = isNewtieZi;
	}
	
	public String getSex(){
		return sex;
	}
	
	public void setSex(String sex){
		this.sex = sex;
	}
	
	public String getFenleiId(){
		return FenleiId;
	}
	
	public void setFenleiId(String FenleiId){
		this.FenleiId = FenleiId;
	}
	
	public String getIsForward(){
		return isForward;
	}
	
	public void setIsForward(String isForward){
		this.isForward = isForward;
	}
	
	public String getForwardName(){
		return forwardUsername;
	}
	
	public void setForeardName(String forwardUsername){
		this.forwardUsername = forwardUsername;
	}
	
	public String getIsFavSigned(){
		return isFavSigned;
	}
	
	public void setIsFavSigned(String isFavSigned){
		this.isFavSigned = isFavSigned;
	}
	
	public String getIsZanSigned(){
		return isZanSigned;
	}
	
	public void setIsZanSigned(String isZanSigned){
		this.isZanSigned = isZanSigned;
	}
	
	public String getTieziId() {
		return tieZiId;
	}

	public void setTieziId(String tieZiId) {
		this.tieZiId = tieZiId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getZanCount() {
		return zanCount;
	}

	public void setZanCount(String zanCount) {
		this.zanCount = zanCount;
	}
	
	public String getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(String replyCount) {
		this.replyCount = replyCount;
	}
	
	public String getFavCount() {
		return favCount;
	}

	public void setFavCount(String favCount) {
		this.favCount = favCount;
	}

	public String getForwardCount() {
		return forwardCount;
	}

	public void setForwardCount(String forwardCount) {
		this.forwardCount = forwardCount;
	}
	
	
	/**
	 * Each key is tested with isNull first, so a missing key or JSON null leaves its field null
	 * instead of throwing. Keys are read in a fixed order, and a JSONException at one key skips
	 * all the keys after it while still returning the partly filled bean.
	 */
	public static  TieZiMsgBean jsonObjectToMessage(JSONObject json) {
		TieZiMsgBean bean = new TieZiMsgBean();
		
		try {
			if(!json.isNull("desc")){
				bean.setDesc(json.getString("desc"));
			}
			if(!json.isNull("top")){
				bean.setIsTop(json.getString("top"));
			}
			if(!json.isNull("sortid")){
				bean.setFenleiId(json.getString("sortid"));
			}
			if(!json.isNull("csign")){
				bean.setIsFavSigned(json.getString("csign"));
			}
			if(!json.isNull("usign")){
				bean.setIsZanSigned(json.getString("usign"));
			}
			if(!json.isNull("id")){
				bean.setTieziId(json.getString("id"));
			}
			if(!json.isNull("userid")){
				bean.setUserId(json.getString("userid"));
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
			if(!json.isNull("zan")){
				bean.setZanCount(json.getString("zan"));
			}
			if(!json.isNull("con")){
				bean.setReplyCount(json.getString("con"));
			}
			if(!json.isNull("shou")){
				bean.setFavCount(json.getString("shou"));
			}
			// zhuan fills the forward counter, while zhuanfa, read next, fills the isForward flag;
			// the two keys are distinct and feed different fields.
			if(!json.isNull("zhuan")){
				bean.setForwardCount(json.getString("zhuan"));
			}
			if(!json.isNull("zhuanfa")){
				bean.setIsForward(json.getString("zhuanfa"));
			}
			// uname fills forwardUsername, a field separate from nickName, which comes from
			// username.
			if(!json.isNull("uname")){
				bean.setForeardName(json.getString("uname"));
			}
			if(!json.isNull("handpack")){
				bean.setIsHandPck(json.getString("handpack"));
			}
			if(!json.isNull("newtiezi")){
				bean.setIsNewTiezi(json.getString("newtiezi"));
			}
			if(!json.isNull("sex")){
				bean.setSex(json.getString("sex"));
			}
			// Parts of the comma-separated image value are appended to the fixed host prefix as
			// they are; a value with two parts gives two URLs in the same order.
			if(!json.isNull("image")){
				String[] imageUrlArray = json.getString("image").split(",");
				ArrayList<String> urls = new ArrayList<String>();
				for(int i = 0; i < imageUrlArray.length; i ++){
					urls.add("http://forum.example"+ imageUrlArray[i]);		}
				bean.setContentUrls(urls);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;	
	}
	
	/**
	 * Reuses jsonObjectToMessage for each element. A JSONException from getJSONObject, when an
	 * element is not an object, aborts the whole list, whereas field errors inside one post are
	 * swallowed for that post only.
	 */
	public static List<TieZiMsgBean> jsonArrayToMessageList(JSONArray array) throws JSONException {
		List<TieZiMsgBean> list = new ArrayList<TieZiMsgBean>();
		
		for(int i = 0;i < array.length();i++){
			JSONObject json = array.getJSONObject(i);
			TieZiMsgBean bean = jsonObjectToMessage(json);
			list.add(bean);
		}
		
		return list;
	}
	
	/**
	 * Parses the text first, then runs the same loop as the JSONArray overload; text holding an
	 * empty array yields an empty list.
	 */
	public static List<TieZiMsgBean> jsonArrayToMessageList(String html) throws JSONException {
		List<TieZiMsgBean> list = new ArrayList<TieZiMsgBean>();
		JSONArray array = new JSONArray(html);
		
		for(int i = 0;i < array.length();i++){
			JSONObject json = array.getJSONObject(i);
			TieZiMsgBean bean = jsonObjectToMessage(json);
			list.add(bean);
		}
		
		return list;
	}
	
	/**
	 * Lists every field for logging, with isTop printed under the label top.
	 */
	@Override
	public String toString() {
		return "TieZiMsgBean [fenleiId = " + FenleiId + ",tieziId =" + tieZiId+",userid="+ userId+ ",nickname=" + nickName
				+ ", userIcon=" + userIcon + ", ContentText=" + ContentText + ", ContentUrls="
				+ ContentUrls + ",pubTime=" + pubTime + ",zancount=" + zanCount+",favcount="+favCount+",replycount="+replyCount
				+",forwardcount="+forwardCount+",isZanSigned="+isZanSigned+",isFavSigned="+isFavSigned+",isForward="+isForward+",forwardUsername="+forwardUsername+",isHandPack="+isHandPack
				+",isNewtieZi="+isNewtieZi+",sex="+sex+",desc="+desc+",top="+isTop+"]";
	}

}
