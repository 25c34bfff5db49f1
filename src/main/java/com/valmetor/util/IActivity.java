/*
 * Declares four setup hooks an activity implements: parameter initialisation, view lookup, view
 * values and listeners.
 */
package com.valmetor.util;

public interface IActivity {
	/**
	 * 初始化参数的接口
	 */
	public void initialise();

	/**
	 * 获取view对象的接口
	 */
	public void findViewsById();

	/**
	 * 给view设置属性的接口
	 */
	public void setViewsValue();

	/**
	 * 给view设置监听的接口
	 */
	public void setViewsOnListener();
}
