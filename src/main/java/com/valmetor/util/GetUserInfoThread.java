/*
 * Fetches user info, or the user's figure image, in the background and returns it through the
 * caller's Message. With MESSAGE_GET_USERINFO, obj is a URL whose posted response is parsed as
 * JSON into a UserInfoBean. With MESSAGE_GET_USER_FIGURE, obj is an image URL. run checks
 * connectivity before postHtml runs.
 */
package com.valmetor.util;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.valmetor.guild.bean.UserInfoBean;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoThread extends Thread {
    public Message msg;
    private Context context;
    private HashMap<String, String> map;

    public GetUserInfoThread(Message msg, HashMap<String, String> map, Context context) {
        super();
        this.msg = msg;
        this.context = context;
        this.map = map;

    }

    /**
     * This constructor leaves map null, which the figure branch never reads.
     */
    public GetUserInfoThread(Message msg, Context context) {
        super();
        this.context = context;
        this.msg = msg;
    }

    @Override
    public void run() {
        // Only mobile or Wi-Fi reach postHtml; no connection sends MESSAGE_CONNECT_FAILED.
        if (NetWorkUtil.isNetworkConnected(context)) {
            if (NetWorkUtil.checkNetworkInfo(context) == What.MOBLIE) {
                postHtml();
            } else if (NetWorkUtil.checkNetworkInfo(context) == What.WIFI) {
                postHtml();
            }
        } else {//没有网络
            msg.what = What.MESSAGE_CONNECT_FAILED;
            msg.sendToTarget();
        }
    }

    public void postHtml() {
        switch (msg.what) {
            case What.MESSAGE_GET_USERINFO:
                String url = (String) msg.obj;
                String result = MoguApi.postDataToServer(map, url);

                // No "null"-body check is made; any non-null text goes to the JSON parser.
                if (result == null) {
                    msg.what = What.MESSAGE_HTTP_TIMEOUT;
                    msg.sendToTarget();
                } else {
                    try {
                        Log.d("result=", result);
                        JSONObject jsonObject = new JSONObject(result);
                        msg.obj = UserInfoBean.jsonObjectToBean(jsonObject);//返回查询结果
                        msg.sendToTarget();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Only a JSONException is caught. what stays MESSAGE_GET_USERINFO, and the
                        // string "error" in obj signals the failure.
                        msg.obj = "error";
                        msg.sendToTarget();
                    }
                }

                break;
            case What.MESSAGE_GET_USER_FIGURE:
                String figureUrl = (String) msg.obj;
                try {
                    // On an IOException obj is null and what stays MESSAGE_GET_USER_FIGURE.
                    msg.obj = BitmapUtil.createNewsListImage(figureUrl);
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
