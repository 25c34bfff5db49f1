/*
 * Shows a centered popup of actions for one post: add the author as a friend, report the post, or
 * delete it. The host window is dimmed to half alpha while the popup is open, and the dismiss
 * listener restores full alpha. Report and delete each ask for confirmation in an AlertDialog.
 * They then build a JSON body with the post id and login token and hand it to PostDataThread as a
 * string under "info", using a message obtained from the caller's handler. Which actions are
 * visible depends on whether the post's author is the current user and, if not, whether the local
 * friend database already lists them.
 */
package com.valmetor.guild.gh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valmetor.db.UserFriendDataBase;
import com.valmetor.guild.bean.TieZiMsgBean;
import com.valmetor.guild.wb.FriendVerifyActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.PostDataThread;
import com.valmetor.util.UserIdUtil;
import com.valmetor.util.What;

import java.util.HashMap;

import org.json.JSONObject;

public class PopupWindows extends PopupWindow {
	private Context mContext;
	private LoginInfoUtil loginInfoUtil;
	
	/**
	 * The context is cast to Activity in backgroundAlpha, so it must be an Activity. mContext has
	 * to be assigned before backgroundAlpha is called, because that method reads the field.
	 */
	public PopupWindows(final Context mContext, View parent,final TieZiMsgBean bean,final Handler handler,UserFriendDataBase ufDb ) {
		super(mContext);
		this.mContext = mContext;
		loginInfoUtil = new LoginInfoUtil(mContext);
		backgroundAlpha(0.5f);
		View view = View.inflate(mContext, R.layout.item_more_popwindows, null);
		view.startAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.fade_ins));
		LinearLayout ll_popup = (LinearLayout) view
				.findViewById(R.id.ll_popup);
		ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_bottom_in_2));
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// A non-null background, together with outside-touchable and focusable, is what lets taps
		// outside the popup close it on older platform versions.
		setBackgroundDrawable(new BitmapDrawable());
		// Every way of closing the popup, including button taps that call dismiss, goes through
		// this listener and undims the window.
		popONDismissListener listener = new popONDismissListener();
		setOnDismissListener(listener);
		setTouchable(true);
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(view);
		// The popup is already on screen before the buttons below get their listeners. That
		// happens within this same call, so no tap can arrive in between.
		showAtLocation(parent, Gravity.CENTER, 0, 0);
		update();
		Button btnAddFriend = (Button) view
				.findViewById(R.id.item_popupwindows_AddFriend);
		Button btnReport = (Button) view.findViewById(R.id.item_popupwindows_Report);
		Button btnDelete = (Button) view.findViewById(R.id.item_popupwindows_Delete);
		btnAddFriend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PopupWindows.this.dismiss();
				Intent intent = new Intent();
				// Integer.parseInt throws NumberFormatException if the user id is not a decimal
				// integer. This button is only made visible when the id is non-null and differs
				// from the current user.
				intent.putExtra("FriendId", Integer.parseInt(bean.getUserId()));
				intent.setClass(mContext, FriendVerifyActivity.class);
				mContext.startActivity(intent);
			}
		});
		btnReport.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PopupWindows.this.dismiss();
				new AlertDialog.Builder(mContext)
						.setTitle("提示：")
						.setMessage("确定要举报这条帖子吗?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Runs only after the user confirms in the dialog.
										// Cancelling closes the dialog and sends nothing.
										String url = "https://guild-api.example/union/uniontiezi/tieziCheck";
										JSONObject object = new JSONObject();
										try {
											object.put("tieziid",bean.getTieziId());
											object.put("token",
													loginInfoUtil.getToken());
										} catch (Exception e) {
											// If a put fails, the request still goes out with
											// whatever fields were added before the failure.
											e.printStackTrace();
										}
										Message msg = handler.obtainMessage();
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("info", object + "");
										msg.obj = url;
										// arg1 is 5 here and 1 in the delete request, so the two
										// requests sent through the same handler can be told
										// apart.
										msg.arg1 = 5;
										msg.what = What.MESSAGE_POST_HTML;
										new PostDataThread(msg, map, mContext)
												.start();

									}
								}).setNegativeButton("取消", null).show();

			}
		});
		btnDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PopupWindows.this.dismiss();
				new AlertDialog.Builder(mContext)
						.setTitle("提示：")
						.setMessage("确定要删除这条帖子吗?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										JSONObject object = new JSONObject();
										try {
											// Unlike report, delete also sends the current user's
											// id.
											object.put("tieziid", bean.getTieziId());
											object.put("userid", UserIdUtil.Id);
											object.put("token",(new LoginInfoUtil(mContext)).getToken());
										} catch (Exception e) {
											e.printStackTrace();
										}
										Message msg = handler.obtainMessage();
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("info",object+"");
										msg.obj = "https://guild-api.example/union/uniontiezi/tiezidel";
										msg.arg1 = 1;
										msg.what = What.MESSAGE_POST_HTML;
										new PostDataThread(msg, map, mContext).start();

									}
								}).setNegativeButton("取消", null).show();
				
				
			}
		});
		LinearLayout layout_Report = (LinearLayout)view.findViewById(R.id.ll_Report);
		LinearLayout layout_Delete = (LinearLayout)view.findViewById(R.id.ll_Delete);
		LinearLayout layout_AddFriend = (LinearLayout)view.findViewById(R.id.ll_addFriend);
		// If the post belongs to the current user, only Delete is shown.
		if(bean.getUserId()!=null&&bean.getUserId().equals(UserIdUtil.Id)){
			layout_Report.setVisibility(View.GONE);
			layout_AddFriend.setVisibility(View.GONE);
			layout_Delete.setVisibility(View.VISIBLE);
			
		}
		else if(bean.getUserId()!=null&&!bean.getUserId().equals(UserIdUtil.Id)&&ufDb.isFriend(Integer.parseInt(bean.getUserId()))){
			layout_Delete.setVisibility(View.GONE);
			layout_AddFriend.setVisibility(View.GONE);
			layout_Report.setVisibility(View.VISIBLE);
			
		}
		else if(bean.getUserId()!=null&&!bean.getUserId().equals(UserIdUtil.Id)&&!ufDb.isFriend(Integer.parseInt(bean.getUserId()))){
			layout_Delete.setVisibility(View.GONE);
			layout_AddFriend.setVisibility(View.VISIBLE);
			layout_Report.setVisibility(View.VISIBLE);
			
		}
	}

	/**
	 * The alpha applies to the whole window, so 0.5 makes everything behind the popup half
	 * transparent. When the Activity is embedded in a parent, the parent's window is the one
	 * changed, since that is the window being shown.
	 */
	public void backgroundAlpha(float bgAlpha) {
		Activity parentActivity = ((Activity) mContext).getParent();
		if(parentActivity!=null)
		{
		WindowManager.LayoutParams lp = parentActivity.getWindow()
				.getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		parentActivity.getWindow().setAttributes(lp);
		}
		else{
			WindowManager.LayoutParams lp = ((Activity) mContext).getWindow()
					.getAttributes();
			lp.alpha = bgAlpha; // 0.0-1.0
			((Activity) mContext).getWindow().setAttributes(lp);
		}
	}

	class popONDismissListener implements OnDismissListener {
		@Override
		public void onDismiss() {
			PopupWindows.this.backgroundAlpha(1f);
		}
	}

}
