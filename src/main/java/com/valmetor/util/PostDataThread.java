/*
 * Posts form data in the background and returns the reply through the caller's Message, whose what
 * picks the job and whose obj holds the URL. After the connectivity check, MESSAGE_POST_HTML
 * parses the reply as JSON and returns its sign value, while MESSAGE_POST_LOGIN_HTML returns the
 * raw body. A null reply becomes MESSAGE_HTTP_TIMEOUT.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDataThread extends Thread {
	public Message msg;
	private Context context;
	private HashMap<String,String> map;
	
	public PostDataThread(Message msg,HashMap<String, String>map,Context context){
		this.msg=msg;
		this.context=context;
		this.map=map;
	}
	
	@Override
	public void run() {
		if(NetWorkUtil.isNetworkConnected(context)){
			if(NetWorkUtil.checkNetworkInfo(context)==What.MOBLIE){
				postHtml();
			}else if(NetWorkUtil.checkNetworkInfo(context)==What.WIFI){
				postHtml();
			}
		}else{
			msg.what=What.MESSAGE_CONNECT_FAILED;
			msg.sendToTarget();
		}
	}
	
	public void postHtml()
	{
		switch(msg.what)
		{
		case What.MESSAGE_POST_HTML:
		{
			String url=(String) msg.obj;
			String result=MoguApi.postDataToServer(map, url);
			if(result==null)
			{
				msg.what=What.MESSAGE_HTTP_TIMEOUT;
				msg.sendToTarget();
				break;
			}
			
						try {
							Log.d("result=",result);	
							JSONObject jsonObject = new JSONObject(result);
							if(jsonObject.isNull("sign")){
							}else{
								// sign comes back as its JSON type, which is not necessarily a
								// String.
								msg.obj=jsonObject.get("sign");
								msg.sendToTarget();
							}					
					
						} catch (JSONException e) {
							e.printStackTrace();
							// A non-JSON reply sets obj to "error" while what stays unchanged.
							msg.obj="error";	
							msg.sendToTarget();
						}
					break;
				}
		case What.MESSAGE_POST_LOGIN_HTML:{
			String url=(String) msg.obj;
			String result=MoguApi.postDataToServer(map, url);
			if(result==null)
			{
				msg.what=What.MESSAGE_HTTP_TIMEOUT;
				msg.sendToTarget();
				break;
			}
			Log.d("result=",result);
			// The raw body goes back unparsed, leaving login parsing to the handler.
			msg.obj=result;
			msg.sendToTarget();
			break;
		}
			}
		}
}
