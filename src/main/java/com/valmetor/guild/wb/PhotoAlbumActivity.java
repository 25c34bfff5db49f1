/*
 * Shows the album of the user whose id arrives in the intent's "id" extra, as a grid of album
 * cells. initialise compares that id with the logged-in user's id to decide whether the
 * add-pictures button appears. It then sends the user id and token to a worker thread. MyHandler
 * receives an AlbumMsgBean on the main thread and setValue appends one cell for it. Tapping a cell
 * opens its pictures, and the add button passes the current bean's album id.
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.adapters.PhotoAlbumAdapter;
import com.valmetor.guild.bean.AlbumMsgBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.GetAlbumThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.What;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PhotoAlbumActivity extends Activity implements IActivity,
		View.OnClickListener, AdapterView.OnItemClickListener {

	private MyHandler mHandler;
	private Button btnBack;
	private TextView tvAddpics;
	private GridView mGridView;
	private PhotoAlbumAdapter adapter;
	private List<HashMap<String, Object>> listMap;
	private LoginInfoUtil loginInfoUtil;
	/**
	 * Starts as an empty bean so the add-pictures click has a non-null object before the album
	 * loads; the handler replaces it with the loaded one.
	 */
	private AlbumMsgBean bean;
	/**
	 * Defaults to 0 when the intent carries no "id" extra.
	 */
	private int Id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_album);
		findViewsById();
		// Must follow findViewsById because it sets tvAddpics visibility.
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.tv_addpics:
			// 传入相册ID
			Intent intent = new Intent();
			intent.putExtra("AlbumId", bean.getAlbumId());
			intent.setClass(PhotoAlbumActivity.this, AddAlbumPicsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void initialise() {
		bean = new AlbumMsgBean();
		Id = getIntent().getIntExtra("id", 0);
		loginInfoUtil = new LoginInfoUtil(this);
		mHandler = new MyHandler();
		// The stored login id is parsed as an int; a non-numeric value throws
		// NumberFormatException here.
		if (Id == Integer.parseInt(loginInfoUtil.getId())) {
			tvAddpics.setVisibility(View.VISIBLE);
		} else {
			tvAddpics.setVisibility(View.GONE);
		}
		listMap = new ArrayList<HashMap<String, Object>>();
		adapter = new PhotoAlbumAdapter(this, listMap, R.layout.item_grid_album,
				new String[] { "image", "name" }, new int[] {
						R.id.album_icon, R.id.tv_album_name });

		JSONObject object = new JSONObject();
		try {
			// The user id is sent as a string alongside the token, inside the JSON passed under
			// "info".
			object.put("userid", Id + "");
			object.put("token", loginInfoUtil.getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Message msg = mHandler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		msg.obj = "https://api.example/user/user/photoList";
		// The handler's case for this code expects msg.obj to hold an AlbumMsgBean.
		msg.what = What.MESSAGE_GET_HTML;
		new GetAlbumThread(msg, map, this).start();
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(PhotoAlbumActivity.this, "请求超时,请稍后重试!", Toast.LENGTH_SHORT)
						.show();
				break;
			case What.MESSAGE_GET_HTML:
				try {
					// A null or wrongly typed result is caught and shows a toast; on success the
					// field is replaced, so add-pictures uses the loaded album id.
					bean = (AlbumMsgBean) msg.obj;
					setValue(bean);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(PhotoAlbumActivity.this, "获取相册失败!", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
		}
	}

	/**
	 * Each successful reply appends one cell; "image" is only set when the logo is non-empty, so
	 * the adapter gets no image value otherwise.
	 */
	void setValue(AlbumMsgBean bean) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", "我的相册");
		// Stored so onItemClick can read it back as an Integer without touching the bean.
		map.put("AlbumId", bean.getAlbumId());
		if (bean.getLogo() != null && !bean.getLogo().equals("")) {
			map.put("image", bean.getLogo());
		}
		map.put("bean", bean);
		listMap.add(map);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		mGridView = (GridView) findViewById(R.id.gridView);
		tvAddpics = (TextView) findViewById(R.id.tv_addpics);
	}

	@Override
	public void setViewsValue() {
		mGridView.setAdapter(adapter);
		// The grid's item listener is set here rather than in setViewsOnListener.
		mGridView.setOnItemClickListener(this);
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		tvAddpics.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The grid has no header views, so the position indexes listMap directly.
		HashMap<String, Object> map = listMap.get(position);
		Intent intent = new Intent();
		intent.putExtra("AlbumId", ((Integer) map.get("AlbumId")).intValue());
		intent.putExtra("id", Id);
		intent.setClass(PhotoAlbumActivity.this, ShowAlbumPicsActivity.class);
		startActivity(intent);
	}
}
