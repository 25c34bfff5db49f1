/*
 * Gallery picker: queries MediaStore for images, newest first, shows them in a grid with a
 * selection mark and toggles selection on tap, keeping earlier picks (Bimp.selectedPaths) plus new
 * ones at or below picCount. Finish appends the selected paths to Bimp.selectedPaths in grid order
 * and returns RESULT_OK; back returns without adding anything.
 */
package com.valmetor.guild.gh.post;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetor.qmcs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册选图界面：最多选到picCount张，完成时把路径加到Bimp.selectedPaths
 */
public class TestPicActivity extends Activity implements View.OnClickListener {
	private Button btnBack, btnFinish;
	private GridView gridView;
	/**
	 * One entry per gallery image with a non-null path; each ImageItem carries its own isSelected
	 * flag.
	 */
	private List<ImageItem> list = new ArrayList<ImageItem>();
	private PicAdapter adapter;
	private int picCount;	//Bimp.selectedPaths最多的张数
	/**
	 * Number of items picked on this screen so far, not yet added to Bimp.
	 */
	private int selected = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_pic);
		// 9 when the caller passes no limit.
		picCount = getIntent().getIntExtra("picCount", 9);

		btnBack = (Button) findViewById(R.id.back);
		btnFinish = (Button) findViewById(R.id.bt_finish);
		gridView = (GridView) findViewById(R.id.gridview);

		// 读取相册里的图片
		Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cur != null) {
			while (cur.moveToNext()) {
				ImageItem item = new ImageItem();
				item.imageId = cur.getString(0);
				item.imagePath = cur.getString(1);
				// Rows without a file path are dropped, as the path is what gets returned.
				if (item.imagePath != null) {
					list.add(item);
				}
			}
			cur.close();
		}
		adapter = new PicAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = list.get(position);
				// Deselecting is always allowed; selecting stops once earlier picks plus these
				// reach picCount, e.g. 6 already in Bimp with picCount 9 allows 3 more here.
				if (!item.isSelected && Bimp.selectedPaths.size() + selected >= picCount) {
					Toast.makeText(TestPicActivity.this, "最多选择" + picCount + "张图片", Toast.LENGTH_SHORT).show();
					return;
				}
				item.isSelected = !item.isSelected;
				selected += item.isSelected ? 1 : -1;
				btnFinish.setText("完成(" + selected + ")");
				adapter.notifyDataSetChanged();
			}
		});
		btnBack.setOnClickListener(this);
		btnFinish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bt_finish:
			// Appended, not replaced, so the caller keeps earlier picks; order follows the grid
			// (newest first), not the order of taps.
			for (ImageItem item : list) {
				if (item.isSelected) {
					Bimp.selectedPaths.add(item.imagePath);
				}
			}
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	class PicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; both the image and the mark are set again each time so a
			// reused row never shows another item's state.
			if (convertView == null) {
				convertView = View.inflate(TestPicActivity.this, R.layout.item_test_pic, null);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			ImageView isSelected = (ImageView) convertView.findViewById(R.id.isselected);
			ImageItem item = list.get(position);
			ImageLoader.getInstance().displayImage("file://" + item.imagePath, image);
			isSelected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
