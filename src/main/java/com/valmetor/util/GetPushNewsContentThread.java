package com.valmetor.util;

import android.content.Context;
import android.graphics.Bitmap;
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
                String result = MoguApi.postDataToServer(map, url);

                if (result == null) {
                    msg.what = 13;
                    msg.sendToTarget();
                } else {
                    try {
                        Log.d("result=", result);
                        JSONObject jsonObject = new JSONObject(result);
                        NewsContentBean newsCotent = NewsContentBean.jsonObjectToNewsCotent(jsonObject);//返回查询结果
                        msg.obj = newsCotent;
                        msg.sendToTarget();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg.obj = "error";
                        msg.sendToTarget();
                    }
                }

                break;
            case 115:
                String figureUrl = (String) msg.obj;
                Bitmap figure;
                new BitmapUtil();
                try {
                    figure = BitmapUtil.getBitmapByUrl(figureUrl);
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
