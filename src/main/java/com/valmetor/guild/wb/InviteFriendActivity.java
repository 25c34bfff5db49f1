/*
 * Shows the user's locally stored friends as a pinyin-sorted, searchable checklist and sends one
 * request to add the checked friends to the group whose id comes in the starting intent. initViews
 * loads the friends into SourceDataList, which the adapter, the search filter and the broadcast
 * receiver all share. Tapping OK sends the request, shows a non-cancelable progress dialog and
 * starts a 20-second TimeoutThread. A "group.add.member.rsp" broadcast closes the dialog and
 * finishes the activity on success. Otherwise the timer closes it and posts a timeout toast
 * through MyHandler. Broadcasts about new or edited friends are merged into the list.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import client.NetworkThread;

import cn.smssdk.gui.CommonDialog;

import com.valmetor.application.MyApplication;
import com.valmetor.db.FriendMsgDataBase;
import com.valmetor.db.UserFriendDataBase;
import com.valmetor.guild.bean.FriendListMsgBean;
import com.valmetor.qmcs.R;
import com.valmetor.sortlistview.CharacterParser;
import com.valmetor.sortlistview.ClearEditText;
import com.valmetor.sortlistview.HanziToPinyin;
import com.valmetor.sortlistview.InviteSortAdapter;
import com.valmetor.sortlistview.PinyinComparator;
import com.valmetor.sortlistview.SideBar;
import com.valmetor.sortlistview.SortModel;
import com.valmetor.util.What;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import protocol.Common;
import protocol.Im;
import protocol.Message;

/**
 * 群管理模块
 */
public class InviteFriendActivity extends Activity implements AdapterView.OnItemLongClickListener {

    private Button btnBack;
    private TextView dialog;
    private SideBar sideBar;
    private ListView sortListView;
    private ClearEditText mClearEditText;
    /**
     * The progress dialog for the request in flight. showDialog, the receiver and TimeoutThread
     * all read it, and any of them may dismiss it.
     */
    private Dialog pd;
    /**
     * Timer for the latest request only. The OK handler interrupts the previous one before
     * replacing it.
     */
    private TimeoutThread timeOutThread;
    private TextView tvOk;
    /**
     * Target group for the invitation, read from the intent extras in initViews.
     */
    private int GroupId;
    

