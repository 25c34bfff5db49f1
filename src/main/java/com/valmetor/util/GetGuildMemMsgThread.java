/*
 * Loads or refreshes a guild member list, or fetches one member's figure image, on a background
 * thread and replies through the caller's Message. The caller sets msg.what to the action and
 * msg.obj to a URL or a GuildMsgBean before start. run reports MESSAGE_CONNECT_FAILED when
 * offline. Otherwise getHtml posts map, parses the JSON array with GuildMsgBean, and sends the
 * same Message back with the result code and payload.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;

import com.valmetor.guild.bean.GuildMsgBean;

import java.io.IOException;
import java.util.HashMap;

public class GetGuildMemMsgThread extends Thread{

	private Context context;
	/**
	 * Form fields posted with both list requests.
	 */
	private HashMap<String, String> map;
	public Message msg;
	public int what;
	public GetGuildMemMsgThread(Message msg,HashMap<String, String> map,Context context){
		this.msg=msg;
		this.context=context;
		this.map=map;
	}

	@Override
	public void run() {
		// Only MOBLIE and WIFI reach getHtml; any other connected type sends no message.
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
		// The request code in msg.what is replaced by the result before sending; an unmatched code
		// sends nothing.
		switch (msg.what) {
		case What.MESSAGE_GET_HTML:
			url = (String) msg.obj;
			String htmlLoad = MoguApi.postDataToServer(map, url);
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
				// A parse failure is reported as 50, for 104 and 105 alike.
				msg.obj = GuildMsgBean.jsonArrayToMessageList(htmlLoad);
			} catch (Exception e1) {
				e1.printStackTrace();
				msg.what = What.MESSAGE_ERROR;
			}
			msg.sendToTarget();
			break;
		case What.MESSAGE_REFRESH_HTML:
			url = (String) msg.obj;
			String htmlRefresh = MoguApi.postDataToServer(map, url);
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
				msg.obj = GuildMsgBean.jsonArrayToMessageList(htmlRefresh);
			} catch (Exception e) {
				e.printStackTrace();
				// msg.obj still holds the URL when this error is sent.
				msg.what = What.MESSAGE_ERROR;
			}
			msg.sendToTarget();
			break;

		case What.MESSAGE_SAVE_LIST_IMAGE:
			// msg.obj must be a GuildMsgBean. On IOException a null Bitmap is sent back.
			GuildMsgBean guildMsgBean = (GuildMsgBean)msg.obj;
			try {
				msg.obj=BitmapUtil.createNewsListImage(guildMsgBean.getFigure());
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
