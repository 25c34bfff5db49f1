package com.valmetor.guild.bean;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Value object for a group entry, compared by value: id, name, sequence number, avatar, type and
 * an official id. equals matches all six fields and treats two null names, or two null figures, as
 * equal. hashCode hashes the same six fields through Arrays.hashCode, so equal beans give equal
 * hashes and can act as keys in hash-based sets and maps.
 */
public class GroupListMsgBean implements Serializable {

    private int groupId;

    private String groupName;

    private long seq;

    private String figure;

    private int groupType;
    
    private int officalId;
    
    @Override
    public boolean equals(Object o) {
        // The argument must be a GroupListMsgBean. Any other type throws ClassCastException here,
        // and null throws NullPointerException when its fields are read.
        GroupListMsgBean msg = (GroupListMsgBean) o;
        // Each string test passes when this side is non-null and equal to the other, or when both
        // sides are null. For example, null compared with "a" fails, while null compared with null
        // passes.
        return this.groupId == msg.groupId
                && (this.groupName != null && this.groupName.equals(msg.groupName)
                        || (this.groupName == null && this.groupName == msg.groupName))
                && this.seq == msg.seq
                && (this.figure != null && this.figure.equals(msg.figure)
                        || (this.figure == null && this.figure == msg.figure))
                && this.groupType == msg.groupType
                && this.officalId  == msg.officalId;
    }

    @Override
    public int hashCode() {
        // Boxes the primitives into an Object array. Arrays.hashCode accepts a null name or
        // figure, so hashing does not fail on them.
        return Arrays.hashCode(new Object[] { groupId, groupName, seq, figure, groupType, officalId });
    }

    public int getOfficalId() {
        return officalId;
    }

    public void setOfficalId(int officalId) {
        this.officalId = officalId;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public String getFigure() {
        return figure;
    }

    public void setFigure(String figure) {
        this.figure = figure;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    
    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        return "FriendListMsgBean [" + "seq=" + seq + "groupId=" + groupId + ", "
        + "groupName=" + groupName + ","  +"figure = " + figure + "," + "groupType="+
                groupType + "," + "officalId="+ officalId + "]";
    }

}
