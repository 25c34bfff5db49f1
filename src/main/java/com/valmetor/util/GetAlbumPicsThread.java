/*
 * Runs on a background thread: it posts a form to the server and hands the parsed picture list
 * back through a Message. Before start(), the caller sets msg.what to MESSAGE_GET_HTML, msg.obj to
 * the request URL string, and the Message's target. run() either sends the message back as
 * MESSAGE_CONNECT_FAILED or calls getHtml(), which sends only when what is MESSAGE_GET_HTML.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;

import com.valmetor.guild.bean.AlbumPicMsgBean;

import java.util.HashMap;

/**
 * 获取相册图片列表
 */
public class GetAlbumPicsThread extends Thread {
    public Message msg;
    private Context context;
    private HashMap<String, String> map;

    public GetAlbumPicsThread(Message msg, HashMap<String, String> map, Context context) {
        super();
        this.msg = msg;
        this.context = context;
        this.map = map;
    }

    @Override
    public void run() {
        if (NetWorkUtil.isNetworkConnected(context)) {
            if (NetWorkUtil.checkNetworkInfo(context) == What.MOBLIE) {
                getHtml();
            } else if (NetWorkUtil.checkNetworkInfo(context) == What.WIFI) {
                getHtml();
            }
        } else {//没有网络
            msg.what = What.MESSAGE_CONNECT_FAILED;
            msg.sendToTarget();
        }
    }

    public void getHtml() {
        switch (msg.what) {
            case What.MESSAGE_GET_HTML:
                String html = MoguApi.postDataToServer(map, (String) msg.obj);
                // A null reply is reported as a timeout, and msg.obj still holds the URL string.
                if (html == null) {
                    msg.what = What.MESSAGE_HTTP_TIMEOUT;
                } else {
                    msg.obj = AlbumPicMsgBean.jsonArrayToMessageList(html);
                }
                msg.sendToTarget();
                break;

            default:
                break;
        }
    }

}
