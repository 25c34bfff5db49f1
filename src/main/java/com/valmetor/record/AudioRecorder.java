/*
 * Records microphone audio into a new AMR-NB file on each start call, in a folder on external
 * storage named from the package name and the stored user id. stop releases the recorder and does
 * nothing on later calls. getFilePath and deleteOldFile act on the file from the latest start,
 * which stays set after stop, so a caller must read the path before the next start replaces it.
 */
package com.valmetor.record;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import com.valmetor.util.LoginInfoUtil;

import java.io.File;
import java.io.IOException;

/**
 * 录音：AMR格式，保存到<sd>/<包名>/voices/<用户id>/
 */
public class AudioRecorder {
	private Context context;
	private MediaRecorder recorder;
	private String filePath;	//当前录音文件

	public AudioRecorder(Context context) {
		this.context = context;
	}

	/**
	 * 开始录音
	 */
	public void start() {
		// The folder is created on first use, together with any missing parents.
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ context.getPackageName() + "/voices/" + new LoginInfoUtil(context).getId());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Each file is named with the current time in milliseconds.
		filePath = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
		recorder = new MediaRecorder();
		// MediaRecorder needs the source, then the format, then the encoder, then the output file,
		// all before prepare; this order must be kept.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(filePath);
		try {
			// If prepare fails, the recorder stays assigned but unstarted; stop then hits its
			// catch and still releases it.
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止录音
	 */
	public void stop() {
		if (recorder != null) {
			try {
				// MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
				// for example right after start. The catch lets release still run.
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			// Cleared so that a second stop call does nothing.
			recorder = null;
		}
	}

	/**
	 * 删除当前录音文件(录音取消时)
	 */
	public void deleteOldFile() {
		if (filePath != null) {
			// filePath is kept, so getFilePath still returns the deleted path.
			new File(filePath).delete();
		}
	}

	public String getFilePath() {
		return filePath;
	}
}
