/*
 * Validates strings by character class and by length, with both bounds inclusive.
 */
package com.valmetor.util;

/**
 * 名称与长度检查
 */
public class CheckNameUtil {

	/** min到max个中文或字母的组合 */
	public static boolean checkUserName(String name, int min, int max) {
		// Matches the whole string; for example, min 2 and max 8 build the quantifier {2,8}.
		return name.matches("[\\u4e00-\\u9fa5a-zA-Z]{" + min + "," + max + "}");
	}

	public static boolean checkLength(String text, int min, int max) {
		return text.length() >= min && text.length() <= max;
	}
}
