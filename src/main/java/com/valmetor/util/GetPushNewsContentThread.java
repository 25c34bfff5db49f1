/*
 * Fetches one pushed news item, or an image, in the background and returns it through the caller's
 * Message. With MESSAGE_GET_HTML, obj holds the URL whose posted response is parsed into a
 * NewsContentBean. With MESSAGE_GET_IMAGE, obj holds an image URL that is loaded as a bitmap. run
 * checks connectivity before getHtml runs.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.valmetor.guild.bean.NewsContentBean;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPushNewsContentThread extends Thread {
    public Message msg;
    public int what;
    private Context context;
    private HashMap<String, String> map;

    public GetPushNewsContentThread(Message msg, HashMap<String, String> map, Context context) {
        super();
        this.msg = msg;
        this.context = context;
        this.map = map;
    }

    @Override
    public void run() {
        // Only mobile or Wi-Fi reach getHtml; no connection sends MESSAGE_CONNECT_FAILED.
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
                String result = MoguApi.postDataToServer(map, url);

                // There is no "null"-body check here; any non-null response goes straight to the
                // JSON parser.
                if (result == null) {
                    msg.what = What.MESSAGE_HTTP_TIMEOUT;
                    msg.sendToTarget();
                } else {
                    try {
                        Log.d("result=", result);
                        JSONObject jsonObject = new JSONObject(result);
                        msg.obj = NewsContentBean.jsonObjectToNewsCotent(jsonObject);//返回查询结果
                        msg.sendToTarget();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Only a JSONException is caught. what stays MESSAGE_GET_HTML, so the
                        // handler recognises failure by obj being the string "error".
                        msg.obj = "error";
                        msg.sendToTarget();
                    }
                }

                break;
            case What.MESSAGE_GET_IMAGE:
                String figureUrl = (String) msg.obj;
                try {
                    // On an IOException obj is null, and what stays MESSAGE_GET_IMAGE.
                    msg.obj = BitmapUtil.getBitmapByUrl(figureUrl);
                } catch (IOException e) {
                    e.printStackTrace();
                    msg.obj = null;
                }
                msg.sendToTarget();
                break;
            // Other what values send nothing.
            default:
                break;
        }
    }
}
