/*
 * Lets the user pick how long one group member is muted, sends a mute request through the shared
 * network thread, and waits for the reply broadcast. onCreate calls findViewsById before
 * initialise, setViewsValue and setViewsOnListener, so the views exist before they are set up.
 * Tapping OK shows a progress dialog that the user cannot cancel. It then builds a
 * MuteGroupMemberRequest from the intent's ids and the chosen seconds, sends it, and starts a
 * 20-second timer thread. The reply receiver and the timer both share pd, and whichever runs first
 * closes the dialog. On a matching success the receiver returns RESULT_SUCCESS_CODE and finishes.
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import client.NetworkThread;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.application.MyApplication;
import com.valmetor.qmcs.R;
import com.valmetor.util.IActivity;
import com.valmetor.util.What;

import protocol.Common.ErrorCode;
import protocol.Common.MessageCommand;
import protocol.Common.MessageEncrypt;
import protocol.Im.MuteGroupMemberRequest;
import protocol.Message;

/**
 * 禁言时间选择界面
 */
public class MuteTimeActivity extends Activity implements IActivity,
        OnClickListener {
    // 初始化组件
    private RadioGroup radioGroup;
    private Button btnBack, btnOk;
    // 接收要禁言的成员id和要禁言的群的id
    private int userId, groupId;
    /**
     * Shared by showDialog, the receiver and the timer thread; each checks that it is non-null and
     * showing before dismissing it.
     */
    private Dialog pd;
    /**
     * Holds only the latest timer, so a new click can interrupt the previous one.
     */
    private TimeoutThread timeOutThread;
    // 禁言的时间
    private int muteTime;
    // 广播接收器
    private MyBroadcastReceive receive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mute_time);
        findViewsById();
        initialise();
        setViewsValue();
        setViewsOnListener();
    }

    @Override
    public void initialise() {
        // Both ids fall back to 0 when the extra is absent, and that 0 is put into the request
        // unchanged.
        userId = getIntent().getIntExtra("id", 0);
        groupId = getIntent().getIntExtra("GroupId", 0);
        receive = new MyBroadcastReceive();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cmd.mute.group.member.rsp");
        // MyApplication.BROADCAST is the permission a sender must hold for its broadcast to reach
        // this receiver; the receiver is unregistered in onDestroy.
        registerReceiver(receive, filter, MyApplication.BROADCAST, null);
    }

    @Override
    public void findViewsById() {
        btnBack = (Button) findViewById(R.id.back);
        btnOk = (Button) findViewById(R.id.btnOk);
        radioGroup = (RadioGroup) findViewById(R.id.muteRadioGroup);
    }

    @Override
    public void setViewsValue() {
        // Preselecting ten minutes means the checked id normally matches one of the four duration
        // cases in onClick.
        radioGroup.check(R.id.rb_tenMin);// 默认选中10分钟
    }

    @Override
    public void setViewsOnListener() {
        btnBack.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.btnOk:
            // The dialog is shown before the request is sent, so the reply broadcast finds it open
            // and can dismiss it.
            showDialog();
            RadioButton radioBtn = (RadioButton) radioGroup
                    .findViewById(radioGroup.getCheckedRadioButtonId());
            // 得到禁言时间
            switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.rb_tenMin:
                muteTime = 600;
                break;
            case R.id.rb_oneHour:
                muteTime = 3600;
                break;
            case R.id.rb_twelveHour:
                muteTime = 12 * 3600;
                break;
            case R.id.rb_oneDay:
                muteTime = 24 * 3600;
                break;
            }
            // 禁言请求协议
            MuteGroupMemberRequest.Builder muteGroupMemRequestBuilder = MuteGroupMemberRequest
                    .newBuilder();
            muteGroupMemRequestBuilder.setDuration(muteTime);
            muteGroupMemRequestBuilder.setUserId(userId);
            muteGroupMemRequestBuilder.setGroupId(groupId);
            MuteGroupMemberRequest muteGroupMemRequest = muteGroupMemRequestBuilder
                    .build();
            // The serialized request is wrapped with the mute command and no encryption, and the
            // singleton NetworkThread then sends it.
            Message message = new Message(
                    MessageCommand.CMD_MUTE_GROUP_MEMBER_REQ,
                    MessageEncrypt.ENCRYPT_NONE,
                    muteGroupMemRequest.toByteArray());
            NetworkThread.getInstance().sendMessage(message);

            if (timeOutThread != null) { // an earlier request's timer must not close this request's dialog
                timeOutThread.interrupt();
            }
            timeOutThread = new TimeoutThread(MuteTimeActivity.this);
            timeOutThread.start();
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receive != null) {
            unregisterReceiver(receive);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 禁言操作等待时转的圈圈
     */
    private void showDialog() {
        // A spinner still showing from an earlier click is closed first, so pd refers only to the
        // current one.
        if (pd != null) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
        pd = CommonDialog.ProgressDialog(this);
        // Because it is not cancelable, the dialog closes only through the reply broadcast or the
        // timeout thread.
        pd.setCancelable(false);
        pd.show();
    }

    // 广播接收
    private class MyBroadcastReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "cmd.mute.group.member.rsp")) {
                // The dialog is dismissed for every reply with this action, even a reply about
                // another member.
                if (pd != null) {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                }
                int id = intent.getIntExtra("id", 0);
                int errorCode = intent.getIntExtra("errorCode", 0);
                // Every branch below requires muteDuration > 0. A reply with no duration (default
                // -1) or a zero duration only closes the dialog and shows no toast.
                int muteDuration = intent.getIntExtra("muteDuration", -1);
                // Success also needs the reply id to equal userId. A success reply for a different
                // member falls through to the last branch and shows the generic failure toast.
                if (errorCode == ErrorCode.E_SUCCESS_VALUE && id == userId && muteDuration > 0) {
                    Toast.makeText(MuteTimeActivity.this, "禁言成功!",
                            Toast.LENGTH_SHORT).show();
                    Intent in = new Intent();
                    // The caller receives RESULT_SUCCESS_CODE with an empty intent.
                    MuteTimeActivity.this.setResult(What.RESULT_SUCCESS_CODE, in);
                    finish();
                } else if (muteDuration > 0 && errorCode == ErrorCode.E_NOT_IN_GROUP_VALUE) {
                    Toast.makeText(MuteTimeActivity.this, "禁言失败,此群不存在这个成员!",
                            Toast.LENGTH_SHORT).show();
                } else if (muteDuration > 0 && errorCode == ErrorCode.E_NO_PERMISSION_VALUE) {
                    Toast.makeText(MuteTimeActivity.this, "禁言失败,权限不足!",
                            Toast.LENGTH_SHORT).show();
                } else if (muteDuration > 0) {
                    Toast.makeText(MuteTimeActivity.this, "禁言失败,稍后重试!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
    
    /**
     * Background timer for one request: after 20 seconds it closes the spinner if still open and
     * posts a timeout toast to the main thread.
     */
    class TimeoutThread extends Thread{
        private Context mContext;
        public TimeoutThread(Context context){
            mContext = context;
        }
        @Override
        public void run() {
            try {
                // 20000 ms is 20 s. An interrupt from a newer click lands in the catch block, and
                // this timer then skips the dismissal.
                sleep(20000L);
                if(pd !=null){
                    if(pd.isShowing()){
                        // If the reply already closed the dialog, isShowing is false and no
                        // timeout toast appears.
                        pd.dismiss();
                        // Toast只能在主线程显示
                        MuteTimeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MuteTimeActivity.this, "请求超时,请稍后重试!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Thread.run does nothing here, because the thread was created without a Runnable.
            super.run();
        }

    }

}
