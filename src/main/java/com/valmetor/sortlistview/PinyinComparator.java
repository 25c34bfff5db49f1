/*
 * Orders SortModel rows by plain string comparison of getSortLetters, placing every "#" row after
 * all others and treating "#" rows as equal. For example, "B", "#", "A" sorts to "A", "B", "#".
 */
package com.valmetor.sortlistview;

import java.util.Comparator;

/**
 * 按拼音首字母排序，"#"排在最后
 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		if (o1.getSortLetters().equals("#")) {
			return o2.getSortLetters().equals("#") ? 0 : 1;
		} else if (o2.getSortLetters().equals("#")) {
			return -1;
		}
		return o1.getSortLetters().compareTo(o2.getSortLetters());
	}
}
