/*
 * Fetches a single guild content record on a background thread and sends it to the caller's
 * Handler through the supplied Message. The caller sets msg.what to MESSAGE_GET_GUILDCONTENT and
 * msg.obj to the URL. run checks connectivity, and getHtml posts map and converts the body with
 * GuildContentBean.jsonObjectToMessage.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.valmetor.guild.bean.GuildContentBean;

import java.util.HashMap;

public class GetGuildContentThread extends Thread{

	private Context context;
	private HashMap<String, String> map;
	public Message msg;
	public int what;
	public GetGuildContentThread(Message msg,HashMap<String, String> map,Context context){
		this.msg=msg;
		this.context=context;
		this.map=map;
	}

	@Override
	public void run() {
		// getHtml is reached only on MOBLIE or WIFI; another connected type sends nothing.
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
		switch (msg.what) {
		case What.MESSAGE_GET_GUILDCONTENT:
			url = (String) msg.obj;
			String htmlLoad = MoguApi.postDataToServer(map,url);
			// Unlike the list threads, there is no check for a literal "null" body: any non-null
			// text goes straight to the converter.
			if (htmlLoad == null) {
				msg.what = What.MESSAGE_HTTP_TIMEOUT;// 网络出错
				msg.sendToTarget();
				return;
			} 
			Log.d("result=",htmlLoad+"");
			// The result is sent with msg.what still MESSAGE_GET_GUILDCONTENT, so that code also
			// marks success.
			msg.obj=GuildContentBean.jsonObjectToMessage(htmlLoad);
			msg.sendToTarget();
			
		default:
			break;
		}
	}
	
}
