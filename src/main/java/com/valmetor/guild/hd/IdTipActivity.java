/*
 * Displays the static activity_id_tip layout and has no other behavior.
 */
package com.valmetor.guild.hd;

import android.app.Activity;
import android.os.Bundle;

import com.valmetor.qmcs.R;

public class IdTipActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_id_tip);
	}

}
