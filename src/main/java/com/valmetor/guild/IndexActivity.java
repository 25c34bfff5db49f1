/*
 * Hosts the main screen: a TabHost with five child activities run through a LocalActivityManager,
 * switched by a RadioGroup. It also runs an in-app update flow. onCreate creates the manager and
 * dispatches its create before initialise binds the TabHost to it. initialise registers
 * DownloadReceiver for update broadcasts and starts UpdateService. When an update is announced and
 * accepted, a DownloadManager job is enqueued and its id is kept in default SharedPreferences; a
 * second receiver then checks that job when a download completes and launches the package
 * installer. Results sent to this activity are forwarded to the current tab if it implements
 * OnTabActivityResultListener.
 */
package com.valmetor.guild;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.valmetor.application.MyApplication;
import com.valmetor.application.UpdateService;
import com.valmetor.db.FriendAskDataBase;
import com.valmetor.face.FaceConversionUtil;
import com.valmetor.guild.gh.FenLeiActivity;
import com.valmetor.guild.gl.GonglueActivity;
import com.valmetor.guild.hd.HuodongListActivity;
import com.valmetor.guild.xx.XiaoXiActivity;
import com.valmetor.guild.zd.ZuduiActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.IActivity;
import com.valmetor.util.SDCardUtil;
import com.valmetor.util.UserIdUtil;

import java.io.File;

/**
 * 主页
 */
