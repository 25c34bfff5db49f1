/*
 * Represents one group in a selectable list: id, name, avatar URL and a checked flag.
 * jsonObjectToMessage builds one bean from a JSON object and always starts it unchecked. The two
 * jsonArrayToMessageList overloads apply it to each element of a JSONArray or of a JSON array
 * string, keeping the array's order.
 */
package com.valmetor.guild.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群列表
 */
public class GroupListBean {

    private String groupName;

    private String groupId;

    private String figure;

    private boolean isChecked;
    
    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean ischeck) {
        isChecked = ischeck;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getFigure() {
        return figure;
    }

    public void setFigure(String figure) {
        this.figure = figure;
    }

    public static GroupListBean jsonObjectToMessage(JSONObject item) {
        GroupListBean msg = new GroupListBean();
        try {
            // Set before any key is read, so every freshly parsed group starts unchecked whatever
            // the JSON holds.
            msg.setIsChecked(false);
            if (!item.isNull("id")) {
                // The id is kept as a string, so no number parsing happens and none can fail here.
                msg.setGroupId(item.getString("id"));
            }
            if (!item.isNull("name")) {
                msg.setGroupName(item.getString("name"));
            }
            if (!item.isNull("gimage")) {
                // The gimage path is joined directly to the fixed host prefix to form the avatar
                // URL.
                msg.setFigure("http://guild.example" + item.getString("gimage"));
            }

        } catch (JSONException e) {
            // The error is only printed, and the partly filled bean is still returned.
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * A non-object element throws JSONException out of the loop, so callers get either the full
     * list or an exception.
     */
    public static List<GroupListBean> jsonArrayToMessageList(JSONArray array) throws JSONException {
        List<GroupListBean> msgList = new ArrayList<GroupListBean>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            GroupListBean msg = jsonObjectToMessage(item);
            msgList.add(msg);
            
        }
        return msgList;
    }
    
    /**
     * Parses the string first, then behaves like the JSONArray overload. Invalid JSON throws
     * JSONException rather than returning an empty list.
     */
    public static List<GroupListBean> jsonArrayToMessageList(String str) throws JSONException {
        List<GroupListBean> msgList = new ArrayList<GroupListBean>();
        JSONArray array = new JSONArray(str);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            GroupListBean msg = jsonObjectToMessage(item);
            msgList.add(msg);
            
        }
        return msgList;
    }

    @Override
    public String toString() {
        return "GroupListBean [" + "groupName=" + groupName + "," + "groupId=" + groupId + "," + "figure=" + figure
                + "]";
    }

}
