/*
 * Loads or refreshes an activity list, or fetches one entry's figure, on a background thread and
 * reports back through the caller's Message. Before start, the caller sets msg.what to the action
 * and msg.obj to a URL or a HuodongListBean. run sends MESSAGE_CONNECT_FAILED when offline.
 * Otherwise getHtml posts map, parses the JSON array with HuodongListBean, and returns the same
 * Message to its Handler with the outcome in msg.what.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;

import com.valmetor.guild.bean.HuodongListBean;

import java.io.IOException;
import java.util.HashMap;

public class GetHuodongListThread extends Thread{

	private Context context;
	/**
	 * Parameters posted by both list requests.
	 */
	private HashMap<String, String> map;
	public Message msg;
	public int what;
	public GetHuodongListThread(Message msg,HashMap<String, String> map,Context context){
		this.msg=msg;
		this.context=context;
		this.map=map;
	}

	@Override
	public void run() {
		// Only MOBLIE and WIFI reach getHtml; any other connected type produces no message.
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
		// msg.what is the request selector and is overwritten with the result; unmatched codes
		// send nothing.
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
				msg.obj = HuodongListBean.jsonArrayToMessageList(htmlLoad);
			} catch (Exception e1) {
				e1.printStackTrace();
				// msg.obj keeps the URL when this error is sent.
				msg.what = What.MESSAGE_ERROR;
			}
			msg.sendToTarget();
			break;
		case What.MESSAGE_REFRESH_HTML:
			url = (String) msg.obj;
			String htmlRefresh = MoguApi.postDataToServer(map,url);
			if (htmlRefresh == null) {
				msg.what = What.MESSAGE_HTTP_TIMEOUT;// 网络出错
				msg.sendToTarget();
				return;
			} else if (htmlRefresh.equals("null")) {
				msg.what = What.MESSAGE_GET_NONE;
				msg.sendToTarget();
				return;
			}

			try {
				msg.obj = HuodongListBean.jsonArrayToMessageList(htmlRefresh);
				System.out.print(msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
				// For a refresh, the raw response replaces the URL so the handler receives the
				// unparsed text.
				msg.obj = htmlRefresh;
				msg.what = What.MESSAGE_ERROR;
			}
			msg.sendToTarget();
			break;
		case What.MESSAGE_SAVE_LIST_IMAGE:
			// msg.obj must be a HuodongListBean. On IOException a null Bitmap is sent back under
			// 106.
			HuodongListBean huodongListBean = (HuodongListBean)msg.obj;
			try {
				msg.obj=BitmapUtil.createNewsListImage(huodongListBean.getFigure());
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
