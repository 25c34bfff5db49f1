/*
 * Opens a pager over the downloaded images stored for one chat, and starts on the image whose path
 * equals the ImagePath extra. Tapping any page closes the screen.
 */
package com.valmetor.guild.xx;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.valmetor.db.FriendMsgDataBase;
import com.valmetor.face.ViewPagerAdapter;
import com.valmetor.qmcs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天图片查看：可左右翻看本次会话中的图片，点击关闭
 */
public class ImageViewActivity extends Activity {
	private ViewPager vpImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		vpImage = (ViewPager) findViewById(R.id.vp_image);
		int friendId = getIntent().getIntExtra("FriendId", 0);
		int groupId = getIntent().getIntExtra("GroupId", 0);
		String imagePath = getIntent().getStringExtra("ImagePath");

		FriendMsgDataBase fmDb = new FriendMsgDataBase(this);
		// A non-zero GroupId takes precedence. When both extras are missing, friend id 0 is
		// queried.
		List<String> paths = groupId != 0 ? fmDb.queryImgByGroupId(groupId) : fmDb.queryImgByFriendId(friendId);
		ArrayList<View> views = new ArrayList<View>();
		int current = 0;
		for (String path : paths) {
			// Skipped paths create no page, so page indexes count only kept images.
			if (path == null) {	//未下载的图片
				continue;
			}
			if (path.equals(imagePath)) {
				// The index is taken before the add, so it is this image's page number. Example:
				// paths a, null, b with ImagePath b gives page 1. If nothing matches, the first
				// page is shown.
				current = views.size();
			}
			ImageView iv = new ImageView(this);
			iv.setImageURI(Uri.parse(path));
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			views.add(iv);
		}
		vpImage.setAdapter(new ViewPagerAdapter(views));
		vpImage.setCurrentItem(current);
	}
}
