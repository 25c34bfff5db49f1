/*
 * Fetches one info record off the UI thread. The caller's Message carries MESSAGE_GET_GULDINFO in
 * what and the URL in obj. When the device is online, the form map is posted, the body is parsed
 * as one JSON object into a ZhanduiInfoBean, and the bean is sent back in the same Message;
 * offline gives MESSAGE_CONNECT_FAILED.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.valmetor.guild.bean.ZhanduiInfoBean;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetZhanduiInfoThread extends Thread {
	public Message msg;
	private Context context;
	private HashMap<String,String> map;
	public int what;
	
	public GetZhanduiInfoThread(Message msg,HashMap<String, String>map,Context context){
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
		case What.MESSAGE_GET_GULDINFO:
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
					msg.obj=ZhanduiInfoBean.jsonObjectToBean(jsonObject);
					msg.sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
					// On malformed JSON, what stays MESSAGE_GET_GULDINFO and obj becomes the
					// string "error" instead of a bean.
					msg.obj="error";	
					msg.sendToTarget();
				}
			break;
		}
			} 
		}
}
