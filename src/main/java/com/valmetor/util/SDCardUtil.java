/*
 * Builds fixed paths under the external storage root and looks up downloaded files by name.
 */
package com.valmetor.util;

import android.os.Environment;

import java.io.File;

public class SDCardUtil {

	/**
	 * Computed once when the class loads.
	 */
	public static final String ROOT_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	/**
	 * ROOT_PATH already ends in a separator, so this path holds two in a row; java.io.File
	 * collapses them when it normalises the path.
	 */
	public static final String DOWNLOAD_APPPATH = ROOT_PATH + File.separator
			+ "Download" + File.separator;

	public static final String LOG_PATH = ROOT_PATH + "Mogu" + File.separator
			+ "Log" + File.separator;
	
	public static final String MOGUIMAGEPATH = ROOT_PATH + "Mogu" + File.separator
			+ "Image" + File.separator;

	public static File findDownloadFileByName(String fileName) {
		File file = new File(DOWNLOAD_APPPATH + fileName);
		// Returns null when the name does not exist or names a directory.
		return file.isFile() ? file : null;
	}

}
