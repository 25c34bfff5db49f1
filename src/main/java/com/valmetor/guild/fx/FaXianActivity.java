/*
 * Shows a titled screen of six clickable text entries, wiring each one's clicks back to this
 * activity's onClick. A back press exits the whole process only when it follows an earlier back
 * press within two seconds.
 */
package com.valmetor.guild.fx;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.qmcs.R;
import com.valmetor.util.IActivity;

public class FaXianActivity extends Activity implements IActivity, View.OnClickListener{

	 /**
	  * Time of the last back press, in milliseconds since the epoch. It starts at 0, so the first
	  * back press always lands in the toast branch.
	  */
	 private long mExitTime;
	 private TextView tvTitle;
	 private TextView tvOpen;
	 private TextView tvGame;
	 private TextView tvGift;
	 private TextView tvNews;
	 private TextView tvFriend;
	 private TextView tvList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views are looked up before setViewsValue and setViewsOnListener run, because those
		// two methods dereference the fields that findViewsById fills.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faxian);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		
	}

	@Override
	public void findViewsById() {
		tvTitle = (TextView) this.findViewById(R.id.title);
		tvFriend=(TextView)this.findViewById(R.id.tvfriend);
		tvList=(TextView)this.findViewById(R.id.tvList);
		tvGame=(TextView)this.findViewById(R.id.tvGame);
		tvGift=(TextView)this.findViewById(R.id.tvGift);
		tvOpen=(TextView)this.findViewById(R.id.tvOpen);
		tvNews=(TextView)this.findViewById(R.id.tvNews);
	}

	@Override
	public void setViewsValue() {
		tvTitle.setText("发现");
	}

	@Override
	public void setViewsOnListener() {
		tvFriend.setOnClickListener(this);
		tvList.setOnClickListener(this);
		tvGame.setOnClickListener(this);
		tvGift.setOnClickListener(this);
		tvOpen.setOnClickListener(this);
		tvNews.setOnClickListener(this);
	}

	// 处理回退事件：两秒内连按两次退出程序。
	@Override
	public boolean onKeyDown(int kCode, KeyEvent kEvent) {
        boolean ret = false;
        
        switch(kCode) {
            case KeyEvent.KEYCODE_BACK:
                // Example: a press at 10,000 ms stores that time, and a press at 11,500 ms gives
                // 1,500, which is not above 2,000, so the process exits. A press at 12,500 ms
                // would instead show the toast again and restart the window.
                if ((System.currentTimeMillis() - mExitTime) > 2000) {
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();
                } else {
                    // System.exit ends the whole process, not just this activity.
                    System.exit(0);
                   
                }
                // Returning true consumes the back key, so the default behaviour of finishing the
                // activity does not also run.
                ret = true;
                break;
            default:
                ret = super.onKeyDown(kCode, kEvent);
                break;
        }
        return ret;
    } 

	    @Override
	    public void onClick(View v) {
	        int id = v.getId();
	        switch(id) {
		     } 
	      }
	 
}
