/*
 * Shows an official game group's introduction and lets the user join that group. initialise reads
 * the game id and shows the join button only when the local group database holds no group for that
 * official id. It then starts a background HTTP fetch of the game info and registers a receiver
 * for the join reply. MyHandler handles connection-failure, HTTP-timeout and MESSAGE_GET_HTML
 * messages, taking the info bean from obj in the last case. Joining uses the same pattern as the
 * mute screen: a non-cancelable spinner, a request sent through NetworkThread, and a 20-second
 * timer that races the reply broadcast to close the dialog.
 */
package com.valmetor.guild.wb;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import client.NetworkThread;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.application.MyApplication;
import com.valmetor.db.GroupListDataBase;
import com.valmetor.guild.bean.OfficalGameContentBean;
import com.valmetor.qmcs.R;
import com.valmetor.util.GetOfficalContentThread;
import com.valmetor.util.IActivity;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.What;

import java.util.HashMap;

import org.json.JSONObject;

import protocol.Common.ErrorCode;
import protocol.Common.MessageCommand;
import protocol.Common.MessageEncrypt;
import protocol.Im.JoinOfficialGroupRequest;

/**
 * 官方群简介
 */
public class OfficalContentActivity extends Activity implements IActivity,
        OnClickListener {
    //控件对象
    private TextView tvGameInfo, tvJoin;
    /**
     * Created in initialise before getData runs, because getData obtains its Message from this
     * handler.
     */
    private MyHandler handler;
    //群列表数据库(方便进行判断操作)
    private GroupListDataBase glDb;
    /**
     * Falls back to 0 when the "id" extra is absent; both the database check and the join request
     * use it.
     */
    private int gameId;
    private String gameInfo;
    private Button btnBack;
    private Dialog pd;
    private TimeoutThread timeOutThread;
    //广播接收器
    private MyBroadcastReceive receive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offical_content);
        findViewsById();
        initialise();
        setViewsValue();
        setViewsOnListener();
    }
    
    @Override
    public void initialise() {
        handler = new MyHandler();
        Intent intent = getIntent();
        //获取传过来的gameid
        glDb = new GroupListDataBase(this);
        gameId = intent.getIntExtra("id", 0);
        // A count of 0 means no local group has this official id, so the join button is shown. A
        // count of 1 or more hides it.
        if (glDb.getGroupCountByOfficalId(gameId) == 0) {
            tvJoin.setVisibility(View.VISIBLE);
        } else {
            tvJoin.setVisibility(View.GONE);
        }
        // This must come after the handler is created and after findViewsById, because the fetch
        // reports back through the handler into tvGameInfo.
        getData();
        receive = new MyBroadcastReceive();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cmd.join.offical.group.rsp");
        // Only senders holding MyApplication.BROADCAST can reach this receiver; onDestroy
        // unregisters it.
        registerReceiver(receive, filter, MyApplication.BROADCAST, null);
    }
    
    /**
     *获取官方群的游戏简介,参数用gameid和token
     */
    void getData() {
        // If a put fails, the exception is only logged and the JSON is sent without the remaining
        // fields.
        JSONObject obj = new JSONObject();
        try {
            // The id is sent as a string, for example 12 becomes "12".
            obj.put("gameid", gameId + "");
            obj.put("token", new LoginInfoUtil(this).getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Message msg = handler.obtainMessage();
        HashMap<String, String> params = new HashMap<String, String>();
        // The whole JSON object goes out as one string under the key "info".
        params.put("info", obj + "");
        // Before the message goes to the thread, obj carries the request URL and what carries
        // MESSAGE_GET_HTML.
        msg.obj = "https://api.example/union/group/gameInfo/";
        msg.what = What.MESSAGE_GET_HTML;
        GetOfficalContentThread thread = new GetOfficalContentThread(msg,
                params, this);
        thread.start();
    }

    //初始化组件
    @Override
    public void findViewsById() {
        btnBack = (Button) findViewById(R.id.back);
        tvGameInfo = (TextView) findViewById(R.id.tv_value_game_info);
        tvJoin = (TextView) findViewById(R.id.tvJoinGroup);
    }

    /**
     * Nothing to set here: the info text arrives through MyHandler, and initialise decides whether
     * tvJoin is visible.
     */
    @Override
    public void setViewsValue() {

    }

    @Override
    public void setViewsOnListener() {
        btnBack.setOnClickListener(this);
        tvJoin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        // 加入官方群
        case R.id.tvJoinGroup:
            // The spinner is shown before sending, so the reply broadcast can close it.
            showDialog();
            JoinOfficialGroupRequest.Builder joinOfficalGroupRequestBuilder = JoinOfficialGroupRequest
                        .newBuilder();
            // The request carries only the official id taken from the intent.
            joinOfficalGroupRequestBuilder.setOfficialId(gameId);
            JoinOfficialGroupRequest joinOfficalGroupRequest = joinOfficalGroupRequestBuilder.build();
             protocol.Message message = new  protocol.Message(
                        MessageCommand.CMD_JOIN_OFFICIAL_GROUP_REQ,
                        MessageEncrypt.ENCRYPT_NONE,
                        joinOfficalGroupRequest.toByteArray());
              NetworkThread.getInstance().sendMessage(message);
              if (timeOutThread != null) { // an earlier request's timer must not close this request's dialog
                  timeOutThread.interrupt();
              }
              timeOutThread = new TimeoutThread(OfficalContentActivity.this);
              timeOutThread.start();
            break;
        }

    }
    //转圈圈
    private void showDialog() {
        // A spinner still open from an earlier tap is closed first, so pd always refers to the
        // newest dialog.
        if (pd != null) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
        pd = CommonDialog.ProgressDialog(this);
        // Because it is not cancelable, only the reply broadcast or the timeout thread closes it.
        pd.setCancelable(false);
        pd.show();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receive != null) {
            unregisterReceiver(receive);
        }
    }

    private class MyBroadcastReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "cmd.join.offical.group.rsp")) {
                // Any join reply closes the dialog, whatever its error code.
                if (pd != null) {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                }
                Bundle bundle = intent.getExtras();
                // Bundle.getInt returns 0 when the key is missing. Every code other than the
                // success value gets the same generic failure toast.
                int errorCode = bundle.getInt("errorCode");
                if (errorCode == ErrorCode.E_SUCCESS_VALUE) {
                    Toast.makeText(OfficalContentActivity.this, "恭喜你,成功加入!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(OfficalContentActivity.this, "加入失败,请稍后重试!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Built with the no-argument Handler constructor on the main thread in initialise, so
     * handleMessage runs on the main thread and can update tvGameInfo directly.
     */
    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case What.MESSAGE_CONNECT_FAILED:
                Toast.makeText(OfficalContentActivity.this, "未连接到网络!",
                        Toast.LENGTH_LONG).show();
                break;
            case What.MESSAGE_HTTP_TIMEOUT:
                Toast.makeText(OfficalContentActivity.this, "连接超时,请稍后再试!",
                        Toast.LENGTH_LONG).show();
                break;
            case What.MESSAGE_GET_HTML:
                try {
                    // If obj is not an OfficalGameContentBean, or is null, the cast or getInfo
                    // throws. The catch block then shows the "failed to get content" toast
                    // instead.
                    OfficalGameContentBean gameInfoBean = (OfficalGameContentBean) msg.obj;
                    gameInfo = gameInfoBean.getInfo();
                    tvGameInfo.setText(gameInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(OfficalContentActivity.this, "获取内容失败,请稍后再试",
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
        }

    }
    
    /**
     * Background timer for one join request: after 20 seconds it closes the spinner if still open
     * and posts a timeout toast to the main thread.
     */
    class TimeoutThread extends Thread{
        private Context mContext;
        public TimeoutThread(Context context){
            mContext = context;
        }
        @Override
        public void run() {
            try {
                // 20000 ms is 20 s. An interrupt from a newer tap lands in the catch block, and
                // this timer then skips the dismissal.
                sleep(20000L);
                if(pd !=null){
                    if(pd.isShowing()){
                        // If the reply has already closed the dialog, isShowing is false and no
                        // timeout toast is shown.
                        pd.dismiss();
                        // Toast只能在主线程显示
                        OfficalContentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OfficalContentActivity.this, "请求超时,请稍后重试!", Toast.LENGTH_SHORT).show();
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
