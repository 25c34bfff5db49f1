/*
 * Keeps the application Context in a static field and initializes the shared ImageLoader once at
 * startup, before any activity or adapter asks it to display an image.
 */
package com.valmetor.application;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：保存全局Context，初始化图片加载器
 */
public class MyApplication extends Application {
	/** 应用内广播的签名级权限：动态注册的接收器只收本应用（同签名）发出的广播 */
	public static final String BROADCAST = "com.valmetor.qmcs.permission.BROADCAST";
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// getAppContext returns null until this line has run.
		context = getApplicationContext();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static Context getAppContext() {
		return context;
	}
}
