package com.valmetor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;

import com.valmetor.guild.bean.JoinListBean;

import java.io.IOException;
import java.util.HashMap;

public class GetJoinListThread extends Thread {
    public Message msg;
    public int what;
    private Context context;
    private HashMap<String, String> map;

    public GetJoinListThread(Message msg, HashMap<String, String> map, Context context) {
        super();
        this.msg = msg;
        this.context = context;
        this.map = map;
    }

    @Override
    public void run() {
        if (NetWorkUtil.isNetworkConnected(context)) {
            if (NetWorkUtil.checkNetworkInfo(context) == 1) {
                getHtml();
            } else if (NetWorkUtil.checkNetworkInfo(context) == 2) {
                getHtml();
            }
        } else {//没有网络
            msg.what = 16;
            msg.sendToTarget();
        }
    }

    public void getHtml() {
        switch (msg.what) {
            case 104:
                String url = (String) msg.obj;
                String html = MoguApi.postDataToServer(map, url);

                if (html == null) {
                    msg.what = 13;
                    msg.sendToTarget();

                } else {

                    if (html.equals("null")) {
                        msg.what = 17;
                        msg.sendToTarget();
                        break;
                    }
                    try {
                        msg.obj = JoinListBean.jsonArrayToMessageList(html);
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = 50;
                    }
                    msg.sendToTarget();
                }
                break;
            case 105://连接服务器并请求数据
                String urls = (String) msg.obj;
                String htmls = MoguApi.postDataToServer(map, urls);
                if (htmls == null) {
                    msg.what = 13;
                    msg.sendToTarget();
                } else {
                    if (htmls.equals("null")) {
                        msg.what = 19;
                        msg.sendToTarget();
                        break;
                    }
                    try {
                        msg.obj = JoinListBean.jsonArrayToMessageList(htmls);
                        System.out.print(msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = htmls;
                        msg.what = 50;
                    }
                    msg.sendToTarget();
                }
                break;
            case 106:
                JoinListBean oldJoinListBean = (JoinListBean) msg.obj;
                new BitmapUtil();
                try {
                    Bitmap figure = BitmapUtil.createNewsListImage(oldJoinListBean.getFigure());
                    msg.obj = figure;
                } catch (IOException e) {
                    e.printStackTrace();
                    msg.obj = null;
                }
                msg.sendToTarget();
                break;
            default:
                break;
        }
    }

}
