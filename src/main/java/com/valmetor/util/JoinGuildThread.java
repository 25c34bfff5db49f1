package com.valmetor.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinGuildThread extends Thread {
	public Message msg;
	private Context context;
	private HashMap<String,String> map;
	
	public JoinGuildThread(Message msg,HashMap<String, String>map,Context context){
		this.msg=msg;
		this.context=context;
		this.map=map;
	}
	
	@Override
	public void run() {
		if(NetWorkUtil.isNetworkConnected(context)){
			if(NetWorkUtil.checkNetworkInfo(context)==1){
				postHtml();
			}else if(NetWorkUtil.checkNetworkInfo(context)==2){
				postHtml();
			}
		}else{
			msg.what=16;
			msg.sendToTarget();
		}
	}
	
	public void postHtml()
	{
		switch(msg.what)
		{
		case 109:
		{
			String url=(String) msg.obj;
			String result=null;
			result=MoguApi.postDataToServer(map, url);
			if(result==null)
			{
				msg.what=13;
				msg.sendToTarget();
				break;
			}
			
						try {
							Log.d("result=",result);	
							JSONObject newsJSONObject = new JSONObject(result);
							if(newsJSONObject.isNull("sign")){
							}else{
								msg.obj=newsJSONObject.get("sign");
								msg.sendToTarget();
							}					
					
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
