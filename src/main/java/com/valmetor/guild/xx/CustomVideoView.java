/*
 * A VideoView that calls an optional listener after each start and pause call, once the superclass
 * call has returned. With no listener set, it behaves like a plain VideoView.
 */
package com.valmetor.guild.xx;

import android.content.Context;
import android.widget.VideoView;

/**
 * 可监听播放/暂停的VideoView
 */
public class CustomVideoView extends VideoView {
	private PlayPauseListener mListener;

	public CustomVideoView(Context context) {
		super(context);
	}

	public void setPlayPauseListener(PlayPauseListener listener) {
		mListener = listener;
	}

	@Override
	public void start() {
		super.start();
		if (mListener != null) {
			mListener.onPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (mListener != null) {
			mListener.onPause();
		}
	}

	public interface PlayPauseListener {
		void onPlay();

		void onPause();
	}
}
