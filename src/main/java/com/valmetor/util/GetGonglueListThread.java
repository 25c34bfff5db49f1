package com.valmetor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;

import com.valmetor.guild.bean.GonglueListBean;

import java.io.IOException;
import java.util.HashMap;

/**
 * Background worker. On entry msg.what selects the request; on exit it holds the result code for
 * msg's target handler, with the payload in msg.obj.
 */
public class GetGonglueListThread extends Thread{

	private Context context;
	private HashMap<String, String> map;
	public Message msg;
	public int what;
	public GetGonglueListThread(Message msg,HashMap<String, String> map,Context context){
		this.msg=msg;
		this.context=context;
		this.map=map;
	}

	@Override
	public void run() {
		if(NetWorkUtil.isNetworkConnected(context)){
			// A request is made only when checkNetworkInfo returns 1 or 2. Any other value sends
			// no message.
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
			String htmlLoad = MoguApi.postDataToServer(map,url);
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
				msg.obj = GonglueListBean.jsonArrayToMessageList(htmlLoad);
			} catch (Exception e1) {
				e1.printStackTrace();
				msg.what = 50;
			}
			msg.sendToTarget();
			break;
		case 105:
			url = (String) msg.obj;
			String htmlUpload = MoguApi.postDataToServer(map,url);
			if(htmlUpload!=null){
				System.out.println(htmlUpload);
			}
			// A null body is reported as 13 and the literal text null as 19.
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
				msg.obj = GonglueListBean.jsonArrayToMessageList(htmlUpload);
				System.out.print(msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
				// With code 50 the handler gets the raw body instead of a list.
				msg.obj = htmlUpload;
				msg.what = 50;
			}
			msg.sendToTarget();
			break;
			
		case 106:
			// msg.obj must be a GonglueListBean here. An IOException sends a null Bitmap under
			// what 106.
			GonglueListBean iContentBean = (GonglueListBean)msg.obj;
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
