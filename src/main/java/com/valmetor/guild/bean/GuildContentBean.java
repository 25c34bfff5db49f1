/*
 * Holds one guild's name and a joined flag, filled from JSON by two jsonObjectToMessage overloads,
 * one taking a parsed JSONObject and one a JSON string. Both read the keys jionunion and unionname
 * and leave a missing or null key as a null field.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个院校公会模型
 *
 */
public class GuildContentBean implements Serializable {

    private String GuildName;// 公会名称

    /**
     * Stored as the raw string from JSON; it is not converted to a boolean.
     */
    private String isJoin;// 是否加入

    public void setGuildName(String unionname) {
        this.GuildName = unionname;
    }

    public String getGuildName() {
        return GuildName;
    }

    public void setGuildIsjoin(String isJoin) {
        this.isJoin = isJoin;
    }

    public String getIsjoin() {
        return isJoin;
    }

    public static GuildContentBean jsonObjectToMessage(JSONObject object) {
        GuildContentBean msg = new GuildContentBean();
        try {
            // The key must be spelled exactly jionunion as here, or the joined flag stays null.
            if (!object.isNull("jionunion")) {
                msg.setGuildIsjoin(object.getString("jionunion"));
            }

            if (!object.isNull("unionname")) {
                msg.setGuildName(object.getString("unionname"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    public static GuildContentBean jsonObjectToMessage(String objectitem) {
        GuildContentBean msg = new GuildContentBean();
        try {
            // Parsing inside the try block means malformed JSON is caught below and yields an
            // empty bean instead of an exception.
            JSONObject object = new JSONObject(objectitem);
            if (!object.isNull("jionunion")) {
                msg.setGuildIsjoin(object.getString("jionunion"));
            }

            if (!object.isNull("unionname")) {
                msg.setGuildName(object.getString("unionname"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    @Override
    public String toString() {
        return "GuildContentBean [" + " unionname=" + GuildName + ",isJoin=" + isJoin + "]";
    }

}
