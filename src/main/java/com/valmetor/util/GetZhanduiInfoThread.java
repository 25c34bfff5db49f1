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
			if(NetWorkUtil.checkNetworkInfo(context)==1){
				getHtml();
			}else if(NetWorkUtil.checkNetworkInfo(context)==2){
				getHtml();
			}
		}else{
			msg.what=16;
			msg.sendToTarget();
		}
	}

	public void getHtml()
	{
		switch(msg.what)
		{
		case 112:
		{
			String url1=(String) msg.obj;
			String result1=null;
			result1=MoguApi.postDataToServer(map, url1);
			if(result1==null)
			{
				msg.what=13;
				msg.sendToTarget();
				break;
			}
			

				try {
					Log.d("result=",result1);
					JSONObject newsJSONObject = new JSONObject(result1);
					ZhanduiInfoBean bean=ZhanduiInfoBean.jsonObjectToBean(newsJSONObject);
					msg.obj=bean;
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
