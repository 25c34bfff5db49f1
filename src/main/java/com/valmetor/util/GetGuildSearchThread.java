/*
 * Runs a guild search, lists the guilds the user has joined, or fetches a guild's figure on a
 * background thread, and replies through the caller's Message. msg.what picks the action, and
 * msg.obj holds a URL or a GuildMsgBean. getHtml posts map, parses the JSON array with
 * GuildMsgBean, and sends the same Message back to its Handler. Each case signals an empty answer
 * with its own sentinel body and result code.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.valmetor.guild.bean.GuildMsgBean;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class GetGuildSearchThread extends Thread{

	private Context context;
	private HashMap<String, String> map;
	public Message msg;
	public int what;
	public GetGuildSearchThread(Message msg,HashMap<String, String> map,Context context){
		this.msg=msg;
		this.context=context;
		this.map=map;
	}

	@Override
	public void run() {
		// Only MOBLIE and WIFI proceed to getHtml; any other connected type gets no reply.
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
		case What.MESSAGE_GET_GUILD_SEARCH:
			url = (String) msg.obj;
			String htmlLoad = MoguApi.postDataToServer(map,url);
			if (htmlLoad == null) {
				msg.what = What.MESSAGE_HTTP_TIMEOUT;// 网络出错
				msg.sendToTarget();
				return;
			} else if (htmlLoad.equals("null")) {
				// A search returning the literal "null" is reported as MESSAGE_SEARCH_NOTHING, not
				// as a loaded-done code.
				msg.what = What.MESSAGE_SEARCH_NOTHING;
				msg.sendToTarget();
				return;
			}

			try {
				Log.d("result=",htmlLoad+"");
				// Success and JSONException both leave msg.what as MESSAGE_GET_GUILD_SEARCH, and
				// the handler tells them apart by msg.obj: a list or "error".
				msg.obj=GuildMsgBean.jsonArrayToMessageList(htmlLoad);
				msg.sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				msg.obj="error";
				msg.sendToTarget();
			}
			break;
			
		case What.MESSAGE_REFRESH_HTML:
			url = (String) msg.obj;
			String htmlRefresh = MoguApi.postDataToServer(map,url);
			if (htmlRefresh == null) {
				msg.what = What.MESSAGE_HTTP_TIMEOUT;// 网络出错
				msg.sendToTarget();
				return;
			} else if (htmlRefresh.equals("\"nothing\"")) {
				msg.what = What.MESSAGE_NOJOIN_GUILD;
				msg.sendToTarget();
				return;
			}

			try {
				msg.obj = GuildMsgBean.jsonArrayToMessageList(htmlRefresh);
			} catch (Exception e) {
				e.printStackTrace();
				// On a parse failure msg.what stays MESSAGE_REFRESH_HTML, and only msg.obj becomes
				// "error".
				msg.obj="error";
			}
			msg.sendToTarget();
			break;
			
		case What.MESSAGE_SAVE_LIST_IMAGE:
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
