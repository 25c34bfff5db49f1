/*
 * Keeps the current user's id and password in static fields, which stay null until assigned.
 */
package com.valmetor.util;

public class UserIdUtil {
	/**
	 * 用户id，静态，方便使用
	 */
	public static String Id=null;
	/**
	 * 用户密码
	 */
	public static String password=null;
}
