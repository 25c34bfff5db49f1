/*
 * Shows the album pictures from ShowAlbumPicsActivity.lists in a sectioned grid, lets the user
 * select some, and posts their ids to the server for deletion. Pictures appear in pages of 21:
 * setValue fills the first page and builds the adapter, and addValue appends the next page on each
 * footer pull. Each picture gets a section number by its calendar day, tracked in sectionMap and
 * the counter section. The adapter reports the selection count through a callback. Delete joins
 * the adapter's idMap values and posts them with the token through PostDataThread. When MyHandler
 * receives "success", it returns RESULT_SUCCESS_CODE and finishes.
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.adapters.StickyDeletePicsAdapter;
import com.valmetor.guild.bean.AlbumPicMsgBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.What;
import com.valmetor.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeleteAlbumPicsActivity extends Activity implements IActivity,
		View.OnClickListener,PullToRefreshView.OnFooterRefreshListener{

	private Button btnBack;
	private TextView tvTitle,tvDelete;
	private List<AlbumPicMsgBean> lists;
	private List<AlbumPicMsgBean> showList;
	private LoginInfoUtil loginInfoUtil;
	private Handler mHandler;
	private int AlbumId,userId;
	private GridView mGridView;
	private StickyDeletePicsAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	/**
	 * Because section is static, its value carries over to later instances of this activity in the
	 * same process, while sectionMap starts empty for each instance.
	 */
	private static int section = 1;
	
	private ArrayList<String> imageUrls ;
	
	private Dialog pd;
	
	/**
	 * page is the last page shown, count and pageCount describe the full list, and selectedCount
	 * comes from the adapter callback.
	 */
	private int page = 1,count = 0,pageSize = 21,pageCount = 0,selectedCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_album_pics);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}
	
	void setValue(List<AlbumPicMsgBean> lists){
		count = lists.size();
		// This is a ceiling division: 45 pictures give 45/21 = 2 with a remainder, so pageCount is
		// 3; 42 pictures give exactly 2; an empty list gives 0.
		if (count % pageSize == 0) {
			pageCount = count/ pageSize;
		}else{
			pageCount = count/ pageSize + 1;
		}
		int size ;
		// The first page holds the smaller of pageSize and the list size: 45 pictures show 21, and
		// 10 show all 10.
		if (pageSize < lists.size()) {
			size = pageSize;
		}else{
			size = lists.size();
		}
		for (int i = 0; i < size; i++) {
			AlbumPicMsgBean bean = lists.get(i);
			bean.isSelected = false;
			String time = DateUtil.paserTimeToYMD(
					Long.parseLong(bean.getTime()), "yyyy年MM月dd日");
			imageUrls.add(bean.getPicUrl());
			// The first picture of a day takes the next section number and later pictures of that
			// day reuse it, so days A, A, B map to n, n, n+1.
			if (!sectionMap.containsKey(time)) {
				bean.setSection(section);
				sectionMap.put(time, section);
				section++;
			} else {
				bean.setSection(sectionMap.get(time));
			}
			showList.add(bean);
		}
		// The adapter is created only here, so addValue depends on setValue having run first.
		adapter = new StickyDeletePicsAdapter(this, showList, mGridView);
		mGridView.setAdapter(adapter);
		
		adapter.setTextCallback(new StickyDeletePicsAdapter.TextCallback() {
			
			@Override
			public void onListen(int count) {
				// selectedCount holds the selection count reported by the adapter. The delete button
				// refuses to act while it is 0.
				selectedCount = count;
				tvTitle.setText("已选择("+count+")");
			}
		});
	}
	void addValue(int page){
		
		// onFooterRefresh has already incremented page, so extra pulls past the end keep raising
		// it and keep hitting this toast.
		if (page > pageCount) {
			Toast.makeText(DeleteAlbumPicsActivity.this, "已经全部加载!",
					Toast.LENGTH_SHORT).show();
			return ;
		}
		int size ;
		// The upper bound is pageSize*page, capped at the list size, and the loop starts at
		// showList.size(), so only new items are appended. With 45 pictures, page 2 adds indices
		// 21 to 41 and page 3 adds 42 to 44.
		if ((pageSize * page )< lists.size()) {
			size = pageSize * page;
		}else{
			size = lists.size();
		}
		for (int i = showList.size(); i < size; i++) {
			AlbumPicMsgBean bean = lists.get(i);
			bean.isSelected = false;
			String time = DateUtil.paserTimeToYMD(
					Long.parseLong(bean.getTime()), "yyyy年MM月dd日");
			imageUrls.add(bean.getPicUrl());
			if (!sectionMap.containsKey(time)) {
				bean.setSection(section);
				sectionMap.put(time, section);
				section++;
			} else {
				bean.setSection(sectionMap.get(time));
			}
			showList.add(bean);
		}
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tv_delete:
			if (selectedCount == 0) {
				Toast.makeText(DeleteAlbumPicsActivity.this, "请选择要删除的图片!", Toast.LENGTH_SHORT).show();
			}else{
				new AlertDialog.Builder(DeleteAlbumPicsActivity.this)
				.setTitle("提示：")
				.setMessage("确定删除选中的图片吗?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								showDialog();
								// The ids are joined with commas in the order idMap.values()
								// iterates, for example values 5 and 9 give "5,9".
								String ids = "";
								Collection<String> c = adapter.idMap.values();      
						        Iterator<String> it = c.iterator();      
						        while (it.hasNext()) {
						        	if (ids.equals("")) {
						        		ids += it.next();
									}else{
										ids = ids + "," + it.next();
									}
						        }
						        // The ids and login token go into a JSON object, which is sent as
						        // a string in the "info" form field.
						        JSONObject object = new JSONObject();
								try {
									object.put("id", ids);
									object.put("token", loginInfoUtil.getToken());
								} catch (Exception e) {
									e.printStackTrace();
								}
								Message msg = mHandler.obtainMessage();
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("info", object + "");
								// msg carries the target address in obj and MESSAGE_POST_HTML in
								// what; MyHandler reads obj back as the response text under that
								// code.
								msg.obj = "https://guild.example/user/user/delPhoto";
								msg.what = What.MESSAGE_POST_HTML;
								new PostDataThread(msg, map,
										DeleteAlbumPicsActivity.this).start();
							}
						}).setNegativeButton("取消", null)
				.show();
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void initialise() {
		Intent intent = getIntent();
		// The beans are shared with ShowAlbumPicsActivity's static list, so resetting isSelected
		// and setting sections changes those same objects.
		lists = ShowAlbumPicsActivity.lists;
		mHandler = new MyHandler();
		imageUrls = new ArrayList<String>();
		loginInfoUtil = new LoginInfoUtil(this);
		showList = new ArrayList<AlbumPicMsgBean>();
		
		// setValue needs mGridView from findViewsById, which onCreate calls earlier, and the
		// showList and imageUrls lists created just above.
		setValue(lists);
	}
	@Override
	public void findViewsById() {
		btnBack = (Button) findViewById(R.id.back);
		tvDelete = (TextView) findViewById(R.id.tv_delete);
		tvTitle = (TextView) findViewById(R.id.title);
		mGridView = (GridView) findViewById(R.id.gridView);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
	}
	@Override
	public void setViewsValue() {
		tvTitle.setText("已选择(0)");
	}
	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
		tvDelete.setOnClickListener(this);
		
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The next page loads after a 1000 ms delay, and the footer refresh is completed in the
		// same runnable.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				
				page++;
				addValue(page);
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}
	
	private void showDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        pd = CommonDialog.ProgressDialog(this);
        pd.setCancelable(false);
        pd.show();
    }
	
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_POST_HTML:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				
				try {
					String result = (String) msg.obj;
					// Only the exact text "success" counts; any other string shows the failure
					// toast and leaves the screen open.
					if (result.equals("success")) {
						Toast.makeText(DeleteAlbumPicsActivity.this,
								"删除成功!", Toast.LENGTH_SHORT)
								.show();
						Intent intent = new Intent();
						// RESULT_SUCCESS_CODE is returned to the activity that started this one
						// before finishing.
						DeleteAlbumPicsActivity.this.setResult(What.RESULT_SUCCESS_CODE, intent);
						finish();
					} else {
						Toast.makeText(DeleteAlbumPicsActivity.this,
								"删除失败,请稍后重试!", Toast.LENGTH_SHORT).show();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(DeleteAlbumPicsActivity.this, "请求超时,请稍后重试!",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
}
