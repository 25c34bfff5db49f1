/*
 * Holds one emoji's drawable id and text marker; a blank paging cell keeps id 0 and a null marker.
 */
package com.valmetor.face;

/**
 * 表情：图片资源id和文字标记(如[微笑])
 */
public class ChatEmoji {
	private int id;	//表情图片的资源id
	private String character;	//表情的文字标记

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}
}
