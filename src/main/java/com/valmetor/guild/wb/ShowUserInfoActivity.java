/*
 * Shows another user's profile (nickname, id, gender icon, signature, avatar and up to three album
 * thumbnails) and offers actions chosen by whether the page was opened from a group, whether the
 * viewer is that group's admin, whether the profile is the viewer's own, and whether the two are
 * already friends. onCreate binds views, then initialise reads the intent extras, sets the action
 * buttons from the local databases, starts GetUserInfoThread whose reply lands in MyHandler, and
 * registers a receiver for server responses. Deleting a friend or removing a group member sends a
 * protocol message through NetworkThread, shows a non-cancelable progress dialog and starts a
 * 20-second TimeoutThread; the shared dialog pd is closed by whichever comes first, the broadcast
 * response or the timer. The avatar is cached on external storage in a folder per logged-in user,
 * named by the MD5 of its URL.
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import client.NetworkThread;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.application.MyApplication;
import com.valmetor.db.GroupListDataBase;
import com.valmetor.db.GroupMemberDataBase;
import com.valmetor.db.UserFriendDataBase;
import com.valmetor.guild.bean.UserInfoBean;
import com.valmetor.guild.xx.ChatActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.GetUserInfoThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.What;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import protocol.Common;
import protocol.Im;

public class ShowUserInfoActivity extends Activity implements IActivity, View.OnClickListener {

    private ImageView ivUserIcon,ivGender;
    private TextView tvId,tvNickname, tvSign;
    private Button btnSendMsg,btnDeleteFriend,btnAddFriend,btnRemoveGroupMem,btnBack;
    /**
     * Local file path of the avatar; written by DownloadIcon's worker thread or by the handler,
     * then read when MESSAGE_GET_USER_FIGURE is handled.
     */
    private String headPath;
    /**
     * Id is the profile owner's id from extra "id"; groupId comes from extra "GroupId", and 0
     * (also what Bundle.getInt returns when the key is missing) means the page was not opened from
     * a group.
     */
    private int Id ,groupId;
    private RelativeLayout rlPhoto_album;
    private UserInfoBean userInfoBean;
    private ImageView  photo1, photo2, photo3;
    private ArrayList<String> photoList;
    private MyHandler mHandler;
    private MyBroadcastReceive receive;
    /**
     * Progress dialog shared by showDialog, the response receiver and TimeoutThread; each of them
     * checks isShowing before dismissing it.
     */
    private Dialog pd;
    /**
     * Timer for the request that is currently pending; replaced, after interrupting the old one,
     * each time a new delete or remove request is sent.
     */
    private TimeoutThread timeOutThread;
    private GroupListDataBase glDb;
    private GroupMemberDataBase gmDb;
    private UserFriendDataBase ufDb;
    /**
     * Logged-in user's id kept as text; initialise parses it with Integer.parseInt, so a
     * non-numeric value throws NumberFormatException there.
     */
    private String LoginId;
    private boolean isAdmin = false;
    private String PICTURE_NAME;  //定义头像名称

    /**
     * The order matters: findViewsById must fill the view fields before setViewsValue, initialise
     * (which sets button visibility) and setViewsOnListener use them, or those calls hit null
     * fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_user_info);
        findViewsById();
        setViewsValue();
        initialise();
        setViewsOnListener();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }



    @Override
    public void initialise() {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        Id = bundle.getInt("id");
        groupId = bundle.getInt("GroupId");
        mHandler = new MyHandler();
        receive = new MyBroadcastReceive();
        LoginId = new LoginInfoUtil(ShowUserInfoActivity.this).getId();
        ufDb = new UserFriendDataBase(ShowUserInfoActivity.this);
        glDb = new GroupListDataBase(ShowUserInfoActivity.this);
        gmDb = new GroupMemberDataBase(ShowUserInfoActivity.this);
        // In a group context the admin flag and friendship pick the buttons; delete-friend is
        // hidden in every group case, and remove-member is shown only to the admin viewing someone
        // else.
        if (groupId != 0)
        {
            // Asks the local group table whether the logged-in user administers this group, e.g.
            // admin of group 7 viewing user 42 who is a friend gets send-message and
            // remove-member.
            isAdmin = glDb.isAdmin(groupId, Integer.parseInt(LoginId));
            if (isAdmin&&(Id==Integer.parseInt(LoginId)))//查看的是群主本人  不能给自己发消息,加自己好友，删自己好友，移除自己
            {
                btnSendMsg.setVisibility(View.GONE);
                btnAddFriend.setVisibility(View.GONE);
                btnDeleteFriend.setVisibility(View.GONE);
                btnRemoveGroupMem.setVisibility(View.GONE);
            }
            else if (isAdmin&&ufDb.isFriend(Id)) //是管理员 查看的是其他人,,并且该成员是该群管理自己的好友,有发消息 移除群对方 功能
            {
                btnSendMsg.setVisibility(View.VISIBLE);
                btnAddFriend.setVisibility(View.GONE);
                btnDeleteFriend.setVisibility(View.GONE);
                btnRemoveGroupMem.setVisibility(View.VISIBLE);
                final long muteTime = gmDb.getMuteTime(groupId, Id);
                long timeStamp = new Date().getTime()/1000;

            }
            else if (isAdmin&&!ufDb.isFriend(Id)) //是管理员 查看的是其他人,,并且该成员不是该群管理自己的好友，有加好友 移除群对方功能
            {
                //管理员
                btnSendMsg.setVisibility(View.GONE);//不能给其他人发消息
                btnAddFriend.setVisibility(View.VISIBLE);//有加好友功能
                btnDeleteFriend.setVisibility(View.GONE);
                btnRemoveGroupMem.setVisibility(View.VISIBLE);//有移除群对方功能
                final long muteTime = gmDb.getMuteTime(groupId, Id);
                long timeStamp = new Date().getTime()/1000;


            }
            else if (!isAdmin&&(Id==Integer.parseInt(LoginId))) //不是管理员 查看的是自己
            {
                btnSendMsg.setVisibility(View.GONE);
                btnAddFriend.setVisibility(View.GONE);
                btnDeleteFriend.setVisibility(View.GONE);
                btnRemoveGroupMem.setVisibility(View.GONE);
            }
            else if (!isAdmin&&ufDb.isFriend(Id)) //不是管理员 查看的是其他人,,并且该成员是该群管理自己的好友,有发消息功能
            {
                btnSendMsg.setVisibility(View.VISIBLE);
                btnAddFriend.setVisibility(View.GONE);
                btnDeleteFriend.setVisibility(View.GONE);
                btnRemoveGroupMem.setVisibility(View.GONE);
            }
            else if (!isAdmin&&!ufDb.isFriend(Id)) //不是管理员 查看的是其他人,,并且该成员不是该群管理自己的好友，有加好友
            {
                btnSendMsg.setVisibility(View.GONE);
                btnAddFriend.setVisibility(View.VISIBLE);
                btnDeleteFriend.setVisibility(View.GONE);
                btnRemoveGroupMem.setVisibility(View.GONE);
            }
        }
        else //不是从群管理页面进入的
        {
            // Outside a group: own profile hides all four buttons, a friend gets send-message and
            // delete-friend, anyone else gets add-friend only.
            if (Id == Integer.parseInt(LoginId))//查看的是自己  不能给自己发消息
            {
                btnSendMsg.setVisibility(View.GONE);
                btnAddFriend.setVisibility(View.GONE);
                btnDeleteFriend.setVisibility(View.GONE);
                btnRemoveGroupMem.setVisibility(View.GONE);
            }
            else if (ufDb.isFriend(Id))//查看的是其他人,,并且已经是自己的好友
            {
                btnAddFriend.setVisibility(View.GONE);
                btnDeleteFriend.setVisibility(View.VISIBLE);
                btnSendMsg.setVisibility(View.VISIBLE);
                btnRemoveGroupMem.setVisibility(View.GONE);
            }
            else if (!ufDb.isFriend(Id))
            {
                btnAddFriend.setVisibility(View.VISIBLE);
                btnDeleteFriend.setVisibility(View.GONE);
                btnSendMsg.setVisibility(View.GONE);
                btnRemoveGroupMem.setVisibility(View.GONE);
            }
        }


        // The handler's MESSAGE_GET_USERINFO case casts msg.obj to UserInfoBean, so the reply must
        // come back with the bean in msg.obj, replacing the URL stored here.
        Message msg = mHandler.obtainMessage();
        HashMap<String, String> httpParams = new HashMap<String, String>();
        JSONObject InfoObject=new JSONObject();
        try {
            InfoObject.put("id", Id);
            InfoObject.put("token", new LoginInfoUtil(ShowUserInfoActivity.this).getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Concatenation uses JSONObject.toString, so the form field "info" carries text such as
        // {"id":42,"token":"..."}.
        httpParams.put("info",InfoObject+"");
        msg.obj = "https://guild.example/user/user/userShowInfo";
        msg.what = What.MESSAGE_GET_USERINFO;
        GetUserInfoThread getUserInfoThread = new GetUserInfoThread(msg, httpParams,this);
        getUserInfoThread.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction("friend.broke.rsp");
        filter.addAction("cmd.group.rm.member.rsp");
        filter.addAction("cmd.mute.group.member.rsp");
        // Only broadcasts sent with the MyApplication.BROADCAST permission are received; onDestroy
        // unregisters the receiver.
        registerReceiver(receive, filter, MyApplication.BROADCAST, null);
    }

    @Override
    public void findViewsById() {
        tvNickname = (TextView)findViewById(R.id.tvNickname);
        tvId=(TextView)findViewById(R.id.tvId);
        ivGender = (ImageView)findViewById(R.id.ivGender);
        tvSign = (TextView)findViewById(R.id.tv_value_sign);
        ivUserIcon = (ImageView)findViewById(R.id.ivIcon);
        rlPhoto_album = (RelativeLayout)findViewById(R.id.rl_photo_album);
        photo1 = (ImageView)findViewById(R.id.photo1);
        photo2 = (ImageView)findViewById(R.id.photo2);
        photo3 = (ImageView)findViewById(R.id.photo3);
        btnSendMsg = (Button)findViewById(R.id.btnSendMsg);
        btnDeleteFriend = (Button)findViewById(R.id.btnDeleteFriend);
        btnAddFriend = (Button)findViewById(R.id.btnAddFriend);
        btnRemoveGroupMem = (Button)findViewById(R.id.btnRemoveGroupmem);
        btnBack=(Button)findViewById(R.id.back);
    }

    @Override
    public void setViewsValue() {
        // Thumbnails stay hidden until the handler shows one per photo URL it receives.
        photo1.setVisibility(View.GONE);
        photo2.setVisibility(View.GONE);
        photo3.setVisibility(View.GONE);
    }

    @Override
    public void setViewsOnListener() {
        btnSendMsg.setOnClickListener(this);
        btnDeleteFriend.setOnClickListener(this);
        btnAddFriend.setOnClickListener(this);
        btnRemoveGroupMem.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        rlPhoto_album.setOnClickListener(this);
    }

    /**
     * Builds <external storage>/<package name>/head/<LoginId>/<picName>, creating the folders and
     * an empty file as needed, e.g. picName "<md5>.tmp" gives ".../head/<LoginId>/<md5>.tmp";
     * returns null when external storage is not mounted.
     */
    private String getTempPath(String picName) {
        String picturePath = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String thumPicture = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/" + this.getPackageName() + "/head/" + LoginId;
            File pictureParent = new File(thumPicture);
            //每个好友一个头像
            File pictureFile = new File(pictureParent, picName);
            if (!pictureParent.exists()) {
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
        } else {
            Log.e("change user icon ==>>", "there is not sdcard!");
        }

        return picturePath;
    }

    /**
     * Runs on a new thread because it opens a network stream; decodes the image, writes it as JPEG
     * at quality 100 to tempPath, renames that file to picPath, and only then records headPath and
     * posts MESSAGE_GET_USER_FIGURE so the main thread draws it.
     */
    public void DownloadIcon(final String figureUrl, final String tempPath, final String picPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL picUrl = new URL(figureUrl);
                    // BitmapFactory.decodeStream returns null for data it cannot decode; the
                    // following compress call then throws, and the outer catch swallows it so no
                    // avatar is shown.
                    Bitmap userIcon = BitmapFactory.decodeStream(picUrl.openStream());
                    // 保存图片到临时文件夹里
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(tempPath);
                        userIcon.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        File f = new File(tempPath);
                        File newF = new File(picPath);
                        f.renameTo(newF);
                        headPath = picPath;
                        // Views may only be touched on the main thread, so the worker hands the
                        // new path over through the handler instead of setting the ImageView
                        // itself.
                        mHandler.sendEmptyMessage(What.MESSAGE_GET_USER_FIGURE);
                        Intent rspIntent = new Intent();
                        rspIntent.setAction("added.new.friend");
                        // Announces the new avatar to other receivers with action
                        // "added.new.friend" after the file is in place.
                        sendBroadcast(rspIntent);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Each case reads the profile id from Id, so it must have been set by initialise before
        // any click.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btnAddFriend://加好友
            {
                Intent addFriendIntent = new Intent();
                // FriendVerifyActivity receives the target under "FriendId".
                addFriendIntent.putExtra("FriendId", Id);
                addFriendIntent.setClass(ShowUserInfoActivity.this, FriendVerifyActivity.class);
                startActivity(addFriendIntent);
            }
            break;
            case R.id.rl_photo_album:
                // 打开Id相册
                Intent photoAlbumIntent = new Intent();
                photoAlbumIntent.putExtra("id", Id);
                //传递昵称
                photoAlbumIntent.putExtra("name", tvNickname.getText().toString());
                photoAlbumIntent.setClass(ShowUserInfoActivity.this, ShowAlbumPicsActivity.class);
                startActivity(photoAlbumIntent);
                break;
            case R.id.btnSendMsg://发消息

                Intent chatIntent = new Intent();
                // Passes the nickname as the CharSequence returned by getText, under "FriendName",
                // together with the id under "FriendId".
                chatIntent.putExtra("FriendName", tvNickname.getText());
                chatIntent.putExtra("FriendId", Id);
                chatIntent.setClass(ShowUserInfoActivity.this, ChatActivity.class);
                startActivity(chatIntent);
                // Closing this page after starting the chat means Back from the chat skips the
                // profile.
                finish();
                break;
            case R.id.btnDeleteFriend://删除好友
            {
                new android.app.AlertDialog.Builder(ShowUserInfoActivity.this)
                        .setTitle("提示：")
                        .setMessage("是否确定要删除这个好友?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Requests go out only while the socket is connected; otherwise
                                // the user just sees a toast and no dialog or timer is started.
                                if (NetworkThread.getInstance().isConnected())
                                {
                                    showDialog();
                                    Im.FriendBrokeRequest.Builder friendBrokeRequestBuilder = Im.FriendBrokeRequest.newBuilder();
                                    friendBrokeRequestBuilder.setUserId(Id);
                                    Im.FriendBrokeRequest friendBrokeRequest = friendBrokeRequestBuilder.build();
                                    // Wraps the serialized FriendBrokeRequest unencrypted in a
                                    // CMD_FRIEND_BROKE_REQ message; the answer arrives later as
                                    // the "friend.broke.rsp" broadcast.
                                    final protocol.Message message = new protocol.Message(Common.MessageCommand.CMD_FRIEND_BROKE_REQ, Common.MessageEncrypt.ENCRYPT_NONE,friendBrokeRequest.toByteArray());
                                    NetworkThread.getInstance().sendMessage(message);
                                    if (timeOutThread != null) { // an earlier request's timer must not close this request's dialog
                                        timeOutThread.interrupt();
                                    }
                                    // The new timer will close the dialog after 20 seconds if no
                                    // response has closed it by then.
                                    timeOutThread = new TimeoutThread(ShowUserInfoActivity.this);
                                    timeOutThread.start();
                                }else {
                                    Toast.makeText(ShowUserInfoActivity.this,"未连接到服务器,检查网络后重试!",Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
            break;
            case R.id.btnRemoveGroupmem://移除成员
                new android.app.AlertDialog.Builder(ShowUserInfoActivity.this)
                        .setTitle("提示：")
                        .setMessage("是否确定要移除这个成员?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (NetworkThread.getInstance().isConnected())
                                {
                                    showDialog();
                                    Im.GroupRemoveMemberRequest.Builder GroupRemoveMemRequestBuilder = Im.GroupRemoveMemberRequest.newBuilder();
                                    GroupRemoveMemRequestBuilder.setGroupId(groupId);
                                    GroupRemoveMemRequestBuilder.setUserId(Id);
                                    Im.GroupRemoveMemberRequest groupRemoveMemRequest = GroupRemoveMemRequestBuilder.build();
                                    // The request names both the group and the member; the answer
                                    // arrives as the "cmd.group.rm.member.rsp" broadcast.
                                    final protocol.Message message = new protocol.Message(Common.MessageCommand.CMD_GROUP_RM_MEMBER_REQ, Common.MessageEncrypt.ENCRYPT_NONE,groupRemoveMemRequest.toByteArray());
                                    NetworkThread.getInstance().sendMessage(message);
                                    if (timeOutThread != null) { // an earlier request's timer must not close this request's dialog
                                        timeOutThread.interrupt();
                                    }
                                    timeOutThread = new TimeoutThread(ShowUserInfoActivity.this);
                                    timeOutThread.start();
                                }else {
                                    Toast.makeText(ShowUserInfoActivity.this,"未连接到服务器,检查网络后重试!",Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;

            default:
                break;
        }
    }
    /**
     * Closes any dialog still on screen before replacing pd, so an earlier one is not left open
     * without a reference; it is made non-cancelable so the user waits for the response or the
     * timeout.
     */
    private void showDialog() {
        if(pd != null && pd.isShowing())
        {
            pd.dismiss();
        }
        pd = CommonDialog.ProgressDialog(this);
        pd.setCancelable(false);
        pd.show();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(receive!=null){
            unregisterReceiver(receive);
        }
    }
    /**
     * Registered without a Handler, so onReceive runs on the main thread and can show toasts and
     * finish the activity directly.
     */
    private class MyBroadcastReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("friend.broke.rsp")) {
                // The dialog is dismissed for any error code, but an error code not listed below
                // shows no toast and keeps the page open.
                int errorCode = intent.getExtras().getInt("errorCode");
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                switch (errorCode) {
                    case Common.ErrorCode.E_SUCCESS_VALUE:
                        Toast.makeText(ShowUserInfoActivity.this, "成功删除!", Toast.LENGTH_SHORT).show();
                        // Success closes the page, since the shown relationship no longer holds.
                        finish();
                        break;
                    case Common.ErrorCode.E_OTHER_ERR_VALUE:
                        Toast.makeText(ShowUserInfoActivity.this, "删除失败!", Toast.LENGTH_SHORT).show();
                        break;
                    case Common.ErrorCode.E_NOT_FRIEND_VALUE:
                        Toast.makeText(ShowUserInfoActivity.this, "对方不是好友!", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            else if (action.equals("cmd.group.rm.member.rsp")) {
                int errorCode = intent.getExtras().getInt("errorCode");
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                switch (errorCode) {
                    case Common.ErrorCode.E_SUCCESS_VALUE:
                        Toast.makeText(ShowUserInfoActivity.this, "成功移除成员!", Toast.LENGTH_SHORT).show();
                        // Same pattern as a friend deletion: success closes the page, known
                        // failures only show a toast.
                        finish();
                        break;
                    case Common.ErrorCode.E_OTHER_ERR_VALUE:
                        Toast.makeText(ShowUserInfoActivity.this, "移除成员失败!", Toast.LENGTH_SHORT).show();
                        break;
                    case Common.ErrorCode.E_NOT_IN_GROUP_VALUE:
                        Toast.makeText(ShowUserInfoActivity.this, "对方不在群里!", Toast.LENGTH_SHORT).show();
                        break;
                    case Common.ErrorCode.E_NO_PERMISSION_VALUE:
                        Toast.makeText(ShowUserInfoActivity.this, "权限不足!", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            else if (action.equals("cmd.mute.group.member.rsp")) {
                // Missing extras fall back to id 0, errorCode 0 and muteDuration -1; with -1
                // neither branch runs, so a response without a duration is ignored.
                int id = intent.getIntExtra("id",0);
                int errorCode = intent.getIntExtra("errorCode",0);
                int muteDuration = intent.getIntExtra("muteDuration",-1);
                // Only an unmute (duration 0) of this profile's user that succeeded counts, e.g.
                // id 42 equal to Id, success code, duration 0 gives the success toast and closes
                // the page; any other response with duration 0 gives the failure toast.
                if (errorCode == Common.ErrorCode.E_SUCCESS_VALUE&&id == Id&&muteDuration == 0) {
                    Toast.makeText(ShowUserInfoActivity.this,"成功解除禁言!",Toast.LENGTH_SHORT).show();
                    finish();
                }
                else if (muteDuration ==0) {
                    Toast.makeText(ShowUserInfoActivity.this,"解除禁言失败,请稍后重试!",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Created in initialise on the main thread, so it runs on the main looper and may update views
     * for both the network reply and the avatar worker.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case What.MESSAGE_GET_USERINFO:
                    try {
                        // A wrong object type, or a null bean or sex field, throws here or below
                        // and lands in the catch, which shows the failure toast.
                        userInfoBean = (UserInfoBean) msg.obj;
                        Log.d("获取用户信息","获取用户信息成功!");
                        photoList = userInfoBean.getPhotoList();
                        if(photoList != null){
                            // Index 0, 1 and 2 fill photo1, photo2 and photo3; any further URLs in
                            // the list are skipped.
                            for(int i=0; i< photoList.size(); i++){
                                DisplayImageOptions options = DisplayImageOptions.createSimple();
                                if(0 == i){
                                    photo1.setVisibility(View.VISIBLE);
                                    ImageLoader.getInstance().displayImage(photoList.get(i),photo1,options);
                                }if(1 == i){
                                    photo2.setVisibility(View.VISIBLE);
                                    ImageLoader.getInstance().displayImage(photoList.get(i),photo2,options);
                                }if(2 == i){
                                    photo3.setVisibility(View.VISIBLE);
                                    ImageLoader.getInstance().displayImage(photoList.get(i),photo3,options);
                                }
                            }
                        }
                        tvNickname.setText(userInfoBean.getNickName());
                        // Sex "1" gives blue text and the male icon, "2" pink text and the female
                        // icon; any other value leaves the layout's defaults.
                        if(userInfoBean.getSex().equals("1")){
                            tvNickname.setTextColor(Color.parseColor("#36baf5"));
                            ivGender.setImageResource(R.drawable.male);
                        }
                        else if(userInfoBean.getSex().equals("2")){
                            tvNickname.setTextColor(Color.parseColor("#ff478f"));
                            ivGender.setImageResource(R.drawable.female);
                        }
                        tvId.setText(userInfoBean.getUserId());
                        tvSign.setText(userInfoBean.getSign());
                        String figure = userInfoBean.getFigure();
                        // Whatever the login type, figure ends up as getFigure() and the cache
                        // extension stays ".png".
                        String figureEnd = ".png";
                        if( userInfoBean.getLoginType() != null && !userInfoBean.getLoginType().equals("1")){
                            figureEnd = ".png";
                            figure = userInfoBean.getFigure();
                        }else {
                            figure = userInfoBean.getFigure();
                        }
                        if(!TextUtils.isEmpty(userInfoBean.getFigure())) {
                            // The cache name is the MD5 of the avatar URL, so the same URL maps to
                            // the same file, e.g. ".../head/<LoginId>/<md5>.tmp".
                            final String tempPath = getTempPath(EncryptionUtil.md5(figure)+".tmp");
                            if(null !=tempPath){
                                // Cuts at the last dot, which is the one before "tmp" because
                                // getTempPath builds the name that way: ".../<md5>.tmp" becomes
                                // ".../<md5>.png".
                                final String picPath = tempPath.substring(0, tempPath.lastIndexOf(".")) + figureEnd;
                                File f = new File(picPath);
                                // A saved file for this URL means no download: its path is posted
                                // straight to the handler; otherwise DownloadIcon fetches and
                                // saves it.
                                if (!f.exists()) {
                                    DownloadIcon(figure, tempPath, picPath);
                                } else {
                                    headPath = picPath;
                                    mHandler.sendEmptyMessage(What.MESSAGE_GET_USER_FIGURE);
                                }
                                File f1 = new File(tempPath);
                                if (f1.exists()) {
                                    f1.delete();
                                }
                            }
                        }
                    }catch (Exception e){
                        Toast.makeText(ShowUserInfoActivity.this,"获取用户信息失败，请稍后重试!", Toast.LENGTH_LONG).show();
                        Log.d("获取用户信息","获取用户信息失败!");
                        e.printStackTrace();
                    }
                    break;
                case What.MESSAGE_GET_USER_FIGURE:
                    // Loads the avatar from the local cache file path held in headPath.
                    ivUserIcon.setImageURI(Uri.parse(headPath));
                    break;
                case What.MESSAGE_CONNECT_FAILED:
                {
                    Toast.makeText(ShowUserInfoActivity.this,"未连接到网络!",Toast.LENGTH_LONG).show();
                }
                break;
                // Also sent by TimeoutThread when a delete or remove request got no response
                // within 20 seconds.
                case What.MESSAGE_HTTP_TIMEOUT: //超时
                {
                    Toast.makeText(ShowUserInfoActivity.this,"连接超时,请稍后再试!",Toast.LENGTH_LONG).show();
                }
                break;
                default:
                    break;
            }
        }
    }
    /**
     * Sleeps 20000 ms (20 seconds) and then, only if the progress dialog is still showing,
     * dismisses it and posts MESSAGE_HTTP_TIMEOUT; being interrupted by a newer request ends the
     * sleep early and skips both.
     */
    class TimeoutThread extends Thread {
        private Context mContext;
        public TimeoutThread(Context context)
        {
            super();
            mContext = context;
        }
        @Override
        public void run() {
            try {
                sleep(20000);
                // If the response already arrived, the receiver has dismissed pd, so this check
                // fails and no timeout toast appears.
                if(pd != null && pd.isShowing())
                {
                    pd.dismiss();
                    mHandler.sendEmptyMessage(What.MESSAGE_HTTP_TIMEOUT);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.run();
        }
    }
}
