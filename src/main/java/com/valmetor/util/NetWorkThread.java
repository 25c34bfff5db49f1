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
			if(NetWorkUtil.checkNetworkInfo(context)==1){
				msg.what = 15;
				msg.sendToTarget();
			}else if(NetWorkUtil.checkNetworkInfo(context)==2){
				msg.what = 14;
				msg.sendToTarget();
			}
		}else{
			msg.what = 50;
			msg.sendToTarget();
		}
	}
}
