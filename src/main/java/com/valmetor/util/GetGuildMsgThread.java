package com.valmetor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;

import com.valmetor.guild.bean.GuildMsgBean;

import java.io.IOException;

/**
 * Uses the same message protocol as the other workers, but fetches with MoguApi.getHtml and takes
 * no form map.
 */
public class GetGuildMsgThread extends Thread{

	private Context context;
	public Message msg;
	public int what;
	public GetGuildMsgThread(Message msg,Context context){
		this.msg=msg;
		this.context=context;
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
		case 104:
			url = (String) msg.obj;
			String htmlLoad = MoguApi.getHtml(url);
			// 13 means no body came back. 17 (for 104) or 19 (for 105) means the body was the
			// literal text null.
			if (htmlLoad == null) {
				msg.what = 13;// 网络出错
				msg.sendToTarget();
				return;
			} else if (htmlLoad.equals("null")) {
				msg.what = 17;
				msg.sendToTarget();
				return;
			}
			try {
				// A parse failure is reported as 50, for 104 and 105 alike.
				msg.obj = GuildMsgBean.jsonArrayToMessageList(htmlLoad);
			} catch (Exception e1) {
				e1.printStackTrace();
				msg.what = 50;
			}
			msg.sendToTarget();
			break;
		case 105:
			url = (String) msg.obj;
			String htmlUpload = MoguApi.getHtml(url);
			if (htmlUpload == null) {
				msg.what = 13;// 网络出错
				msg.sendToTarget();
				return;
			} else if (htmlUpload.equals("null")) {
				msg.what = 19;
				msg.sendToTarget();
				return;
			}
			try {
				msg.obj = GuildMsgBean.jsonArrayToMessageList(htmlUpload);
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 50;
			}
			msg.sendToTarget();
			break;

		case 106:
			// msg.obj must be a GuildMsgBean here.
			GuildMsgBean iGuildBean = (GuildMsgBean)msg.obj;
			BitmapUtil bu=new BitmapUtil();
			try {
				Bitmap bitmap=BitmapUtil.createNewsListImage(iGuildBean.getFigure());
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
