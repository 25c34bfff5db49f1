/*
 * Shows one conversation on a single screen: a friend chat, a group chat, or a read-only
 * system-push feed, chosen by the PushId and GroupId intent extras. History is read from local
 * databases 20 rows at a time and shown newest page first, and scrolling to the top loads older
 * pages above it. Sending text, a picture or a voice note writes a message row (plus a time row
 * when more than 60 seconds have passed), updates the recent-conversation table, and sends a
 * ChatRequest through NetworkThread; media is sent only after FileUploader reports the stored
 * filename to UploadHandler. MyThread marks a row failed if it is still sending after 20 seconds.
 * A broadcast receiver merges incoming messages, resend requests, state changes and mute notices,
 * and MuteThread polls the mute expiry and posts to MyHandler on the main thread.
 */
package com.valmetor.guild.xx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import client.FileUploader;
import client.NetworkThread;
import client.UploadItem;

import com.google.protobuf.ByteString;
import com.valmetor.application.MyApplication;
import com.valmetor.adapters.ChatMsgViewAdapter;
import com.valmetor.db.FriendMsgDataBase;
import com.valmetor.db.GroupListDataBase;
import com.valmetor.db.GroupMemberDataBase;
import com.valmetor.db.RecentMsgDataBase;
import com.valmetor.db.SystemPushDataBase;
import com.valmetor.db.UserFriendDataBase;
import com.valmetor.face.ChatEmoji;
import com.valmetor.face.FaceAdapter;
import com.valmetor.face.FaceConversionUtil;
import com.valmetor.face.ViewPagerAdapter;
import com.valmetor.guild.bean.MessageMsgBean;
import com.valmetor.guild.gh.post.Bimp;
import com.valmetor.guild.gh.post.TestPicActivity;
import com.valmetor.guild.wb.GroupInfoActivity;
import com.valmetor.guild.wb.GroupMemActivity;
import com.valmetor.qmcs.R;
import com.valmetor.record.AudioRecorder;
import com.valmetor.record.RecordButton;
import com.valmetor.record.RecordButton.RecordListener;
import com.valmetor.util.DateUtil;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.ServerHost;
import com.valmetor.util.What;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import protocol.Common;
import protocol.FileUploadHandler;
import protocol.Im.ChatRequest;
import protocol.Message;

