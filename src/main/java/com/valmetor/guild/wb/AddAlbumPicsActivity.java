/*
 * Uploads pictures picked in TestPicActivity to the user's album one at a time. Picks land in the
 * shared Bimp.selectedPaths and are shown in the grid by path. Upload starts at index 0, and each
 * "success" reply from PostDataThread advances index and sends the next picture until all are
 * sent, then the screen finishes with RESULT_SUCCESS_CODE. A failed reply, timeout or lost
 * connection stops the chain and closes the progress dialog.
 */
package com.valmetor.guild.wb;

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
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.adapters.SimpleAdapter;
import com.valmetor.guild.gh.post.Bimp;
import com.valmetor.guild.gh.post.TestPicActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.What;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 上传图片到自己的相册
 */
public class AddAlbumPicsActivity extends Activity implements IActivity,
		View.OnClickListener {

	private Button btnBack;
	private TextView tvChoose, tvUpload;
	private GridView mGridView;
	private SimpleAdapter adapter;
	/**
	 * Rows hold the file path string under "image", not a decoded bitmap.
	 */
	private List<HashMap<String, Object>> listMap;
	private LoginInfoUtil loginInfoUtil;
	private MyHandler mHandler;
	private Dialog pd;
	/**
	 * Position in Bimp.selectedPaths of the picture being sent; reset to 0 on each upload tap, so
	 * a retry starts again from the first picture.
	 */
	private int index = 0;

	/** 上传相册图片的接口 */
	private String uploadUrl = "https://api.example/user/user/photoAdd";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_album_pics);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	@Override
	public void initialise() {
		loginInfoUtil = new LoginInfoUtil(this);
		mHandler = new MyHandler();
		// Only the paths are reset; this screen never reads Bimp.bmp or Bimp.max.
		Bimp.selectedPaths.clear();
		listMap = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(this, listMap, R.layout.item_test_pic,
				new String[] { "image" }, new int[] { R.id.image });
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		tvChoose = (TextView) findViewById(R.id.tv_choose);
		tvUpload = (TextView) findViewById(R.id.tv_upload);
		mGridView = (GridView) findViewById(R.id.gridView);
	}

	@Override
	public void setViewsValue() {
		mGridView.setAdapter(adapter);
	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		tvChoose.setOnClickListener(this);
		tvUpload.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tv_choose:
			Intent intent = new Intent(this, TestPicActivity.class);
			// The picker counts earlier picks too, so the total stays at nine or below.
			intent.putExtra("picCount", 9);
			startActivityForResult(intent, What.REQUEST_ADDPIC_CODE);
			break;
		case R.id.tv_upload:
			if (Bimp.selectedPaths.size() == 0) {
				Toast.makeText(this, "请选择图片!", Toast.LENGTH_SHORT).show();
			} else {
				showDialog();
				index = 0;
				upload();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requires RESULT_OK, so a back press leaves the grid as it was; the grid is rebuilt from
		// all paths so earlier and new picks both show.
		if (requestCode == What.REQUEST_ADDPIC_CODE && resultCode == RESULT_OK) {
			listMap.clear();
			for (String path : Bimp.selectedPaths) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("image", path);
				listMap.add(map);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/** 一次上传一张，回复后再传下一张 */
	void upload() {
		// If decoding or compressing throws, strData stays empty and the request still goes out
		// with an empty image.
		String strData = "";
		try {
			Bitmap bmp = Bimp.revitionImageSize(Bimp.selectedPaths.get(index));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// JPEG at quality 80 after scaling each side to at most 1000 pixels.
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			byte[] bData = bos.toByteArray();
			strData = Base64.encodeToString(bData, 0, bData.length, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject object = new JSONObject();
		try {
			object.put("userid", loginInfoUtil.getId());
			object.put("token", loginInfoUtil.getToken());
			object.put("image", strData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A new message for each picture; the reply's what and obj decide the next step in
		// MyHandler.
		Message msg = mHandler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object + "");
		msg.obj = uploadUrl;
		msg.what = What.MESSAGE_POST_HTML;
		new PostDataThread(msg, map, this).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Bimp.selectedPaths.clear();	//返回时也不把选中的路径留给下一个选图的界面(聊天)
	}

	private void showDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		pd = CommonDialog.ProgressDialog(this);
		// Not cancelable, so back cannot close it while the chain is running.
		pd.setCancelable(false);
		pd.show();
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_POST_HTML:
				if ("success".equals(msg.obj)) {
					// With 3 paths, replies after index 0 and 1 send pictures 1 and 2; after the
					// third reply index is 3, the chain ends and the dialog closes.
					index++;
					if (index < Bimp.selectedPaths.size()) {
						upload();
						break;
					}
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					Toast.makeText(AddAlbumPicsActivity.this, "上传成功!",
							Toast.LENGTH_SHORT).show();
					// Cleared on success so the next picking screen starts with no paths.
					Bimp.selectedPaths.clear();
					setResult(What.RESULT_SUCCESS_CODE);
					finish();
				} else {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					Toast.makeText(AddAlbumPicsActivity.this, "上传失败,请稍后重试!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AddAlbumPicsActivity.this, "连接超时,请稍后再试!",
						Toast.LENGTH_SHORT).show();
				break;
			case What.MESSAGE_CONNECT_FAILED:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AddAlbumPicsActivity.this, "未连接到网络!",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
}
