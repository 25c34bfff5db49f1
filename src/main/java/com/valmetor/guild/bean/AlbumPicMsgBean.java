/*
 * Models one photo in an album. Beans are built from JSON objects, either singly or from an array
 * given as a JSONArray or a JSON string. Both list methods run each element through
 * jsonObjectToBean, which prefixes the image path with a fixed host, parses the id and copies the
 * time. No parsing code here sets Section or isSelected, so they stay 0 and false until a caller
 * changes them.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 院校公会相册图片数据模型
 *
 */
public class AlbumPicMsgBean implements Serializable {

    private int Section;//区分item
    
    private int picId;

    private String picUrl;// 图片url

    private String time;// 时间
    
    /**
     * Public and mutable so callers can toggle selection directly. It does not appear in toString.
     */
    public boolean isSelected = false;

    public int getSection() {
        return Section;
    }

    public void setSection(int section) {
        Section = section;
    }

    public int getPicId() {
        return picId;
    }

    public void setPicId(int picId) {
        this.picId = picId;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public static AlbumPicMsgBean jsonObjectToBean(JSONObject objectitem) {
        AlbumPicMsgBean msg = new AlbumPicMsgBean();
        try {
            if (!objectitem.isNull("image")) {
                // The image value is appended directly to the fixed host prefix with no separator
                // added. For example, "/a/1.jpg" becomes the host followed by "/a/1.jpg".
                msg.setPicUrl(
                        "http://guild.example" + objectitem.getString("image"));
            }

            if (!objectitem.isNull("id")) {
                // A non-numeric id throws NumberFormatException out of this method, since only
                // JSONException is caught here.
                msg.setPicId(Integer.parseInt(objectitem.getString("id")));
            }

            if (!objectitem.isNull("ltime")) {
                msg.setTime(objectitem.getString("ltime"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * A non-object element throws JSONException, and a NumberFormatException from an id also
     * propagates. Either way the caller gets no partial list.
     */
    public static List<AlbumPicMsgBean> jsonArrayToMessageList(JSONArray array) throws JSONException {
        List<AlbumPicMsgBean> msgList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject objectitem = array.getJSONObject(i);
            AlbumPicMsgBean msg = jsonObjectToBean(objectitem);
            msgList.add(msg);
        }
        return msgList;
    }

    /**
     * Catches every exception, so the result holds only the beans parsed before a failure. An
     * error at index 2 returns a list of two, and an invalid string returns an empty list.
     */
    public static List<AlbumPicMsgBean> jsonArrayToMessageList(String array) {
        List<AlbumPicMsgBean> msgList = new ArrayList<AlbumPicMsgBean>();
        try {
            JSONArray arr = new JSONArray(array);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject objectitem = arr.getJSONObject(i);
                AlbumPicMsgBean msg = jsonObjectToBean(objectitem);
                msgList.add(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgList;
    }

    @Override
    public String toString() {
        return "AlbumPicMsgBean [" + "picId=" + picId + "picUrl=" + picUrl + ", time=" + time + ",Section = " + Section
                + "]";
    }

}