public class ChatActivity extends Activity implements IActivity, OnClickListener, OnScrollListener,
		RecordListener, OnItemClickListener {
	/**
	 * Request code used by photo() for the camera intent; in onActivityResult this case has no
	 * break and continues into the album case.
	 */
	private static final int TAKE_PICTURE = 0;
	/**
	 * Static, so one flag is shared by every instance: onCreate sets it and onDestroy clears it,
	 * and other classes can read it to tell whether a chat screen exists.
	 */
	public static boolean isAlive = false;
	/**
	 * Callback for emoji picks in the face panel, registered with setOnCorpusSelectedListener;
	 * mListener may stay null, and onItemClick checks for that.
	 */
	public interface OnCorpusSelectedListener {

		void onCorpusSelected(ChatEmoji emoji);

		void onCorpusDeleted();
	}

	/**
	 * True while the hold-to-record button replaces the text bar; the ivPopUp branch of onClick
	 * toggles it together with the two views.
	 */
	private boolean btn_vocie = false;
	private OnCorpusSelectedListener mListener;
	private Context context;
	/**
	 * 1-based index of the oldest page loaded so far. onScrollStateChanged increments it before
	 * appendData reads it, and a text resend resets it to 1 before reloading.
	 */
	private int currentPage = 1;// 时间段（第几次加载）
	/**
	 * Set in setVaule as the ceiling of MsgCount / pageSize; e.g. 45 stored rows give (45 + 19) /
	 * 20 = 3 pages.
	 */
	private int pageCount = 1;// 时间段数
	private final int pageSize = 20;// 一页的数据量
	private FriendMsgDataBase fmDb;
	private RecentMsgDataBase rmDb;
	private GroupMemberDataBase gmDb;
	private UserFriendDataBase ufDb;//好友关系库
	private GroupListDataBase glDb;//群信息库
	private SystemPushDataBase spDb;
	private MyHandler handler;
	private MyBroadcastReceive receive;
	private List<MessageMsgBean> listMap;
	private ChatMsgViewAdapter mAdapter;
	private ListView mListView;
	private RecordButton btnRecord;
	private EditText etSendContent;
	/**
	 * Total stored rows for this conversation. When the adapter holds at least this many, the
	 * loading header is removed because nothing older remains.
	 */
	private long MsgCount;
	private Button btnBack;
	private Button btnSend;
	private TextView tvTitle;
	private TextView tvGroupInfo;//群聊天信息
	private TextView tvMsgTip;
	private RelativeLayout rlChat;//聊天主界面項
	private ImageView ivChattingMode;//语音按钮
	private RelativeLayout rlBtnBottom;
	private RelativeLayout rlBottom;
	private ImageView ivFace;//表情
	private ImageView ivAddPic;//添加图片
	private View view;
	private LinearLayout loadLayout;
	private ProgressBar loadInfo;
	private String friendName;
	private int friendId;
	private LoginInfoUtil loginInfoUtil;
	private MessageMsgBean messageMsgBean;
	/**
	 * First visible row, updated by onScroll and -1 until the first callback. Position 0 is the
	 * spinner header, so 0 means the list is scrolled to its top.
	 */
	private int firstItem = -1;
	/**
	 * Upper limit on pictures per pick. It is passed to TestPicActivity and checked before a
	 * camera photo is added to Bimp.selectedPaths.
	 */
	private int picCount = 9;// 发送图片数量
	/**
	 * Address of the file server; every FileUploader created in this class uses this host and the
	 * port below.
	 */
	private String host = ServerHost.getFileHost();
	private int port = ServerHost.getFileport();
	private String groupName;//群名称
	private int groupId;//群id
	/**
	 * A non-zero pushId selects the system-push mode, which takes priority over groupId
	 * everywhere; groupId 0 means a friend chat.
	 */
	private int pushId;//系统消息id
	
	private ViewPager vp_face;//表情包
    private LinearLayout layout_point;//分页点容器
    private RelativeLayout ll_facechoose;//表情切换
    private ArrayList<View> pageViews;//表情页的list集合
    private ArrayList<ImageView> pointViews;//分页点的list集合
    private List<FaceAdapter> faceAdapters;//表情数据填充器
    /**
     * Index into faceAdapters of the emoji page on screen: the pager position minus 1, because a
     * blank page is at pager position 0.
     */
    private int current = 0;//当前表情页
    private List<List<ChatEmoji>> emojis;//表情集合
    
    /**
     * While true, afterTextChanged does not reveal the send button. It is set by initialise or the
     * group_mem_muted broadcast and cleared when MyHandler gets MESSAGE_MUTE_END.
     */
    private boolean isMuted = false; // 是否被禁言

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context must be set before Init_viewPager and Init_Point, which build their views with
		// it.
		context = this;
		isAlive = true;
		setContentView(R.layout.activity_chat);
		
		// The emoji pages come from the FaceConversionUtil singleton and must be loaded before
		// Init_viewPager iterates them.
		emojis = FaceConversionUtil.getInstace().emojiLists;
		
		// The four Init_ calls run in order: the pager pages must exist before dots can be
		// counted, and both must exist before Init_Data attaches the adapter and page listener.
		Init_View();
        Init_viewPager();
        Init_Point();
        Init_Data();
		
		//初始化控件
		findViewsById();
		// initialise sets visibility on tvGroupInfo, rlBottom and other views, so findViewsById
		// must run first. setViewsValue runs afterwards because it reads groupId and friendName,
		// which initialise fills in.
		initialise();
		//为控件赋值
		setViewsValue();
		//为控件绑定事件
		setViewsOnListener();
		
	}
	
	public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
		this.mListener = listener;

	}

	@Override
	public void initialise() {
		// Each activity opens its own database helpers. The inner threads and UploadHandler use
		// them as well.
		fmDb=new FriendMsgDataBase(this);
		rmDb=new RecentMsgDataBase(this);
		gmDb = new GroupMemberDataBase(this);
		ufDb=new UserFriendDataBase(this);
		glDb=new GroupListDataBase(this);
		spDb = new SystemPushDataBase(this);
		listMap = new ArrayList<MessageMsgBean>();
		loginInfoUtil=new LoginInfoUtil(this);
		handler = new MyHandler();
		Intent intent = getIntent();
		// The activity requires extras; if getExtras returned null, the reads below would throw a
		// NullPointerException.
		Bundle bundle = intent.getExtras();
		friendName = (String) bundle.get("FriendName");//联系人名称
		groupName = bundle.getString("GroupName");
		// getInt returns 0 when a key is absent, so a missing FriendId, GroupId or PushId reads as
		// 0, which is the value the mode checks treat as "not this kind".
		friendId =bundle.getInt("FriendId");//联系人id
		groupId = bundle.getInt("GroupId");
		pushId = bundle.getInt("PushId");
		// System-push mode hides the group-info link and the whole input bar, so nothing can be
		// sent from this screen.
		if(pushId != 0){
			tvGroupInfo.setVisibility(View.GONE);
			rlBottom.setVisibility(View.GONE);
		}else{
			if(groupId == 0)
				tvGroupInfo.setVisibility(View.GONE);
			else{
				tvGroupInfo.setVisibility(View.VISIBLE);
				// Group 10021 gets a different label here, and onClick opens GroupMemActivity for
				// it instead of GroupInfoActivity.
				if(groupId == 10021)
					tvGroupInfo.setText("成员");
				// Mute time and now are both in seconds since the epoch; the user is muted only
				// while the stored time is later, e.g. 1000 > 900.
				long muteTime = gmDb.getMuteTime(groupId, Integer.parseInt(loginInfoUtil.getId()));
				long nowDate = new Date().getTime()/1000;
				if(muteTime > nowDate){
					// If the voice button is showing (text bar gone), simulating a click on
					// ivChattingMode switches back to text mode before the controls are disabled.
					if(rlBtnBottom.getVisibility() == View.GONE)   // 处于语音模式时切回文字输入
						onClick(ivChattingMode);
					// isMuted is set before setText so the text watcher, which fires on the notice
					// text, keeps the send button hidden.
					isMuted = true;
					ivChattingMode.setEnabled(false);
					etSendContent.setEnabled(false);
					ivAddPic.setEnabled(false);
					etSendContent.setText("您暂时无法发言..");
					// The thread polls the database until the mute time passes, then re-enables
					// input through MyHandler.
					MuteThread muteThread = new MuteThread(groupId, Integer.parseInt(loginInfoUtil.getId()));
					muteThread.start();
				}
			}
		}
		
		
		// Loads the first page and creates the adapter; the databases and handler above must
		// already exist.
		setVaule();
		
		receive = new MyBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		//注册消息接收器
		filter.addAction("new.friend.msg");
		filter.addAction("msg.send.state.change");
		filter.addAction("new.group.msg");
		filter.addAction("resend.failure.msg");
		filter.addAction("group_mem_muted");
		filter.addAction("new.system.push.msg");
		// Registered with the MyApplication.BROADCAST permission, so only senders holding it reach
		// the receiver; onDestroy unregisters it.
		registerReceiver(receive, filter, MyApplication.BROADCAST, null);
	}

	@Override
	public void findViewsById() {
		rlChat=(RelativeLayout) findViewById(R.id.rl_chat);
		mListView = (ListView) findViewById(R.id.listview);
		btnBack=(Button) findViewById(R.id.btn_back);
		tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvGroupInfo = (TextView) findViewById(R.id.tvGroupInfo);
		btnSend=(Button) findViewById(R.id.btn_send);
		btnRecord = (RecordButton) findViewById(R.id.btn_record);
		ivChattingMode=(ImageView) findViewById(R.id.ivPopUp);
		rlBtnBottom = (RelativeLayout) findViewById(R.id.btn_bottom);
		rlBottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		etSendContent=(EditText) findViewById(R.id.et_sendmessage);
		ivFace=(ImageView) findViewById(R.id.iv_face);
		ivAddPic = (ImageView) findViewById(R.id.iv_pic);
		ll_facechoose = (RelativeLayout) findViewById(R.id.ll_facechoose);
		//listView头部加载更多
		loadLayout = new LinearLayout(this);
		loadLayout.setGravity(Gravity.CENTER);
		loadInfo = new ProgressBar(this, null,android.R.attr.progressBarStyleSmall);
		// 40 x 40 is in pixels, because LayoutParams takes raw pixel sizes.
		loadLayout.addView(loadInfo, new LayoutParams(40, 40));
		mListView.addHeaderView(loadLayout);
	}

	@Override
	public void setViewsValue() {
		if(groupId == 0)
			tvTitle.setText(friendName);//设置联系人名称
		else{
			tvTitle.setText(groupName);
		}
		// The recorder is attached to the record button; the button reports finished clips through
		// recordEnd, which setViewsOnListener wires up.
		btnRecord.setAudioRecord(new AudioRecorder(this));
	}

	@Override
	public void setViewsOnListener() {
		btnRecord.setRecordListener(this);
		btnBack.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		mListView.setOnScrollListener(this);
		ivAddPic.setOnClickListener(this);
		tvGroupInfo.setOnClickListener(this);
		ivChattingMode.setOnClickListener(this);
		etSendContent.setOnClickListener(this);
		//set an EditText TextChangedListener
		etSendContent.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
				
			// Whitespace-only text counts as empty and shows the picture button. Non-empty text
			// shows the send button only when not muted, so while muted the buttons stay as they
			// were.
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				if (str.length() == 0 || str.trim().equals("")) {
					btnSend.setVisibility(View.GONE);
					ivAddPic.setVisibility(View.VISIBLE);
			    } else {
			    	if(!isMuted){
			    		ivAddPic.setVisibility(View.GONE);
					    btnSend.setVisibility(View.VISIBLE);
			    	}
			    }
			}
		});
	}
	
	/**
	 * Replaces the list and creates a new adapter on every call. Selecting index listMap.size()
	 * lands on the last message, because the header shifts each row down by one.
	 */
	void setListMap(List<MessageMsgBean> listMap){
		this.listMap = listMap;
		mAdapter = new ChatMsgViewAdapter(this,this.listMap,handler);
		mListView.setAdapter(mAdapter);
		mListView.setSelection(listMap.size());
		int adapterCount = mAdapter.getCount();
		// If everything stored already fits in the adapter, e.g. 15 rows with MsgCount 15, there
		// is nothing older to load, so the spinner header is removed.
		if(MsgCount <= adapterCount)
			mListView.removeHeaderView(loadLayout);
	}
	
	/**
	 * Counts the rows, resets this conversation's unread count to 0, then loads page 1. The second
	 * argument to updateUnReadCount is 3 for push, 1 for friend and 2 for group, the same kind
	 * codes used for the recent table.
	 */
	void setVaule(){
		if(pushId != 0){
			MsgCount = spDb.GetMsgCountByPushId(pushId);
			rmDb.updateUnReadCount(pushId, 3, 0);
		}else{
			if(groupId == 0){
				MsgCount = fmDb.GetMsgCountByFriendId(friendId);
				rmDb.updateUnReadCount(friendId, 1, 0);
			}
			else{
				MsgCount = fmDb.GetMsgCountByGroupId(groupId);
				rmDb.updateUnReadCount(groupId, 2, 0);
			}
		}
	
		// Integer ceiling division: 0 rows give 0 pages, so scrolling never loads more; 40 rows
		// give 2; 41 give 3.
		pageCount =  (int) ((MsgCount+pageSize-1)/pageSize);
		List<MessageMsgBean> list = new ArrayList<MessageMsgBean>();
		if(pushId != 0)
			list = spDb.queryMsgOnPageByPushId(pushId, this.currentPage, pageSize);
		else{
			if(groupId == 0)//好友消息
				list = fmDb.queryMsgOnPageByFriendId(friendId, currentPage, pageSize);
			else//群消息
				list = fmDb.queryMsgOnPageByGroupId(groupId, currentPage, pageSize);
		}
		// Reversed so the page shows in the opposite of query order, with the latest row at the
		// bottom, where setListMap scrolls.
		Collections.reverse(list);	
		setListMap(list);
	}
	
	/**
	 * An empty string does nothing, but whitespace-only text still has length > 0 and is sent.
	 * Each send adds a row to the database and the list before the network request goes out.
	 */
	void send(String contString){
		if(contString.length() > 0){
			int id = 0;
			//消息入库
			long nowDate = new Date().getTime()/1000;
			if(groupId != 0){//群消息
				long lastTime = fmDb.getLastTimeByGroupId(groupId);
				// A time row is inserted only when more than 60 seconds have passed since the
				// conversation's last message; e.g. last 1000 and now 1061 add one, while now 1060
				// does not. For this call the final insert argument is 1, and for the real message
				// it is 0.
				if(nowDate - lastTime > 60){
					try {  // 插入当前时间
						id = fmDb.insert(0, 0, groupId, nowDate, 1, DateUtil.ChatDate(nowDate),null,null,0,0,1,1,1,1);
						MessageMsgBean bean = fmDb.getMsgById(id);
						listMap.add(bean);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				// id is overwritten with the message row id, which becomes the echo value, the
				// timeout thread's target and the broadcast extra.
				id = fmDb.insert(0, 0, groupId, nowDate, 1,contString,null,null,0,0,1,1,1,0);
				String figure = glDb.getFigureByGroupId(groupId);
				String name = glDb.getGroupNameById(groupId);
				// update returns 0 when no recent-conversation row exists yet; insert then creates
				// one. The 2 here marks a group entry, and the friend branch passes 1.
				int result = rmDb.update(groupId, name, Integer.parseInt(loginInfoUtil.getId()), loginInfoUtil.getUserName(), contString, figure, nowDate, 1,2,1,1,false);
				if(result == 0){//插入
					rmDb.insert(groupId, name, Integer.parseInt(loginInfoUtil.getId()), loginInfoUtil.getUserName(), contString, figure, nowDate, 1,2,0,1,1);
				}
			}else{//好友消息
				long lastTime = fmDb.getLastTimeByFriendId(friendId);
				if(nowDate - lastTime > 60){
					try {
						id = fmDb.insert(0, friendId, 0, nowDate, 1, DateUtil.ChatDate(nowDate),null,null,0,0,1,1,1,1);
						MessageMsgBean bean = fmDb.getMsgById(id);
						listMap.add(bean);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				id = fmDb.insert(0, friendId, 0, nowDate, 1,contString,null,null,0,0,1,1,1,0);
				String figure = ufDb.getFigureByFirendId(friendId);
				String name = ufDb.getNicknameById(friendId);
				int result = rmDb.update(friendId, name, Integer.parseInt(loginInfoUtil.getId()), loginInfoUtil.getUserName(), contString, figure, nowDate, 1,1,1,1,false);
				if(result == 0){//插入
					rmDb.insert(friendId, name, Integer.parseInt(loginInfoUtil.getId()), loginInfoUtil.getUserName(), contString, figure, nowDate, 1,1,0,1,1);
				}
			}
			
			//聊天请求
			ChatRequest.Builder chatRequestBuilder = ChatRequest.newBuilder();
			// Both destination fields are filled; whichever id was absent from the intent is 0.
			chatRequestBuilder.setDestGroupId(groupId);
			chatRequestBuilder.setDestUserId(this.friendId);
			chatRequestBuilder.setMsgType(1);
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			byte[] bt = contString.getBytes();
			chatRequestBuilder.setContent(ByteString.copyFrom(bt));
			// Echo carries the local row id as text, e.g. "57", so the reply can be tied back to
			// the row.
			chatRequestBuilder.setEcho(id + "");
			ChatRequest chatRequest = chatRequestBuilder.build();

			// 包装成消息对象
			Message message = new Message(Common.MessageCommand.CMD_CHAT_REQ,  Common.MessageEncrypt.ENCRYPT_NONE, chatRequest.toByteArray());
			// 发送消息
			NetworkThread.getInstance().sendMessage(message);
			
			// The bean is read back from the database so the list shows the stored row with its id
			// and state.
			MessageMsgBean bean = fmDb.getMsgById(id);
			listMap.add(bean);
			mAdapter.notifyDataSetChanged();
			etSendContent.setText("");
			
			mListView.setSelection(mListView.getBottom());
			
			// Starts the 20-second timeout for this row; if its state is still 1 by then, it is
			// marked failed.
			MyThread myThread = new MyThread(id);
			myThread.start();

			// 广播已发送的消息
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.putExtra("FriendId", friendId);
			intent.putExtra("GroupId", groupId);
			intent.setAction("new.send.msg");
			// Other components learn of the new outgoing row through this broadcast, which carries
			// the row id, FriendId and GroupId.
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Reads page currentPage, which the caller has already incremented, reverses it into display
	 * order, and puts it in front of the rows already shown.
	 */
	private void appendData() {
		List<MessageMsgBean> addList;
		if (pushId != 0)// 系统消息
			addList = spDb.queryMsgOnPageByPushId(pushId, currentPage, pageSize);
		else if (groupId == 0)// 好友消息
		    addList = fmDb.queryMsgOnPageByFriendId(friendId,currentPage, pageSize);
		else
		 	addList = fmDb.queryMsgOnPageByGroupId(groupId, currentPage,pageSize);
		Collections.reverse(addList);
		listMap.addAll(0, addList);
		// The adapter already holds the merged list, so its count includes the new page when
		// compared with MsgCount.
		int adapterCount = mAdapter.getCount();
		if(MsgCount <= adapterCount)
			mListView.removeHeaderView(loadLayout);
		mAdapter.notifyDataSetChanged();
		// Selecting addList.size() - 1 keeps the view near where the user was instead of jumping
		// to the top; e.g. 20 new rows give selection 19.
		mListView.setSelection(addList.size() - 1);
	}


	@Override
	public void onClick(View v) {
		//监听点击事件
		switch (v.getId()) {
		case R.id.tvGroupInfo://群聊天：群信息按钮
			if(groupId == 10021){
				Intent intent = new Intent();
		    	intent.putExtra("GroupId", groupId);
		    	intent.setClass(this, GroupMemActivity.class);
		    	startActivity(intent);
			}else{
				Intent intent = new Intent();
		    	intent.putExtra("GroupId", groupId);
		    	intent.putExtra("GroupName", groupName);
		    	intent.setClass(this, GroupInfoActivity.class);
		    	// The result comes back under REQUEST_CHANGE_GROUP_NAMEORFIGURE, where a rename
		    	// updates the title and leaving the group closes this screen.
		    	startActivityForResult(intent, What.REQUEST_CHANGE_GROUP_NAMEORFIGURE);
			}
			
			break;
		case R.id.btn_back://返回
			Intent intent = getIntent();
			// The caller receives result code 1 with the original intent; onKeyDown sends the
			// hardware back key through this same branch.
			setResult(1, intent);
			finish();
			break;
		case R.id.ivPopUp://语音按钮
			// Switching to text shows the keyboard; switching to voice hides it. The icon shows
			// the mode the next tap will switch to.
			if (btn_vocie) {
				btnRecord.setVisibility(View.GONE);
				rlBtnBottom.setVisibility(View.VISIBLE);
				btn_vocie = false;
				ivChattingMode.setImageResource(R.drawable.voice);
				InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
				}

			} else {
				btnRecord.setVisibility(View.VISIBLE);
				rlBtnBottom.setVisibility(View.GONE);
				ivChattingMode.setImageResource(R.drawable.talk);
				btn_vocie = true;
				InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(),
							0);
				}

			}
			break;

		case R.id.btn_send://发送消息
			String contString = etSendContent.getText().toString();
			send(contString);
			break;
		case R.id.iv_pic:
			// PopupWindows shows itself inside its constructor, so no reference needs to be kept.
			new PopupWindows(this, ivAddPic);
			InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						0);
			}
			break;
		case R.id.et_sendmessage:
			// Tapping the input field closes the emoji panel so it does not sit under the
			// keyboard.
			if (ll_facechoose.getVisibility() == View.VISIBLE) {
				ll_facechoose.setVisibility(View.GONE);
			}
			break;
		case R.id.iv_face:
			if (ll_facechoose.getVisibility() == View.VISIBLE) {
				ll_facechoose.setVisibility(View.GONE);
			} else {
				ll_facechoose.setVisibility(View.VISIBLE);
			}
			break;
		}
		
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isAlive = false;
		// Unregistering matches the registerReceiver call in initialise.
		if (receive != null)
		unregisterReceiver(receive);
	}
	private class MyBroadcastReceive extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Missing extras read as 0. tipId is the optional time row sent along with a new
			// message.
			int id = intent.getIntExtra("id", 0);
			int tip_id = intent.getIntExtra("tipId", 0);
			int friend_id=intent.getIntExtra("FriendId", 0);
			int group_id=intent.getIntExtra("GroupId", 0);
			int push_id = intent.getIntExtra("PushId", 0);
			// Handles the message only if it belongs to the friend shown here; it is marked read
			// because the user is viewing it.
			if(action.equals("new.friend.msg")&&friend_id==friendId){
				//更新界面(数据库)
				System.out.println("ChatActivity--receive NEW_FRIEND_MEG broadcast");
				fmDb.updateIsReadById(id,1);
				// The time row, when present, is added before the message so it appears above it.
				if(tip_id!=0){
					MessageMsgBean bean = fmDb.getMsgById(tip_id);
					listMap.add(bean);
				}
				MessageMsgBean bean = fmDb.getMsgById(id);
				listMap.add(bean);
				mAdapter.notifyDataSetChanged();
				// Scrolls to the end only when the last visible position was count - 2, i.e. the
				// user was at the bottom, so reading older messages is not interrupted.
				if(mListView.getLastVisiblePosition()==mListView.getCount()-2)
				mListView.setSelection(mListView.getCount());
			}else if(action.equals("new.group.msg")&&group_id==groupId){
				System.out.println("ChatActivity--receive NEW_GROUP_MSG broadcast");
				fmDb.updateIsReadById(id, 1);
				
				if (tip_id != 0) {
					MessageMsgBean bean = fmDb.getMsgById(tip_id);
					listMap.add(bean);
				}
				MessageMsgBean bean = fmDb.getMsgById(id);
				listMap.add(bean);
				mAdapter.notifyDataSetChanged();
				if (mListView.getLastVisiblePosition() == mListView.getCount() - 2)
					mListView.setSelection(mListView.getCount());			
			}else if(action.equals("new.system.push.msg")&&push_id == pushId){
				System.out.println("ChatActivity--receive NEW_SYSTEM_PUSH_MSG broadcast");
				// at is fixed before the loop, so every match is inserted at the same index. With
				// the query's newest-first order [msg, tip], msg goes in first and tip is then
				// inserted in front of it, giving tip, msg.
				int at = listMap.size();
				// Only the first page of the push table is scanned, so the new id and tipId must
				// be among its 20 newest rows.
				for (MessageMsgBean bean : spDb.queryMsgOnPageByPushId(pushId, 1, pageSize)) {// 推送表,最新的在前
					if (bean.getId() == id || bean.getId() == tip_id) {
						listMap.add(at, bean);
					}
				}
				mAdapter.notifyDataSetChanged();
				if (mListView.getLastVisiblePosition() == mListView.getCount() - 2)
					mListView.setSelection(mListView.getCount());			
			}else if((action.equals("resend.failure.msg")&&friend_id==friendId)||
					(action.equals("resend.failure.msg")&&group_id==groupId)){
				int Id = intent.getIntExtra("id", 0);
				MessageMsgBean bean = fmDb.getMsgById(Id);
				// If the rows on both sides of the failed message are time rows, the one before it
				// is deleted so it is not left without a message below it. Any missing neighbour
				// skips the delete.
				if (Id-1 > 0) {
					MessageMsgBean beanTip = fmDb.getMsgById(Id-1);
					if(beanTip != null){
						if (beanTip.getIsTip() == 1) {
							MessageMsgBean beanNext = fmDb.getMsgById(Id+1);
							if(beanNext != null){
								if (beanNext.getIsTip() == 1)
									fmDb.deleteMsgById(Id-1);
							}
						}
					}
				}
				// Text (type 1) is not resent in place: the row is deleted, the list reloaded from
				// page 1, and send() creates a new row, time row and timeout.
				if (bean.getMsgType() == 1) {
					fmDb.deleteMsgById(Id);
					listMap.removeAll(listMap);
					currentPage = 1;
					setVaule();
					String content = intent.getStringExtra("content");
					send(content);
				} else if (bean.getMsgType() == 2) {
					// Pictures (type 2) and voice (type 3) reuse their row: the state is set back
					// to 1 and the recent entry updated before retrying.
					fmDb.updateStateById(Id, 1);
					if (groupId == 0)
						rmDb.updateState(friendId, 1,1);
					else
						rmDb.updateState(groupId, 1,2);
					String content = fmDb.getContentById(Id);
					// content is null until handleUploadResult stores the server filename, so null
					// means the upload must be repeated; otherwise only the chat request is sent
					// again.
					if (content == null) {
						FileUploader fileUploader = new FileUploader(host, port, new UploadHandler(), ChatActivity.this);
						String imagePath = fmDb.getImagePathById(Id);
						// The upload type is the extension including the dot, e.g. "/a/b.jpg"
						// gives ".jpg".
						String picType = imagePath.substring(imagePath.lastIndexOf("."));
						// 上传图片
						fileUploader.uploadFile(imagePath, picType, Id);
					} else {
						ChatRequest.Builder chatRequestBuilder = ChatRequest
								.newBuilder();
						chatRequestBuilder.setDestGroupId(groupId);
						chatRequestBuilder.setDestUserId(friendId);
						chatRequestBuilder.setMsgType(2);
						byte[] bt = content.getBytes();
						chatRequestBuilder.setContent(ByteString.copyFrom(bt));
						chatRequestBuilder.setEcho(id + "");
						ChatRequest chatRequest = chatRequestBuilder.build();
						// 包装成消息对象
						Message message = new Message(
								Common.MessageCommand.CMD_CHAT_REQ,
								Common.MessageEncrypt.ENCRYPT_NONE,
								chatRequest.toByteArray());
						// 发送消息
						NetworkThread.getInstance().sendMessage(message);
					}
				} else if (bean.getMsgType() == 3) {
					fmDb.updateStateById(Id, 1);
					if (groupId == 0)
						rmDb.updateState(friendId, 1,1);
					else
						rmDb.updateState(groupId, 1,2);
					String content = fmDb.getContentById(Id);
					if (content == null) {
						FileUploader fileUploader = new FileUploader(host, port, new UploadHandler(), ChatActivity.this);
						String voicePath = fmDb.getVoicePathById(Id);
						String picType = ".amr";
						// 上传录音
						fileUploader.uploadFile(voicePath, picType, Id);
					} else {
						ChatRequest.Builder chatRequestBuilder = ChatRequest
								.newBuilder();
						chatRequestBuilder.setDestGroupId(groupId);
						chatRequestBuilder.setDestUserId(friendId);
						chatRequestBuilder.setMsgType(3);
						chatRequestBuilder.setContent(ByteString.copyFrom(content.getBytes()));
						chatRequestBuilder.setEcho(id + "");
						ChatRequest chatRequest = chatRequestBuilder.build();
						// 包装成消息对象
						Message message = new Message(Common.MessageCommand.CMD_CHAT_REQ, Common.MessageEncrypt.ENCRYPT_NONE, chatRequest.toByteArray());
						// 发送消息
						NetworkThread.getInstance().sendMessage(message);
					}
				}

			}else if(action.equals("msg.send.state.change")){
				// State changes are already written to the database by the sender, so a redraw is
				// enough here.
				mAdapter.notifyDataSetChanged();
			} else if (action.equals("group_mem_muted")) {
				long muteTime = intent.getLongExtra("muteTime", 0);
				long nowDate = new Date().getTime()/1000;
				// A mute applies only when it is for this group, ends in the future, and names the
				// logged-in user through the id extra.
				if(group_id!=0 && group_id == groupId 
						&& muteTime > nowDate && id == Integer.parseInt(loginInfoUtil.getId())){
					if(rlBtnBottom.getVisibility() == View.GONE)   // 处于语音模式时切回文字输入
						onClick(ivChattingMode);
					isMuted = true;
					ivChattingMode.setEnabled(false);
					etSendContent.setEnabled(false);
					ivAddPic.setEnabled(false);
					etSendContent.setText("您暂时无法发言..");
					new MuteThread(groupId, id).start();	// 禁言结束时恢复输入
				} 
			}
		}
		
	}
	
	/**
	 * Created in initialise on the main thread, so it runs there; MuteThread and
	 * ChatMsgViewAdapter post to it to change views safely.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what == What.MESSAGE_DOWNLOAD_COMPLETE){
				System.out.println("MESSAGE_DOWNLOAD_COMPLETE");
				mAdapter.notifyDataSetChanged();
			} else if (msg.what == What.MESSAGE_MUTE_END) {
				System.out.println("MESSAGE_MUTE_END");
				isMuted = false;
				ivChattingMode.setEnabled(true);
				etSendContent.setEnabled(true);
				ivAddPic.setEnabled(true);
				// Clearing the notice text fires the watcher, which shows the picture button
				// again.
				etSendContent.setText("");
			}
		}
	}
	
	/**
	 * Timeout thread for one sent row. It sleeps 20 seconds, and if the row's state is still 1 it
	 * sets state 0 (the same value upload errors use), updates the recent entry and broadcasts
	 * msg.send.state.change so the list redraws.
	 */
	class MyThread extends Thread{
		private int mId;
		public MyThread(int id) {
			mId=id;
		}
		//发送超时线程
		@Override
		public void run() {
			try {
				sleep(20000);
				int state = fmDb.getStateById(mId);
				if(state==1){
					fmDb.updateStateById(mId, 0);
					if(groupId==0)
						rmDb.updateState(friendId, 0,1);
					else
						rmDb.updateState(groupId, 0,2);
					Intent intent = new Intent();
					intent.setAction("msg.send.state.change");
					sendBroadcast(intent);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	class MuteThread extends Thread {
		/**
		 * These fields shadow the activity's groupId, so the thread keeps checking the group and
		 * user it was started for.
		 */
		private int groupId;
		private int userId;
		private long muteTime;
		
		public MuteThread(int groupId, int userId){
			this.groupId = groupId;
			this.userId = userId;
		}
		
		@Override
		public void run() {
			// Polls every 2 seconds and leaves only through the break once the stored mute time is
			// at or before now; an interrupt is logged and polling continues.
			while(true) {
				try {
					sleep(2000);
					muteTime = gmDb.getMuteTime(groupId, userId);
					long nowDate = new Date().getTime()/1000;
					if(muteTime <= nowDate){  // 禁言结束
						handler.sendEmptyMessage(What.MESSAGE_MUTE_END);
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 当不滚动时
		if (firstItem == 0 && currentPage < pageCount) {
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				// 已滚动到顶部
				Log.e("", "滑到第一位");
				currentPage++;
				// 加载更多数据
				appendData();
			}
		}
	
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only the first visible position is kept; onScrollStateChanged reads it when scrolling
		// stops.
		firstItem = firstVisibleItem;
	
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	//拍照
	public void photo(){
		// Without mounted external storage, only a toast is shown.
		String status = Environment.getExternalStorageState();
	    if (status.equals(Environment.MEDIA_MOUNTED)) {
	     File vFile = new File(Environment.getExternalStorageDirectory()
	       + "/myimage/");
	     if (!vFile.exists()) {
	      vFile.mkdirs();
	     }
	     Intent openCameraIntent = new Intent(
	       MediaStore.ACTION_IMAGE_CAPTURE);
	     // The file name is the current time in milliseconds plus ".jpg". Its path is kept in the
	     // path field, because the camera writes to the URI and onActivityResult needs the
	     // location.
	     File file = new File(vFile, String.valueOf(System.currentTimeMillis()) + ".jpg");
	     path = file.getPath();
	     Uri uri = Uri.fromFile(file);
	     openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
	     openCameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
	     startActivityForResult(openCameraIntent, TAKE_PICTURE);
	    } else {
	     Toast.makeText(this, "没有储存卡", Toast.LENGTH_LONG).show();
	    }
	}
	
	class PopupWindows extends PopupWindow {
		public PopupWindows(Context mContext, View parent) {
			super(mContext);

			View view = View
					.inflate(mContext, R.layout.item_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_2));

			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.MATCH_PARENT);
			// A non-null background lets PopupWindow close on outside touches together with
			// setOutsideTouchable.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button btnCamera = (Button) view
					.findViewById(R.id.item_popupwindows_camera);
			Button btnPhoto = (Button) view
					.findViewById(R.id.item_popupwindows_Photo);
			Button btnCancel = (Button) view
					.findViewById(R.id.item_popupwindows_cancel);
			btnCamera.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					photo();
					dismiss();
				}
			});
			btnPhoto.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent openAlbumIntent = new Intent(ChatActivity.this, TestPicActivity.class);
					// The picker gets the same limit that the camera branch checks.
					openAlbumIntent.putExtra("picCount", picCount);
					startActivityForResult(openAlbumIntent, What.REQUEST_ADDPIC_CODE);
					dismiss();
				}
			});
			btnCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

		}
	}
	/**
	 * Set by photo() and read when the camera result arrives.
	 */
	private String path = "";
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A successful camera shot adds its path only while fewer than picCount are selected. With
		// no break, every TAKE_PICTURE result then runs the album code on whatever
		// Bimp.selectedPaths holds.
		case TAKE_PICTURE:
			// 拍照
			if (Bimp.selectedPaths.size() < picCount && resultCode == RESULT_OK) {
				Bimp.selectedPaths.add(path);
			}
		case What.REQUEST_ADDPIC_CODE: // 相册返回
			List<UploadItem> picList = new ArrayList<UploadItem>();// 上传的文件List
			FileUploader fileUploader = new FileUploader(host, port, new UploadHandler(), ChatActivity.this);
			// Each selected path is resized into Bimp.bmp, and a destination UploadItem is built
			// for it. The second loop pairs bitmap i with item i.
			for (int i = 0; i < Bimp.selectedPaths.size(); i++) {// 更改图片大小
				try {
					Bitmap bm = Bimp.revitionImageSize(Bimp.selectedPaths.get(i));
					Bimp.bmp.add(bm);
					Bimp.max += 1;
				} catch (IOException e) {
					e.printStackTrace();
				}
				String picType = Bimp.selectedPaths.get(i).substring(Bimp.selectedPaths.get(i).lastIndexOf("."));
				// The stored name is the md5 of the source path plus the current time, followed by
				// the original extension, so choosing the same picture twice gives different
				// files.
				String picPath = getPicPath(EncryptionUtil.md5(Bimp.selectedPaths.get(i) + new Date().getTime()) + picType);
				UploadItem item = new UploadItem(picPath, picType, 0);
				picList.add(item);
			}
			for (int i = 0; i < Bimp.bmp.size(); i++) {
				// 将图片保存到本地的SD卡中
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				FileOutputStream fos = null;
				try {  
					fos = new FileOutputStream(picList.get(i).getFilePath());
					Bitmap bit = Bimp.bmp.get(i);
					// The resized bitmap is written as JPEG at quality 60 to the path getPicPath
					// created.
					bit.compress(Bitmap.CompressFormat.JPEG, 60, fos);
					
					
					//消息入库
					long nowDate = new Date().getTime()/1000;
					int id = 0;
					UploadItem item = picList.get(i);
					if(groupId != 0){//群消息
						long lastTime = fmDb.getLastTimeByGroupId(groupId);
						if(nowDate - lastTime > 60){
							try {  // 插入当前时间
								id = fmDb.insert(0, 0, groupId, nowDate,1, DateUtil.ChatDate(nowDate),null,null,0,0,1,1,1,1);
								MessageMsgBean bean = fmDb.getMsgById(id);
								listMap.add(bean);
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						// A picture row (type 2) keeps the local file path, and content is null
						// until the upload result stores the server filename.
						id = fmDb.insert(0, 0, groupId, nowDate,2, null,item.getFilePath(),null,0,0,1,1,1,0);
						String figure = glDb.getFigureByGroupId(groupId);
						String name = glDb.getGroupNameById(groupId);
						int result = rmDb.update(groupId, name, Integer.parseInt(loginInfoUtil.getId()), loginInfoUtil.getUserName(), null, figure, nowDate, 2,2,1,1,false);
						if(result == 0){//插入
							rmDb.insert(groupId, name, Integer.parseInt(loginInfoUtil.getId()), loginInfoUtil.getUserName(), null, figure, nowDate, 2,2,0,1,1);
						}
					}else{//好友消息
						long lastTime = fmDb.getLastTimeByFriendId(friendId);
						if(nowDate - lastTime > 60){
							try {
								id = fmDb.insert(0, friendId, 0, nowDate,1, DateUtil.ChatDate(nowDate),null,null,0,0,1,1,1,1);
								MessageMsgBean bean = fmDb.getMsgById(id);
								listMap.add(bean);
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						id = fmDb.insert(0, friendId, 0, nowDate,2,null,item.getFilePath(),null,0,0,1,1,1,0);
						String figure = ufDb.getFigureByFirendId(friendId);
						String name = ufDb.getNicknameById(friendId);
						int result = rmDb.update(friendId, name, Integer.parseInt(loginInfoUtil.getId()), loginInfoUtil.getUserName(), null, figure, nowDate, 2,1,1,1,false);
						if(result == 0){//插入
							rmDb.insert(friendId, name, Integer.parseInt(loginInfoUtil.getId()), loginInfoUtil.getUserName(), null, figure, nowDate, 2,1,0,1,1);
						}
					}
					
					MessageMsgBean bean = fmDb.getMsgById(id);
					listMap.add(bean);
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getBottom());
					
					// The row id goes on the item so UploadHandler callbacks can update the right
					// row.
					item.setId(id);
					
					//上传图片
					fileUploader.uploadFile(item.getFilePath(), item.getFileType(), item.getId());
					
					
					// 广播已发送的消息
					Intent intent = new Intent();
					intent.putExtra("id", id);
					intent.putExtra("FriendId", friendId);
					intent.putExtra("GroupId", groupId);
					intent.setAction("new.send.msg");
					sendBroadcast(intent);
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally { 
					try {  
						if(fos!= null) {
							fos.flush();  
							fos.close();
						}
						fos=null; 
						
					} catch (IOException e) {  
						e.printStackTrace();
					}
				}
			}
			// Bimp holds static state shared with the picker, so it is cleared here for the next
			// selection.
			Bimp.bmp.clear();
			Bimp.selectedPaths.clear();
			Bimp.max = 0;
			break;
		case What.REQUEST_CHANGE_GROUP_NAMEORFIGURE: // 从GroupInfoActivity返回
			// Result 1 carries a new group name for the title; RESULT_LEAVE_GROUP_SUCCESS closes
			// this chat.
			if(resultCode == 1){
				if(data != null){
					String groupName = data.getStringExtra("GroupName");
					tvTitle.setText(groupName);
				}
			}else if(resultCode == What.RESULT_LEAVE_GROUP_SUCCESS)
				finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取图片本地保存路径
	 */
	private String getPicPath(String picName) {
		// Builds <external storage>/<package>/images/<user id>/<picName>, creating the folder and
		// an empty file. It returns null when storage is not mounted.
		String picturePath = null;
		if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
			// 判断是否有SD卡
			String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "/images/"+ loginInfoUtil.getId();
			File fileDir = new File(fileName);// 获取图片文件夹
			File file = new File(fileDir, picName);// 获取图片文件

			if (!fileDir.exists())
				// 判断文件夹是否存在
				fileDir.mkdirs();// 创建该文件夹

			try {
				if (!file.exists())
					file.createNewFile();// 文件不存在时创建
			} catch (Exception e) {
				e.printStackTrace();
			}
			picturePath = file.getAbsolutePath();
			Log.e("picturePath ==>>", picturePath + "");
		} else {
			Log.e("change user icon ==>>", "there is not sdcard!");
		}
		return picturePath;
	}

	
	
	/**
	 * Receives FileUploader callbacks for pictures and voice notes. Success stores the server
	 * filename, sends the chat request and starts the timeout; an error or non-zero code marks the
	 * row failed (state 0) and broadcasts a redraw.
	 */
	class UploadHandler implements FileUploadHandler {
		
		@Override
		public void handleFileError(String filePath, String fileType, int id) {
			fmDb.updateStateById(id, 0);
			if(groupId==0)
				rmDb.updateState(friendId, 0,1);
			else
				rmDb.updateState(groupId, 0,2);
			Intent intent = new Intent();
			intent.setAction("msg.send.state.change");
			sendBroadcast(intent);
		}

		@Override
		public void handleUploadPercent(String filePath, float percent) {

		}

		@Override
		public void handleUploadResult(String filePath, int id, int errorCode, 
				String filename) {
			System.out.println("file:" + filePath + ", update error:" + errorCode + ",id: "+ id);
			if(errorCode == 0) {
				// Storing the filename as content is what lets a later resend skip the upload.
				fmDb.updateContentById(id, filename);
				// The message type is read from the row, so one handler serves both pictures (2)
				// and voice (3).
				int type = fmDb.getMsgTypeById(id);
				// 包装聊天
				ChatRequest.Builder chatRequestBuilder = ChatRequest.newBuilder();
				chatRequestBuilder.setDestGroupId(groupId);
				chatRequestBuilder.setDestUserId(friendId);
				chatRequestBuilder.setMsgType(type);
				byte[] bt = filename.getBytes();
				chatRequestBuilder.setContent(ByteString.copyFrom(bt));
				chatRequestBuilder.setEcho(id + "");
				// 构建请求对象
				ChatRequest chatRequest = chatRequestBuilder.build();
				// 包装成消息对象
				Message message = new Message(Common.MessageCommand.CMD_CHAT_REQ, Common.MessageEncrypt.ENCRYPT_NONE, chatRequest.toByteArray());
				// 发送消息
				NetworkThread.getInstance().sendMessage(message);
				// For media, the 20-second timeout starts only after the upload succeeds, not when
				// the row is created.
				MyThread myThread = new MyThread(id);
				myThread.start();
			}else{
				fmDb.updateStateById(id, 0);
				if(groupId==0){
					rmDb.updateState(friendId, 0, 1);
					
				}else
					rmDb.updateState(groupId, 0, 2);
				Intent intent = new Intent();
				intent.setAction("msg.send.state.change");
				sendBroadcast(intent);
			}
		}
	}
	@Override
	public void recordEnd(String filePath, int recodeTime) {
		// Called by RecordButton with the clip path and its length. It writes a voice row (type
		// 3), adds it to the list, uploads it as ".amr" and broadcasts new.send.msg, with the chat
		// request left to handleUploadResult.
		final FileUploader fileUploader = new FileUploader(host,port,new UploadHandler(),ChatActivity.this);
		//消息入库
		long nowDate = new Date().getTime()/1000;
		int id = 0;
		if(groupId != 0){//群消息
			long lastTime = fmDb.getLastTimeByGroupId(groupId);
			if(nowDate - lastTime > 60){
				try {  // 插入当前时间
					id = fmDb.insert(0, 0, groupId, nowDate,1, DateUtil.ChatDate(nowDate),null,null,0,0,1,1,1,1);
					MessageMsgBean bean = fmDb.getMsgById(id);
					listMap.add(bean);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// The voice row stores the file path and the recording length, with content null until
			// the upload result arrives.
			id = fmDb.insert(0, 0, groupId, nowDate,3,null,null,filePath,recodeTime,0,1,1,1,0);
			String figure = glDb.getFigureByGroupId(groupId);
			String name = glDb.getGroupNameById(groupId);
			int result = rmDb.update(groupId, name, Integer.parseInt(loginInfoUtil.getId()), null, null, figure, nowDate, 3,2,1,1,false);
			if(result == 0){//插入
				rmDb.insert(groupId, name, Integer.parseInt(loginInfoUtil.getId()), null, null, figure, nowDate, 3,2,0,1,1);
			}
		}else{//好友消息
			long lastTime = fmDb.getLastTimeByFriendId(friendId);
			if(nowDate - lastTime > 60){
				try {
					id = fmDb.insert(0, friendId, 0, nowDate,3, DateUtil.ChatDate(nowDate),null,null,0,0,1,1,1,1);
					MessageMsgBean bean = fmDb.getMsgById(id);
					listMap.add(bean);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			id = fmDb.insert(0, friendId, 0, nowDate,3,null,null,filePath,recodeTime,0,1,1,1,0);
			String figure = ufDb.getFigureByFirendId(friendId);
			String name = ufDb.getNicknameById(friendId);
			int result = rmDb.update(friendId, name, Integer.parseInt(loginInfoUtil.getId()), loginInfoUtil.getUserName(), null, figure, nowDate, 3,1,1,1,false);
			if(result == 0){//插入
				rmDb.insert(friendId, name, Integer.parseInt(loginInfoUtil.getId()), loginInfoUtil.getUserName(), null, figure, nowDate, 3,1,0,1,1);
			}
		}
		
		MessageMsgBean bean = fmDb.getMsgById(id);
		listMap.add(bean);
		mAdapter.notifyDataSetChanged();
		mListView.setSelection(mListView.getBottom());
		//文件上传
		fileUploader.uploadFile(filePath, ".amr", id);
		// 广播已发送的消息
		Intent intent = new Intent();
		intent.putExtra("id", id);
		intent.putExtra("FriendId", friendId);
		intent.putExtra("GroupId", groupId);
		intent.setAction("new.send.msg");
		sendBroadcast(intent);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same branch as the back button, so the caller receives
		// result code 1.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClick(btnBack);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each touch-down outside the bottom bar, the keyboard and emoji panel are closed
		// before the event is dispatched normally. Other actions go to the window first and then
		// to onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				if (ll_facechoose.getVisibility() == View.VISIBLE) {
					ll_facechoose.setVisibility(View.GONE);
				}

			}
			return super.dispatchTouchEvent(ev);
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Returns false when nothing has focus. Otherwise it returns true for touches strictly outside
	 * the bottom bar; e.g. with the bar at y 1700 and height 120, y 1750 keeps the keyboard and y
	 * 900 hides it.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		boolean isHide = false;
		if (v != null) {
			int[] leftTop = new int[2];
			// 获取底部输入栏当前的location位置
			rlBottom.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + rlBottom.getHeight();
			int right = left + rlBottom.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击位置如果是输入栏的区域，忽略它，不收起键盘。
				isHide = false;
			} else {
				isHide = true;
			}

		}
		return isHide;
	}
	
	
	/**
     * 初始化组件
     */
    private void Init_View() {
        vp_face = (ViewPager) findViewById(R.id.vp_contains);
        layout_point = (LinearLayout) findViewById(R.id.iv_image);
        // The face button's listener is set here, before findViewsById looks up the same view for
        // ivFace.
        findViewById(R.id.iv_face).setOnClickListener(this);
        view =  findViewById(R.id.ll_facechoose);
    }

    /**
     * 初始化gridview
     */
    private void Init_viewPager() {
        // N emoji pages are placed between two blank pages, giving N + 2 pager pages; the blanks
        // let Init_Data bounce back from the ends.
        pageViews = new ArrayList<View>();
        // 左侧添加空页
        View nullView1 = new View(context);
        // 设置透明背景
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView1);

        // 中间添加表情页

        faceAdapters = new ArrayList<FaceAdapter>();
        for (int i = 0; i < emojis.size(); i++) {
            GridView view = new GridView(context);
            FaceAdapter adapter = new FaceAdapter(context, emojis.get(i));
            view.setAdapter(adapter);
            faceAdapters.add(adapter);
            view.setOnItemClickListener(this);
            // Seven columns per page; each page's adapter is kept in faceAdapters at the index
            // onItemClick reads through current.
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(5, 0, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }

        // 右侧添加空页面
        View nullView2 = new View(context);
        //设置透明背景
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);
    }
    /**
     * 初始化point
     */
    private void Init_Point() {
        pointViews = new ArrayList<ImageView>();
        ImageView imageView;
        // One dot per pager page. The dots for the two blank pages are hidden, and dot 1 starts
        // highlighted because the pager opens on page 1.
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            layout_point.addView(imageView, layoutParams);
            if (i == 0 || i == pageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.d2);
            }
            pointViews.add(imageView);

        }
    }

    /**
     * 填充数据
     */
    private void Init_Data() {
        vp_face.setAdapter(new ViewPagerAdapter(pageViews));

        // Opens on the first real emoji page, which is why current starts at 0.
        vp_face.setCurrentItem(1);
        current = 0;
        vp_face.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                current = position - 1;
                // 描绘分页点
                draw_Point(position);
                // 如果是第一屏或者是最后一屏禁止滑动，其实这里实现的是如果滑动的是第一屏则跳转至第二屏，如果是最后一屏则跳转到倒数第二屏.
                if (position == pointViews.size() - 1 || position == 0) {
                    if (position == 0) {
                        vp_face.setCurrentItem(position + 1);// 第二屏 会再次实现该回调方法实现跳转.
                        pointViews.get(1).setBackgroundResource(R.drawable.d2);
                    } else {
                        vp_face.setCurrentItem(position - 1);// 倒数第二屏
                        pointViews.get(position - 1).setBackgroundResource(
                                R.drawable.d2);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * 绘制游标背景
     */
    public void draw_Point(int index) {
        // Starts at 1 because dot 0 belongs to the hidden leading blank page; only the dot
        // matching index is highlighted.
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.d1);
            }
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// current selects the page's adapter and position is the cell within that page.
    	ChatEmoji emoji = (ChatEmoji) faceAdapters.get(current).getItem(position);
		  // For the delete icon, the text from one before the cursor to the end must be exactly
		  // "]", which happens only with the cursor at the end right after "]". In that case
		  // everything from the last "[" up to the cursor is removed, e.g. "hi[smile]" becomes
		  // "hi"; otherwise one character before the cursor is deleted.
		  if (emoji.getId() == R.drawable.face_del_icon) {
		   int selection = etSendContent.getSelectionStart();
		   String text = etSendContent.getText().toString();
		   if (selection > 0) {
		    String tail = text.substring(selection - 1);
		    if ("]".equals(tail)) {
		     int start = text.lastIndexOf("[");
		     etSendContent.getText().delete(start, selection);
		     return;
		    }
		    etSendContent.getText().delete(selection - 1, selection);
		   }
		  }
		  // An emoji with a non-empty character notifies the listener and is appended as a
		  // SpannableString built by FaceConversionUtil from its drawable id and character.
		  if (!TextUtils.isEmpty(emoji.getCharacter())) {
		   if (mListener != null)
		    mListener.onCorpusSelected(emoji);
		   SpannableString spannableString = FaceConversionUtil.getInstace().addFace(this, emoji.getId(), emoji.getCharacter());
		   etSendContent.append(spannableString);
		  }
	}
	
}
