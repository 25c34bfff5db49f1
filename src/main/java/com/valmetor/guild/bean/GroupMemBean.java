/*
 * Value object for one member of a group: group id, user id, nickname, mute time, avatar and
 * sequence number. equals compares all six fields and counts two null nicknames, or two null
 * figures, as equal. hashCode passes the same six fields to Arrays.hashCode, so members that are
 * equal also hash alike.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 群成员模型
 *
 */
public class GroupMemBean implements Serializable {

    private int groupId;

    private int userid;// 用户id

    private String nickname;// 后台昵称

    private long muteTime;

    private String figure;// 用户头像

    private long seq;
    
    @Override
    public boolean equals(Object o) {
        // The argument must be a GroupMemBean. Another type throws ClassCastException, and null
        // throws NullPointerException once its fields are read.
        GroupMemBean msg = (GroupMemBean) o;
        // Nickname and figure match when equal and non-null, or when both are null. For example,
        // nickname "a" against null makes the members unequal.
        return (this.nickname != null && this.nickname.equals(msg.nickname)
                || (this.nickname == null && this.nickname == msg.nickname))
                && (this.figure != null && this.figure.equals(msg.figure)
                        || (this.figure == null && this.figure == msg.figure))
                && this.userid == msg.userid
                && this.groupId == msg.groupId
                && this.muteTime == msg.muteTime
                && this.seq == msg.seq;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode tolerates a null nickname or figure, so a partly filled member can still
        // be hashed.
        return Arrays.hashCode(new Object[] { nickname, figure, userid, groupId, muteTime, seq });
    }

    public long getMuteTime() {
        return muteTime;
    }

    public void setMuteTime(long muteTime) {
        this.muteTime = muteTime;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFigure() {
        return figure;
    }

    public void setFigure(String figure) {
        this.figure = figure;
    }

    public int getUserId() {
        return userid;
    }

    public void setUserId(int userId) {
        this.userid = userId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        return "GroupMemBean [" + "seq=" + seq + "groupId=" + groupId + ", " + "userid=" + userid + ","
                + "figure=" + figure + "," + "nickname" + nickname + "," + "mutetime = " + muteTime
                + "]";
    }

}