public class IndexActivity extends FragmentActivity implements IActivity,
        RadioGroup.OnCheckedChangeListener, TabHost.OnTabChangeListener, View.OnClickListener {

    /**
     * 消息
     */
    public static final String XX = "XX";
    /**
     * 组队
     */
    public static final String ZD = "ZD";
    /**
     * 攻略
     */
    public static final String GL = "GL";
    /**
     * 公会
     */
    public static final String GH = "GH";
    public static final String WD = "WD";
    /**
     * 发现
     */
    public static final String FX = "FX";
    /**
     * 圈子
     */
    public static final String QZ = "QZ";
    /**
     * 微博
     */
    public static final String WB = "WB";
    /**
     * 活动
     */
    public static final String HD = "HD";

    /**
     * Its checked button selects the tab through chooseTabHost.
     */
    private RadioGroup mainbtGroup;
    private RadioButton rb0;
    private RadioButton rb1;
    private RadioButton rb2;
    private RadioButton rb3;
    private RadioButton rb4;
    /** 在窗体上创建TabHost窗体对象 */
    public TabHost mTabHost;// 用于切换窗口的TabHost对象
    /**
     * Runs each tab's activity inside this one; the true flag keeps only the current tab's
     * activity resumed.
     */
    private LocalActivityManager mLocalActivityManager;
    private Bundle state;
    private String Id;
    private FriendAskDataBase friendAskDb;

    /**
     * 应用程序下载管理器
     */
    private DownloadManager downloadManager;
    /**
     * Preference key for the enqueued download id. queryDownloadStatus reads it back, and the
     * failure branch removes it by clearing the preferences.
     */
    private static final String DL_ID = "downloadId";
    private SharedPreferences prefs;
    /**
     * 下载apk名称
     */
    private String apkName;

    public DownloadReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.state = savedInstanceState;
        // 得到应用程序下载管理器
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The default shared preferences hold the download id between the dialog click and the
        // completion broadcast.
        prefs = PreferenceManager
                .getDefaultSharedPreferences(IndexActivity.this);
        setContentView(R.layout.activity_index);
        mLocalActivityManager = new LocalActivityManager(this, true);
        // Must run before initialise calls mTabHost.setup(mLocalActivityManager), or the
        // Intent-based tabs cannot start.
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        findViewsById();
        setViewsValue();
        initialise();
        // The check listener is attached only after initialise has added the tabs, so a check
        // always finds its tag.
        setViewsOnListener();

        // Calls FaceConversionUtil's file loading on a separate thread so onCreate is not held up
        // by it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FaceConversionUtil.getInstace().getFileText(getApplication());
            }
        }).start();
    }

    // 选中TabHost修改按钮状态
    public void chooseTabHost(int checkedId) {

        // Maps button ids to tab tags. radio_button3 opens HD and radio_button4 opens GL, so ids
        // are not in tag order. Any other id leaves the current tab unchanged.
        switch (checkedId) {

            case R.id.radio_button0: {
                System.out.println("XX");
                mTabHost.setCurrentTabByTag(XX);
                break;
            }

            case R.id.radio_button1: {
                System.out.println("ZD");
                mTabHost.setCurrentTabByTag(ZD);
                break;
            }
            case R.id.radio_button2: {
                System.out.println("GH");
                mTabHost.setCurrentTabByTag(GH);
                break;
            }

            case R.id.radio_button4: {
                System.out.println("GL");
                mTabHost.setCurrentTabByTag(GL);
                break;
            }

            case R.id.radio_button3: {
                System.out.println("HD");
                mTabHost.setCurrentTabByTag(HD);
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the resume to the child activity of the current tab.
        mLocalActivityManager.dispatchResume();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onTabChanged(String tabId) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The radio group drives the tabs one way only; onTabChanged is empty, so the buttons are
        // never updated from the tab side.
        chooseTabHost(checkedId);
    }

    @Override
    public void initialise() {
        // 绑定广播接收事件
        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valmetor.update");
        filter.addAction("com.valmetor.gl.latestversion");
        // Broadcasts are accepted only from senders holding the MyApplication.BROADCAST
        // permission.
        registerReceiver(receiver, filter, MyApplication.BROADCAST, null);

        // Each tab receives this user id as its "id" extra.
        Id = UserIdUtil.Id;
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        // The argument-free setup finds the tab widget and content; the second call supplies the
        // manager that Intent content needs.
        mTabHost.setup(mLocalActivityManager);
        mTabHost.setOnTabChangedListener(this);

        TabHost.TabSpec ts1 = mTabHost.newTabSpec(XX).setIndicator(XX);
        ts1.setContent(new Intent(this, XiaoXiActivity.class).putExtra("id",
                Id));
        // The first tab added becomes current, so XX is shown when the screen opens.
        mTabHost.addTab(ts1);

        TabHost.TabSpec ts2 = mTabHost.newTabSpec(ZD).setIndicator(ZD);
        ts2.setContent(new Intent(this, ZuduiActivity.class).putExtra("id", Id));
        mTabHost.addTab(ts2);

        TabHost.TabSpec ts3 = mTabHost.newTabSpec(GH).setIndicator(GH);
        ts3.setContent(new Intent(this, FenLeiActivity.class).putExtra("id",
                Id));
        mTabHost.addTab(ts3);

        TabHost.TabSpec ts4 = mTabHost.newTabSpec(GL).setIndicator(GL);
        ts4.setContent(new Intent(this, GonglueActivity.class)
                .putExtra("id", Id));
        mTabHost.addTab(ts4);

        TabHost.TabSpec ts5 = mTabHost.newTabSpec(HD).setIndicator(HD);
        ts5.setContent(new Intent(this, HuodongListActivity.class).putExtra("id",
                Id));
        mTabHost.addTab(ts5);

        Intent intent1 = new Intent();
        intent1.setClass(this, UpdateService.class);
        // Started after the update receiver is registered, so update broadcasts sent afterwards
        // reach this activity.
        startService(intent1);

    }

    @Override
    public void findViewsById() {

        mainbtGroup = (RadioGroup) findViewById(R.id.main_radio);
        rb0 = (RadioButton) findViewById(R.id.radio_button0);
        rb1 = (RadioButton) findViewById(R.id.radio_button1);
        rb2 = (RadioButton) findViewById(R.id.radio_button2);
        rb3 = (RadioButton) findViewById(R.id.radio_button3);
    }

    @Override
    public void setViewsValue() {

    }

    @Override
    public void setViewsOnListener() {
        mainbtGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the visible tab's activity, because child activities inside the
        // manager do not receive them directly.
        Activity subActivity = this.mLocalActivityManager
                .getCurrentActivity();
        if (subActivity instanceof OnTabActivityResultListener) {
            ((OnTabActivityResultListener) subActivity).onTabActivityResult(
                    requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws. downloadCompleteReceiver is
        // non-null from its initializer but is registered only after an update is accepted, and
        // the catch covers that case.
        try {
            //注销广播
            if(receiver!=null) {
                unregisterReceiver(receiver);
            }
            if(downloadCompleteReceiver!=null) {
                unregisterReceiver(downloadCompleteReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用程序更新广播接收事件
     */
    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The version number arrives in the "id" extra, the release notes in "intro" and the
            // file address in "url".
            if (intent.getAction().equals("com.valmetor.update")) {
                Log.d("", "发现新版本...");
                final String version = intent
                        .getStringExtra("id");
                String intro = intent.getStringExtra("intro");
                final String url = intent.getStringExtra("url");
                new AlertDialog.Builder(context)
                        .setTitle("掌上全民超神 v" + version).setMessage(intro)
                        .setNegativeButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // 启动下载信息
                        apkName = "qmcs_"+version+".apk";
                        Uri resource = Uri.parse(url);
                        DownloadManager.Request request = new DownloadManager.Request(
                                resource);
                        // The download may use mobile or Wi-Fi networks, but not while roaming.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                                | DownloadManager.Request.NETWORK_WIFI);
                        request.setAllowedOverRoaming(false);
                        MimeTypeMap.getSingleton();
                        request.setShowRunningNotification(true);
                        // 设置下载的路径
                        request.setVisibleInDownloadsUi(true);
                        // Saves into the public "Download" directory under apkName, where
                        // SDCardUtil later searches for it.
                        request.setDestinationInExternalPublicDir(
                                "Download", apkName);
                        request.setTitle("掌上全民超神");
                        request.setMimeType("application/com.example.download.file");
                        // The returned job id is saved so the completion receiver can query this
                        // download specifically.
                        long id = downloadManager.enqueue(request);
                        prefs.edit().putLong(DL_ID, id).commit();
                        // This receiver is registered only at this point, once the user has chosen
                        // to update.
                        registerReceiver(downloadCompleteReceiver, new IntentFilter(
                                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    }
                }).setPositiveButton("取消", null).show();
            } else if(intent.getAction().equals("com.valmetor.gl.latestversion")) {
                Toast.makeText(context, "当前已经是最新的版本!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 更新apk安装广播
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This id is only logged; the status lookup uses the id stored under DL_ID.
            long downloadid = intent.getLongExtra("extra_download_id", 0);
            Log.v("intent", downloadid + "");
            queryDownloadStatus();
        }
    };

    private void queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        // Falls back to id 0 when nothing has been stored.
        query.setFilterById(prefs.getLong(DL_ID, 0));
        Cursor c = downloadManager.query(query);
        // An empty cursor, meaning no such job, leaves everything unchanged.
        if (c.moveToFirst()) {
            int status = c.getInt(c
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            switch (status) {
                // PAUSED and PENDING fall through into RUNNING, so all three only log and wait.
                case DownloadManager.STATUS_PAUSED:
                    Log.v("down", "STATUS_PAUSED");
                case DownloadManager.STATUS_PENDING:
                    Log.v("down", "STATUS_PENDING");
                case DownloadManager.STATUS_RUNNING:
                    // 正在下载，不做任何事情
                    Log.v("down", "STATUS_RUNNING");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // 完成
                    Log.v("down", "下载完成");
                    Intent install = new Intent();
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.setAction(Intent.ACTION_VIEW);
                    File apkFile = SDCardUtil.findDownloadFileByName(apkName);
                    // 通过Uri方式获得保存到sd上的apk文件
                    Uri downloadFileUri = downloadManager.getUriForDownloadedFile(id);
                    // The installer is launched only when a file with apkName is found, and it is
                    // given the DownloadManager URI for the job.
                    if (apkFile != null) {
                        install.setDataAndType(downloadFileUri,
                                "application/vnd.android.package-archive");
                        startActivity(install);
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    // 清除已下载的内容，重新下载
                    Log.v("down", "STATUS_FAILED");
                    downloadManager.remove(prefs.getLong(DL_ID, 0));
                    // clear() wipes every key in the default preferences, not only DL_ID.
                    prefs.edit().clear().commit();
                    break;
            }
        }
    }

    /**
     * Tab activities implement this interface to receive results that IndexActivity forwards to
     * them.
     */
    public interface OnTabActivityResultListener {
        /** 处理tab中activity结果返回 */
        public void onTabActivityResult(int requestCode, int resultCode,
                                        Intent data);
    }

}
