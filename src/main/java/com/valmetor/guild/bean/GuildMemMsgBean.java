/*
 * Describes one guild member: position, join time, nickname, review right and avatar URL, all kept
 * as strings. jsonObjectToMessage maps the keys position, untime, nickname, uncheck and figure and
 * prefixes figure with a fixed host. The two jsonArrayToMessageList overloads apply it to each
 * element of a JSONArray or a JSON array string, in order. Errors inside one element are caught
 * and printed. Invalid array text or a non-object entry throws JSONException to the caller.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公会成员数据模型
 *
 */
public class GuildMemMsgBean implements Serializable {

    private String position;// 职位名称

    private String JoinTime;// 加入时间

    private String nickname;// 后台昵称

    /**
     * Filled from the uncheck key as a raw string.
     */
    private String isCheck; // 审核权限
    
    private String figure;// 用户头像

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getJoinTime() {
        return JoinTime;
    }

    public void setJoinTime(String time) {
        this.JoinTime = time;
    }

    public String getNickName() {
        return nickname;
    }

    public void setNickName(String nickname) {
        this.nickname = nickname;
    }
    
    public String getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(String isCheck) {
        this.isCheck = isCheck;
    }

    public String getFigure() {
        return figure;
    }

    public void setFigure(String figure) {
        this.figure = figure;
    }

    public static GuildMemMsgBean jsonObjectToMessage(JSONObject object) {
        GuildMemMsgBean msg = new GuildMemMsgBean();
        try {
            if (!object.isNull("position")) {
                msg.setPosition(object.getString("position"));
            }

            if (!object.isNull("untime")) {
                // The join time comes from untime and is stored as text without being parsed.
                msg.setJoinTime(object.getString("untime"));
            }

            if (!object.isNull("nickname")) {
                msg.setNickName(object.getString("nickname"));
            }

            if (!object.isNull("uncheck")) {
                msg.setIsCheck(object.getString("uncheck"));
            }

            if (!object.isNull("figure")) {
                // The avatar path is joined directly to the fixed host prefix; a "/u/7.png" value
                // becomes the host followed by "/u/7.png".
                msg.setFigure("http://guild.example" + object.getString("figure"));
            }

        } catch (JSONException e) {
            // The error is only printed, and a bean with the fields read so far is returned.
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * A non-object element throws JSONException out of the loop, so no partial list reaches the
     * caller.
     */
    public static List<GuildMemMsgBean> jsonArrayToMessageList(JSONArray array) throws JSONException {
        List<GuildMemMsgBean> msgList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject objectitem = array.getJSONObject(i);
            GuildMemMsgBean msg = jsonObjectToMessage(objectitem);
            msgList.add(msg);
        }
        return msgList;
    }

    /**
     * Invalid JSON text throws JSONException before any bean is built. An empty array "[]" gives
     * an empty list.
     */
    public static List<GuildMemMsgBean> jsonArrayToMessageList(String array) throws JSONException {
        List<GuildMemMsgBean> msgList = new ArrayList<>();
        JSONArray arr = new JSONArray(array);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject objectitem = arr.getJSONObject(i);
            GuildMemMsgBean msg = jsonObjectToMessage(objectitem);
            msgList.add(msg);
        }
        return msgList;
    }

    @Override
    public String toString() {
        return "GuildMemMsg [" + "position=" + position + ", " + "time="
                + JoinTime + ", " + "nickname=" + nickname + ", " + "figure=" + figure + "]";
    }

}
