/*
 * Drives the friend, group, circle, official-group and mute screens through Robolectric while
 * logged in as three accounts, and checks list rows, toasts and started activities. The tests run
 * in name order, and later tests depend on state that earlier ones leave behind. For example, b_
 * sends frank's request to id 10004 and c_ answers it; d_ creates 新战队 and f_ invites members into
 * it. The helpers reach each screen the way a user would: wanBan logs in and opens 玩伴, groupInfo
 * goes from the group list to the chat to the info screen, and clickRow finds a row by its text
 * and returns the activity that row starts. Several tests call TestSupport.tearDown part way
 * through to end one account's session before logging in as another.
 */
package com.valmetor;

import static com.valmetor.TestSupport.click;
import static com.valmetor.TestSupport.giveResult;
import static com.valmetor.TestSupport.next;
import static com.valmetor.TestSupport.rows;
import static com.valmetor.TestSupport.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetor.db.GroupListDataBase;
import com.valmetor.guild.IndexActivity;
import com.valmetor.guild.bean.GroupListMsgBean;
import com.valmetor.guild.wb.GroupInfoActivity;
import com.valmetor.guild.wb.WanBanActivity;
import com.valmetor.qmcs.R;

import java.util.List;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Friends, groups and mute screens, as dave (admin of 戴夫战队, friend of erin), erin and frank use them against the
 * stand-ins. The steps build on each other in name order (frank's requests, then dave's answers, ...).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {

    /**
     * Runs after each test. Tests that switch account call the same TestSupport.tearDown before
     * their next wanBan login.
     */
    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    // ---- helpers: the user's way through the screens

    /** Logs in and opens 玩伴 from the messages tab. */
    private WanBanActivity wanBan(String user) {
        IndexActivity index = TestSupport.login(user);
        // The cast requires tv_wanban to start WanBanActivity; any other activity fails the test
        // with a ClassCastException.
        return (WanBanActivity) click(TestSupport.currentTab(index), R.id.tv_wanban);
    }

    /**
     * Clicks the first row whose text contains the given text and returns the activity that click
     * started, as reported by TestSupport.next.
     */
    private Activity clickRow(int listId, Activity on, String text) {
        AdapterView<?> lv = (AdapterView<?>) on.findViewById(listId);
        // rowWith returns the matching row string, and indexOf turns it into a position. When no
        // row matches, rowWith gives null, indexOf gives -1, and the assertion below reports the
        // rows that were listed.
        int i = rows(lv).indexOf(rowWith(lv, text));
        assertTrue(text + " not listed in " + rows(lv), i >= 0);
        // Calls the list's item-click handling with this position and leaves the view argument
        // null.
        lv.performItemClick(null, i, 0);
        return next();
    }

    /**
     * Returns the first row containing the text, or null. Callers that chain contains on the
     * result, as c_ does, throw NullPointerException if the row is missing.
     */
    private String rowWith(AdapterView<?> lv, String text) {
        for (String r : rows(lv)) {
            if (r.contains(text)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Used mostly as a waitFor condition, because rows appear only after a screen has loaded its
     * data.
     */
    private boolean listed(Activity on, int listId, String text) {
        return rowWith((AdapterView<?>) on.findViewById(listId), text) != null;
    }

    /**
     * Sets the text directly, with no key events, before a button click reads the field.
     */
    private void type(Activity on, int id, String s) {
        ((EditText) on.findViewById(id)).setText(s);
    }

    /**
     * Acts on the dialog shown most recently, so it must be called right after the click that
     * opens the confirmation.
     */
    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the button click posted; otherwise that work could still be
        // queued when the next assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- tests

    @Test
    public void a_wanBanListsFriendsAndEntries() {
        WanBanActivity wb = wanBan("dave");
        // The friend list fills asynchronously, so the test polls with a 20000 limit instead of
        // reading the list at once.
        assertTrue(TestSupport.waitFor(() -> listed(wb, R.id.lv_friend, "艾琳"), 20000));
        Activity profile = clickRow(R.id.lv_friend, wb, "艾琳");
        // 艾琳's profile carries id 10005; g_ mutes the member with that same id.
        assertEquals(10005, profile.getIntent().getIntExtra("id", 0));
        // entries and screens are parallel arrays: the click on entries[i] must start the activity
        // whose class name ends with screens[i].
        int[] entries = { R.id.tv_add_friend, R.id.tv_new_friends, R.id.tv_group, R.id.tv_offical_group, R.id.tv_quanzi, R.id.tv_faxian };
        String[] screens = { "AddFriendActivity", "FriendAskActivity", "GroupListActivity", "OfficalGrouplistActivity", "QuanZiActivity", "FaXianActivity" };
        for (int i = 0; i < entries.length; i++) {
            wb.findViewById(entries[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop
            // checks only the activity its own click started.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName().endsWith(screens[i]));
        }
        // 圈子: a page that failed to load is asked for again
        Activity quanzi = click(wb, R.id.tv_quanzi);
        assertTrue(TestSupport.waitFor(() -> listed(quanzi, R.id.list, "戴夫战队"), 20000));
        TestSupport.moreWhileOffline(quanzi);
    }

    @Test
    public void b_friendRequestsByIdAndFromAProfile() {
        WanBanActivity wb = wanBan("frank");
        Activity add = click(wb, R.id.tv_add_friend);
        // A non-numeric id is rejected with a toast, and the test reads the latest toast directly.
        type(add, R.id.etFriendId, "dave");
        add.findViewById(R.id.btnAddFriend).performClick();
        assertEquals("请输入好友的Id！", ShadowToast.getTextOfLatestToast());
        // 10004 is the account that c_, logged in as dave, sees this request from.
        type(add, R.id.etFriendId, "10004");
        type(add, R.id.etMsg, "我是弗兰克");
        add.findViewById(R.id.btnAddFriend).performClick();
        assertTrue(toast("成功发送好友请求!"));

        // erin's profile (frank is in her group) → 加为好友 → a verify message
        Activity members = click(groupInfo(wb, "戴夫战队"), R.id.rlGuildMem);
        assertTrue(TestSupport.waitFor(() -> listed(members, R.id.list, "艾琳"), 20000));
        Activity profile = clickRow(R.id.list, members, "艾琳");
        // Waits for the profile to finish loading and show its add-friend button before clicking
        // it.
        assertTrue(TestSupport.waitFor(() -> profile.findViewById(R.id.btnAddFriend).getVisibility() == View.VISIBLE, 20000));
        Activity verify = click(profile, R.id.btnAddFriend);
        type(verify, R.id.etVerifyMsg, "一起开黑");
        verify.findViewById(R.id.send).performClick();
        assertTrue(toast("成功发送好友请求!"));
        // Ends frank's session so erin can log in and check the request arrived.
        TestSupport.tearDown();

        // the request reached erin
        Activity asks = click(wanBan("erin"), R.id.tv_new_friends);
        // The verify text 一起开黑 tells this request apart from any other request in erin's list.
        assertTrue(TestSupport.waitFor(() -> listed(asks, R.id.lv_friend_ask, "一起开黑"), 20000));
    }

    @Test
    public void c_newFriendsAgreeAndDelete() {
        WanBanActivity wb = wanBan("dave");
        Activity asks = click(wb, R.id.tv_new_friends);
        assertTrue(TestSupport.waitFor(() -> listed(asks, R.id.lv_friend_ask, "我是弗兰克"), 20000));
        ListView lv = (ListView) asks.findViewById(R.id.lv_friend_ask);
        // A pending request's row text contains 同意.
        assertTrue(rowWith(lv, "弗兰克").contains("同意"));
        // Builds a fresh view for row 0 and clicks its agree button. This requires frank's request
        // to be the first row and the button's listener to be set in getView.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btnAgree).performClick();
        // After agreeing, the request row changes to 已添加, and the 玩伴 friend list that is already
        // open picks up the new friend.
        assertTrue(TestSupport.waitFor(() -> rowWith(lv, "弗兰克").contains("已添加"), 20000));
        assertTrue(TestSupport.waitFor(() -> listed(wb, R.id.lv_friend, "弗兰克"), 20000));
        TestSupport.tearDown();

        // frank asks again: already a friend
        Activity add = click(wanBan("frank"), R.id.tv_add_friend);
        type(add, R.id.etFriendId, "10004");
        add.findViewById(R.id.btnAddFriend).performClick();
        // Asking again now returns the already-a-friend toast instead of sending a request.
        assertTrue(toast("对方已经是好友!"));
        TestSupport.tearDown();

        // erin deletes frank's request with a long press
        Activity erinAsks = click(wanBan("erin"), R.id.tv_new_friends);
        ListView el = (ListView) erinAsks.findViewById(R.id.lv_friend_ask);
        // erin has exactly one request, the one frank sent from her profile in b_.
        assertTrue(TestSupport.waitFor(() -> el.getAdapter().getCount() == 1, 20000));
        // Calls the long-click listener directly with a null view; the listener raises the
        // confirmation that confirm accepts.
        el.getOnItemLongClickListener().onItemLongClick(el, null, 0, 0);
        confirm();
        assertEquals(0, el.getAdapter().getCount());
        Activity again = Robolectric.buildActivity(erinAsks.getClass(), erinAsks.getIntent()).setup().get();
        // A screen rebuilt from the same intent also shows no requests, so the deletion lasts
        // beyond the adapter of the first screen.
        assertEquals(0, ((ListView) again.findViewById(R.id.lv_friend_ask)).getAdapter().getCount());
    }

    /** 玩伴 → 群 → a group's chat → its info screen. */
    private Activity groupInfo(WanBanActivity wb, String group) {
        Activity groups = click(wb, R.id.tv_group);
        assertTrue(TestSupport.waitFor(() -> listed(groups, R.id.lv_group, group), 20000));
        // clickRow opens the group's chat, and tvGroupInfo on that chat opens the info screen.
        return click(clickRow(R.id.lv_group, groups, group), R.id.tvGroupInfo);
    }

    private String shown(Activity on, int id) {
        return ((TextView) on.findViewById(id)).getText().toString();
    }

    @Test
    public void d_groupListChatAndCreate() {
        WanBanActivity wb = wanBan("dave");
        Activity groups = click(wb, R.id.tv_group);
        assertTrue(TestSupport.waitFor(() -> listed(groups, R.id.lv_group, "戴夫战队"), 20000));
        Activity chat = clickRow(R.id.lv_group, groups, "戴夫战队");
        // 戴夫战队 opens its chat with GroupId 501; e_ sees the same id on its info screen.
        assertEquals(501, chat.getIntent().getIntExtra("GroupId", 0));

        Activity create = click(groups, R.id.add_group);
        // The name 新 (one character) is rejected; 新战队 (three characters) passes the name check.
        type(create, R.id.etValue_groupName, "新");
        type(create, R.id.etValue_groupInfo, "一起打排位的好朋友们");
        create.findViewById(R.id.btnComplete).performClick();
        assertEquals("请按要求输入有效的战队名!", ShadowToast.getTextOfLatestToast());
        type(create, R.id.etValue_groupName, "新战队");
        // The intro 排位 (two characters) is rejected; the ten-character 一起打排位的好朋友们 is accepted.
        type(create, R.id.etValue_groupInfo, "排位");
        create.findViewById(R.id.btnComplete).performClick();
        assertEquals("请按要求输入战队介绍!", ShadowToast.getTextOfLatestToast());
        type(create, R.id.etValue_groupInfo, "一起打排位的好朋友们");
        create.findViewById(R.id.btnComplete).performClick();
        assertTrue(toast("成功创建战队!"));
        // The create screen finishes itself after a successful create.
        assertTrue(create.isFinishing());
        // The group list that is still open shows the new group without being reopened.
        assertTrue(TestSupport.waitFor(() -> listed(groups, R.id.lv_group, "新战队"), 20000));
    }

    @Test
    public void e_groupInfoIntroAndName() {
        Activity groups = click(wanBan("dave"), R.id.tv_group);
        assertTrue(TestSupport.waitFor(() -> listed(groups, R.id.lv_group, "戴夫战队"), 20000));
        Activity info = click(clickRow(R.id.lv_group, groups, "戴夫战队"), R.id.tvGroupInfo);
        assertEquals("501", shown(info, R.id.tv_groupId));
        assertTrue(TestSupport.waitFor(() -> shown(info, R.id.value_zhandui_info).equals("周末开黑"), 20000));

        // The first edit is abandoned with back, so the info screen must keep 周末开黑.
        Activity left = click(info, R.id.rl_zhanduiInfo);
        type(left, R.id.etValue_groupInfo, "没有保存的战队介绍");
        left.findViewById(R.id.back).performClick();
        // giveResult hands the closed screen's result back to info, just as a real return would.
        giveResult(info, left);
        assertEquals("周末开黑", shown(info, R.id.value_zhandui_info));
        Activity intro = click(info, R.id.rl_zhanduiInfo);
        // The intro editor opens prefilled with the current intro.
        assertEquals("周末开黑", shown(intro, R.id.etValue_groupInfo));
        type(intro, R.id.etValue_groupInfo, "周末一起上分的战队");
        intro.findViewById(R.id.btnComplete).performClick();
        assertTrue(toast("成功修改战队介绍!"));
        giveResult(info, intro);
        // The saved intro reaches the info screen through the returned result, not through a
        // reload.
        assertEquals("周末一起上分的战队", shown(info, R.id.value_zhandui_info));

        Activity edit = click(info, R.id.rl_edit);
        assertEquals("戴夫战队", shown(edit, R.id.etValue_groupName));
        // A single-character name fails the same check as on the create screen.
        type(edit, R.id.etValue_groupName, "戴");
        edit.findViewById(R.id.btnComplete).performClick();
        assertEquals("请按要求输入有效的战队名!", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.etValue_groupName, "戴夫战队二");
        edit.findViewById(R.id.btnComplete).performClick();
        assertTrue(toast("成功修改群名!"));
        giveResult(info, edit);
        assertEquals("戴夫战队二", shown(info, R.id.tv_groupname));
        // The group list opened at the start updates to the new name, and the row's chat intent
        // carries that new name as GroupName.
        assertTrue(TestSupport.waitFor(() -> listed(groups, R.id.lv_group, "戴夫战队二"), 20000));
        assertEquals("戴夫战队二", clickRow(R.id.lv_group, groups, "戴夫战队二").getIntent().getStringExtra("GroupName"));

        // the stand-in now holds both: a new info screen reads them
        Activity again = Robolectric.buildActivity(info.getClass(), info.getIntent()).setup().get();
        // The rebuilt screen loads its data itself, so the test waits for the intro to appear.
        assertTrue(TestSupport.waitFor(() -> shown(again, R.id.value_zhandui_info).equals("周末一起上分的战队"), 20000));
    }

    @Test
    public void f_membersInviteAndLeave() {
        WanBanActivity wb = wanBan("dave");
        Activity members = click(groupInfo(wb, "戴夫战队"), R.id.rlGuildMem);
        // 艾琳 was already a member, and frank joined earlier.
        assertTrue(TestSupport.waitFor(() -> listed(members, R.id.list, "艾琳") && listed(members, R.id.list, "弗兰克"), 20000));

        // Invites go to 新战队, the group that d_ created, and the list shows dave's two friends.
        Activity invite = click(groupInfo(wb, "新战队"), R.id.rlInviteFriends);
        ListView lv = (ListView) invite.findViewById(R.id.country_lvcountry);
        List<String> rows = rows(lv);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("A 艾琳"));
        // Each row begins with its sort letter: A for 艾琳 and F for 弗兰克.
        assertTrue(rows.get(1).startsWith("F 弗兰克"));
        View bar = invite.findViewById(R.id.sidrbar);
        // The touch lands at 5.5/27 of the bar's height, the middle of the sixth of 27 equal
        // bands. The test expects that band to show F in the dialog view.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 5.5f / 27, 0));
        assertEquals("F", shown(invite, R.id.dialog));
        lv.performItemClick(null, 0, 0); // erin, checked before the search hides her
        // Filtering by fu leaves a single row, so position 0 is now frank.
        type(invite, R.id.filter_edit, "fu");
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);
        invite.findViewById(R.id.tvOk).performClick();
        assertTrue(toast("邀请成功!"));
        Activity invited = click(groupInfo(wb, "新战队"), R.id.rlGuildMem);
        // Both invitees show up, so erin's check survived the filter that hid her.
        assertTrue(TestSupport.waitFor(() -> listed(invited, R.id.list, "艾琳") && listed(invited, R.id.list, "弗兰克"), 20000));
        TestSupport.tearDown();

        // frank is now in 新战队, and leaves it from the group chat's info screen, with no group list open
        WanBanActivity fw = wanBan("frank");
        GroupListDataBase store = new GroupListDataBase(fw);
        // Reads frank's group store directly and waits until it holds 戴夫战队 and 新战队.
        assertTrue(TestSupport.waitFor(() -> store.queryLoadGroups().size() == 2, 20000));
        int newGroup = 0;
        // Keeps the id of the last group named 新战队, or 0 if no group has that name.
        for (GroupListMsgBean g : store.queryLoadGroups()) {
            newGroup = g.getGroupName().equals("新战队") ? g.getGroupId() : newGroup;
        }
        // Builds the info screen straight from an intent, so no group list is open while frank
        // leaves.
        Activity info = Robolectric.buildActivity(GroupInfoActivity.class, new Intent(fw, GroupInfoActivity.class)
                .putExtra("GroupId", newGroup).putExtra("GroupName", "新战队")).setup().get();
        assertEquals(View.GONE, info.findViewById(R.id.iv_enter1).getVisibility());
        info.findViewById(R.id.btn_exit_group).performClick();
        confirm();
        assertTrue(toast("成功退出战队!"));
        // The test expects the screen to set result code 3 after leaving.
        assertEquals(3, shadowOf(info).getResultCode());
        // ImService takes the group out of the store; a list opened after that reads the store
        assertTrue(TestSupport.waitFor(() -> store.queryLoadGroups().size() == 1, 20000));
        Activity groups = click(fw, R.id.tv_group);
        // Only a group list opened after the store update is checked, and it must drop 新战队.
        assertTrue(TestSupport.waitFor(() -> listed(groups, R.id.lv_group, "戴夫战队") && !listed(groups, R.id.lv_group, "新战队"), 20000));
    }

    @Test
    public void g_muteMember() {
        Activity edit = click(groupInfo(wanBan("dave"), "戴夫战队"), R.id.rl_edit);
        Activity mutes = click(edit, R.id.rl_mute);
        // dave, as admin, sees the add-mute button.
        assertEquals(View.VISIBLE, mutes.findViewById(R.id.add_mute_mem).getVisibility());
        Activity add = click(mutes, R.id.add_mute_mem);
        // A non-numeric id is rejected before the time screen opens.
        type(add, R.id.etMemId, "erin");
        add.findViewById(R.id.btnMuteMem).performClick();
        assertEquals("请输入成员ID！", ShadowToast.getTextOfLatestToast());
        type(add, R.id.etMemId, "10001");
        Activity time = click(add, R.id.btnMuteMem);
        // An id that is not a member passes the id screen but fails once a time is confirmed.
        time.findViewById(R.id.btnOk).performClick();
        assertTrue(toast("禁言失败,此群不存在这个成员!"));

        // 10005 is 艾琳's id, as shown in a_.
        type(add, R.id.etMemId, "10005");
        time = click(add, R.id.btnMuteMem);
        ((android.widget.RadioGroup) time.findViewById(R.id.muteRadioGroup)).check(R.id.rb_oneHour);
        time.findViewById(R.id.btnOk).performClick();
        assertTrue(toast("禁言成功!"));
        // The time screen finishes itself after a successful mute.
        assertTrue(time.isFinishing());
        // Each poll calls click inside the lambda, so every check opens a fresh mute list that
        // reads the current mutes.
        assertTrue(TestSupport.waitFor(() -> listed(click(edit, R.id.rl_mute), R.id.lv_mute, "艾琳"), 20000));
        TestSupport.tearDown();

        // erin cannot write in the group
        WanBanActivity wb = wanBan("erin");
        Activity groups = click(wb, R.id.tv_group);
        assertTrue(TestSupport.waitFor(() -> listed(groups, R.id.lv_group, "戴夫战队"), 20000));
        Activity chat = clickRow(R.id.lv_group, groups, "戴夫战队");
        // The muted member's message box is disabled in that group's chat.
        assertFalse(chat.findViewById(R.id.et_sendmessage).isEnabled());
    }

    @Test
    public void h_profileMessageDeleteFriendRemoveMember() {
        WanBanActivity wb = wanBan("dave");
        assertTrue(TestSupport.waitFor(() -> listed(wb, R.id.lv_friend, "弗兰克"), 20000));
        Activity profile = clickRow(R.id.lv_friend, wb, "弗兰克");
        Activity chat = click(profile, R.id.btnSendMsg);
        // frank's chat opens with FriendId 10006.
        assertEquals(10006, chat.getIntent().getIntExtra("FriendId", 0));

        // Opens the profile again from the friend list, because the previous profile was left for
        // the chat.
        profile = clickRow(R.id.lv_friend, wb, "弗兰克");
        profile.findViewById(R.id.btnDeleteFriend).performClick();
        confirm();
        assertTrue(toast("成功删除!"));
        // The friend list drops frank, but he stays in 戴夫战队's members, which the next steps check.
        assertTrue(TestSupport.waitFor(() -> !listed(wb, R.id.lv_friend, "弗兰克"), 20000));

        TestSupport.mountStorage(); // the member list downloads frank's icon into his row; removing him still takes the row away
        Activity members = click(groupInfo(wb, "戴夫战队"), R.id.rlGuildMem);
        assertTrue(TestSupport.waitFor(() -> listed(members, R.id.list, "弗兰克"), 20000));
        Activity member = clickRow(R.id.list, members, "弗兰克");
        member.findViewById(R.id.btnRemoveGroupmem).performClick();
        confirm();
        assertTrue(toast("成功移除成员!"));
        // The member list already open removes the row without being reopened.
        assertTrue(TestSupport.waitFor(() -> !listed(members, R.id.list, "弗兰克"), 20000));
    }

    @Test
    public void i_officialGroupJoin() {
        WanBanActivity wb = wanBan("erin");
        Activity games = click(wb, R.id.tv_offical_group);
        assertTrue(TestSupport.waitFor(() -> listed(games, R.id.list, "王者峡谷"), 20000));
        TestSupport.moreWhileOffline(games); // a page that fails offline is asked for again
        // Tapping the footer asks for the next page; 游戏11 appears only on that page.
        games.findViewById(R.id.pull_list_footer_hint).performClick();
        assertTrue(TestSupport.waitFor(() -> listed(games, R.id.list, "游戏11"), 20000));
        Activity game = clickRow(R.id.list, games, "王者峡谷");
        assertTrue(TestSupport.waitFor(() -> shown(game, R.id.tv_value_game_info).contains("五对五竞技手游"), 20000));
        game.findViewById(R.id.tvJoinGroup).performClick();
        assertTrue(toast("恭喜你,成功加入!"));
        Activity groups = click(wb, R.id.tv_group);
        // Joining the official game group adds 王者峡谷官方群 to erin's group list.
        assertTrue(TestSupport.waitFor(() -> listed(groups, R.id.lv_group, "王者峡谷官方群"), 20000));
    }

    @Test
    public void j_circleJoin() {
        WanBanActivity wb = wanBan("erin");
        Activity members = click(groupInfo(wb, "戴夫战队"), R.id.rlGuildMem); // stays open while she joins another group
        Activity circles = click(wb, R.id.tv_quanzi);
        assertTrue(TestSupport.waitFor(() -> listed(circles, R.id.list, "鲍勃小队"), 20000));
        // rl_NewFriends on the circle screen opens the friend-request screen.
        assertTrue(click(circles, R.id.rl_NewFriends).getClass().getSimpleName().equals("FriendAskActivity"));
        Activity content = clickRow(R.id.list, circles, "鲍勃小队");
        assertTrue(TestSupport.waitFor(() -> shown(content, R.id.tv_value_group_info).contains("聊天群"), 20000));
        content.findViewById(R.id.tvJoinGroup).performClick();
        assertTrue(toast("加入成功!"));
        // rl_GroupTalk opens a group list that already includes the circle group she just joined.
        Activity groups = click(circles, R.id.rl_GroupTalk);
        assertTrue(TestSupport.waitFor(() -> listed(groups, R.id.lv_group, "鲍勃小队"), 20000));
        // The 戴夫战队 member list that is still open gains none of the new group's members.
        assertFalse(listed(members, R.id.list, "鲍勃大魔王"));
    }

    @Test
    public void k_faXianShowsItsEntries() {
        Activity fx = click(wanBan("frank"), R.id.tv_faxian);
        assertEquals("发现", shown(fx, R.id.title));
        // Each of the six entries must be visible, and each is clicked in turn.
        for (int id : new int[] { R.id.tvfriend, R.id.tvList, R.id.tvGame, R.id.tvGift, R.id.tvOpen, R.id.tvNews }) {
            assertEquals(View.VISIBLE, fx.findViewById(id).getVisibility());
            fx.findViewById(id).performClick();
        }
        // None of the six clicks started an activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
