/*
 * Stores the window width in the default SharedPreferences and reads it back, defaulting to 480
 * when unset.
 */
package com.valmetor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Params {
	private Context context;
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;
	public Params(Context context){
		this.context=context;
		sp=PreferenceManager.getDefaultSharedPreferences(context);
		edit=sp.edit();
	}
	
	/**
	 * Commits at once through the editor created once in the constructor.
	 */
	public void putWindowWidth(int width){
		edit.putInt("window_width", width);
		edit.commit();
	}
	
	public int getWindowWidth(){
		return sp.getInt("window_width", 480);
	}
}
