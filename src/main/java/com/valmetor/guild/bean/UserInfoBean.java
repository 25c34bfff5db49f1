/*
 * Holds a user profile: id, user name, nickname, icon, sex, signature, binding flags, email,
 * phone, login type and a list of photo URLs. jsonObjectToBean copies each present, non-null key
 * into its field. It builds the photo list from an array of objects that carry an image key.
 * Values are stored as the strings received, binding flags included.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoBean implements Serializable{
	private String UserId;
	private String UserName;
	private String figure;
	private String sex;
	private String nickName;
	private String sign;
	private String isBindPhone;
	private String isBindEmail;
	private String email;
	private String phone;
	private String loginType;
	/**
	 * Null until setPhotoList runs; the bean then holds its own list, separate from the one passed
	 * in.
	 */
	private ArrayList<String> photoList;
	
	public ArrayList<String> getPhotoList(){
		return photoList;
	}
	
	/**
	 * Copies the elements into a fresh list, so later changes to the caller's list do not reach
	 * the bean. A null argument throws NullPointerException at size(), and an empty one leaves an
	 * empty list.
	 */
	public void setPhotoList(ArrayList<String> photoList) {
        this.photoList = new ArrayList<String>();
        for(int i = 0; i < photoList.size(); i ++) {
            this.photoList.add(photoList.get(i));
        }
    }
	
	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		this.UserId = userId;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		this.UserName = userName;
	}

	public String getFigure() {
		return figure;
	}

	public void setFigure(String figure) {
		this.figure = figure;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getIsBindPhone() {
		return isBindPhone;
	}

	public void setIsBindPhone(String isBindPhone) {
		this.isBindPhone = isBindPhone;
	}
	
	public String getIsBindEmail() {
		return isBindEmail;
	}

	public void setIsBindEmail(String isBindEmail) {
		this.isBindEmail = isBindEmail;
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public static  UserInfoBean jsonObjectToBean(JSONObject json) {
		UserInfoBean bean = new UserInfoBean();
		
		try {
			if(!json.isNull("type")){
				bean.setLoginType(json.getString("type"));
			}
			if(!json.isNull("id")){
				bean.setUserId(json.getString("id"));
			}
			if (!json.isNull("figure")){
				bean.setFigure(json.getString("figure"));
			}
			if(!json.isNull("nickname")) {
				bean.setNickName(json.getString("nickname"));
			}
			if(!json.isNull("username")) {
				bean.setUserName(json.getString("username"));
			}
			if(!json.isNull("sex")) {
				bean.setSex(json.getString("sex"));
			}
			// usign fills the signature here, while TieZiMsgBean maps the same key name to
			// isZanSigned, so the two parsers read that key differently.
			if(!json.isNull("usign")) {
				bean.setSign(json.getString("usign"));
			}
			if(!json.isNull("isemail")) {
				bean.setIsBindEmail(json.getString("isemail"));
			}
			if(!json.isNull("isbindtel")){
				bean.setIsBindPhone(json.getString("isbindtel"));
			}
			if(!json.isNull("email")) {
				bean.setEmail(json.getString("email"));
			}
			if(!json.isNull("tel")) {
				bean.setPhone(json.getString("tel"));
			}
			// Elements without an image key are skipped rather than added as null, so the list can
			// be shorter than the array. For example, three objects with one lacking image give
			// two URLs, each the fixed host prefix followed by the value.
			if(!json.isNull("images")) {
				ArrayList<String> list;
				// getJSONArray throws if images is not an array, and the catch below then leaves
				// photoList null.
				JSONArray array = json.getJSONArray("images");
				list= new ArrayList<String>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					if (!object.isNull("image")) {
						list.add("http://forum.example" + object.getString("image"));
					}
				}
				bean.setPhotoList(list);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;	
	}
	
	@Override
	public String toString() {
		return "UserInfoBean [UserId="+UserId +",UserName="+
					   UserName+ ", figure="+ figure +",nickName=" + nickName + ",sex=" + sex
				+ ", sign=" + sign + ",isBindEmail="+isBindEmail+",isBindPhone="+isBindPhone+"email="+email+"phone="+phone+
				",photoList = " + photoList +"]";
	}
}
