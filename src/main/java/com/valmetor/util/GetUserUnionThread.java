package com.valmetor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;

import com.valmetor.guild.bean.GuildMsgBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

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
			if(result1.equals("\"nothing\""))
			{
				msg.what=18;
				msg.sendToTarget();
				break;
			}
			try {
				List<GuildMsgBean> messageList =GuildMsgBean.jsonArrayToMessageList(result1);
				msg.obj=messageList;
			} catch (Exception e) {
				e.printStackTrace();
				msg.obj="error";
			}
			msg.sendToTarget();
			break;
		}
		case 106:{
			GuildMsgBean bean=(GuildMsgBean)msg.obj;
			 Bitmap bitmap=null;
		     new BitmapUtil();
		    try {
				bitmap=BitmapUtil.createNewsListImage(bean.getFigure());
				msg.obj=bitmap;
			} catch (IOException e) {
				e.printStackTrace();
				msg.obj=null;
			}
			msg.sendToTarget();
			break;
		}
		case 110:{
			String url2=(String) msg.obj;
			String result2=null;
			result2 = MoguApi.postDataToServer(map, url2);
			if(result2==null){
				msg.what = 13;
				msg.sendToTarget();
				break;
			}
			if(result2.equals("null")){
				msg.what = 17;
				msg.sendToTarget();
				break;
			}
			try {
				Log.d("result=",result2);	
				List<GuildMsgBean> messageList = GuildMsgBean.jsonArrayToMessageList(result2);
				msg.obj=messageList;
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
