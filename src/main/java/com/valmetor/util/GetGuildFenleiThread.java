/*
 * Loads or refreshes a guild category list, or fetches one category's logo, on a background thread
 * and replies through the caller's Message. msg.what selects the action, and msg.obj holds its
 * input: a URL for list requests, or a GuildFenleiBean for the logo. run sends
 * MESSAGE_CONNECT_FAILED when offline. Otherwise getHtml posts map to the URL, turns the JSON
 * array into beans, and sends the same Message back with the result code and payload.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;

import com.valmetor.guild.bean.GuildFenleiBean;

import java.io.IOException;
import java.util.HashMap;

public class GetGuildFenleiThread extends Thread{

	private Context context;
	/**
	 * Parameters posted with both list requests.
	 */
	private HashMap<String, String> map;
	public Message msg;
	public int what;
	public GetGuildFenleiThread(Message msg,HashMap<String, String> map,Context context){
		this.msg=msg;
		this.context=context;
		this.map=map;
	}

	@Override
	public void run() {
		// Only MOBLIE and WIFI continue to getHtml; any other connected type gets no reply.
		if(NetWorkUtil.isNetworkConnected(context)){
			if(NetWorkUtil.checkNetworkInfo(context)==What.MOBLIE){
				getHtml();
			}else if(NetWorkUtil.checkNetworkInfo(context)==What.WIFI){
				getHtml();
			}
		}else{
			msg.what = What.MESSAGE_CONNECT_FAILED;//网络连接失败
			msg.sendToTarget();
		}
	}

	
	public void getHtml() {
		String url;
		// The selector in msg.what is overwritten with the outcome; codes other than these three
		// send nothing.
		switch (msg.what) {
		case What.MESSAGE_GET_HTML:
			url = (String) msg.obj;
			String htmlLoad = MoguApi.postDataToServer(map,url);
			if (htmlLoad == null) {
				msg.what = What.MESSAGE_HTTP_TIMEOUT;// 网络出错
				msg.sendToTarget();
				return;
			} else if (htmlLoad.equals("null")) {
				msg.what = What.MESSAGE_LOADED_DONE;
				msg.sendToTarget();
				return;
			}
			try {
				msg.obj = GuildFenleiBean.jsonArrayToMessageList(htmlLoad);
			} catch (Exception e1) {
				// Here a parse failure sets no error code: the message goes back with msg.what
				// still MESSAGE_GET_HTML and msg.obj still the URL string.
				e1.printStackTrace();
			}
			msg.sendToTarget();
			break;
		case What.MESSAGE_REFRESH_HTML:
			url = (String) msg.obj;
			String htmlRefresh = MoguApi.postDataToServer(map,url);
			if (htmlRefresh == null) {
				msg.what = What.MESSAGE_HTTP_TIMEOUT;// 网络出错
				msg.sendToTarget();
				return;
			} else if (htmlRefresh.equals("null")) {
				msg.what = What.MESSAGE_GET_NONE;
				msg.sendToTarget();
				return;
			}

			try {
				msg.obj = GuildFenleiBean.jsonArrayToMessageList(htmlRefresh);
				System.out.print(msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
				// On a refresh, a parse failure is reported as MESSAGE_ERROR, with msg.obj left as
				// the URL.
				msg.what = What.MESSAGE_ERROR;
			}
			msg.sendToTarget();
			break;
			
		case What.MESSAGE_SAVE_LIST_IMAGE:
			// msg.obj must be a GuildFenleiBean. Its logo is loaded; on IOException a null Bitmap
			// is sent back under 106.
			GuildFenleiBean guildFenleiBean = (GuildFenleiBean)msg.obj;
			try {
				msg.obj=BitmapUtil.createNewsListImage(guildFenleiBean.getFenleitLogo());
			} catch (IOException e) {
				e.printStackTrace();
				msg.obj=null;
			}
			msg.sendToTarget();
			break;
			
		default:
			break;
			
		}
	}
	
}
