package com.valmetor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;

import com.valmetor.guild.bean.ZuduiBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class GetZuduiListThread extends Thread {
	public Message msg;
	private Context context;
	private HashMap<String,String> map;
	public int what;
	
	public GetZuduiListThread(Message msg,HashMap<String, String>map,Context context){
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
		case 104:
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
			if(result.equals("null"))
			{
				msg.what=17;
				msg.sendToTarget();
				break;
			}
			
				try {
					List<ZuduiBean>messageList=ZuduiBean.jsonArrayToMessageList(result);
					msg.obj=messageList;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what=50;
				}
				msg.sendToTarget();
			break;
		}
		case 105:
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
			if(result1.equals("null"))
			{
				msg.what=19;
				msg.sendToTarget();
				break;
			}
			try {
					List<ZuduiBean>messageList=ZuduiBean.jsonArrayToMessageList(result1);
					msg.obj=messageList;
					System.out.print(msg.obj);
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj=result1;
					msg.what=50;
				}	
				msg.sendToTarget();
			break;
		}
		case 106:{
			ZuduiBean bean=(ZuduiBean)msg.obj;
			 Bitmap bitmap=null;
		     new BitmapUtil();
		    try {
				bitmap=BitmapUtil.createNewsListImage(bean.getFigure());
				msg.obj=bitmap;
			} catch (IOException e) {
				e.printStackTrace();
			}
			msg.sendToTarget();
			break;
		}
		}
	}
}