    /**
     * Holds every friend with its checked flag. Filtering builds other lists from the same
     * SortModel objects, so a check made during a search is kept here too.
     */
    private List<SortModel> SourceDataList;

    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    private InviteSortAdapter adapter;
    private UserFriendDataBase ufDb;
    private FriendMsgDataBase fmDb;
    private MyBroadcastReceive receive;
    /**
     * Built in initViews on the UI thread, so TimeoutThread can post its timeout message back to
     * that thread.
     */
    private MyHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        initViews();
    }


    //加载视图
    @SuppressWarnings("unchecked")
    private void initViews() {
        mHandler = new MyHandler();
        ufDb = new UserFriendDataBase(this);
        fmDb = new FriendMsgDataBase(this);
        //实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();

        tvOk = (TextView) findViewById(R.id.tvOk);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);

        sortListView = (ListView) findViewById(R.id.country_lvcountry);
        btnBack = (Button) findViewById(R.id.back);

        Intent intent = getIntent();
        // The starting intent must carry extras; if the "GroupId" key is absent, getInt yields 0.
        GroupId = intent.getExtras().getInt("GroupId");

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // Jumps to the first row of the touched letter. A result of -1 means no row has
                // that letter, so the list stays where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    sortListView.setSelection(position);
                }

            }
        });

        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position counts header views, so they are subtracted to index the
                // adapter's current, possibly filtered, list. The flag is flipped on the shared
                // SortModel, so SourceDataList sees the change as well.
                SortModel sortModel = (SortModel) adapter.getItem(position - sortListView.getHeaderViewsCount());
                sortModel.setIsChecked(!sortModel.getIsChecked());
                adapter.notifyDataSetChanged();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Nothing is built or sent while the network thread reports no connection; a toast
                // is shown instead.
                if (NetworkThread.getInstance().isConnected()) {
                    int nCount = 0;
                    Im.GroupAddMemberRequest.Builder groupAddMemberRequestBuilder = Im.GroupAddMemberRequest.newBuilder();
                    groupAddMemberRequestBuilder.setGroupId(GroupId);
                    // Every checked friend goes into one GroupAddMemberRequest, also those a search
                    // hides now. nCount keeps an empty request from being sent.
                    for (int j = 0; j < SourceDataList.size(); j++) {
                        SortModel sortModel = SourceDataList.get(j);
                        if (sortModel.getIsChecked()) {
                            nCount++;
                            groupAddMemberRequestBuilder.addUserList(sortModel.getId());
                        }
                    }
                    if (nCount > 0) {
                        // The dialog is shown before sending so that a fast response broadcast
                        // finds it and dismisses it.
                        showDialog();
                        Im.GroupAddMemberRequest groupAddMemberRequest = groupAddMemberRequestBuilder.build();
                        // Wraps the serialized protobuf request in a Message tagged
                        // CMD_GROUP_ADD_MEMBER_REQ with no encryption.
                        Message message = new Message(Common.MessageCommand.CMD_GROUP_ADD_MEMBER_REQ, Common.MessageEncrypt.ENCRYPT_NONE, groupAddMemberRequest.toByteArray());
                        NetworkThread.getInstance().sendMessage(message);
                        if (timeOutThread != null) { // an earlier request's timer must not close this request's dialog
                            timeOutThread.interrupt();
                        }
                        timeOutThread = new TimeoutThread(InviteFriendActivity.this);
                        timeOutThread.start();
                    } else {
                        Toast.makeText(InviteFriendActivity.this, "请选择要邀请的好友!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(InviteFriendActivity.this, "未连接到服务器,检查网络后重试!", Toast.LENGTH_SHORT).show();
                }
            }
        });


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteFriendActivity.this.finish();
            }
        });


        // The three arrays are filled in parallel from the database rows, so index i in names, id
        // and figure always refers to the same friend.
        List<FriendListMsgBean> list = ufDb.queryLoadFriends();
        String[] names = new String[list.size()];
        int[] id = new int[list.size()];
        String[] figure = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).getNickname();
            id[i] = list.get(i).getFriendId();
            figure[i] = list.get(i).getFigure();
        }
        // 填充源数据
        SourceDataList = filledData(names, id, figure);
        // 根据a-z进行排序
        Collections.sort(SourceDataList, pinyinComparator);
        // The adapter holds SourceDataList itself, so the broadcast handlers can change that list
        // and then call updateListView.
        adapter = new InviteSortAdapter(this, SourceDataList);
        sortListView.setAdapter(adapter);


        // Search input. Every text change re-runs filterData over the full SourceDataList.
        mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
        // 根据输入框输入值的改变来过滤搜索
        mClearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        receive = new MyBroadcastReceive();
        IntentFilter filter = new IntentFilter();
        filter.addAction("added.new.friend");
        filter.addAction("group.add.member.rsp");
        filter.addAction("mode.friend.msg");
        // Only broadcasts sent with the MyApplication.BROADCAST permission are delivered.
        // onDestroy unregisters the receiver.
        registerReceiver(receive, filter, MyApplication.BROADCAST, null);

    }

    /**
     * 为ListView填充数据
     */
    private List<SortModel> filledData(String[] names, int[] id, String[] figure) {
        // The loop length comes from names, so id and figure must be at least as long. Every entry
        // starts unchecked.
        List<SortModel> mSortList = new ArrayList<SortModel>();

        for (int i = 0; i < names.length; i++) {
            SortModel sortModel = new SortModel();
            sortModel.setName(names[i]);
            sortModel.setId(id[i]);
            sortModel.setIsChecked(false);
            sortModel.setFigure(figure[i]);
            // 汉字转换成拼音
            String firstPinyin = HanziToPinyin.getFirstPinYin(names[i]);
            // getFirstPinYin must return a non-empty string, or substring(0, 1) throws. For
            // example, a pinyin starting with "z" gives "Z", which matches [A-Z] and becomes the
            // section letter. If neither the pinyin nor the raw name starts with a Latin letter,
            // the entry goes under "#".
            String sortString = firstPinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else if (names[i].substring(0, 1).toUpperCase().matches("[A-Z]")) {
                sortModel.setSortLetters(names[i].substring(0, 1).toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }
            mSortList.add(sortModel);
        }
        return mSortList;

    }

    /**
     * Builds one SortModel with the same sort-letter rule as filledData, for friends added after
     * load. It leaves the checked flag untouched.
     */
    public SortModel getData(String name, int id, String figure) {
        SortModel sortModel = new SortModel();
        sortModel.setName(name);
        sortModel.setId(id);
        sortModel.setFigure(figure);
        // 汉字转换成拼音
        String firstPinyin = HanziToPinyin.getFirstPinYin(name);
        String sortString = firstPinyin.substring(0, 1).toUpperCase();

        // 正则表达式，判断首字母是否是英文字母
        if (sortString.matches("[A-Z]")) {
            sortModel.setSortLetters(sortString.toUpperCase());
        } else if (name.substring(0, 1).toUpperCase().matches("[A-Z]")) {
            sortModel.setSortLetters(name.substring(0, 1).toUpperCase());
        } else {
            sortModel.setSortLetters("#");
        }
        return sortModel;
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     */
    private void filterData(String filterStr) {
        List<SortModel> filterDataList = new ArrayList<SortModel>();

        // An empty filter puts SourceDataList itself back, so the sort below reorders the source
        // list in place.
        if (TextUtils.isEmpty(filterStr)) {
            filterDataList = SourceDataList;
        } else {
            filterDataList.clear();
            for (SortModel sortModel : SourceDataList) {
                String name = sortModel.getName();
                // A friend matches when its name contains the filter text or when its pinyin
                // spelling begins with it. Both tests are case-sensitive, so "li" and "Li" can
                // give different results.
                if (name.indexOf(filterStr) != -1 || characterParser.getSelling(name).startsWith(filterStr)) {
                    filterDataList.add(sortModel);
                }
            }
        }

        // 根据a-z进行排序
        Collections.sort(filterDataList, pinyinComparator);
        // The adapter now shows the filtered list, while SourceDataList keeps every friend.
        adapter.updateListView(filterDataList);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        // Returns false, so a long press is not consumed and falls through to normal click
        // handling.
        return false;
    }


    /**
     * Runs on the main thread, so it can safely change SourceDataList and the adapter.
     */
    private class MyBroadcastReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A new friend is added only if the local database already has its row. This branch
            // does not check whether the id is already in the list.
            if (action.equals("added.new.friend")) {//添加好友成功
                int friendId = intent.getIntExtra("FriendId", 0);
                FriendListMsgBean bean = ufDb.getFriendMsgByFriendId(friendId);
                if (bean != null) {
                    SortModel sortModle = getData(bean.getNickname(), bean.getFriendId(), bean.getFigure());
                    SourceDataList.add(sortModle);
                    Collections.sort(SourceDataList, pinyinComparator);
                    adapter.updateListView(SourceDataList);
                }
            }
            // List.remove matches by equals against a newly built SortModel. The database rows for
            // the friend and its messages are deleted whether or not a list entry was removed.
            if (action.equals("delete.friend.msg")) {//删除好友
                int friendId = intent.getIntExtra("FriendId", 0);
                FriendListMsgBean bean = ufDb.getFriendMsgByFriendId(friendId);
                if (bean != null) {
                    SortModel sortModle = getData(bean.getNickname(), bean.getFriendId(), bean.getFigure());
                    SourceDataList.remove(sortModle);
                    Collections.sort(SourceDataList, pinyinComparator);
                    adapter.updateListView(SourceDataList);
                }
                //数据库操作
                ufDb.deleteFriendById(friendId);
                fmDb.deleteMsgByFriendId(friendId);
            }
            // For each row with the same id, refreshes the avatar, name and sort letter in place.
            // If no row matched, the friend is appended and the list is re-sorted.
            if (action.equals("mode.friend.msg")) {
                int friendId = intent.getIntExtra("FriendId", 0);
                FriendListMsgBean bean = ufDb.getFriendMsgByFriendId(friendId);
                if (bean != null) {
                    SortModel sortModle = getData(bean.getNickname(), bean.getFriendId(), bean.getFigure());
                    boolean isHaving = false;
                    for (int i = 0; i < SourceDataList.size(); i++) {
                        if (SourceDataList.get(i).getId() == sortModle.getId()) {
                            isHaving = true;
                            SourceDataList.get(i).setFigure(bean.getFigure());
                            SourceDataList.get(i).setName(bean.getNickname());

                            String firstPinyin = HanziToPinyin.getFirstPinYin(bean.getNickname());
                            System.out.println("firstPInyin=" + firstPinyin);
                            // A null pinyin result places the friend under "#" instead of calling
                            // substring on null.
                            if (firstPinyin != null) {
                                String sortString = firstPinyin.substring(0, 1).toUpperCase();

                                // 正则表达式，判断首字母是否是英文字母
                                if (sortString.matches("[A-Z]")) {
                                    SourceDataList.get(i).setSortLetters(sortString.toUpperCase());
                                } else if (bean.getNickname().substring(0, 1).toUpperCase().matches("[A-Z]")) {
                                    SourceDataList.get(i).setSortLetters(bean.getNickname().substring(0, 1).toUpperCase());
                                } else {
                                    SourceDataList.get(i).setSortLetters("#");
                                }
                            } else {
                                SourceDataList.get(i).setSortLetters("#");
                            }
                        }
                    }
                    if (!isHaving) {
                        SourceDataList.add(sortModle);
                        Collections.sort(SourceDataList, pinyinComparator);
                    }
                    adapter.updateListView(SourceDataList);
                }
            } else if (action.equals("group.add.member.rsp")) {
                if (pd!=null&&pd.isShowing()) {
                    pd.dismiss();
                }
                // Success finishes the activity. Any other code keeps the screen open with the
                // checks intact and shows the code in a toast, so the user can retry.
                int errorCode = intent.getExtras().getInt("errorCode");
                if (errorCode == Common.ErrorCode.E_SUCCESS_VALUE) {
                    Toast.makeText(InviteFriendActivity.this, "邀请成功!", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(InviteFriendActivity.this, "邀请失败,错误码:" + errorCode, Toast.LENGTH_SHORT).show();

                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receive is null only if initViews stopped before it was created.
        if (receive != null) {
            unregisterReceiver(receive);
        }
    }


    /**
     * Handles only the timeout message from TimeoutThread and turns it into a toast; other codes
     * are ignored.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case What.MESSAGE_HTTP_TIMEOUT:
                    Toast.makeText(InviteFriendActivity.this, "请求超时,请稍后重试!", Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Dismisses any dialog still showing before pd is replaced, so the old one is not left on
     * screen unreachable. Because the dialog is non-cancelable, only a response or the timer
     * closes it.
     */
    private void showDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        pd = CommonDialog.ProgressDialog(this);
        pd.setCancelable(false);
        pd.show();
    }

    class TimeoutThread extends Thread {
        private Context mContext;

        public TimeoutThread(Context context) {
            mContext = context;
        }

        public void run() {
            try {
                // 20000 ms, which is 20 seconds. An interrupt during the sleep skips the dismiss
                // and the toast.
                sleep(20000);
                if (pd != null) {
                    // If the response already closed the dialog, the timeout toast is not posted.
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                        mHandler.sendEmptyMessage(What.MESSAGE_HTTP_TIMEOUT);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

}
