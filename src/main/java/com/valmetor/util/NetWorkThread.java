/*
 * Reports the connection type from a background thread by sending the given Message back with
 * MESSAGE_NET_MOBLIE or MESSAGE_NET_WIFI, or with MESSAGE_ERROR when offline.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;

public class NetWorkThread extends Thread {
	private Message msg;
	private Context context;
	
	
	public NetWorkThread(Message msg,Context context){
		this.msg=msg;
		this.context=context;
	}
	
	@Override
	public void run() {
		if(NetWorkUtil.isNetworkConnected(context)){
			if(NetWorkUtil.checkNetworkInfo(context)==What.MOBLIE){
				msg.what = What.MESSAGE_NET_MOBLIE;
				msg.sendToTarget();
			}else if(NetWorkUtil.checkNetworkInfo(context)==What.WIFI){
				msg.what = What.MESSAGE_NET_WIFI;
				msg.sendToTarget();
			}
		}else{
			msg.what = What.MESSAGE_ERROR;
			msg.sendToTarget();
		}
	}
}
