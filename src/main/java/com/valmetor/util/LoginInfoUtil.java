/*
 * Stores and reads the login session in one SharedPreferences file: user id, token, expiry,
 * account name, chat host and port, and avatar. Three PutLogInfo overloads each write a different
 * subset in one commit, the single setters update one key, and the getters return placeholder
 * defaults when a key is absent.
 */
package com.valmetor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @description: 操作sharedpreferences数据的类
 */
public class LoginInfoUtil {
	private Context context;
	private SharedPreferences sp;
	private String preferenceName;

	public LoginInfoUtil(Context context) {
		super();
		this.context = context;
		sp = this.context.getSharedPreferences(preferenceName,
				Context.MODE_PRIVATE);
	}

	/**
	 * 存储用户ID、令牌、过期时间、账号及聊天服务器地址
	 * 
	 * @param Id
	 *            用户ID
	 * @param token
	 *            登录令牌
	 * @param expires
	 *            过期时间
	 * @param userName
	 *            用户账号
	 * @param imhost
	 *            聊天host
	 * @param imPort
	 *            聊天port
	 */

	public void PutLogInfo(String Id, String token, Long expires,
			String userName, String imhost, int imPort) {
		// Each put method opens its own editor and commits all its keys together, so these fields
		// land as a single write.
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("ID", Id);
		editor.putString("TOKEN", token);
		// expires is a boxed Long, so passing null throws NullPointerException on unboxing.
		editor.putLong("EXPIRES", expires);
		// The key is spelled USRERNAME, and setUserName and getUserName use the same spelling, so
		// new code must match it exactly.
		editor.putString("USRERNAME", userName);
		editor.putString("IMHOST",imhost);
		editor.putInt("IMPORT",imPort);
		editor.commit();
	}

	/**
	 * @param Id
	 *            用户ID
	 * @param token
	 *            登录令牌
	 * @param expires
	 *            过期时间
	 * @param host
	 *            聊天host
	 * @param port
	 *            聊天port
	 * @param figure
	 *            用户头像
	 */
	public void PutLogInfo(String Id, String token, Long expires, String host,
			int port, String figure) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("ID", Id);
		editor.putString("TOKEN", token);
		// Unlike the first overload, this one stores the avatar and leaves the stored account name
		// untouched.
		editor.putLong("EXPIRES", expires);
		editor.putString("IMHOST", host);
		editor.putInt("IMPORT", port);
		editor.putString("FIGURE", figure);
		editor.commit();
	}

	/**
	 * 存储过期时间、聊天服务器地址和头像
	 */

	public void PutLogInfo(Long expires, String host, int port, String figure) {
		// Refreshes session details without touching ID, TOKEN or USRERNAME.
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("EXPIRES", expires);
		editor.putString("IMHOST", host);
		editor.putInt("IMPORT", port);
		editor.putString("FIGURE", figure);
		editor.commit();
	}

	/**
	 * 修正获得的用户头像
	 */
	public void setFigure(String figure){
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("FIGURE", figure);
		editor.commit();
	}
	
	/**
	 * 获取用户头像
	 */
	public String getFigure() {
		return sp.getString("FIGURE","");
	}
	/**
	 * 账号被修改时
	 */
	public void setUserName(String userName){
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("USRERNAME", userName);
		editor.commit();
	}
	/**
	 * 设置一个新的过期时间
	 */
	public void setExpires(Long expires){
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("EXPIRES", expires);
		editor.commit();
	}
	/**
	 * 获得id
	 */
	public String getId() {
		// A missing id, token, account name or host reads back as the string "0", while a missing
		// avatar reads back as empty, so absence checks differ per key.
		return sp.getString("ID", "0");
	}

	/**
	 * 获得token
	 */
	public String getToken() {
		return sp.getString("TOKEN", "0");
	}

	/**
	 * 获得过期时间
	 */
	public Long getExpires() {
		// Returns 0 when no expiry has ever been stored.
		return sp.getLong("EXPIRES", 0);
	}

	/**
	 * 获得账号
	 */
	public String getUserName() {
		return sp.getString("USRERNAME", "0");
	}
	
	/**
	 * 获取聊天host
	 */
	public  String getImHost(){
		return sp.getString("IMHOST", "0");
	}
	/**
	 * 获取聊天port
	 */
	public int getImPort(){
		return sp.getInt("IMPORT", 0);
	}
}
