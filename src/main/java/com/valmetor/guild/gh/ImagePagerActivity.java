/*
 * Full-screen image viewer: it reads a URL list and a start index from the launching Intent and
 * pages through the URLs with an inner adapter that builds a new ImageView per page. A 1-based
 * position label is kept in step with the pager, and tapping any image closes the activity.
 */
package com.valmetor.guild.gh;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetor.qmcs.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 图片浏览：左右滑动查看"image_urls"中的图片，从"image_index"那张开始
 */
public class ImagePagerActivity extends Activity {
	private ViewPager mPager;
	private TextView tvIndicator;
	private ArrayList<String> urls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		urls = getIntent().getStringArrayListExtra("image_urls");
		int index = getIntent().getIntExtra("image_index", 0);
		mPager = (ViewPager) findViewById(R.id.pager);
		tvIndicator = (TextView) findViewById(R.id.indicator);
		// The adapter must be set before setCurrentItem, or the requested index has no pages to
		// land on.
		mPager.setAdapter(new ImagePagerAdapter());
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Labels are 1-based, so position 2 of 5 URLs reads "3/5".
				tvIndicator.setText((position + 1) + "/" + urls.size());
			}
		});
		mPager.setCurrentItem(index);
		// Set directly because the initial item, such as index 0, may not produce a page-selected
		// callback.
		tvIndicator.setText((index + 1) + "/" + urls.size());
	}

	class ImagePagerAdapter extends PagerAdapter {
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_loading)
				.showImageOnFail(R.drawable.load_failed).cacheInMemory(true)
				.cacheOnDisk(true).build();

		@Override
		public int getCount() {
			// A missing list gives zero pages.
			return urls == null ? 0 : urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImagePagerActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(imageView);
			ImageLoader.getInstance().displayImage(urls.get(position),
					imageView, options);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Each page owns its own ImageView, so destroying a page just removes that view from
			// the container.
			container.removeView((View) object);
		}
	}
}
