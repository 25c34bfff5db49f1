/*
 * Holds one locally stored friend: id, nickname and avatar, plus a sequence value that can be set
 * but has no getter here.
 */
package com.valmetor.guild.bean;

/**
 * 好友列表（user_friend_list 表的一行）
 */
public class FriendListMsgBean {
	private int friendId;
	private String nickname;
	private long seq;
	private String figure;

	public int getFriendId() {
		return friendId;
	}

	public void setFriendId(int friendId) {
		this.friendId = friendId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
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
