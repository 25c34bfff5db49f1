/*
 * Models a guild category with id, name, logo URL, intro and a top flag. jsonArrayToMessageList
 * parses a JSON array string and runs each element through jsonObjectToBean. That method maps the
 * keys id, name, logo, intro and isTop and prefixes the logo path with a fixed host. The list
 * method swallows every exception and returns the beans parsed so far.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 院校公会分类模型
 *
 */
public class GuildFenleiBean implements Serializable {

    private int FenleiId;//分类id
    
    private String FenleiName;// 分类名称

    private String FenleiLogo;// 分类logo
    
    private String FenleiInfo;//分类信息
    
    /**
     * Kept as the raw isTop string from JSON; its values are not interpreted here.
     */
    private String isTop ;//是否置顶

    public String getIstop() {
        return isTop;
    }

    public void setIstop(String isTop) {
        this.isTop = isTop;
    }

    public int getFenleiId() {
        return FenleiId;
    }

    public void setFenleiId(int fenleiId) {
        FenleiId = fenleiId;
    }

    public String getFenleiName() {
        return FenleiName;
    }

    public void setFenleiName(String fenleiName) {
        FenleiName = fenleiName;
    }

    public String getFenleitLogo() {
        return FenleiLogo;
    }

    public void setFenleiLogo(String Logo) {
        FenleiLogo = Logo;
    }

    public String getFenleiInfo() {
        return FenleiInfo;
    }

    public void setFenleiInfo(String fenleiInfo) {
        FenleiInfo = fenleiInfo;
    }

    public static GuildFenleiBean jsonObjectToBean(JSONObject object) {
        GuildFenleiBean msg = new GuildFenleiBean();
        try {
            if (!object.isNull("id")) {
                // A non-numeric id throws NumberFormatException past this method's JSONException
                // handler. The list method below does catch it.
                msg.setFenleiId(Integer.parseInt(object.getString("id")));
            }

            if (!object.isNull("name")) {
                msg.setFenleiName(object.getString("name"));
            }

            if (!object.isNull("logo")) {
                // The logo path is appended to the fixed host prefix with no separator added.
                msg.setFenleiLogo(
                        "http://guild.example" + object.getString("logo"));
            }

            if (!object.isNull("intro")) {
                msg.setFenleiInfo(object.getString("intro"));
            }

            if (!object.isNull("isTop")) {
                msg.setIstop(object.getString("isTop"));
            }
        } catch (JSONException e) {
            // The error is only printed, and the bean keeps any fields set before the failure.
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Catches every exception, so a bad element at index 3 returns the first three categories. An
     * unparseable string returns an empty list.
     */
    public static List<GuildFenleiBean> jsonArrayToMessageList(String array) {
        List<GuildFenleiBean> msgList = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(array);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject objectitem = arr.getJSONObject(i);
                GuildFenleiBean msg = jsonObjectToBean(objectitem);
                msgList.add(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgList;
    }

    @Override
    public String toString() {
        return "GruildFenleiBean [" + "FenleiId=" + FenleiId + "FenleiName=" + FenleiName + ", FenleiLogo="
                + FenleiLogo + "," + "FenleiInfo=" + FenleiInfo+"]";
    }

}
