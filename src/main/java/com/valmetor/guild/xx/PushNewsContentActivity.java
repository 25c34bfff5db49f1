/*
 * Shows a pushed news item whose body arrives as a JSON array of text, image, video and link
 * blocks, loaded one page at a time. initialise reads the item id, title and type from the
 * launching intent and calls loadContent, which hands a message to a GetPushNewsContentThread.
 * Results come back through MyHandler on the main thread, where createLayoutView turns each block
 * into a view via createView and appends a load-more row while pages remain. Images are fetched by
 * further background threads keyed to generated view ids, and video thumbnails are extracted off
 * the main thread and posted back through the same handler.
 */
package com.valmetor.guild.xx;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetor.guild.bean.NewsContentBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.GetPushNewsContentThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.NetWorkUtil;
import com.valmetor.util.What;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNewsContentActivity extends Activity implements IActivity,View.OnClickListener{

	private Button btnBack;
	private TextView tvTitle;
	private RelativeLayout layout_header;
	private LinearLayout layout_content, loading, loading_more;
	private TextView text;
	private Button btn;
	private LayoutInflater inflater;
	private String url;
	/**
	 * page is zero-based and counts the pages requested so far; pageCount comes from the last
	 * parsed bean; imageId starts at 1 and rises for each image view so MyHandler can find that
	 * view again with findViewById.
	 */
	private int newsId, pageCount, page, imageId=1;
	/**
	 * Records whether the previous block was an image, so the next text block gets an extra
	 * leading line break.
	 */
	private boolean isImage = false;
	private int pushType;
	private String newsTitle;
	private LinearLayout.LayoutParams params;
	/**
	 * Target width that images are scaled to: the screen width minus 40 pixels.
	 */
	private int width;
	private TextView tvSubTitle, tvDate;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_news_content);
		findViewsById();
		initialise();
		setViewsValue();
		setViewsOnListener();
	}

	/**
	 * 初始化入口参数
	 */
	@Override
	public void initialise() {
		url = "http://guild.example/union/unionpush/pushMessage";
		Intent intent = getIntent();
		newsId = intent.getIntExtra("id", 0);
		newsTitle = intent.getStringExtra("title");
		pushType = intent.getIntExtra("type", 0);
		// The handler must exist before loadContent runs, because loadContent obtains its message
		// from it.
		mHandler = new MyHandler();
		page = 0;
		// For example, on a 1080-pixel-wide display this gives 1040.
		width= PushNewsContentActivity.this.getWindowManager().getDefaultDisplay().getWidth()-40;
		// Always starts again from page 0; the retry path in onClick relies on this by calling
		// initialise.
		loadContent(page);
	}
	
	/**
	 * Sends the id and the page number, both as strings, in a JSON object under the form key info.
	 * The message's what tells the thread which reply to post, and obj carries the request address
	 * in. MyHandler later casts obj to a NewsContentBean.
	 */
	public void loadContent(int page) {
		JSONObject object = new JSONObject();
		try {
			object.put("id", newsId + "");
			object.put("page", page + "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Message msg = mHandler.obtainMessage();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("info", object+"");
		msg.obj = url;
		msg.what = What.MESSAGE_GET_HTML;
		GetPushNewsContentThread get = new GetPushNewsContentThread(msg, map, this);
		get.start();
		
		
	}

	@Override
	public void findViewsById() {
		btnBack = (Button) this.findViewById(R.id.back);
		tvTitle = (TextView) this.findViewById(R.id.title);
		btnBack = (Button) this.findViewById(R.id.back);
		layout_header = (RelativeLayout) this.findViewById(R.id.header);
		layout_content = (LinearLayout) this.findViewById(R.id.content);
		loading = (LinearLayout) this.findViewById(R.id.content_loading);
		text = (TextView) this.findViewById(R.id.text);
		btn = (Button) this.findViewById(R.id.btn);
		inflater = LayoutInflater.from(this);
		// Inflated once without a parent and reused: it is added at the end of a page and removed
		// again when tapped.
		loading_more = (LinearLayout) inflater.inflate(R.layout.view_loading_more, null);
		tvSubTitle = (TextView) this.findViewById(R.id.tvSubTitle);
		tvDate = (TextView) this.findViewById(R.id.tv_date);
	}

	@Override
	public void setViewsValue() {

	}

	@Override
	public void setViewsOnListener() {
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		// Retry after a failure: reloads from page 0 and hides the error text and button.
		case R.id.btn:
			initialise();
			btn.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
			break;
		// Requests the next page and removes the row; createLayoutView appends it again if more
		// pages remain.
		case R.id.loading_more:
			page++;
			loadContent(page);
			layout_content.removeView(loading_more);
			break;
		}
		
	}

	/**
	 * Runs on the thread that created it, which is the main thread, and updates views with what
	 * background threads post.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case What.MESSAGE_HTTP_TIMEOUT:
				Toast.makeText(PushNewsContentActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				loading.setVisibility(View.GONE);
				text.setText("获取内容失败,请稍后再试");
				text.setVisibility(View.VISIBLE);
				btn.setVisibility(View.VISIBLE);
				break;
			case What.MESSAGE_CONNECT_FAILED:
				Toast.makeText(PushNewsContentActivity.this, "未连接到网络!", Toast.LENGTH_LONG).show();
				loading.setVisibility(View.GONE);
				text.setText("无法获得数据，检查网络后刷新");
				text.setVisibility(View.VISIBLE);
				btn.setVisibility(View.VISIBLE);
				break;
			// Hides the loading and error views, then builds views for this page. They are
			// appended to those already present, so earlier pages stay on screen.
			case What.MESSAGE_GET_HTML:
				try {
					NewsContentBean bean = (NewsContentBean) msg.obj;
					pageCount=bean.getPageCount();
					loading.setVisibility(View.GONE);
					btn.setVisibility(View.GONE);
					text.setVisibility(View.GONE);
					createLayoutView(bean);
				} catch (JSONException e) {
					e.printStackTrace();
					loading.setVisibility(View.GONE);
					text.setText("获取内容失败,请稍后再试");
					text.setVisibility(View.VISIBLE);
					btn.setVisibility(View.VISIBLE);
					Toast.makeText(PushNewsContentActivity.this, "获取内容失败,请稍后再试", Toast.LENGTH_LONG).show();
				}
				break;
			// arg1 holds the id given to the placeholder ImageView in createView. A null bitmap is
			// replaced by the load-failed drawable before sizing.
			case What.MESSAGE_GET_IMAGE:
				try {
					Bitmap bit = (Bitmap) msg.obj;
					ImageView view = (ImageView) findViewById(msg.arg1);
					if (null == bit) {
						bit = BitmapFactory.decodeResource(getResources(), R.drawable.load_failed);
					}
					params = getLayoutParams(bit);
					view.setLayoutParams(params);
					view.setImageBitmap(bit);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}

	}

	private Handler mHandler;

	/**
	 * Scales the bitmap to the field width while keeping its aspect ratio. A 520x260 bitmap with
	 * width 1040 gives scale 2.0 and params of 1040x520. Each compound multiply truncates the
	 * product to an int, and the result is also stored in the params field.
	 */
	private LinearLayout.LayoutParams getLayoutParams(Bitmap bit) {
		int mWidth = bit.getWidth();
		int mHeight = bit.getHeight();
		double scale = (double) width / mWidth; 
		mWidth *= scale;
		mHeight *= scale;
		params = new LinearLayout.LayoutParams(mWidth, mHeight);
		params.gravity = Gravity.CENTER;
		return params;
	}

	/**
	 * 根据Json数据设置layout
	 * 
	 * @throws JSONException
	 */
	private void createLayoutView(NewsContentBean bean) throws JSONException {
		// Each array entry is checked for text, image, video, then url, and only the first key
		// present is used. Entries with none of these keys add nothing.
		JSONArray array = null;
		array = bean.getContent();
		if (null != array) {
			tvSubTitle.setText(newsTitle);
			String date = bean.getDate();
			if (null != date){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
				try {
					// The date string is parsed as a long and formatted by DateUtil; a non-numeric
					// value leaves the date view unchanged.
					date = DateUtil.GonglueDate(Long.parseLong(date));
					tvDate.setText(date);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			JSONObject json = null;
			for (int i = 0; i < array.length(); i++) {
				json = array.getJSONObject(i);
				String color = "", value = "";	//分别为超链接的颜色和链接
				View view = null;
				String con;
				if (!json.isNull("text")) {
					con = json.getString("text");
					view = createView(con, "", "", What.TXT);
					isImage = false;
				} else if (!json.isNull("image")) {
					con = json.getString("image");
					view = createView(con, "", "", What.IMG);
					isImage = true;
				} else if (!json.isNull("video")) {
					con = json.getString("video");
					view = createView(con, "", "", What.VIDEO);
					isImage = false;
				} else if (!json.isNull("url")) {
					JSONObject urlObject = json.getJSONObject("url");
					String type = "";
					String text = "";
					if (!urlObject.isNull("type")) {
						type = urlObject.getString("type");
					}
					if (!urlObject.isNull("value")) {
						value = urlObject.getString("value");
					}
					if (!urlObject.isNull("text")) {
						text = urlObject.getString("text");
					}
					if (!urlObject.isNull("color")) {
						color = urlObject.getString("color");
					}
					// down yields an empty view and new yields a clickable text link; any other
					// type leaves view null, so nothing is added.
					if (type.equals("down")) {
						view = createView(text, color, value, What.DOWNLINK);
					} else if (type.equals("new")) {
						view = createView(text, color, value, What.NEWLINK);
					} else if (type.equals("shipin")) {
						view = createView("", "", value, What.VIDEOLINK);
					}
					isImage = false;
				}

				if (null != view) {
					layout_content.addView(view);
				}
			}
			// page is zero-based, so with pageCount 3 the row appears after pages 0 and 1 but not
			// after page 2.
			if (page + 1 < pageCount) {
				layout_content.addView(loading_more);
				loading_more.setOnClickListener(this);
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private View createView(String text, String color, String value, int type) {
		View result;
		switch (type) {
		case What.TXT:
			String con1;
			TextView textView = new TextView(this);
			result = textView;
			// After an image, text is wrapped in line breaks on both sides so it stands apart from
			// the picture.
			if (isImage) {
				con1 = "<br/>" + text + "<br/>";
			} else {
				con1 = text + "<br/>";
			}
			textView.setText(Html.fromHtml(con1));
			textView.setTextSize(14);
			textView.setLineSpacing(3, 1);
			textView.setTextColor(Color.parseColor("#323232"));
			break;
		case What.IMG:
			// For push type 4, images are not shown and an empty View takes their place.
			if(pushType==4){
				result=new View(this);
			}else{
				ImageView mImageView = new ImageView(this);
				mImageView.setImageResource(R.drawable.loading);
				// Each image gets a fresh id so MyHandler can locate this view; the message
				// carries the image address in obj and the id in arg1.
				mImageView.setId(imageId++);
				mImageView.setPadding(0, 3, 0, 3);
				
				Message msg = mHandler.obtainMessage();
				msg.obj = text;
				msg.arg1 = mImageView.getId();
				msg.what = What.MESSAGE_GET_IMAGE;
				GetPushNewsContentThread getImg = new GetPushNewsContentThread(msg, null,this);
				getImg.start();
	 			result = mImageView;
				break;
			}

		case What.DOWNLINK:
			result = new View(this);	
			break;
		case What.NEWLINK:
			TextView mNewTextView = new TextView(this);
			// fromHtml strips the markup so the span covers plain text only; the trailing br
			// becomes a line break.
			text = Html.fromHtml(text+"<br/>").toString();
			SpannableString ss = new SpannableString(text);
			ss.setSpan(new URLSpanNoUnderline(value, color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		
			mNewTextView.setText(ss);
			mNewTextView.setTextSize(16);
			mNewTextView.setMovementMethod(LinkMovementMethod.getInstance());
			result = mNewTextView;
			break;
		case What.VIDEO:
			FrameLayout fl = new FrameLayout(this);
			fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT));
			Uri uri = Uri.parse(text);
			videoView = new CustomVideoView(this);
			videoView.setVideoURI(uri);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			int height = wm.getDefaultDisplay().getHeight();
			System.out.println("width="+width);
			// The height is (width-20)*width/height in integer math; on a 1080x1920 portrait
			// screen this gives 1060*1080/1920 = 596.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width-20, (width-20)*width/height);
			videoView.setLayoutParams(layoutParams);
            MediaController mediacontroller = new MediaController(this);     
            mediacontroller.setAnchorView(videoView);   
            mediacontroller.setKeepScreenOn(true);
            videoView.setMediaController(mediacontroller);
            videoView.requestFocus();
			ImageView iv = new ImageView(this);
			String path = text;
			// 视频的画面要从网络上取,在子线程里取,取到后交给主线程显示
			new Thread() {
				@Override
				public void run() {
					Bitmap bitmap = null;
					try {
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						// The overload that takes a header map is used on API 14 and up.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							retriever.setDataSource(path, new HashMap<String, String>());
						}else {
							retriever.setDataSource(path);
						}

						bitmap = retriever.getFrameAtTime(1000000,
								MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
						if(bitmap!=null)
							bitmap = ThumbnailUtils.extractThumbnail(bitmap, width -20, (width-20)*width/height,
									ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					} catch (Exception ex) {
						ex.printStackTrace();;
					}
					Bitmap frame = bitmap;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(frame!=null)
								iv.setImageBitmap(frame);
						}
					});
				}
			}.start();
			// With no network, only a toast is shown. On the first play over mobile data, playback
			// pauses until the user confirms, and confirming clears mFristPlay so later plays skip
			// the prompt. In any other case the thumbnail overlay is hidden.
			videoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener(){
				@Override
				public void onPlay() {
					if(!NetWorkUtil.isNetworkConnected(PushNewsContentActivity.this)){
						Toast.makeText(PushNewsContentActivity.this, "播放视频失败,请检查网络!", Toast.LENGTH_LONG).show();
					}else if(mFristPlay && NetWorkUtil.checkNetworkInfo(PushNewsContentActivity.this) == What.MOBLIE){
						videoView.pause();
						new AlertDialog.Builder(PushNewsContentActivity.this)
						.setTitle("提示：").setMessage("您正在使用移动网络,是否继续播放?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								iv.setVisibility(View.GONE);
								mFristPlay = false;
								videoView.start();
							}
						})
						.setNegativeButton("取消", null).show();
					}else{
						iv.setVisibility(View.GONE);
					}
					
				}
				@Override
				public void onPause() {
							
				}	
			});	
			// The thumbnail ImageView is added after the video so it is drawn on top until it is
			// hidden.
			fl.addView(videoView);
			fl.addView(iv);
			result = fl;
			break;
		default:
			result = new View(this);
			break;
		}
		return result;
	}
	/** 视频是否第一次播放 */
	private boolean mFristPlay = true;
	CustomVideoView videoView;
	
	/**
	 * Clickable span that opens its address in WebViewActivity through the url extra, and is drawn
	 * without an underline.
	 */
	class URLSpanNoUnderline extends ClickableSpan {
		private final String mURL;
		private final String mColor;

		public URLSpanNoUnderline(String url, String color) {
			super();
			this.mURL = url;
			this.mColor = color;
		}

		public String getURL() {
			return mURL;
		}

		@Override
		public void onClick(View widget) {
			Uri uri = (Uri) widget.getTag();

			Log.d("url=", mURL);
			// 在这里开启WebViewActivity
			Intent intent = new Intent();
			Context context = widget.getContext();
			intent.putExtra("url", mURL);
			intent.setClass(context, WebViewActivity.class);
			PushNewsContentActivity.this.startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// The super call applies the default link color first; mColor then overrides it when
			// set.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			if (!mColor.equals("")) {	// 没有颜色的链接用默认的链接颜色
				ds.setColor(Color.parseColor(mColor));
			}
		}

	}
	
	public void setPadHorizontalLayout(){
	}
}
