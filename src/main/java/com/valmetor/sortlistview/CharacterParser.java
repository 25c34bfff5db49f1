/*
 * Converts text to pinyin with pinyin4j through one shared instance, set to lowercase, no tone
 * marks and "v" for ü. getSelling walks the string one char at a time, replacing each char that
 * has a reading with its first reading and copying any other char unchanged.
 */
package com.valmetor.sortlistview;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（小写、不带声调），非汉字原样保留
 */
public class CharacterParser {
	/**
	 * Created once at class load; every caller shares it and its format.
	 */
	private static CharacterParser characterParser = new CharacterParser();
	private HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// With this setting ü is written as v, so 女 gives "nv".
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static CharacterParser getInstance() {
		return characterParser;
	}

	/** 整个字符串的拼音，如"张三"得到"zhangsan" */
	public String getSelling(String chs) {
		StringBuilder sb = new StringBuilder();
		for (char c : chs.toCharArray()) {
			String[] pinyin = null;
			try {
				// Returns null for chars that are not Chinese characters, so "A张" gives "Azhang".
				// For chars with several readings, only the first entry is used.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			sb.append(pinyin == null ? String.valueOf(c) : pinyin[0]);
		}
		return sb.toString();
	}
}
