/*
 * Wraps one scrollable child between a header and a footer, and drives both through the header's
 * top margin. At rest the margin is minus the header height, which hides the header above the
 * layout. Pulling down raises the margin toward 0 to reveal the header; pulling up lowers it
 * further, so everything shifts up and the footer shows. onInterceptTouchEvent takes the gesture
 * once canPull reports the child is at the matching edge, and that call also records the direction
 * onTouchEvent later uses. A started refresh swallows all touches until the owner calls the
 * matching complete method.
 */
package com.valmetor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valmetor.qmcs.R;

/**
 * 包住GridView或ScrollView，下拉时刷新、上拉时加载更多
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private static final int PULL_UP = 0, PULL_DOWN = 1;

	private View mHeaderView, mFooterView, mContentView;
	private TextView mHeaderHint, mFooterHint;
	/**
	 * Header height in px (60 dp), which is also the footer height and the step for both
	 * thresholds.
	 */
	private int mHeaderHeight;
	private int mLastMotionY;
	/**
	 * Direction set by canPull and read on release; PULL_DOWN reveals the header.
	 */
	private int mPullState;
	private boolean mRefreshing = false;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.pull_view_header, this, false);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.pull_view_hint);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		// The negative margin pushes the header above the visible area.
		params.topMargin = -mHeaderHeight;
		addView(mHeaderView, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The constructor adds the header before the XML children, so the first inflated child
		// sits at index 1.
		mContentView = getChildAt(1);
		// The footer reuses the header layout with its own hint text.
		mFooterView = LayoutInflater.from(getContext()).inflate(
				R.layout.pull_view_header, this, false);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.pull_view_hint);
		mFooterHint.setText(R.string.pull_list_footer_normal);
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		mOnHeaderRefreshListener = l;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
		mOnFooterRefreshListener = l;
	}

	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		mHeaderHint.setText(R.string.pull_list_header_normal);
		setHeaderTopMargin(-mHeaderHeight);
	}

	public void onFooterRefreshComplete() {
		mRefreshing = false;
		mFooterHint.setText(R.string.pull_list_footer_normal);
		// Both completions reset the same margin, because the footer is revealed only by shifting
		// the header.
		setHeaderTopMargin(-mHeaderHeight);
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	/** 内容是否已在顶部（dy>0）或底部（dy<0） */
	private boolean canPull(int deltaY) {
		if (mRefreshing || mContentView == null) {
			return false;
		}
		if (mContentView instanceof AdapterView<?>) {
			AdapterView<?> av = (AdapterView<?>) mContentView;
			if (deltaY > 0 && mOnHeaderRefreshListener != null) {
				View child = av.getChildAt(0);
				mPullState = PULL_DOWN;
				// An empty adapter view counts as being at the top.
				return child == null || (av.getFirstVisiblePosition() == 0
						&& child.getTop() >= av.getPaddingTop());
			}
			if (deltaY < 0 && mOnFooterRefreshListener != null) {
				View last = av.getChildAt(av.getChildCount() - 1);
				mPullState = PULL_UP;
				// The view is at the bottom when the last item is laid out and its bottom edge
				// lies inside the view.
				return last != null
						&& av.getLastVisiblePosition() == av.getCount() - 1
						&& last.getBottom() <= av.getHeight();
			}
		} else if (mContentView instanceof ScrollView) {
			ScrollView sv = (ScrollView) mContentView;
			if (deltaY > 0 && mOnHeaderRefreshListener != null) {
				mPullState = PULL_DOWN;
				return sv.getScrollY() == 0;
			}
			if (deltaY < 0 && mOnFooterRefreshListener != null) {
				View child = sv.getChildAt(0);
				mPullState = PULL_UP;
				// The view is at the bottom once the scrolled distance plus the visible height
				// reaches the content's height.
				return child != null
						&& child.getMeasuredHeight() <= sv.getHeight() + sv.getScrollY();
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			// A move of more than 10 px toward a free edge takes over the gesture. mLastMotionY
			// still holds the DOWN position here, so the first handled delta includes that slop.
			if (Math.abs(deltaY) > 10 && canPull(deltaY)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRefreshing) {
			return true;
		}
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			mLastMotionY = y;
			// Half the finger travel moves the margin: with a 120 px header, dragging 240 px down
			// takes the margin from -120 to 0, the ready point.
			int margin = getHeaderTopMargin() + deltaY / 2;
			if (mPullState == PULL_DOWN) {
				setHeaderTopMargin(Math.max(margin, -mHeaderHeight));
				mHeaderHint.setText(margin >= 0 ? R.string.pull_list_header_ready
						: R.string.pull_list_header_normal);
			} else {
				// When pulling up, the margin may only fall below its rest value.
				setHeaderTopMargin(Math.min(margin, -mHeaderHeight));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN && topMargin >= 0) {
				mRefreshing = true;
				setHeaderTopMargin(0);
				mHeaderHint.setText(R.string.pull_list_loading);
				mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else if (mPullState == PULL_UP
					&& Math.abs(topMargin) >= mHeaderHeight * 2) {
				mRefreshing = true;
				setHeaderTopMargin(-mHeaderHeight * 2);
				mFooterHint.setText(R.string.pull_list_loading);
				mOnFooterRefreshListener.onFooterRefresh(this);
			} else {
				// Anything short of a threshold snaps back to the rest position.
				setHeaderTopMargin(-mHeaderHeight);
			}
			break;
		}
		return super.onTouchEvent(event);
	}
}
