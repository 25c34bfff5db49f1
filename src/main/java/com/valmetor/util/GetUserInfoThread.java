package com.valmetor.util;

import android.content.Context;
import android.graphics.Bitmap;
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

    public GetUserInfoThread(Message msg, Context context) {
        super();
        this.context = context;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (NetWorkUtil.isNetworkConnected(context)) {
            if (NetWorkUtil.checkNetworkInfo(context) == 1) {
                postHtml();
            } else if (NetWorkUtil.checkNetworkInfo(context) == 2) {
                postHtml();
            }
        } else {//没有网络
            msg.what = 16;
            msg.sendToTarget();
        }
    }

    public void postHtml() {
        switch (msg.what) {
            case 102:
                String url = (String) msg.obj;
                String result = MoguApi.postDataToServer(map, url);

                if (result == null) {
                    msg.what = 13;
                    msg.sendToTarget();
                } else {
                    try {
                        Log.d("result=", result);
                        JSONObject jsonObject = new JSONObject(result);
                        UserInfoBean userInfoBean = UserInfoBean.jsonObjectToBean(jsonObject);//返回查询结果
                        msg.obj = userInfoBean;
                        msg.sendToTarget();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg.obj = "error";
                        msg.sendToTarget();
                    }
                }

                break;
            case 103:
                String figureUrl = (String) msg.obj;
                Bitmap figure;
                new BitmapUtil();
                try {
                    figure = BitmapUtil.createNewsListImage(figureUrl);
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
