/*
 * Models a guild in a list: id, name, member count, logo URL, star rating and points.
 * jsonObjectToMessage fills id, name, count and logo from the JSON keys id, unionname, num and
 * logo. The jsonArrayToMessageList overloads build a list from a JSONArray or a JSON array string,
 * one element at a time. Star and points are not read from JSON here; they stay null unless
 * setStar or setPoints is called.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 院校公会数据模型
 *
 */
public class GuildMsgBean implements Serializable {

    private String GuildId;// 公会id

    private String GuildName;// 公会名称

    /**
     * The member count stays the string read from num, so callers must parse it before doing
     * arithmetic.
     */
    private String unionNum;// 院校公会人数

    private String figure;// 公会logo
    
    private String star;//公会星级
    
    private String points;//公会积分
    
    public void setGuildName(String unionname) {
        this.GuildName = unionname;
    }

    public String getGuildName() {
        return GuildName;
    }

    public void setGuildId(String GuildId) {
        this.GuildId = GuildId;
    }

    public String getGuildId() {
        return GuildId;
    }

    public void setUnionNum(String num) {
        this.unionNum = num;
    }

    public String getUnionNum() {
        return unionNum;
    }
    
    public void setFigure(String url) {
        this.figure = url;
    }

    public String getFigure() {
        return figure;
    }
    
    public void setStar(String star) {
        this.star = star;
    }

    public String getStar() {
        return star;
    }
    
    public void setPoints(String points) {
        this.points = points;
    }

    public String getPoints() {
        return points;
    }
    

    /**
     * Skips each key that is missing or JSON null, so a bare object "{}" yields a bean whose
     * fields are all null.
     */
    public static GuildMsgBean jsonObjectToMessage(JSONObject object) {
        GuildMsgBean msg = new GuildMsgBean();
        try {
            if (!object.isNull("id")) {
                msg.setGuildId(object.getString("id"));
            }

            if (!object.isNull("unionname")) {
                msg.setGuildName(object.getString("unionname"));
            }
            
            if (!object.isNull("num")) {
                msg.setUnionNum(object.getString("num"));
            }
            if (!object.isNull("logo")) {
                // The logo path is appended to the fixed host prefix with no separator added.
                msg.setFigure("http://guild.example" + object.getString("logo"));
            }

        } catch (JSONException e) {
            // The error is only printed, and the partly filled bean is still returned.
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * A non-object element throws JSONException, so callers get either a complete list in array
     * order or the exception.
     */
    public static List<GuildMsgBean> jsonArrayToMessageList(JSONArray array) throws JSONException {
        List<GuildMsgBean> msgList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject objectitem = array.getJSONObject(i);
            GuildMsgBean msg = jsonObjectToMessage(objectitem);
            msgList.add(msg);
        }
        return msgList;
    }

    /**
     * Parses the text first; invalid JSON throws JSONException rather than returning an empty
     * list. An input of "[]" returns an empty list.
     */
    public static List<GuildMsgBean> jsonArrayToMessageList(String array) throws JSONException {
        List<GuildMsgBean> msgList = new ArrayList<>();
        JSONArray arr = new JSONArray(array);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject objectitem = arr.getJSONObject(i);
            GuildMsgBean msg = jsonObjectToMessage(objectitem);
            msgList.add(msg);
        }
        return msgList;
    }

    @Override
    public String toString() {
        return "GuildMsgBean [" + "id=" + GuildId + ", " + "unionname=" + GuildName
                + ", num=" + unionNum + ", figure=" + figure + "]";
    }

}
