/*
 * Holds one locally stored friend request: who asked, their message, nickname and avatar, and a
 * state that FriendAskAdapter reads as accepted when it is 1. Time and sequence can be set but
 * have no getters here.
 */
package com.valmetor.guild.bean;

/**
 * 好友验证消息（user_friend_Ask 表的一行）
 */
public class FriendAskMsgBean {
	private int friendId;
	private String msg;
	private String nickname;
	private int state;
	private long time;
	private long seq;
	private String figure;

	public int getFriendId() {
		return friendId;
	}

	public void setFriendId(int friendId) {
		this.friendId = friendId;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public String getFigure() {
		return figure;
	}

	public void setFigure(String figure) {
		this.figure = figure;
	}

}
