/*
 * Loads the emoji table from assets into a marker-to-drawable map and a list of fixed-size pages,
 * then uses the map to replace bracketed markers in text with image spans. getFileText must run
 * before getExpressionString, because until then the map is empty and no marker is replaced. Both
 * fields are swapped only after the whole table is read.
 */
package com.valmetor.face;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.valmetor.qmcs.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换工具：读取assets/emoji表(每行"资源名,[标记]")，把文字标记换成表情图片
 */
public class FaceConversionUtil {
	private static final int pageSize = 20;	//每页表情数(另加一个删除键)
	private static FaceConversionUtil mFaceConversionUtil;
	private HashMap<String, Integer> emojiMap = new HashMap<String, Integer>();	//标记→资源id
	public List<List<ChatEmoji>> emojiLists = new ArrayList<List<ChatEmoji>>();	//分页的表情

	private FaceConversionUtil() {
	}

	/**
	 * Lazily creates the single instance on first call, so all callers share one map and one page
	 * list.
	 */
	public static FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	/**
	 * 把文字中的表情标记换成表情图片
	 */
	public SpannableString getExpressionString(Context context, String str) {
		SpannableString spannableString = new SpannableString(str);
		// Matches a bracketed token with no brackets inside. In "hi[smile]" the match spans 2 to
		// 9, and it becomes an image only if that exact token is in the map; unknown tokens stay
		// as text.
		Matcher matcher = Pattern.compile("\\[[^\\[\\]]+\\]").matcher(str);
		while (matcher.find()) {
			Integer resId = emojiMap.get(matcher.group());
			if (resId != null) {
				spannableString.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}

	/**
	 * 生成一个带表情图片的标记
	 */
	public SpannableString addFace(Context context, int imgId, String spannableString) {
		SpannableString spannable = new SpannableString(spannableString);
		// The whole string becomes one image span, so the marker text remains in the string behind
		// the image.
		spannable.setSpan(new ImageSpan(context, imgId), 0, spannableString.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * 读取表情表并分页
	 */
	public void getFileText(Context context) {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("emoji"), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// Lines with fewer than two comma-separated fields are skipped, and so are names
				// with no matching drawable, for which getIdentifier returns 0. A repeated marker
				// keeps the later resource id in the map.
				String[] text = line.split(",");
				if (text.length < 2) {
					continue;
				}
				int resId = context.getResources().getIdentifier(text[0], "drawable", context.getPackageName());
				if (resId != 0) {
					ChatEmoji emoji = new ChatEmoji();
					emoji.setId(resId);
					emoji.setCharacter(text[1]);
					emojis.add(emoji);
					map.put(text[1], resId);
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		List<List<ChatEmoji>> lists = new ArrayList<List<ChatEmoji>>();
		// Each page holds 20 emojis, padded with blank ones, plus a delete key, for 21 cells in
		// all. For example, 45 emojis give pages of 20, 20, and 5 plus 15 blanks. No emojis give
		// no pages.
		for (int i = 0; i < emojis.size(); i += pageSize) {
			List<ChatEmoji> page = new ArrayList<ChatEmoji>(emojis.subList(i, Math.min(i + pageSize, emojis.size())));
			while (page.size() < pageSize) {	//空白格
				page.add(new ChatEmoji());
			}
			ChatEmoji del = new ChatEmoji();	//删除键
			del.setId(R.drawable.face_del_icon);
			page.add(del);
			lists.add(page);
		}
		emojiMap = map;
		emojiLists = lists;
	}
}
