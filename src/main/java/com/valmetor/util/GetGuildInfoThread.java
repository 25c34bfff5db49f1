/*
 * Fetches one guild's details on a background thread and hands the result to the caller's Handler
 * through the given Message. The caller sets msg.what to MESSAGE_GET_GULDINFO and msg.obj to the
 * URL. getHtml posts map, parses the body as a JSONObject, and converts it with
 * GuildInfoBean.jsonObjectToBean.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.valmetor.guild.bean.GuildInfoBean;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGuildInfoThread extends Thread{

	private Context context;
	private HashMap<String, String> map;
	public Message msg;
	public int what;
	public GetGuildInfoThread(Message msg,HashMap<String, String> map,Context context){
		this.msg=msg;
		this.context=context;
		this.map=map;
	}

	@Override
	public void run() {
		// A connected network other than MOBLIE or WIFI skips getHtml, and no message is sent.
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
		// Success and parse failure both keep msg.what as MESSAGE_GET_GULDINFO, so the handler
		// tells them apart by msg.obj: a bean or the string "error".
		case What.MESSAGE_GET_GULDINFO:
			url = (String) msg.obj;
			String htmlLoad = MoguApi.postDataToServer(map,url);
			if (htmlLoad == null) {
				msg.what = What.MESSAGE_HTTP_TIMEOUT;// 网络出错
				msg.sendToTarget();
				return;
			} 
			try {
				Log.d("result=",htmlLoad+"");
				// A body that is not a JSON object, including the text "null", throws
				// JSONException and leads to the "error" reply.
				JSONObject object=new JSONObject(htmlLoad);
				msg.obj=GuildInfoBean.jsonObjectToBean(object);
				msg.sendToTarget();	
			} catch (JSONException e) {
				e.printStackTrace();
				msg.obj="error";
				msg.sendToTarget();
			}
			
		default:
			break;
		}
	}
	
}
