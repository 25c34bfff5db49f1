/*
 * Holds one album's id, name and cover image URL, filled from a JSON object string by
 * jsonObjectToBean. Fields whose keys are absent stay 0 or null.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 院校公会相册数据模型
 *
 */
public class AlbumMsgBean implements Serializable {

    private int albumId;// 相册id

    private String albumName;// 相册名称

    private String logo;// 大图url

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * Parses the string into a JSONObject, then copies id, photofoldername and image into a new
     * bean. A key that is missing or JSON null is skipped, so that field keeps its default.
     */
    public static AlbumMsgBean jsonObjectToBean(String objectitem) {
        AlbumMsgBean msg = new AlbumMsgBean();
        try {
            JSONObject object = new JSONObject(objectitem);

            if (!object.isNull("id")) {
                // The id is read as a string and parsed. A non-numeric value such as "a1" throws
                // NumberFormatException, which the JSONException handler below does not catch.
                msg.setAlbumId(Integer.parseInt(object.getString("id")));
            }

            if (!object.isNull("photofoldername")) {
                msg.setAlbumName(object.getString("photofoldername"));
            }

            if (!object.isNull("image")) {
                msg.setLogo(object.getString("image"));
            }

        } catch (JSONException e) {
            // Malformed JSON is only printed here, and the bean is returned with whatever fields
            // were set before the failure rather than null.
            e.printStackTrace();
        }
        return msg;
    }

    @Override
    public String toString() {
        return "AlbumMsgBean [" + "albumId=" + albumId + "albumName=" + albumName + ", logo=" + logo + "]";
    }

}
