/*
 * Compose screen for a new post in category "id": the user types text and adds up to nine pictures
 * through TestPicActivity, which appends paths to Bimp.selectedPaths. On return, onActivityResult
 * decodes only the paths past Bimp.max into bitmaps shown in the grid. Send encodes every bitmap
 * as JPEG in Base64 and posts them with the text and token through PostDataThread; MyHandler
 * closes the progress dialog and, on a "success" reply, finishes with RESULT_SUCCESS_CODE. Bimp is
 * cleared on create and on destroy.
 */
package com.valmetor.guild.gh.post;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.adapters.SimpleAdapter;
import com.valmetor.qmcs.R;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.UserIdUtil;
import com.valmetor.util.What;
import com.valmetor.view.NoScrollGridView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在分类"id"中发帖：文字和最多九张图片
 */
public class PublishedActivity extends Activity implements IActivity,
		View.OnClickListener {
	/**
	 * Cap on picked pictures, also passed to the picker so both screens stop at the same total.
	 */
	private static final int PIC_COUNT = 9;
	private Button btnBack, btnSend, btnAddPic;
	private EditText etContent;
	private NoScrollGridView gridView;
	private SimpleAdapter adapter;
	/**
	 * Grid rows, each a map holding a Bitmap under "image", in the same order as Bimp.bmp.
	 */
	private ArrayList<HashMap<String, Object>> listMap;
	/**
	 * 0 when the intent carries no "id" extra; sent as the "taskid" string.
	 */
	private int fenleiId;
	private MyHandler handler;
	private Dialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_published);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		handler = new MyHandler();
		fenleiId = getIntent().getIntExtra("id", 0);
		// Bimp is static and shared with other screens, so leftover paths, bitmaps and the counter
		// are reset before this screen adds its own.
		Bimp.selectedPaths.clear();
		Bimp.bmp.clear();
		Bimp.max = 0;
		listMap = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(this, listMap, R.layout.item_gridview,
				new String[] { "image" }, new int[] { R.id.iv_image });
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		btnSend = (Button) findViewById(R.id.btnSend);
		btnAddPic = (Button) findViewById(R.id.btnAddPic);
		etContent = (EditText) findViewById(R.id.etContent);
		gridView = (NoScrollGridView) findViewById(R.id.gridview);
	}

	@Override
	public void setViewsValue() {
		gridView.setAdapter(adapter);
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnAddPic.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnAddPic:
			// Checked before the picker opens: with nine already picked nothing more is offered;
			// the picker limits further by its own count plus these.
			if (Bimp.selectedPaths.size() >= PIC_COUNT) {
				Toast.makeText(this, "最多选择" + PIC_COUNT + "张图片",
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, TestPicActivity.class);
			intent.putExtra("picCount", PIC_COUNT);
			startActivityForResult(intent, What.REQUEST_ADDPIC_CODE);
			break;
		case R.id.btnSend:
			String content = etContent.getText().toString();
			// Whitespace-only text is rejected; pictures alone cannot be posted.
			if (content.trim().equals("")) {
				Toast.makeText(this, "请输入帖子内容!", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject object = new JSONObject();
			try {
				JSONArray images = new JSONArray();
				// Each bitmap is compressed again as JPEG at quality 60; Base64.DEFAULT wraps the
				// text into lines.
				for (Bitmap bit : Bimp.bmp) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bit.compress(Bitmap.CompressFormat.JPEG, 60, baos);
					images.put(Base64.encodeToString(baos.toByteArray(),
							Base64.DEFAULT));
				}
				object.put("taskid", fenleiId + "");
				object.put("userid", UserIdUtil.Id);
				object.put("content", content);
				object.put("images", images);
				object.put("token", new LoginInfoUtil(this).getToken());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("info", object + "");
			msg.obj = "https://gonghui.example/union/uniontiezi/tieziAdd/";
			msg.what = What.MESSAGE_POST_HTML;
			new PostDataThread(msg, map, this).start();
			// The dialog opens after the thread starts; the handler dismisses it on whatever
			// message arrives.
			pd = CommonDialog.ProgressDialog(this);
			pd.show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked; if the picker was left with back it added no paths, so the
		// loop below runs zero times. It starts at Bimp.max so only new paths are decoded: with 2
		// shown and 3 added, i runs 2 to 4 and max ends at 5. max also grows when decoding throws,
		// so that file is skipped rather than retried.
		if (requestCode == What.REQUEST_ADDPIC_CODE) {
			// 相册返回：把新选的图片压缩后显示
			for (int i = Bimp.max; i < Bimp.selectedPaths.size(); i++) {
				try {
					Bitmap bm = Bimp.revitionImageSize(Bimp.selectedPaths.get(i));
					Bimp.bmp.add(bm);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("image", bm);
					listMap.add(map);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Bimp.max += 1;
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared static state so the next picking screen starts empty.
		Bimp.selectedPaths.clear();
		Bimp.bmp.clear();
		Bimp.max = 0;
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Closed first so the dialog goes away for every message type, including unhandled
			// ones.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			switch (msg.what) {
			case What.MESSAGE_POST_HTML:
				// Only the exact string "success" counts; any other reply keeps the screen open so
				// the user can retry.
				if ("success".equals(msg.obj)) {
					Toast.makeText(PublishedActivity.this, "发帖成功!",
							Toast.LENGTH_SHORT).show();
					setResult(What.RESULT_SUCCESS_CODE);
					finish();
				} else {
					Toast.makeText(PublishedActivity.this, "发帖失败,请稍后重试!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(PublishedActivity.this, "未连接到网络!",
						Toast.LENGTH_LONG).show();
				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(PublishedActivity.this, "连接超时,请稍后再试!",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
}
