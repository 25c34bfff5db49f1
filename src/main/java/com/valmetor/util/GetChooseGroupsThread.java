/*
 * Runs a group-list request or a group image load off the main thread and reports the outcome
 * through the one Android Message the caller supplies. Before start(), the caller sets msg.what to
 * pick the action and msg.obj to its input: a URL string for the list requests, or a GroupListBean
 * for the image load. run checks connectivity first, then getHtml dispatches on msg.what. The same
 * Message is sent back to its target Handler with msg.what replaced by a result code and msg.obj
 * by the payload.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;

import com.valmetor.guild.bean.GroupListBean;

import java.io.IOException;
import java.util.HashMap;

public class GetChooseGroupsThread extends Thread{

	private Context context;
	/**
	 * Form fields posted unchanged by both list requests.
	 */
	private HashMap<String, String> map;
	public Message msg;
	public int what;
	public GetChooseGroupsThread(Message msg,HashMap<String, String> map,Context context){
		this.msg=msg;
		this.context=context;
		this.map=map;
	}

	@Override
	public void run() {
		// getHtml runs only when checkNetworkInfo reports MOBLIE or WIFI; on any other connected
		// type no message is sent back.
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
		// msg.what is read here as the request selector and then overwritten with the outcome, so
		// the handler sees only result codes; an unmatched code sends nothing.
		switch (msg.what) {
		case What.MESSAGE_GET_HTML:
			url = (String) msg.obj;
			String htmlLoad = MoguApi.postDataToServer(map,url);
			// A null body means the request itself failed, while the literal text "null" is the
			// server's empty answer, reported as MESSAGE_LOADED_DONE here and as MESSAGE_GET_NONE
			// for a refresh.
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
				msg.obj = GroupListBean.jsonArrayToMessageList(htmlLoad);
			} catch (Exception e1) {
				e1.printStackTrace();
				// msg.obj is left unset, so it still holds the request URL when the error is sent.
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
				msg.obj = GroupListBean.jsonArrayToMessageList(htmlRefresh);
				System.out.print(msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
				// Unlike the load case, the raw response replaces the URL so the handler receives
				// the text that failed to parse.
				msg.obj = htmlRefresh;
				msg.what = What.MESSAGE_ERROR;
			}
			msg.sendToTarget();
			break;	
			
		case What.MESSAGE_SAVE_LIST_IMAGE:
			// For 106, msg.obj must be a GroupListBean. If the image load fails, a null Bitmap is
			// sent back with what 106.
			GroupListBean groupListBean = (GroupListBean)msg.obj;
			try {
				msg.obj=BitmapUtil.createNewsListImage(groupListBean.getFigure());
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
