/*
 * Fetches one activity's content, or that activity's figure image, on a background thread and
 * returns it through the caller's Message. msg.what chooses the action, and msg.obj holds a URL or
 * a HuodongContentBean. getHtml posts map and converts the body with
 * HuodongContentBean.jsonObjectToMessage, then sends the same Message back with the result code
 * and payload.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;

import com.valmetor.guild.bean.HuodongContentBean;

import java.io.IOException;
import java.util.HashMap;

public class GetHuodongContentThread extends Thread{

	private Context context;
	private HashMap<String, String> map;
	public Message msg;
	public int what;
	public GetHuodongContentThread(Message msg,HashMap<String, String> map,Context context){
		this.msg=msg;
		this.context=context;
		this.map=map;
	}

	@Override
	public void run() {
		// getHtml runs only on MOBLIE or WIFI; another connected type sends nothing.
		if(NetWorkUtil.isNetworkConnected(context)){
			if(NetWorkUtil.checkNetworkInfo(context)==What.MOBLIE){
				getHtml();
			}else if(NetWorkUtil.checkNetworkInfo(context)==What.WIFI){
				getHtml();
			}
		}else{
			msg.what = What.MESSAGE_CONNECT_FAILED;//网络连接失败
			msg.sendToTarget();
		}
	}

	
	public void getHtml() {
		String url;
		// Only the load and image codes are handled; a MESSAGE_REFRESH_HTML request falls to
		// default and gets no reply.
		switch (msg.what) {
		case What.MESSAGE_GET_HTML:
			url = (String) msg.obj;
			String htmlLoad = MoguApi.postDataToServer(map,url);
			if (htmlLoad == null) {
				msg.what = What.MESSAGE_HTTP_TIMEOUT;// 网络出错
				msg.sendToTarget();
				return;
			} else if (htmlLoad.equals("null")) {
				msg.what = What.MESSAGE_LOADED_DONE;
				msg.sendToTarget();
				return;
			}
			try {
				msg.obj = HuodongContentBean.jsonObjectToMessage(htmlLoad);
			} catch (Exception e1) {
				e1.printStackTrace();
				// The error goes out with the URL still in msg.obj.
				msg.what = What.MESSAGE_ERROR;
			}
			msg.sendToTarget();
			break;
		
		case What.MESSAGE_SAVE_LIST_IMAGE:
			// msg.obj must be a HuodongContentBean. On IOException a null Bitmap is returned under
			// 106.
			HuodongContentBean huodongContentBean = (HuodongContentBean)msg.obj;
			try {
				msg.obj=BitmapUtil.createNewsListImage(huodongContentBean.getFigure());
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
