/*
 * Shows one image full screen in a dialog with no title bar, and dismisses the dialog when the
 * image is tapped. setImagePath must be called before show, because show parses the stored path as
 * a URI.
 */
package com.valmetor.guild.wd;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

/**
 * 全屏查看本地图片
 */
public class PicViewer {

	private String imagePath;

	public void setImagePath(String path) {
		imagePath = path;
	}

	public void show(Context context, Intent intent) {
		final Dialog dialog = new Dialog(context,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView iv = new ImageView(context);
		// A null path fails here, which is why setImagePath has to come first.
		iv.setImageURI(Uri.parse(imagePath));
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(iv);
		dialog.show();
	}
}
