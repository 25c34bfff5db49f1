/*
 * Holds server addresses: a fixed root URL and guild-list URLs, plus an image-server host and port
 * set at runtime through static setters.
 */
package com.valmetor.util;

/**
 * 
 * 存储服务器地址
 * 
 *
 */
public class ServerHost {
	/**
	 * Reads return 0 until setFilePort is called; Filehost is likewise null until setFileHost
	 * runs.
	 */
	public static int Fileport;// 图片服务器的端口
	public static String Filehost;// 图片服务器的IP
	public static final String host = "http://guild.example";// 服务器根路径
	public static final String Gonghui_Index="http://guild.example/union/union/showUnion/page/1";
	/**
	 * Builds the listing URL for a page; for example, page 3 ends in /page/3, and Gonghui_Index is
	 * page 1.
	 */
	public static String GonghuiPage(int page){
		return "http://guild.example/union/union/showUnion/page/"+page;
	}

	/**
	 * 获得图片服务器地址
	 */
	public static String getFileHost() {
		return Filehost;
	}

	/**
	 * 存储图片服务器地址
	 */
	public static void setFileHost(String Filehost) {
		ServerHost.Filehost = Filehost;
	}

	/**
	 * 获得图片服务器端口
	 */
	public static int getFileport() {
		return Fileport;
	}

	/**
	 * 存储图片服务器端口
	 */
	public static void setFilePort(int filePort) {
		ServerHost.Fileport = filePort;
	}

}
