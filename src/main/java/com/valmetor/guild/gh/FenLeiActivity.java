/*
 * Shows guild categories in a grid, fetched page by page. getData posts the page number and token
 * through a GetGuildFenleiThread. MyHandler receives each result on the UI thread and passes the
 * category lists to setvalue. setvalue appends items whose istop is "0" to the grid and puts an
 * item marked "1" in a top banner. The shared page counter goes up on footer refresh and back down
 * when a load fails. The user's avatar is loaded from external storage and is replaced when an
 * icon-update broadcast or a tab activity result arrives. A dialog can open a download link
 * fetched in the background, and two back presses within two seconds exit the process.
 */
package com.valmetor.guild.gh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.application.MyApplication;
import com.valmetor.adapters.FenleiAdapter;
import com.valmetor.guild.IndexActivity;
import com.valmetor.guild.bean.GuildFenleiBean;
import com.valmetor.guild.wd.WoDeActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.GetGuildFenleiThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.MoguApi;
import com.valmetor.util.What;
import com.valmetor.view.NoScrollGridView;
import com.valmetor.view.PullToRefreshView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FenLeiActivity extends Activity implements IActivity,AdapterView.OnItemClickListener,PullToRefreshView.OnFooterRefreshListener,PullToRefreshView.OnHeaderRefreshListener, IndexActivity.OnTabActivityResultListener{
	
	private Context context;
	/**
	 * Loading indicator, hidden by every MyHandler branch except default.
	 */
	private View Loading;
	private NoScrollGridView mGridView;
	private FenleiAdapter adapter;
	/**
	 * Accumulated grid items. Each setvalue call appends to this list, and both the adapter and
	 * onItemClick index into it.
	 */
	private ArrayList<GuildFenleiBean> beans;
	private Handler handler;
	private long mExitTime;
	/**
	 * One-based page number. Page 1 makes getData request a refresh-type message and any other
	 * page a load-more message.
	 */
	private int page = 1;
	private PullToRefreshView mPullToRefreshView;
	private ImageView ivSamllIcon;
	private Button btn;
	private TextView text;
	
	private LoginInfoUtil loginInfoUtil;
	/**
	 * Stays null when the login has no figure, in which case no avatar is set at startup.
	 */
	private String iconPath;
	private MyBroadcastReceive receive;
	private ImageView ivTopLogo;
	private TextView tvTopName;
	private TextView tvTiyan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fenlei);
		context = this;
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}
	
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case What.MESSAGE_LOADED_DONE:
				Toast.makeText(FenLeiActivity.this, "已经全部加载",
						Toast.LENGTH_SHORT).show();
				Loading.setVisibility(View.GONE);
				break;

			case What.MESSAGE_GET_NONE:
				Toast.makeText(context, "没有分类!", Toast.LENGTH_LONG).show();
				Loading.setVisibility(View.GONE);
				break;
			case What.MESSAGE_GET_HTML:

				try {
					// The list is cast unchecked. A failed cast or any exception from setvalue
					// falls into the catch, which shows the error text and the retry button.
					List<GuildFenleiBean> list = (List<GuildFenleiBean>) msg.obj;
					setvalue(list);
					Loading.setVisibility(View.GONE);
				}

				catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					text.setText("获取内容失败,请稍后再试");
					text.setVisibility(View.VISIBLE);
					btn.setVisibility(View.VISIBLE);
					// This undoes the increment made by onFooterRefresh, so the next footer pull
					// asks for the same page again. For example, page 3 fails, drops back to 2,
					// and the next pull requests 3 again.
					page--;
					Toast.makeText(context, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				break;
			case What.MESSAGE_REFRESH_HTML:

				try {
					// A refresh result always resets paging to the first page before filling the
					// grid.
					page = 1;
					List<GuildFenleiBean> list = (List<GuildFenleiBean>) msg.obj;
					setvalue(list);
					Loading.setVisibility(View.GONE);
				}

				catch (Exception e) {
					e.printStackTrace();
					Loading.setVisibility(View.GONE);
					text.setText("获取内容失败,请稍后再试");
					text.setVisibility(View.VISIBLE);
					btn.setVisibility(View.VISIBLE);
					Toast.makeText(context, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				break;

			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(context, "未连接到网络!", Toast.LENGTH_LONG).show();

				Loading.setVisibility(View.GONE);
				// The error text and retry button appear only when nothing has been loaded yet, so
				// an existing grid stays on screen.
				if (adapter == null || adapter.getCount() == 0) {
					btn.setVisibility(View.VISIBLE);
					text.setText("无法获得数据，检查网络后刷新");
					text.setVisibility(View.VISIBLE);
				}
				// The guard keeps page at least 1. A failure on page 3 returns it to 2, while a
				// failure on page 1 leaves it at 1.
				if (page > 1) {
					page--;

				}
				System.out.println("page=" + page);

				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(context, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				Loading.setVisibility(View.GONE);
				if (adapter == null || adapter.getCount() == 0) {
					btn.setVisibility(View.VISIBLE);
					text.setText("无法获得数据，检查网络后刷新");
					text.setVisibility(View.VISIBLE);
				}
				if (page > 1) {
					page--;
				}

				System.out.println("page=" + page);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 获取当前页的分类数据
	 */
	public void getData() {

		JSONObject json = new JSONObject();
		try {
			json.put("page", page + "");
			// A new LoginInfoUtil is built here rather than using the field, so getData does not
			// depend on initialise having set loginInfoUtil first.
			json.put("token", new LoginInfoUtil(FenLeiActivity.this)
					.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage();
		// The message type decides which handler branch processes the reply: page 1 goes to
		// MESSAGE_REFRESH_HTML and later pages to MESSAGE_GET_HTML.
		if (page == 1) {
			msg.what = What.MESSAGE_REFRESH_HTML;
		} else {
			msg.what = What.MESSAGE_GET_HTML;
		}
		String url = "https://api.example/union/uniontiezi/tieSort/";
		msg.obj = url;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", json + "");
		new GetGuildFenleiThread(msg, map, FenLeiActivity.this).start();
	}

	@Override
	public void initialise() {
		// The handler is created before getData is called further down, because getData obtains
		// its message from it.
		handler = new MyHandler();
		beans=new ArrayList<GuildFenleiBean>();
		page = 1;
		
		loginInfoUtil = new LoginInfoUtil(FenLeiActivity.this);
		if(loginInfoUtil.getFigure()!=null){
		
			// The path has the form external storage root, package name, "head", user id, then the
			// MD5 of the figure value with a .png suffix.
			iconPath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/"
					+ getPackageName()
					+ "/head/"
					+ loginInfoUtil.getId()
					+ "/"
					+ EncryptionUtil.md5(
							loginInfoUtil.getFigure() + "")
							+ ".png";
		}
		// TextUtils.isEmpty also returns true for null, so this check passes only for a non-empty
		// path.
		if(iconPath!=null&&!TextUtils.isEmpty(iconPath)){
			ivSamllIcon.setImageURI(Uri.parse(iconPath));
		}
		getData();
		receive = new MyBroadcastReceive();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("msg.update.own.icon");
		// Registering with the MyApplication.BROADCAST permission limits delivery to senders that
		// hold it. The receiver is unregistered in onDestroy.
		registerReceiver(receive, intentFilter, MyApplication.BROADCAST, null);
	}

	@Override
	public void findViewsById() {
		Loading = findViewById(R.id.content_loading);
		mGridView = (NoScrollGridView) this.findViewById(R.id.gridView);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		 ivSamllIcon=(ImageView) this.findViewById(R.id.smallLogo);
		 btn = (Button) this.findViewById(R.id.btn);
		 text = (TextView) this.findViewById(R.id.text);
		 ivTopLogo = (ImageView) this.findViewById(R.id.iv_Toplogo);
		 tvTopName = (TextView) this.findViewById(R.id.tv_Topname);
		 tvTiyan = (TextView) this.findViewById(R.id.tv_tiyan);
	}

	@Override
	public void setViewsValue() {

	}

	@Override
	public void setViewsOnListener() {
		mGridView.setOnItemClickListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
				btn.setVisibility(View.GONE);
				text.setVisibility(View.GONE);
			}
		});
		ivSamllIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FenLeiActivity.this, WoDeActivity.class);
				// The activity is started through the parent activity with request code 2, the
				// code that onTabActivityResult checks.
				getParent().startActivityForResult(intent, 2);
			}
		});
		
		tvTiyan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(FenLeiActivity.this)
				.setTitle("提示：").setMessage("确定要下载体验服吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The request runs on its own thread so the network call does not block
						// the UI thread.
						DownTiyanThread thread = new DownTiyanThread();
						thread.start();
					}
				}).setNegativeButton("取消", null).show();
				
			}
		});
	}
	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		    // The position indexes beans directly, which matches the adapter because the adapter
		    // is built from the same list.
		    GuildFenleiBean bean = beans.get(position);
		    Intent intent=new Intent();
			intent.putExtra("id", bean.getFenleiId());
			intent.putExtra("name", bean.getFenleiName());
			intent.setClass(FenLeiActivity.this, GongHuiActivity.class);
			startActivity(intent);
	}
	
	
	/**
	 * 填充数据
	 * @param list
	 */

	public void setvalue(List<GuildFenleiBean> list) {
		
		for (final GuildFenleiBean bean : list) {
			
			// Items whose istop is neither "0" nor "1" are skipped. If several are marked "1",
			// each overwrites the banner, and the last one wins.
			if(bean.getIstop().equals("0")){
			beans.add(bean);
			}else if(bean.getIstop().equals("1")){
				tvTopName.setText(bean.getFenleiName());
				DisplayImageOptions options = new DisplayImageOptions.Builder()  
				.showImageOnLoading(R.drawable.img_loading)  
				.showImageOnFail(R.drawable.load_failed)  
				.cacheInMemory(true)  
				.cacheOnDisk(true)  
				.bitmapConfig(Bitmap.Config.RGB_565)  
				.build();
				
				if (bean!=null&&bean.getFenleitLogo()!=null) {
					ImageLoader.getInstance().displayImage(bean.getFenleitLogo(),
							ivTopLogo, options);
				}
				// The listener captures this iteration's final bean, so a banner click opens that
				// category with its id and name.
				ivTopLogo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent();
						intent.putExtra("id", bean.getFenleiId());
						intent.putExtra("name", bean.getFenleiName());
						intent.setClass(FenLeiActivity.this, GongHuiActivity.class);
						startActivity(intent);
						
					}
				});
				
			}
		}
		 // A new adapter is built on every call, over the whole accumulated list rather than only
		 // the new items.
		 adapter = new FenleiAdapter(this, beans);
		 mGridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	
	
	
	@Override
	public boolean onKeyDown(int kCode, KeyEvent kEvent) {
		boolean ret = false;

		switch (kCode) {
		case KeyEvent.KEYCODE_BACK:
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
			    System.exit(0);

			}
			ret = true;
			break;
		default:
			ret = super.onKeyDown(kCode, kEvent);
			break;
		}
		return ret;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// After a one-second delay the page is advanced and a request is started. The footer
		// indicator is closed right away, before the reply arrives.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = page + 1;
				getData();

				mPullToRefreshView.onFooterRefreshComplete();

			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {

		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The header indicator is closed after one second.
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:
			// With result code 1, the returned extras hold a Bitmap under "bitmap", which replaces
			// the small avatar. A null bitmap leaves the avatar unchanged.
			if (resultCode == 1) {
				Bundle extras = data.getExtras();// 调用Intent的getExtras()方法
				Bitmap photo = extras.getParcelable("bitmap");// 把Bundle中的数据转换为Bitmap  
				if(photo!=null){
					ivSamllIcon.setImageBitmap(photo);
					}
			}
			break;

		default:
			break;
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers an activity destroyed before initialise registered the receiver.
		if(receive!=null){
			unregisterReceiver(receive);
		}
		
	}
	
	private class MyBroadcastReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("msg.update.own.icon")) {
				if (loginInfoUtil.getFigure() != null) {
					String iconPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/"
							+ getPackageName()
							+ "/head/"
							+ loginInfoUtil.getId()
							+ "/"
							+ EncryptionUtil.md5(
									loginInfoUtil.getId() + "") + ".png";
					if (iconPath != null&&!TextUtils.isEmpty(iconPath)) {
						// The URI is cleared first, because setting the same URI again may not
						// make ImageView reload the file.
						ivSamllIcon.setImageURI(null);
						ivSamllIcon.setImageURI(Uri.parse(iconPath));
					}
				}
			}
		};
	}
	
	class DownTiyanThread extends Thread{
		
		@Override
		public void run() {
			String url="https://api.example/union/appver/tiYanFu";
					
			// A null response ends the thread with no visible feedback.
			String html=MoguApi.getHtml(url);
			System.out.println("in tiyan html="+html);
			if(html!=null){
				try {
					JSONObject object=new JSONObject(html);
					// optString returns "" when the key is missing. The value is then parsed and
					// opened with ACTION_VIEW, started from this background thread.
					String downUrl=object.optString("tiyanfu", "");
					Intent intent2 = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(downUrl));
					FenLeiActivity.this.startActivity(intent2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
