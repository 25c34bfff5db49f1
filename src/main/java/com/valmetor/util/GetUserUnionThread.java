/*
 * Runs one guild-data request off the UI thread and reports back through the Message it was given.
 * The caller sets msg.what to choose the job, and sets msg.obj to the URL or, for image saving, to
 * a bean. run checks connectivity, then getHtml posts the shared form map, rewrites what or obj
 * with the outcome and sends the same Message to its handler.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.valmetor.guild.bean.GuildMsgBean;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class GetUserUnionThread extends Thread {
	public Message msg;
	private Context context;
	private HashMap<String,String> map;
	public int what;
	
	public GetUserUnionThread(Message msg,HashMap<String, String>map,Context context){
		this.msg=msg;
		this.context=context;
		this.map=map;
	}
	
	@Override
	public void run() {
		if(NetWorkUtil.isNetworkConnected(context)){
			if(NetWorkUtil.checkNetworkInfo(context)==What.MOBLIE){
				getHtml();
			}else if(NetWorkUtil.checkNetworkInfo(context)==What.WIFI){
				getHtml();
			}
		}else{
			msg.what=What.MESSAGE_CONNECT_FAILED;
			msg.sendToTarget();
		}
	}
	public void getHtml()
	{
		switch(msg.what)
		{
		case What.MESSAGE_REFRESH_HTML:
		{
			String url=(String) msg.obj;
			// A null result is reported as MESSAGE_HTTP_TIMEOUT, but postDataToServer returns null
			// on any exception or non-200 reply, not only on timeouts.
			String result=MoguApi.postDataToServer(map, url);
			if(result==null)
			{
				msg.what=What.MESSAGE_HTTP_TIMEOUT;
				msg.sendToTarget();
				break;
			}
			// The refresh job compares the raw body with a quoted JSON string literal, while the
			// search job compares it with a bare null; each maps to its own status code.
			if(result.equals("\"nothing\""))
			{
				msg.what=What.MESSAGE_NOJOIN_GUILD;
				msg.sendToTarget();
				break;
			}
			try {
				msg.obj=GuildMsgBean.jsonArrayToMessageList(result);
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure keeps the what code and sets obj to the string "error", so the
				// handler must check obj's type before using it.
				msg.obj="error";
			}
			msg.sendToTarget();
			break;
		}
		case What.MESSAGE_SAVE_LIST_IMAGE:{
			// In this job obj carries a GuildMsgBean rather than a URL, and it is replaced by the
			// image built from the bean's figure, or by null on IOException.
			GuildMsgBean bean=(GuildMsgBean)msg.obj;
		    try {
				msg.obj=BitmapUtil.createNewsListImage(bean.getFigure());
			} catch (IOException e) {
				e.printStackTrace();
				msg.obj=null;
			}
			msg.sendToTarget();
			break;
		}
		case What.MESSAGE_GET_GUILD_SEARCH:{
			String url=(String) msg.obj;
			String result = MoguApi.postDataToServer(map, url);
			if(result==null){
				msg.what = What.MESSAGE_HTTP_TIMEOUT;
				msg.sendToTarget();
				break;
			}
			if(result.equals("null")){
				msg.what = What.MESSAGE_LOADED_DONE;
				msg.sendToTarget();
				break;
			}
			try {
				Log.d("result=",result);	
				msg.obj=GuildMsgBean.jsonArrayToMessageList(result);
				msg.sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				msg.obj="error";	
				msg.sendToTarget();
			}
			break;
		}
			}
		}
}
