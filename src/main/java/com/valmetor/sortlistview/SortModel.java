/*
 * Plain data holder for one invite-list entry with no logic of its own: each field starts at its
 * Java default (null, 0 or false), and each getter returns whatever its setter last stored.
 */
package com.valmetor.sortlistview;

/**
 * 邀请列表里的一个好友：名字、id、头像、拼音首字母和是否勾选
 */
public class SortModel {
	private String name;
	private int id;
	private boolean isChecked;
	private String figure;
	private String sortLetters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean getIsChecked() {
		return isChecked;
	}

	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public String getFigure() {
		return figure;
	}

	public void setFigure(String figure) {
		this.figure = figure;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
