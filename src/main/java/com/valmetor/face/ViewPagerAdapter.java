/*
 * Pages a fixed list of prebuilt views: instantiateItem adds the view at a position to the pager
 * and returns that same view as the page key, which is why isViewFromObject compares by identity
 * and destroyItem removes it again.
 */
package com.valmetor.face;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 表情页的ViewPager适配器
 */
public class ViewPagerAdapter extends PagerAdapter {
	private ArrayList<View> pageViews;

	public ViewPagerAdapter(ArrayList<View> pageViews) {
		this.pageViews = pageViews;
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pageViews.get(position));
		return pageViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(pageViews.get(position));
	}
}
