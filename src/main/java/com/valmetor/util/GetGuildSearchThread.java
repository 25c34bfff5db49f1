package com.valmetor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;

import com.valmetor.guild.bean.GuildMsgBean;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Handles requests 110, 105 and 106. On exit msg.what holds the result code, with the payload in
 * msg.obj.
 */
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
		if(NetWorkUtil.isNetworkConnected(context)){
			// Requests run only when checkNetworkInfo returns 1 or 2. Otherwise no message is
			// sent.
			if(NetWorkUtil.checkNetworkInfo(context)==1){
				getHtml();
			}else if(NetWorkUtil.checkNetworkInfo(context)==2){
				getHtml();
			}
		}else{
			msg.what = 16;//网络连接失败
			msg.sendToTarget();
		}
	}

	
	public void getHtml() {
		String url;
		switch (msg.what) {
		case 110:
			url = (String) msg.obj;
			String htmlLoad = MoguApi.postDataToServer(map,url);
			if (htmlLoad == null) {
				msg.what = 13;// 网络出错
				msg.sendToTarget();
				return;
			} else if (htmlLoad.equals("null")) {
				// For 110, the literal text null is reported as 111.
				msg.what = 111;
				msg.sendToTarget();
				return;
			}

			try {
				Log.d("result=",htmlLoad+"");
				msg.obj=GuildMsgBean.jsonArrayToMessageList(htmlLoad);
				msg.sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				// On JSONException obj becomes "error" while what stays 110.
				msg.obj="error";
				msg.sendToTarget();
			}
			break;
			
		case 105:
			url = (String) msg.obj;
			String htmlUpload = MoguApi.postDataToServer(map,url);
			if (htmlUpload == null) {
				msg.what = 13;// 网络出错
				msg.sendToTarget();
				return;
			} else if (htmlUpload.equals("\"nothing\"")) {
				msg.what = 18;
				msg.sendToTarget();
				return;
			}

			try {
				msg.obj = GuildMsgBean.jsonArrayToMessageList(htmlUpload);
			} catch (Exception e) {
				e.printStackTrace();
				msg.obj="error";
			}
			msg.sendToTarget();
			break;
			
		case 106:
			// msg.obj must be a GuildMsgBean.
			GuildMsgBean iContentBean = (GuildMsgBean)msg.obj;
			BitmapUtil bu=new BitmapUtil();
			try {
				Bitmap bitmap=BitmapUtil.createNewsListImage(iContentBean.getFigure());
				msg.obj=bitmap;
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
