package com.valmetor.face;

/**
 * 表情：图片资源id、文字标记(如[微笑])及资源名
 */
public class ChatEmoji {
	private int id;	//表情图片的资源id
	private String character;	//表情的文字标记
	private String faceName;	//表情图片的资源名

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

	public String getFaceName() {
		return faceName;
	}

	public void setFaceName(String faceName) {
		this.faceName = faceName;
	}
}
