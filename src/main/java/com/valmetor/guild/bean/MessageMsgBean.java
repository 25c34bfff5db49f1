/*
 * Holds one chat message record: the sender, the friend or group it belongs to, its text or its
 * image or voice payload, and int flags for send, playback, read and tip state. The class has no
 * parsing or logic. Other code fills it through the setters and reads it back through the getters.
 * Numeric fields start at 0 and String fields at null until they are set, so a stored 0 looks the
 * same as a field that was never set.
 */
package com.valmetor.guild.bean;

import java.io.Serializable;

public class MessageMsgBean implements Serializable{
	/**
	 * The field name is capitalized Id and is reached through getId and setId.
	 */
	private int Id;
    private String figure;
    /**
     * seq is the only long field; every other id here is an int.
     */
    private long seq;
    private int friendId;
    private int groupId;
    private int pushId;
    private int contentId;
    private int senderId;
    private String time;
    private String nickname;
    /**
     * Reached through getGroupName and setGroupName.
     */
    private String groupname;
    private String msg;
    /**
     * Exposed as getMsgType and setMsgType. This class gives no meaning to its int values.
     */
    private int msg_type;
    private String imagePath;
    private String voicePath;
    private int voiceDuration;
    /**
     * isSend, isPlaying, isRead and isTip are ints rather than booleans, so the setters accept any
     * value and nothing limits them to 0 and 1.
     */
    private int isSend;
    private int isPlaying;
    private int state;//消息状态
    private int isRead;
    /**
     * Stored independently of isRead; nothing in this class keeps the two in step.
     */
    private int unReadCount;
    private int isTip;
    /**
     * Set only through setIdType.
     */
    private int idType;

    public MessageMsgBean() {
        super();
    }
    
    public int getIdType() {
    	return idType;
    }
    
    public void setIdType(int idType) {
    	this.idType = idType;
    }
    
    public int getIsTip() {
    	return isTip;
    }
    
    public void setIsTip(int isTip) {
    	this.isTip = isTip;
    }
    
    public int getSenderId() {
    	return senderId;
    }
    
    public void setSenderId(int senderId) {
    	this.senderId = senderId;
    }
    
    public int getContentId() {
    	return contentId;
    }
    
    public void setContentId(int contentId) {
    	this.contentId = contentId;
    }
    
    public int getPushId() {
    	return pushId;
    }
    
    public void setPushId(int pushId) {
    	this.pushId = pushId;
    }
    
    public String getFigure() {
    	return figure;
    }
    
    public void setFigure(String figure) {
    	this.figure = figure;
    }
      
    public int getUnReadCount() {
    	return unReadCount;
    }
    public void setUnReadCount(int unReadCount) {
    	this.unReadCount = unReadCount;
    }
    
    public int getIsRead() {
    	return isRead;
    }
    public void setIsRead(int isRead) {
    	this.isRead = isRead;
    }
    
    public int getIsPlaying() {
    	return isPlaying;
    }
    
    public void setIsPlaying(int isPlaying) {
    	this.isPlaying = isPlaying;
    }
    
    public String getVoicePath() {
    	return voicePath;
    }
    
    public void setVoicePath(String voicePath) {
    	this.voicePath = voicePath;
    }
    
    public int getVoiceDuration() {
    	return voiceDuration;
    }
    
    public void setVoiceDuration(int voiceDuration) {
    	this.voiceDuration = voiceDuration;
    }
    
    public String getImagePath() {
    	return imagePath;
    }
    
    public void setImagePath(String imagePath) {
    	this.imagePath = imagePath;
    }
    
    public String getGroupName() {
    	return groupname;
    }
    
    public void setGroupName(String groupname) {
    	this.groupname = groupname;
    }
    
    public int getGroupId() {
    	return groupId;
    }
    
    public void setGroupId(int groupId) {
    	this.groupId = groupId;
    }
    
    public int getId() {
    	return Id;
    }
    
    public void setId(int Id) {
    	this.Id = Id;
    }
    
    public int getIsSend() {
    	return isSend;
    }
    
    public void setIsSend(int isSend) {
    	this.isSend = isSend;
    }
    
    public int getState() {
    	return state;
    }
    
    public void setState(int state) {
    	this.state = state;
    }
    
    public int getMsgType() {
    	return msg_type;
    }
    
    public void setMsgType(int msg_type) {
    	this.msg_type = msg_type;
    }
    
    public int getFriendId() {
    	return friendId;
    }
    
    public void setFriendId(int friendId) {
    	this.friendId = friendId;
    }
    
    public String getTime() {
    	return time;
    }
    
    public void setTime(String time) {
    	this.time = time;
    }
    
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

    public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	
    /**
     * Lists every field except idType, so idType does not appear in logged output.
     */
    @Override
    public String toString() {
        return "MessageMsgBean [figure="+ figure + ",Id = " + Id +",seq="
        + seq +",friendId="+ friendId + ", groupId = " + groupId +",pushId="+ pushId
        + ",contentId = " + contentId +",SenderId="+ senderId +",time= " + time 
        + ", nickname=" + nickname + ", groupname=" + groupname + ", msg=" + msg
        +",msgType=" + msg_type + ",imagePath=" + imagePath + ",voicePath=" + voicePath+",voiceDuration"+ voiceDuration + ",isSend="
        + isSend +",isplaying=" + isPlaying+",state=" + state+ ",isRead = " + isRead +",unReadCount=" + unReadCount
        +",isTip=" + isTip + "]";
    }



}
