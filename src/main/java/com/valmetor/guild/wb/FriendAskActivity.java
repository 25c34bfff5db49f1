/*
 * Shows the stored friend requests as a list the user can open or delete. onCreate runs
 * findViewsById, initialise, setViewsValue, setViewsOnListener and setValue in that order, and
 * setValue reads the requests from FriendAskDataBase. setListMap turns each request bean into a
 * row map for FriendAskAdapter and takes each avatar from a per-user cache on external storage,
 * downloading it in the background when missing. The click handlers read the bean back out of the
 * shared listMap by position. A broadcast receiver, registered in initialise and removed in
 * onDestroy, reacts to the result of agreeing to a request.
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.application.MyApplication;
import com.valmetor.adapters.FriendAskAdapter;
import com.valmetor.db.FriendAskDataBase;
import com.valmetor.db.SyncInfoDataBase;
import com.valmetor.guild.bean.FriendAskMsgBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import protocol.Common;

public class FriendAskActivity extends Activity implements IActivity, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

	private ListView lvFriendAsk;
	private Button btnBack;
	private TextView tvTitle;

	/**
	 * Rows backing the adapter; each map holds the keys title, intro, Tip, Button, image and bean,
	 * where bean is the source FriendAskMsgBean that the click handlers read back.
	 */
	private List<HashMap<String, Object>> listMap;
	private FriendAskAdapter adapter;
	private FriendAskDataBase faDb;
	private SyncInfoDataBase siDb;
	private MyBroadcastReceive receive;
	private LoginInfoUtil loginInfoUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_ask);

		// Views must be found before setViewsValue, and initialise must build the adapter before
		// setViewsValue hands it to lvFriendAsk; another order would use null fields.
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
		setValue();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back:
				finish();
				break;
		}
	}

	@Override
	public void initialise()
	{
		loginInfoUtil=new LoginInfoUtil(this);
		listMap = new ArrayList<HashMap<String, Object>>();
		faDb = new FriendAskDataBase(this);
		siDb = new SyncInfoDataBase(this);
		// The key array and the view id array pair by index: image goes to friend_icon, title to
		// tvnickName, intro to tvAskMsg, Button to btnAgree and Tip to tvAlreadyAdd.
		adapter = new FriendAskAdapter(this, listMap, R.layout.item_friend_ask, new String[] { "image", "title", "intro", "Button", "Tip" }, new int[] {
				R.id.friend_icon, R.id.tvnickName, R.id.tvAskMsg, R.id.btnAgree, R.id.tvAlreadyAdd });
		receive= new MyBroadcastReceive();
		IntentFilter filter=new IntentFilter();
		filter.addAction("agree.friend.ask");
		// Only senders holding the MyApplication.BROADCAST permission can deliver to this
		// receiver.
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);
	}

	@Override
	public void findViewsById()
	{
		lvFriendAsk = (ListView) findViewById(R.id.lv_friend_ask);
		tvTitle = (TextView) findViewById(R.id.title);
		btnBack = (Button) findViewById(R.id.back);
	}

	@Override
	public void setViewsValue()
	{
		lvFriendAsk.setAdapter(adapter);
		tvTitle.setText("新的朋友");
	}

	@Override
	public void setViewsOnListener()
	{
		btnBack.setOnClickListener(this);
		lvFriendAsk.setOnItemClickListener(this);
		lvFriendAsk.setOnItemLongClickListener(this);
	}

	/**
	 * Appends one row per bean to listMap without clearing it first, so a second call would add
	 * the rows again.
	 */
	void setListMap(List<FriendAskMsgBean> list)
	{

		for (FriendAskMsgBean beanTemp : list)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", beanTemp.getNickname());
			map.put("intro", beanTemp.getMsg());
			map.put("Tip", "已添加");
			map.put("Button", "同意");
			map.put("bean", beanTemp);
			String figure=beanTemp.getFigure();
			if(figure!=null&&!figure.equals(""))
			{
				//用户图片
				String picType=".png";
				// The cache name is the md5 of the figure URL, so one URL always maps to one file;
				// getPicPath also creates an empty .tmp file and returns null when external
				// storage is not mounted.
				String tempPath=getPicPath(EncryptionUtil.md5(figure)+".tmp");
				if(tempPath!=null)
				{
					// Swaps the extension, e.g. ".../abc.tmp" becomes ".../abc.png"; an existing
					// .png means this icon was downloaded earlier.
					String figurePath=tempPath.substring(0, tempPath.lastIndexOf("."))+picType;
					File f=new File(figurePath);
					if(!f.exists())
					{
						// The default icon is shown for now; DownloadIcon does not touch this map,
						// so the downloaded file only appears when the rows are built again.
						map.put("image", R.drawable.default_icon);
						DownloadIcon(figure, tempPath, figurePath);
					}else{
						map.put("image", Uri.parse(figurePath));
					}
					// Removes the empty placeholder made by getPicPath; the download thread opens
					// the same path with FileOutputStream, which creates the file again.
					File ftemp=new File(tempPath);
					if(ftemp.exists())
					{
						ftemp.delete();
					}
				}else{
					map.put("image", R.drawable.default_icon);
				}
			}else{
				map.put("image", R.drawable.default_icon);
			}
			listMap.add(map);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds <external storage>/<package name>/images/<login id>/picName, so each logged-in user
	 * gets a separate cache folder, and creates the folders and an empty file as a side effect.
	 */
	private String getPicPath(String picName)
	{
		String picturePath=null;
		if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED))
		{
			File parent=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getPackageName()+"/images/"+loginInfoUtil.getId());
			File picture=new File(parent, picName);
			if(!parent.exists())
			{
				parent.mkdirs();
			}
			try
			{
				if(!picture.exists())
				{
					picture.createNewFile();
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			
			picturePath=picture.getAbsolutePath();
			Log.e("picturePath ==>>", picturePath);
		}else{
			Log.e("change user icon ==>>", "there is not sdcard!");
		}
		return picturePath;
	}

	/**
	 * Fetches and decodes the image on a new thread, writes it as JPEG at quality 100 to tempPath,
	 * then renames it to picPath, the name setListMap checks for; errors are only printed.
	 */
	public void DownloadIcon(String figureUrl, final String tempPath, final String picPath)
	{
		final String imageUrl = figureUrl;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					URL picUrl = new URL(imageUrl);
					Bitmap userIcon = BitmapFactory.decodeStream(picUrl.openStream());
					FileOutputStream out = null;
					try
					{
						out = new FileOutputStream(tempPath);
						userIcon.compress(Bitmap.CompressFormat.JPEG, 100, out);
						File tempFile=new File(tempPath);
						File picFile=new File(picPath);
						tempFile.renameTo(picFile);
					} catch (FileNotFoundException e){
						e.printStackTrace();
					} finally
					{
						try
						{
							out.flush();
							out.close();
						} catch (IOException e){
							e.printStackTrace();
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}

	void setValue()
	{
		List<FriendAskMsgBean> list = faDb.queryLoadFriendAsks();
		setListMap(list);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(receive!=null)
			unregisterReceiver(receive);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
	{
		// position indexes listMap directly, because the adapter shows the rows in listMap order.
		final FriendAskMsgBean bean=(FriendAskMsgBean) listMap.get(position).get("bean");
		new AlertDialog.Builder(this)
		.setTitle("提示：")
		.setMessage("是否删除这条记录?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The database row is deleted first and the in-memory row after it, so the list
				// and the store stay in step; position is the one captured when the long click
				// happened.
				faDb.deleteById(bean.getFriendId());
				listMap.remove(position);
				adapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton("取消", null)
		.show();
		// Returning true consumes the long click, so onItemClick does not also fire for it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		FriendAskMsgBean bean=(FriendAskMsgBean) listMap.get(position).get("bean");
		Intent intent=new Intent();
		intent.setClass(this, ShowUserInfoActivity.class);
		// The chosen friend's id is passed under the key "id".
		intent.putExtra("id", bean.getFriendId());
		startActivity(intent);
	}
	
	private class MyBroadcastReceive extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("agree.friend.ask"))
			{
				// Success only redraws the rows; any other error code shows a failure toast.
				int errorCode=intent.getExtras().getInt("errorCode");
				if(errorCode==Common.ErrorCode.E_SUCCESS_VALUE)
				{
					adapter.notifyDataSetChanged();
				}else{
					Toast.makeText(FriendAskActivity.this, "操作失败,稍后重试!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
