/*
 * Carries the detail fields of one guild as strings: id, name, logo, creator, intro, tag,
 * background image and review setting. jsonObjectToBean fills them from one JSON object. Several
 * server keys differ from the field names, such as unname for the name, sign for the tag, username
 * for the creator and uncheck for the review setting. No numbers are parsed, so only a
 * JSONException can interrupt it, and that is caught and printed.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 院校公会信息数据模型
 *
 */
public class GuildInfoBean implements Serializable {

    private String GuildId;// 公会id

    private String GuildName;// 公会名称

    private String figure;// 公会logo

    /**
     * Filled from the JSON username key.
     */
    private String originatorId;// 创始人

    private String introduce;// 公会介绍

    private String tag;// 标签

    private String background;// 公会背景图

    /**
     * Raw uncheck value from JSON, stored without conversion.
     */
    private String isNeedExamine;// 是否需要审核
    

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

    public void setFigure(String url) {
        this.figure = url;
    }

    public String getFigure() {
        return figure;
    }

    public void setOriginator(String userid) {
        this.originatorId = userid;
    }

    public String getOriginator() {
        return originatorId;
    }

    public void setIntroduce(String intro) {
        this.introduce = intro;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setBackground(String image) {
        this.background = image;
    }

    public String getBackground() {
        return background;
    }

    public void setIsNeedExamine(String uncheck) {
        this.isNeedExamine = uncheck;
    }

    public String getIsNeedExamine() {
        return isNeedExamine;
    }

    /**
     * Each key is checked with isNull before it is read, so a missing or JSON-null key leaves that
     * field null. A non-null JSONObject yields a bean rather than an exception.
     */
    public static GuildInfoBean jsonObjectToBean(JSONObject object) {
        GuildInfoBean msg = new GuildInfoBean();
        try {
            if (!object.isNull("id")) {
                msg.setGuildId(object.getString("id"));
            }

            if (!object.isNull("unname")) {
                msg.setGuildName(object.getString("unname"));
            }

            if (!object.isNull("logo")) {
                // Only the logo gets the fixed host prefix.
                msg.setFigure(
                        "http://guild.example" + object.getString("logo"));
            }

            if (!object.isNull("intro")) {
                msg.setIntroduce(object.getString("intro"));
            }
            
            if (!object.isNull("sign")) {
                msg.setTag(object.getString("sign"));
            }

            if (!object.isNull("backimage")) {
                // Stored exactly as received, without the host prefix used for the logo.
                msg.setBackground(
                        object.getString("backimage"));
            }

            if (!object.isNull("uncheck")) {
                // The review setting comes from uncheck.
                msg.setIsNeedExamine(object.getString("uncheck"));
            }

            if (!object.isNull("username")) {
                // The creator comes from username.
                msg.setOriginator(object.getString("username"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    @Override
    public String toString() {
        return "GuildInfoBean [" + "id=" + GuildId + ", " + "unionname=" + GuildName + ", figure=" + figure + ","
                + "originatorId=" + originatorId + "," + "introduce=" + introduce + "," + "tag=" + tag
                + "background=" + background + "," + "isNeedExamine=" + isNeedExamine + "]";
    }

}
