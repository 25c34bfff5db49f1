/*
 * A button that records while held. Press starts the AudioRecorder and changes the label. Release
 * stops it, then either deletes a recording shorter than one second or passes its path and whole
 * seconds to the RecordListener. Cancel stops and deletes. setAudioRecord must be called before
 * the first touch, because every branch uses the recorder.
 */
package com.valmetor.record;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import com.valmetor.qmcs.R;

/**
 * 按住说话按钮：按下开始录音，松开结束并交给RecordListener
 */
public class RecordButton extends Button {
	/**
	 * Releases shorter than this, in milliseconds, count as too short and the file is deleted.
	 */
	private static final int MIN_INTERVAL_TIME = 1000;	//最短录音时间(毫秒)
	private AudioRecorder mAudioRecorder;
	private RecordListener listener;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAudioRecord(AudioRecorder audioRecorder) {
		this.mAudioRecorder = audioRecorder;
	}

	public void setRecordListener(RecordListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setText(R.string.chat_record_release);
			mAudioRecorder.start();
			break;
		case MotionEvent.ACTION_UP:
			setText(R.string.chat_record);
			mAudioRecorder.stop();
			// Hold time in milliseconds. For example, 2700 passes the check and is reported as 2
			// by integer division; 999 is deleted.
			long time = event.getEventTime() - event.getDownTime();
			if (time < MIN_INTERVAL_TIME) {
				mAudioRecorder.deleteOldFile();
				Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
			} else if (listener != null) {
				// Read after stop; this is still the file that this press started.
				listener.recordEnd(mAudioRecorder.getFilePath(), (int) (time / 1000));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			setText(R.string.chat_record);
			mAudioRecorder.stop();
			mAudioRecorder.deleteOldFile();
			break;
		}
		// Consuming every event keeps the gesture on this button through release. Since super is
		// not called, normal click handling does not run.
		return true;
	}

	public interface RecordListener {
		void recordEnd(String filePath, int recodeTime);
	}
}
