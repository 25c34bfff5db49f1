/*
 * Turns a list of MessageMsgBean into chat rows: tip rows showing a time, and left or right
 * bubbles that show text, an image or a voice clip. Each bind reads per-message state from
 * FriendMsgDataBase by message id: send state, local image and voice paths, voice duration and a
 * playing flag. When a received image or voice has no local path, a background thread downloads
 * it, stores the path in the database and posts MESSAGE_DOWNLOAD_COMPLETE to the handler. Voice
 * playback uses one shared MediaPlayer. Clicks change the playing flag in the database and call
 * notifyDataSetChanged, and the next getView starts or animates playback from that flag.
 */
package com.valmetor.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmetor.db.FriendMsgDataBase;
import com.valmetor.db.GroupMemberDataBase;
import com.valmetor.db.SystemPushDataBase;
import com.valmetor.db.UserFriendDataBase;
import com.valmetor.face.FaceConversionUtil;
import com.valmetor.guild.bean.MessageMsgBean;
import com.valmetor.guild.wb.ShowUserInfoActivity;
import com.valmetor.guild.xx.ImageViewActivity;
import com.valmetor.guild.xx.PushNewsContentActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.Params;
import com.valmetor.util.What;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {

	/**
	 * Row source indexed directly by position; the caller's list itself is kept, so later changes
	 * to it show after notifyDataSetChanged.
	 */
	private List<MessageMsgBean> coll;
	private Context ctx;
	/**
	 * Read on every bind for send state, media paths, duration and playing flag, and written by
	 * the download threads, the voice clicks and playMusic.
	 */
	private FriendMsgDataBase fmDb;
	private UserFriendDataBase ufDb;
	private GroupMemberDataBase gmDb;
	private SystemPushDataBase spDb;
	private LoginInfoUtil loginInfoUtil;
	/**
	 * Avatar directory on external storage for the logged-in user id; avatar files in it are named
	 * by an md5 value plus ".png".
	 */
	private String BasePath;
	/**
	 * Receives MESSAGE_DOWNLOAD_COMPLETE from the download threads after a file is written and its
	 * path stored.
	 */
	private Handler mhandler;
	public ChatMsgViewAdapter(Context context, List<MessageMsgBean> coll,Handler mhandler) {
		ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(ctx);
		this.fmDb=new FriendMsgDataBase(ctx);
		this.ufDb=new UserFriendDataBase(ctx);
		this.gmDb=new GroupMemberDataBase(ctx);
		this.spDb=new SystemPushDataBase(ctx);
		this.loginInfoUtil=new LoginInfoUtil(ctx);
		this.BasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ctx.getPackageName() + "/head/" + loginInfoUtil.getId() + "/";
		this.mhandler=mhandler;
	}

	private LayoutInflater mInflater;


	/**
	 * Values returned by getItemViewType; they must stay in 0..getViewTypeCount()-1 so the list
	 * recycles received rows only into received rows and sent rows into sent rows.
	 */
	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when messages are inserted or removed.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		MessageMsgBean entity = coll.get(position);
		
		// Any isSend value other than 1 counts as a received message.
		if (entity.getIsSend()!=1) {
			return IMsgViewType.IMVT_COM_MSG;
		}else{
			return IMsgViewType.IMVT_TO_MSG;
		}
		
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Binds one row: tip rows get a new view, while chat rows reuse the holder from convertView
	 * and then set status views, avatar, content, voice animation and click listeners. These are
	 * set on every bind because a recycled row still holds the previous message's state.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		String IconPath = "";
		if(null != coll){
			MessageMsgBean entity = coll.get(position);	
			final int id=entity.getId();
			final int isSendMsg=entity.getIsSend();
			int isTip=entity.getIsTip();		
			//群组id，好友ID，公众号id，消息id，消息标题，消息类型
			final int groupId=entity.getGroupId();
			final int friendId=entity.getFriendId();
			final int pushId=entity.getPushId();
			final int contentId=entity.getContentId();
			final String contentTitle=entity.getMsg();
			final int type=entity.getMsgType();
			// Send state comes from the database by id rather than from the bean, so a changed
			// state shows on the next bind.
			int state=fmDb.getStateById(id);
			System.out.println("chatmsgViewAdapter: isendmsg="+isSendMsg+",state="+state);
					
			// Tip rows inflate a new view each time and set no tag, so if one is later recycled
			// for a chat row, the getTag()==null check below inflates a chat layout instead. An
			// isTip value other than 0 or 1 returns convertView as passed in.
			if(isTip==1){
				convertView = mInflater.inflate(R.layout.chatting_item_tip_text, null);
				viewHolder = new ViewHolder();
				viewHolder.tvTip = (TextView) convertView.findViewById(R.id.tip);
				viewHolder.tvTip.setText(entity.getTime());
				
			}else if(isTip==0){
				
				if (convertView == null||convertView.getTag()==null) {
					if (isSendMsg==0) {
						//收到的消息
						convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
					}else{
						//发送的消息
						convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
					}
					viewHolder = new ViewHolder();
					viewHolder.tvUserName=(TextView)convertView.findViewById(R.id.tv_username);
					viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					viewHolder.rlChatImg=(RelativeLayout) convertView.findViewById(R.id.rl_chatImage);
					viewHolder.ivChatImg=(ImageView)convertView.findViewById(R.id.iv_chatImage);
					viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
					viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
					viewHolder.tvSendFailure = (TextView) convertView.findViewById(R.id.tvSendFailure);
					viewHolder.ivHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
					viewHolder.rlVoice=(RelativeLayout) convertView.findViewById(R.id.rl_voice);
					viewHolder.tvRecordTime=(TextView) convertView.findViewById(R.id.tv_duration);
					viewHolder.viewanim=convertView.findViewById(R.id.recorder_anim);
					// Idle voice icon by direction; the same two drawables are restored whenever
					// the playing flag reads 0.
					if (isSendMsg==1) {
						viewHolder.viewanim.setBackgroundResource(R.drawable.chatto_voice_playing);
					} else {
						viewHolder.viewanim.setBackgroundResource(R.drawable.chatto_voice_playing_from);
					}
					convertView.setTag(viewHolder);
					
				}else{
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.isSendMsg=isSendMsg;
				// The reserved margin grows with screen width. Example: a width of 720 falls in
				// the middle band and reserves 240, giving a text max of 480; a width of 1080
				// reserves 380, leaving 700.
				int width = new Params(ctx).getWindowWidth();
				int maxWidth=100;
				if(width<=480){
					maxWidth=120;
				}else if(width>480&&width<=720){
					maxWidth=240;
				}else if(width>720){
					maxWidth=380;
				}
				viewHolder.tvContent.setMaxWidth(width-maxWidth);
				
				// Only sent rows change these views: state 0 shows the failure marker, 2 shows the
				// duration text, and any other state shows the progress bar.
				if(isSendMsg==1&&state==0){
					viewHolder.tvSendFailure.setVisibility(View.VISIBLE);
					viewHolder.progressBar.setVisibility(View.GONE);
					viewHolder.tvRecordTime.setVisibility(View.GONE);
					
				}else if(isSendMsg==1&&state==2){
					viewHolder.tvSendFailure.setVisibility(View.GONE);
					viewHolder.progressBar.setVisibility(View.GONE);
					viewHolder.tvRecordTime.setVisibility(View.VISIBLE);
					
				}else if(isSendMsg==1){
					viewHolder.progressBar.setVisibility(View.VISIBLE);
					viewHolder.tvSendFailure.setVisibility(View.GONE);
					viewHolder.tvRecordTime.setVisibility(View.GONE);
				}
				
				// Fixed icons for push ids 1, 3 and 4 are set first; when the entity has a figure
				// URL, the ImageLoader call below replaces them.
				if(pushId==1){
					viewHolder.ivHead.setImageResource(R.drawable.zixun);
				}else if(pushId==4){
					viewHolder.ivHead.setImageResource(R.drawable.shipin);
				}else if(pushId==3){
					viewHolder.ivHead.setImageResource(R.drawable.gonglue);
				}
				// Local avatar path: own messages use the md5 of the login id; one-to-one chats
				// (groupId 0) look up the friend's figure; group chats look it up by group and
				// user. IconPath stays empty when no figure is found.
				if(isSendMsg==1&&loginInfoUtil.getFigure()!=null&&!loginInfoUtil.getId().equals("")){
					String mark =EncryptionUtil.md5(loginInfoUtil.getId()+"");
					IconPath = this.BasePath + mark + ".png";
				}else if(groupId==0){
					String figure=ufDb.getFigureByFirendId(friendId);
					if(figure!=null&&!figure.equals("")){
						String picType=".png";
						String mark =EncryptionUtil.md5(figure);
						IconPath = this.BasePath + mark + picType;
					}
				}else{
					String figure=gmDb.getFigureByUserId(groupId, friendId);
					if(figure!=null&&!figure.equals("")){
						String picType=".png";
						String mark =EncryptionUtil.md5(figure);
						IconPath = this.BasePath + mark + picType;
					}
				}
				// Push rows load the remote figure through ImageLoader with memory and disk
				// caching and RGB_565 bitmaps; other rows read the local avatar file by URI.
				if(pushId!=0){
					String figure=entity.getFigure();
					if(figure!=null&&!figure.equals("")){
						 DisplayImageOptions options = new DisplayImageOptions.Builder()
			                .cacheInMemory(true) // 是否缓存在内存
			                .cacheOnDisk(true) // 是否缓存在sd卡
			                .bitmapConfig(Bitmap.Config.RGB_565) // 色彩模式
			                .build();
						 ImageLoader.getInstance().displayImage(figure, viewHolder.ivHead, options);
					}
				}else if (IconPath != null && ! TextUtils.isEmpty(IconPath)){
					viewHolder.ivHead.setImageURI(Uri.parse(IconPath));
				}

				if(viewHolder.tvSendFailure!=null){
					// Confirming the dialog broadcasts action "resend.failure.msg" with the
					// message id, friend id, group id and text; a receiver registered for that
					// action performs the resend.
					viewHolder.tvSendFailure.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							      new AlertDialog.Builder(ctx).setTitle("提示：")
						        .setMessage("是否要重新发送这条消息?")
						        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        	//重新发送消息
						        	Intent intent=new Intent();
						        	intent.putExtra("id", id);
						        	intent.putExtra("FriendId", entity.getFriendId());
						        	intent.putExtra("GroupId", entity.getGroupId());
						        	intent.putExtra("content", entity.getMsg());
						        	intent.setAction("resend.failure.msg");
						        	ctx.sendBroadcast(intent);
						      
					        }
						})
						.setNegativeButton("取消", null).show();
						}
					});
				}
				
				// Tapping the avatar opens the profile with the friend id for received rows, or
				// the login id parsed as an int for sent rows; parseInt throws
				// NumberFormatException if that id is not numeric.
				if(viewHolder.ivHead!=null&&pushId==0){
					viewHolder.ivHead.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent();
							if(isSendMsg==0){
								intent.putExtra("id", entity.getFriendId());
							}else{
								intent.putExtra("id", Integer.parseInt(loginInfoUtil.getId()));
							}
				    intent.putExtra("GroupId", entity.getGroupId());	    
							intent.setClass(ctx, ShowUserInfoActivity.class);
							ctx.startActivity(intent);
							
						}
					});
				}
			
				
				
				if(viewHolder.rlChatImg!=null){
					viewHolder.rlChatImg.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {	
							// The path is read at click time, so an image whose download finished
							// after binding still opens.
							String imagePath=fmDb.getImgpathById(id);
							Intent intent=new Intent(ctx, ImageViewActivity.class);
							intent.putExtra("FriendId", entity.getFriendId());
							intent.putExtra("ImagePath", imagePath);
							intent.putExtra("GroupId", entity.getGroupId());
							ctx.startActivity(intent);
						}
					});
				}
			
				// Message types: 1 is text, 2 is image, 3 is voice; each branch makes its own
				// content view visible and hides the others.
				if(type==1){
					viewHolder.tvContent.setVisibility(View.VISIBLE);
					if(viewHolder.rlChatImg!=null){
						viewHolder.rlChatImg.setVisibility(View.GONE);
					}
					viewHolder.rlVoice.setVisibility(View.GONE);
					viewHolder.tvRecordTime.setVisibility(View.GONE);
							
					if(entity.getMsg()!= null) {
						// FaceConversionUtil turns the text into a span with expression images;
						// compound drawables are cleared and the time text is blanked.
						SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(ctx, entity.getMsg());
						viewHolder.tvContent.setText(spannableString);
			    viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					    viewHolder.tvTime.setText("");
				  }
				}else if(type==2){
					viewHolder.tvContent.setVisibility(View.GONE);
					if(viewHolder.rlChatImg!=null){
						viewHolder.rlChatImg.setVisibility(View.VISIBLE);
					}
					viewHolder.rlVoice.setVisibility(View.GONE);
					viewHolder.tvRecordTime.setVisibility(View.GONE);
					// With a stored path the image shows at once; without one, a received
					// message's text is used as the image URL and downloaded.
					String imagePath=fmDb.getImgpathById(id);
					if(imagePath!=null){
						viewHolder.ivChatImg.setImageURI(Uri.parse(imagePath));
							BitmapDrawable drawable =(BitmapDrawable) viewHolder.ivChatImg.getDrawable();
							if(drawable!=null){
								Bitmap mBitmap =drawable.getBitmap();
								int bmpWidth=mBitmap.getWidth();
								int bmpHeight=mBitmap.getHeight();
								if(bmpWidth>0&&bmpWidth<150&&bmpHeight>0&&bmpHeight<150){
									int scale;
									// Integer division picks the smaller ratio, so neither side
									// passes 150. Example: 50x30 gives 3 and 5, so scale is 3 and
									// the view is 150x90; 100x40 gives 1 and 3, so scale is 1 and
									// the size stays the same.
									if((150 / bmpWidth)>(150 / bmpHeight)){
										scale=150 / bmpHeight;
									}else{
										scale=150 / bmpWidth;
									}
									RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(bmpWidth*scale,bmpHeight*scale);
									viewHolder.ivChatImg.setLayoutParams(mParams);
								}else{
									viewHolder.ivChatImg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
								}
								
							}
					}else{
						if(isSendMsg==0&&entity.getMsg()!=null){
							// The file is named with the md5 of the URL plus its text from the
							// last '.'; a URL with no '.' makes lastIndexOf return -1, and
							// substring throws.
							String figureType=entity.getMsg().substring(entity.getMsg().lastIndexOf("."));
							String mark =EncryptionUtil.md5(entity.getMsg());
							String picturePath=getPicPath(mark+figureType);
							DownloadImg(id, entity.getMsg(), picturePath);
						}
					}
				}else if(type==3){
					// Voice views are shown only when a local path exists; otherwise a received
					// clip is downloaded as md5(url).amr.
					String VoicePath=fmDb.getVoicePathById(id);
					if(VoicePath!=null){
						viewHolder.tvContent.setVisibility(View.GONE);
						viewHolder.rlChatImg.setVisibility(View.GONE);
						viewHolder.rlVoice.setVisibility(View.VISIBLE);
						viewHolder.tvRecordTime.setVisibility(View.VISIBLE);
					}else{
						if(isSendMsg==0&&entity.getMsg()!=null){
							String mark =EncryptionUtil.md5(entity.getMsg());
							String voicePath=getVoicePath(mark+".amr");
							DownloadVoice(id, entity.getMsg(), voicePath);
						}
					}
					
				}
				
				// Duration text is set for every type but is visible only where tvRecordTime was
				// made visible above.
				viewHolder.tvRecordTime.setText(fmDb.getVoiceDuraionById(id)+"''");	
				// Playing flag: 2 means a start was requested, 1 means playing, 0 means idle. For
				// 2, the animation starts, a refresh is requested, and playMusic sets the flag to
				// 1, so the next bind only animates instead of starting the clip again.
				if(fmDb.getIsPlayingById(id)==2){
					String path=fmDb.getVoicePathById(id);
					if (isSendMsg==1) {
						viewHolder.viewanim.setBackgroundResource(R.drawable.play_animation);
					} else {
						viewHolder.viewanim.setBackgroundResource(R.drawable.play_from_animation);
					}
					AnimationDrawable animationDrawable=(AnimationDrawable)viewHolder.viewanim.getBackground();
					animationDrawable.start();
					this.notifyDataSetChanged();
					playMusic(path,id);
				}else if(fmDb.getIsPlayingById(id)==0){
					if (isSendMsg==1) {
						viewHolder.viewanim.setBackgroundResource(R.drawable.chatto_voice_playing);
					} else {
						viewHolder.viewanim.setBackgroundResource(R.drawable.chatto_voice_playing_from);
					}
				}else if(fmDb.getIsPlayingById(id)==1){
					String path=fmDb.getVoicePathById(id);
					if (isSendMsg==1) {
						viewHolder.viewanim.setBackgroundResource(R.drawable.play_animation);
					} else {
						viewHolder.viewanim.setBackgroundResource(R.drawable.play_from_animation);
					}
					AnimationDrawable animationDrawable=(AnimationDrawable)viewHolder.viewanim.getBackground();
					animationDrawable.start();
				}
				if(viewHolder.rlVoice!=null){
					// The tag holds the position; a click acts only when the tag still equals the
					// position captured by this listener and the row is voice.
					viewHolder.rlVoice.setTag(position);
					viewHolder.rlVoice.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(type==3&&(Integer) v.getTag() == position){
								// Tapping a playing row stops the player and sets 0. Tapping an
								// idle row first resets any playing row through updateLastPlaying,
								// then sets 2, and the refresh lets getView start playback.
								if(fmDb.getIsPlayingById(id)==1){
									if (mMediaPlayer.isPlaying()) {
										mMediaPlayer.stop();
									}
									fmDb.updateIsPlayingById(id, 0);		    	   
								}else if(fmDb.getIsPlayingById(id)==0){
									fmDb.updateLastPlaying();//把正在播放的设为播放停止
									fmDb.updateIsPlayingById(id, 2);		    	  
								}		    
								notifyDataSetChanged();
							}
						}
					});
				}
				
				if(pushId==1){//咨询
					if(viewHolder.tvContent!=null){
						viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {						
							@Override
							public void onClick(View v) {						
								Intent intent=new Intent();
								intent.putExtra("title", contentTitle);
				    intent.putExtra("id", contentId);
				    intent.putExtra("type", pushId);
				    intent.setClass(ctx, PushNewsContentActivity.class);
				    ctx.startActivity(intent);							
							}
						});
					}
				
				}else if(pushId==3){//攻略
					if(viewHolder.tvContent!=null){
						viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {						
							@Override
							public void onClick(View v) {						
								Intent intent=new Intent();
								intent.putExtra("title", contentTitle);
				    intent.putExtra("id", contentId);
				    intent.putExtra("type", pushId);
				    intent.setClass(ctx, PushNewsContentActivity.class);
				    ctx.startActivity(intent);							
							}
						});
					}
					
				}else if(pushId==4){//视频
					if(viewHolder.tvContent!=null){
						viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
				    Intent intent=new Intent();
						intent.putExtra("title", contentTitle);
				    intent.putExtra("id", contentId);
				    intent.putExtra("type", pushId);
				    intent.setClass(ctx, PushNewsContentActivity.class);
				    ctx.startActivity(intent);	
							}
						});
					}
				}
				// The name is shown for received group messages and hidden for received one-to-one
				// messages; sent rows keep what the layout sets.
				if(isSendMsg==0&&groupId==0){
					viewHolder.tvUserName.setVisibility(View.GONE);
				}else if(isSendMsg==0&&groupId!=0){
					viewHolder.tvUserName.setVisibility(View.VISIBLE);
				}
	        viewHolder.tvUserName.setText(entity.getNickname());
					
			}

		}
		
		return convertView;
	}
	
	/**
	 * Stored as the chat view's tag; a field whose id is missing from the inflated layout stays
	 * null, which the null checks in getView allow for.
	 */
	static class ViewHolder {
		public TextView tvTip;
		public TextView tvUserName;
		public TextView tvContent;
		public RelativeLayout rlChatImg;
		public ImageView ivChatImg;
		public TextView tvTime;
		private TextView tvSendFailure ;
		public ImageView ivHead;
		public ProgressBar progressBar;
	    public int isSendMsg=1;
	    //语音相关
	    public RelativeLayout rlVoice;
	    public TextView tvRecordTime;
	    public View viewanim;
	} 
	
	/**
	 * One player is shared by all rows, so starting one clip stops any clip another row was
	 * playing.
	 */
	private MediaPlayer mMediaPlayer=new MediaPlayer();
	
	private void stop(){
	}
	
	/**
	 * Stops the current clip and marks this id as playing (1) before reset, setDataSource, prepare
	 * and start, the order MediaPlayer requires; prepare blocks until the file is ready. On
	 * completion the flag returns to 0 and the list refreshes; exceptions are only printed.
	 */
	private void playMusic(String name,final int id){
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}		
			fmDb.updateIsPlayingById(id, 1);
			mMediaPlayer.reset();//把各项参数恢复到初始状态
			mMediaPlayer.setDataSource(name);
			mMediaPlayer.prepare(); //进行缓冲
			mMediaPlayer.start();//开始播放
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {				
				@Override
				public void onCompletion(MediaPlayer mp) {
						fmDb.updateIsPlayingById(id,0);
						notifyDataSetChanged();
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * A new thread copies the URL stream into voicePath in 1444-byte chunks, then stores the
     * duration and the path and notifies the handler. The path is stored only after the file is
     * written and closed; if the duration read fails, the path is still stored, but any other
     * exception skips both updates.
     */
    public void DownloadVoice(final int id,final String voiceUrl,final String voicePath) {
		new Thread(new Runnable() {
			public void run() {
				try {
					//得到输入流
					URL url = new URL(voiceUrl);
					InputStream inStream = url.openStream();
					FileOutputStream fs = new FileOutputStream(voicePath);
					byte[] buffer = new byte[1444];
					int byteread = 0;
					int bytesum = 0;
					while ((byteread = inStream.read(buffer)) != -1) {
						bytesum += byteread;
						System.out.println(bytesum);
						fs.write(buffer, 0, byteread);
					}
					 inStream.close();
					 // 关闭文件输出流
					 fs.close();
					 File fVoice = new File(voicePath);
					 try {
					   int voiceTime =(int) getAmrDuration(fVoice);
					   // Milliseconds become whole seconds by truncation, e.g. 3450 gives 3.
					   int seconds=voiceTime/1000;
					   fmDb.updateVoiceDurationById(id, seconds);
					 } catch (IOException e) {
					   e.printStackTrace();
					 }  
					fmDb.updateVoicePathById(id, voicePath);
					mhandler.sendEmptyMessage(What.MESSAGE_DOWNLOAD_COMPLETE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
    
    /**
     * Walks the file frame by frame after skipping six bytes: bits 3 to 6 of each frame's first
     * byte index packedSize, and the position moves by that entry plus one. Example: byte 0x3C
     * gives index 7, entry 31, so the position advances 32. The result adds 20 per counted frame.
     */
    public static long getAmrDuration(File file) throws IOException {
		
		  long duration = -1; 
		  int[] packedSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0}; 
		  RandomAccessFile randomAccessFile = null; 
		  try { 
		   randomAccessFile = new RandomAccessFile(file, "rw"); 
		   long length = file.length();//文件的长度
		   int pos = 6;//设置初始位置
		   int frameCount = 0;//初始帧数
		   int packedPos = -1;
		    
		   byte[] datas = new byte[1];//初始数据值
		   // When pos lands exactly on length, the read returns -1, so duration takes
		   // (length-6)/650 in place of its -1 start before the frames are added.
		   while (pos <= length) { 
		    randomAccessFile.seek(pos); 
		    if (randomAccessFile.read(datas, 0, 1) != 1) { 
		     duration = length > 0 ? ((length - 6) / 650) : 0; 
		     break; 
		    } 
		    packedPos = (datas[0] >> 3) & 0x0F; 
		    pos += packedSize[packedPos] + 1; 
		    frameCount++; 
		   } 
		    
		   duration += frameCount * 20;//帧数*20
		  } finally { 
		   if (randomAccessFile != null) { 
		    randomAccessFile.close(); 
		   } 
		  } 
		  return duration; 
		} 

	
	/**
	 * A new thread decodes the URL into a Bitmap, writes it as JPEG at quality 50 to picturePath
	 * whatever extension that name carries, then stores the path and notifies the handler. If
	 * decoding returns null, compress throws, and the outer catch skips the database update.
	 */
	public void DownloadImg(final int id,final String figureUrl,final String picturePath){
		new Thread(new Runnable() {
			public void run() {
				try {
					URL picUrl = new URL(figureUrl);
					Bitmap img = BitmapFactory.decodeStream(picUrl .openStream());
					FileOutputStream outStream = null;
					try {
						outStream = new FileOutputStream(picturePath);
						img.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						if (outStream != null) {
							try {
								outStream.flush();
								outStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					fmDb.updateImagePathById(id,picturePath);
					mhandler.sendEmptyMessage(What.MESSAGE_DOWNLOAD_COMPLETE);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();


	}
	
	/**
	 * Builds images/<login id>/picName under external storage, creating the directory and an empty
	 * file; returns null when storage is not mounted.
	 */
	private String getPicPath(String picName){
		String picturePath = null;
		File pictureFile = null;
		File pictureParent = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String thumPicture = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ctx.getPackageName() + "/images/" + loginInfoUtil.getId();
			pictureParent = new File(thumPicture);
			pictureFile = new File(pictureParent, picName);
			if(!pictureParent.exists()){
				pictureParent.mkdirs();
			}
			try {
				if (!pictureFile.exists()) {
					pictureFile.createNewFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			picturePath = pictureFile.getAbsolutePath();
			Log.e("picturePath ==>>", picturePath);
		}else{
			Log.e("change user icon ==>>", "there is not sdcard!");
		}
		return picturePath;
	}
	
	/**
	 * Same scheme as getPicPath but under voices/<login id>; returns null when storage is not
	 * mounted.
	 */
	private String getVoicePath(String voiceName){
		String voicePath = null;
		File voiceFile = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String voiceDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ctx.getPackageName() + "/voices/" + loginInfoUtil.getId();
			File voiceParent = new File(voiceDir);
			voiceFile = new File(voiceParent, voiceName);
			if(!voiceParent.exists()){
				voiceParent.mkdirs();
			}
			try {
				if (!voiceFile.exists()) {
					voiceFile.createNewFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			voicePath = voiceFile.getAbsolutePath();
			Log.e("voicePath ==>>", voicePath);
		}else{
			Log.e("change user icon ==>>", "there is not sdcard!");
		}
		return voicePath;
	}
}
