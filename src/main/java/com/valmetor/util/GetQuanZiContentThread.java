/*
 * Loads one circle content record in the background and returns it through the caller's Message.
 * The caller sets msg.what to MESSAGE_GET_HTML and msg.obj to the URL. run checks connectivity,
 * and getHtml posts the map and replaces obj with a single parsed QuanZiContentBean.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;

import com.valmetor.guild.bean.QuanZiContentBean;

import java.util.HashMap;

public class GetQuanZiContentThread extends Thread {
    public Message msg;
    public int what;
    private Context context;
    private HashMap<String, String> map;

    public GetQuanZiContentThread(Message msg, HashMap<String, String> map, Context context) {
        super();
        this.msg = msg;
        this.context = context;
        this.map = map;
    }

    @Override
    public void run() {
        // getHtml is reached only for mobile or Wi-Fi connections.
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
                String url = (String) msg.obj;
                String html = MoguApi.postDataToServer(map, url);

                if (html == null) {
                    msg.what = What.MESSAGE_HTTP_TIMEOUT;
                    msg.sendToTarget();

                } else {

                    // A literal "null" body sends MESSAGE_LOADED_DONE, and obj keeps the URL.
                    if (html.equals("null")) {
                        msg.what = What.MESSAGE_LOADED_DONE;
                        msg.sendToTarget();
                        break;
                    }
                    try {
                        // On a parse failure, what becomes MESSAGE_ERROR and obj keeps the URL.
                        msg.obj = QuanZiContentBean.jsonObjectTobean(html);
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = What.MESSAGE_ERROR;
                    }
                    msg.sendToTarget();
                }
                break;

            // Any other what leaves the message unsent.
            default:
                break;
        }
    }

}
