/*
 * Persists the heartbeat interval in the app's default SharedPreferences; reads fall back to 30
 * when nothing has been stored.
 */
package com.valmetor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class HeartBeatUtil {
	private Context context;
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;
	public HeartBeatUtil(Context context){
		this.context=context;
		sp=PreferenceManager.getDefaultSharedPreferences(context);
		edit=sp.edit();
	}
	
	/**
	 * Reuses the editor created once in the constructor, committing after each put.
	 */
	public void putHbInterval(int interval){
		edit.putInt("heartbeat_interval", interval);
		edit.commit();
	}
	
	public int getHbInterval(){
		return sp.getInt("heartbeat_interval", 30);
	}
}
