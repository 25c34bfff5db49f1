/*
 * Adds a pull-down header and a tap-to-load footer to a ListView. The header's layout height is
 * the drag state: 0 at rest, grown by finger moves while the list is at its top, and compared
 * against a 60 dp threshold on release to start a refresh. The owner receives onRefresh or
 * onLoadMore and must call stopRefresh or stopLoadMore when done, because the busy flags block
 * further pulls and taps until then.
 */
package com.valmetor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetor.qmcs.R;

/**
 * 下拉刷新、点击底部加载更多的ListView，自带一个HeaderView
 */
public class PullToRefreshListVIew extends ListView {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Finger travel is divided by this, so a 90 px drag grows the header by 50 px.
	 */
	private static final float OFFSET_RATIO = 1.8f;

	private OnRefreshListener mListener;
	private LinearLayout mHeaderView;
	private TextView mHeaderHint, mHeaderTime;
	private LinearLayout mFooterView;
	private TextView mFooterHint;
	/**
	 * Refresh threshold, and also the height held while refreshing: 60 dp, for example 120 px at
	 * density 2.
	 */
	private int mHeaderHeight;
	/**
	 * -1 marks that no reference point is tracked for the current gesture.
	 */
	private float mLastY = -1;
	private boolean mEnablePullRefresh = true, mEnablePullLoad = false;
	private boolean mPullRefreshing = false, mPullLoading = false;

	public PullToRefreshListVIew(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = (LinearLayout) inflater.inflate(
				R.layout.pull_list_header, this, false);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.pull_list_header_hint);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.pull_list_header_time);
		mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		// The header is collapsed before it is added, so it starts hidden.
		setHeaderHeight(0);
		addHeaderView(mHeaderView, null, false);

		mFooterView = (LinearLayout) inflater.inflate(
				R.layout.pull_list_footer, this, false);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.pull_list_footer_hint);
		// Stays hidden until setPullLoadEnable(true).
		mFooterHint.setVisibility(View.GONE);
		mFooterHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mListener = l;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(getContext().getString(R.string.pull_list_last_time, time));
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Clears any unfinished load so the footer accepts taps again.
		mPullLoading = false;
		mFooterHint.setText(R.string.pull_list_footer_normal);
		mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		mHeaderHint.setText(R.string.pull_list_header_normal);
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterHint.setText(R.string.pull_list_footer_normal);
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		if (lp == null) {
			lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0);
		}
		// Negative heights from upward drags are clamped to 0.
		lp.height = height < 0 ? 0 : height;
		mHeaderView.setLayoutParams(lp);
		// ListView measures a height of 0 as the natural height: at rest the header's children are hidden
		int shown = lp.height == 0 ? View.GONE : View.VISIBLE;
		mHeaderHint.setVisibility(shown);
		mHeaderTime.setVisibility(shown);
	}

	private int getHeaderHeight() {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		return lp == null ? 0 : lp.height;
	}

	private void startLoadMore() {
		// Ignored while disabled, already loading or refreshing, so repeated taps call onLoadMore
		// only once.
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
			return;
		}
		mPullLoading = true;
		mFooterHint.setText(R.string.pull_list_loading);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the reference point when a gesture arrives without a tracked DOWN, so its first
		// delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Drags only while the first row is visible and either the header is already open or
			// the finger moves down; once open, upward moves shrink the header again.
			if (mEnablePullRefresh && !mPullRefreshing
					&& getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RATIO));
				mHeaderHint.setText(getHeaderHeight() > mHeaderHeight
						? R.string.pull_list_header_ready
						: R.string.pull_list_header_normal);
				// Keeps the list pinned at its top while the header grows; returning true stops
				// the list from scrolling under the finger.
				setSelection(0);
				return true;
			}
			break;
		default:
			// Any other action, such as UP or CANCEL, ends the gesture and settles the header.
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing
					&& getFirstVisiblePosition() == 0) {
				if (getHeaderHeight() > mHeaderHeight) {
					mPullRefreshing = true;
					mHeaderHint.setText(R.string.pull_list_loading);
					// Holds the header open at exactly the threshold while the refresh runs.
					setHeaderHeight(mHeaderHeight);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
