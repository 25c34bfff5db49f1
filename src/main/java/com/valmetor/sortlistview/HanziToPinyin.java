/*
 * Returns the pinyin of the first char of name through CharacterParser, so "张三" gives "zhang"; an
 * empty name throws from substring.
 */
package com.valmetor.sortlistview;

/**
 * 名字第一个字的拼音，用来取排序的首字母
 */
public class HanziToPinyin {

	public static String getFirstPinYin(String name) {
		return CharacterParser.getInstance().getSelling(name.substring(0, 1));
	}
}
