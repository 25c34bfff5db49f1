/*
 * Collects a member id for the group passed in the int extra "GroupId" and forwards both to
 * MuteTimeActivity. onClick rejects blank or non-numeric ids with a toast and otherwise starts
 * MuteTimeActivity with the extras "GroupId" and "id". This activity is not finished, so returning
 * from the mute screen lands back here.
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valmetor.qmcs.R;
import com.valmetor.util.IActivity;

public class AddMuteMemActivity extends Activity implements IActivity,View.OnClickListener{

	private Button btnBack,btnMuteMem;
	private EditText etMemId;
	private int groupId;
	
	private Dialog pd;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_add_mutemem);
		this.findViewsById();
		initialise();
		this.setViewsValue();
		this.setViewsOnListener();
	}
	
	@Override
	public void initialise() {
		Intent intent = this.getIntent();
		// A missing extra gives 0, which is forwarded unchanged.
		groupId = intent.getIntExtra("GroupId", 0);
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) this.findViewById(R.id.back);
		btnMuteMem = (Button) this.findViewById(R.id.btnMuteMem);
		etMemId = (EditText) this.findViewById(R.id.etMemId);
	}

	@Override
	public void setViewsValue() {
		
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		btnMuteMem.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.back:
			finish();
			break;
			
		case R.id.btnMuteMem:
			// An empty or blank id stops here, before it reaches parseInt; an id parseInt refuses
			// is told the same.
			if(etMemId.getText()==null || etMemId.getText().toString().trim().equals("")){
				Toast.makeText(this, "请输入成员ID！", Toast.LENGTH_LONG).show();
				return;
			}
			int userId;
			try {
				userId = Integer.parseInt(etMemId.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(this, "请输入成员ID！", Toast.LENGTH_LONG).show();
				return;
			}
			// The group id passes through as received, and the parsed member id travels as an int
			// under "id".
			Intent intent = new Intent();
			intent.putExtra("GroupId", groupId);
			intent.putExtra("id",userId);
			intent.setClass(this, MuteTimeActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Waits 20 seconds and, if pd is still showing, closes it and shows a timeout toast; an
	 * interrupt during the wait skips both steps.
	 */
	class TimeoutThread extends Thread{
		private Context mContext;
		public TimeoutThread(Context context){
			mContext = context;
		}
		@Override
		public void run() {
			try {
				sleep(20000);
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
					Toast.makeText(AddMuteMemActivity.this, "请求超时,请稍后重试!", Toast.LENGTH_SHORT).show();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			super.run();
		}
		
	}
	
}
