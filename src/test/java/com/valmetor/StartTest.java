/*
 * Exercises the app's entry and its main features end to end under Robolectric: login and
 * auto-login from the cover, the tabs with pull-to-refresh and load-more, the update offer, forced
 * logout, event sign-ups, team-ups and guides. setUp mounts storage and keeps the application's
 * shadow. The shadow's queues of started activities and services show where a tap led, and each
 * read pops one entry. Helpers find list rows by their text in fresh adapter views, store the
 * row's position as its tag for clicking, and wait for each opened screen to show an expected
 * text.
 */
package com.valmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetor.application.ImService;
import com.valmetor.application.UpdateService;
import com.valmetor.db.UserFriendDataBase;
import com.valmetor.guild.CoverActivity;
import com.valmetor.guild.IndexActivity;
import com.valmetor.guild.gh.FenLeiActivity;
import com.valmetor.guild.gl.GonglueActivity;
import com.valmetor.guild.gl.VideoListActivity;
import com.valmetor.guild.hd.ChooseGroupsActivity;
import com.valmetor.guild.hd.HuodongContentActivity;
import com.valmetor.guild.hd.HuodongListActivity;
import com.valmetor.guild.hd.IdTipActivity;
import com.valmetor.guild.hd.JoinListActivity;
import com.valmetor.guild.xx.ChatActivity;
import com.valmetor.guild.xx.PushNewsContentActivity;
import com.valmetor.guild.xx.XiaoXiActivity;
import com.valmetor.guild.zd.AddZuduiActivity;
import com.valmetor.guild.zd.TeamContentActivity;
import com.valmetor.guild.zd.ZuduiActivity;
import com.valmetor.login.LoginActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.ServerHost;

import java.security.Permission;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import client.NetworkThread;

/** The start (login, tabs, update, forced logout), events, team-ups and guides, as a user gets there. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;
    /**
     * The application's shadow: getNextStartedActivity and getNextStartedService pop from its
     * queues, while peekNextStartedActivity only looks.
     */
    private ShadowApplication started;

    @Before
    public void setUp() {
        TestSupport.mountStorage();
        app = RuntimeEnvironment.getApplication();
        started = shadowOf(app);
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    // ---- the start

    @Test
    public void loginOpensIndexWithItsTabsAndAuthenticatesIm() {
        IndexActivity index = TestSupport.login("alice");
        LoginInfoUtil info = new LoginInfoUtil(app);
        // Login stores the account's id, name and expiry.
        assertEquals("10001", info.getId());
        assertEquals("爱丽丝", info.getUserName());
        // The expiry is kept in seconds, hence the current milliseconds divided by 1000 for the
        // comparison.
        assertTrue(info.getExpires() > System.currentTimeMillis() / 1000);
        assertTrue(NetworkThread.getInstance().isConnected());

        // The messages tab is shown first. Each other tab is reached by its radio button and
        // accepted once it shows a known text.
        assertTrue(TestSupport.currentTab(index) instanceof XiaoXiActivity);
        assertTrue(tab(index, R.id.radio_button1, "找个辅助一起上分") instanceof ZuduiActivity);
        assertTrue(tab(index, R.id.radio_button2, "攻略心得") instanceof FenLeiActivity);
        assertTrue(tab(index, R.id.radio_button4, "新版本更新公告") instanceof GonglueActivity);
        assertTrue(tab(index, R.id.radio_button3, "单人排位赛") instanceof HuodongListActivity);
    }

    @Test
    public void coverAutoLogsInWithAStoredTokenElseOpensLogin() throws Exception {
        // With nothing stored, the cover goes to the login screen.
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(cover::isFinishing, 20000));
        assertEquals(LoginActivity.class.getName(), started.getNextStartedActivity().getComponent().getClassName());

        LoginInfoUtil info = new LoginInfoUtil(app);
        // Stored values with a token the server does not accept still lead to login, even though
        // the expiry is an hour ahead.
        info.PutLogInfo("10001", "refused", System.currentTimeMillis() / 1000 + 3600, "localhost", 9100, "");
        cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(cover::isFinishing, 20000));
        assertEquals(LoginActivity.class.getName(), started.getNextStartedActivity().getComponent().getClassName());

        TestSupport.login("alice");
        // The main screen from this login is cleaned up before the peer logs in as the same
        // account.
        TestSupport.tearDown();
        new TestSupport.Peer("alice").close(); // logged in on another phone: this one's token is over
        cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(cover::isFinishing, 20000));
        assertEquals(LoginActivity.class.getName(), started.getNextStartedActivity().getComponent().getClassName());

        TestSupport.login("alice");
        TestSupport.tearDown();
        // The four-argument PutLogInfo overwrites part of the stored login with zero and empty
        // values, and the expiry is then set one minute ahead.
        info.PutLogInfo(0L, "", 0, "");
        info.setExpires(System.currentTimeMillis() / 1000 + 60);
        cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(cover::isFinishing, 20000));
        // With that state, the cover gets through to the main screen. Afterwards the expiry lies
        // more than an hour out and the IM host is set, so the stored login was renewed.
        assertNotNull(TestSupport.enter());
        assertTrue(info.getExpires() > System.currentTimeMillis() / 1000 + 3600);
        assertEquals("localhost", info.getImHost());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        // The empty-field check toasts at once, so the latest toast is read without waiting.
        assertEquals("用户名或密码不能为空!", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.et_username)).setText("alice");
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password needs the server's answer, so this toast is waited for, and the login
        // screen stays open.
        assertTrue(TestSupport.toast("用户名或密码错误"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void listTabsRefreshLoadMoreAndPullTheHiddenHeader() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a touch screen, as on a phone
        IndexActivity index = TestSupport.login("alice");
        // 公会: the categories pulled up ask for the next page
        View pull = tab(index, R.id.radio_button2, "攻略心得").findViewById(R.id.main_pull_refresh_view);
        // The finger goes down at y 200 and moves up to 0, pulling the category view up by 200
        // pixels; releasing asks for the next page, and with none left the screen toasts that all
        // is loaded.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 180, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 0, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 0, 0));
        assertTrue(TestSupport.toast("已经全部加载"));
        // 组队, 攻略, 活动: the pull header is hidden at rest and shows while pulled and refreshing
        for (int radio : new int[] { R.id.radio_button1, R.id.radio_button4, R.id.radio_button3 }) {
            index.findViewById(radio).performClick();
            ListView list = (ListView) TestSupport.currentTab(index).findViewById(R.id.list);
            // Waits until the list has laid out more than two child views.
            assertTrue(TestSupport.waitFor(() -> list.getChildCount() > 2, 15000));
            // Position 0 of the header-wrapping adapter is the pull header.
            View header = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
            TextView hint = (TextView) header.findViewById(R.id.pull_list_header_hint);
            assertFalse(hint.isShown());
            // The finger goes down at y 10 and is dragged to 400 in two moves; this far pull is
            // expected to switch the hint to release-to-refresh.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 200, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400, 0));
            assertTrue(TestSupport.waitFor(() -> header.getHeight() > 0 && hint.isShown(), 5000));
            assertEquals("松开刷新", hint.getText().toString());
            // Releasing starts the refresh: the hint at once shows the loading text and hides
            // again when the load ends.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
            assertEquals("正在加载…", hint.getText().toString());
            assertTrue(hint.isShown());
            assertTrue(TestSupport.waitFor(() -> !hint.isShown(), 15000));
        }

        HuodongListActivity events = (HuodongListActivity) tab(index, R.id.radio_button3, "单人排位赛");
        events.onRefresh();
        // isRefresh is read by reflection. The wait needs both the reloaded text and the flag
        // cleared, so the footer tap below is not made while the refresh is still running.
        assertTrue(TestSupport.waitFor(() -> TestSupport.text(events).contains("限额体验赛") && !(Boolean) TestSupport.field(events, "isRefresh"), 15000));
        ShadowToast.reset(); // the categories' toast above says the same
        events.findViewById(R.id.pull_list_footer_hint).performClick();
        // Tapping the footer after the load is complete gives the all-loaded toast.
        assertTrue(TestSupport.toast("已经全部加载"));
        TestSupport.moreWhileOffline(events);
    }

    @Test
    public void newerVersionOffersTheDownload() {
        TestSupport.login("alice");
        // Login started UpdateService; it is popped from the queue and run by hand.
        Intent update = started.getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The offer's title ends with the version being offered.
        assertTrue(shadowOf(offer).getTitle().toString().endsWith(" v1.1"));
        // On this dialog, the negative button is the one that starts the download.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted before the download is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download id is read from the default preferences under "downloadId"; it is -1 if
        // nothing was stored.
        long id = PreferenceManager.getDefaultSharedPreferences(app).getLong("downloadId", -1);
        assertEquals("http://images.example/app/qmcs.apk", shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());
    }

    @Test
    public void loginElsewhereForcesLogoutToLoginScreen() throws Exception {
        TestSupport.login("judy");
        // While the peer is logged in as the same user, the app is expected to start the login
        // screen; peek leaves the intent in the queue for the read below. The peer is closed when
        // the block ends.
        try (TestSupport.Peer elsewhere = new TestSupport.Peer("judy")) {
            assertTrue(TestSupport.waitFor(() -> started.peekNextStartedActivity() != null, 15000));
        }
        Intent login = started.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("会话失效,请重新登录!", login.getStringExtra("msg"));
        // The forced logout resets the stored expiry to 0.
        assertEquals(0L, (long) new LoginInfoUtil(app).getExpires());
        // Built from the same intent, the login screen shows the text from the intent's msg extra.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals("会话失效,请重新登录!", ((TextView) screen.findViewById(R.id.tv_msg)).getText().toString());
    }

    /** With no screen of the app left, only ImService, a login elsewhere still ends the session: the app exits. */
    @Test
    public void loginElsewhereWithOnlyTheServiceLeftExits() throws Exception {
        // Logs in through the login screen alone and never builds IndexActivity, so no screen of
        // the app remains once the login screen finishes.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("judy");
        ((EditText) login.findViewById(R.id.et_password)).setText("judy123");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(TestSupport.waitFor(login::isFinishing, 20000));
        Intent service = started.getNextStartedService();
        // Other services the login started sit in the queue before ImService, and they are passed
        // over.
        while (!service.getComponent().getClassName().equals(ImService.class.getName())) {
            service = started.getNextStartedService();
        }
        // ImService is built and given a start command by hand.
        ServiceController<ImService> im = Robolectric.buildService(ImService.class, service).create().startCommand(0, 1);
        // The file host being set is the point the test waits for before the peer logs in.
        assertTrue(TestSupport.waitFor(() -> ServerHost.getFileHost() != null, 20000));
        SecurityManager host = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() { // System.exit would end the test run
            // Every other permission check is allowed, so only exit is blocked.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The exit is turned into an exception that carries the status code.
                throw new SecurityException("exit " + status);
            }
        });
        try (TestSupport.Peer elsewhere = new TestSupport.Peer("judy")) {
            // The wait can only time out after 15 seconds. The expected exit reaches the catch as
            // a SecurityException, and if no exit comes, fail ends the test.
            TestSupport.waitFor(() -> false, 15000);
            fail("the app did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The earlier security manager is restored and the service destroyed whatever the
            // outcome.
            System.setSecurityManager(host);
            im.destroy();
        }
        // The exit path also asked for ImService to be stopped.
        assertEquals(ImService.class.getName(), started.getNextStoppedService().getComponent().getClassName());
    }

    // ---- events

    @Test
    public void eventsShowStatusAndATypeOneSignUp() {
        IndexActivity index = TestSupport.login("alice");
        HuodongListActivity events = (HuodongListActivity) tab(index, R.id.radio_button3, "限额体验赛");
        // Each state icon is compared by the drawable resource it was created from.
        assertEquals(R.drawable.baomingzhong, stateOfRow(events, "单人排位赛"));
        assertEquals(R.drawable.yijieshu, stateOfRow(events, "冬季挑战赛"));
        assertEquals(R.drawable.jinxingzhong, stateOfRow(events, "周年庆表演赛"));
        assertEquals(R.drawable.yiman, stateOfRow(events, "限额体验赛"));

        HuodongContentActivity full = open(HuodongContentActivity.class, events, "限额体验赛", "名额一人");
        // A full event's register button reads that registration is over.
        assertEquals("报名结束", ((Button) full.findViewById(R.id.btnRegister)).getText().toString());

        HuodongContentActivity event = open(HuodongContentActivity.class, events, "单人排位赛", "按段位分组");
        event.findViewById(R.id.tip).performClick();
        assertEquals(IdTipActivity.class.getName(), started.getNextStartedActivity().getComponent().getClassName());
        event.findViewById(R.id.btnRegister).performClick();
        // With an empty game id, registering is refused at once with a toast.
        assertEquals("请输入你的游戏ID", ShadowToast.getTextOfLatestToast());
        ((EditText) event.findViewById(R.id.et_game_id)).setText("12345");
        // With the network off, registering toasts that there is no network, and the progress
        // dialog must not stay on screen afterwards.
        TestSupport.offline(() -> {
            event.findViewById(R.id.btnRegister).performClick();
            assertTrue(TestSupport.toast("未连接到网络!"));
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        event.findViewById(R.id.btnRegister).performClick();
        // Back online, a successful sign-up finishes the screen and then shows the success toast.
        assertTrue(TestSupport.waitFor(event::isFinishing, 15000));
        assertEquals("报名成功!", ShadowToast.getTextOfLatestToast());

        HuodongContentActivity again = open(HuodongContentActivity.class, events, "单人排位赛", "按段位分组");
        // Reopened, the event shows how many have signed up, and a second registration is refused
        // as already made.
        assertTrue(TestSupport.text(again).contains("人已报名"));
        ((EditText) again.findViewById(R.id.et_game_id)).setText("12345");
        again.findViewById(R.id.btnRegister).performClick();
        assertTrue(TestSupport.toast("您已经报名了!"));

        // The sign-up count row opens the list of people who signed up.
        again.findViewById(R.id.rl_Numregister).performClick();
        JoinListActivity joined = (JoinListActivity) TestSupport.next();
        assertTrue(TestSupport.waitFor(() -> TestSupport.text(joined).contains("爱丽丝"), 15000));
        TestSupport.moreWhileOffline(joined);
    }

    @Test
    public void teamEventSignsUpTheTickedTeams() {
        IndexActivity index = TestSupport.login("alice");
        HuodongListActivity events = (HuodongListActivity) tab(index, R.id.radio_button3, "战队联赛");
        HuodongContentActivity event = open(HuodongContentActivity.class, events, "战队联赛", "五人战队报名");
        // For this event, the register button opens team choice instead of asking for a game id.
        event.findViewById(R.id.btnRegister).performClick();
        ChooseGroupsActivity choose = (ChooseGroupsActivity) TestSupport.next();
        assertTrue(TestSupport.waitFor(() -> TestSupport.text(choose).contains("朱迪的队伍"), 15000));
        TestSupport.moreWhileOffline(choose);
        // OK with no team ticked is refused with a toast.
        choose.findViewById(R.id.tvOk).performClick();
        assertEquals("请选择要报名的战队!", ShadowToast.getTextOfLatestToast());
        ((CheckBox) row(choose, "朱迪的队伍").findViewById(R.id.cb_choose)).performClick();
        choose.findViewById(R.id.tvOk).performClick();
        assertTrue(TestSupport.waitFor(choose::isFinishing, 15000));
        assertEquals("报名成功!", ShadowToast.getTextOfLatestToast());

        event = open(HuodongContentActivity.class, events, "战队联赛", "五人战队报名");
        event.findViewById(R.id.rl_Numregister).performClick();
        JoinListActivity joined = (JoinListActivity) TestSupport.next();
        assertTrue(TestSupport.waitFor(() -> TestSupport.text(joined).contains("朱迪的队伍"), 15000));
    }

    // ---- team-ups

    @Test
    public void postATeamUpThatThenShows() {
        IndexActivity index = TestSupport.login("alice");
        ZuduiActivity teams = (ZuduiActivity) tab(index, R.id.radio_button1, "找个辅助一起上分");
        LoginInfoUtil info = new LoginInfoUtil(app);
        // An empty stored nickname blocks starting a team-up. The name is restored before the real
        // attempt.
        info.setUserName("");
        teams.findViewById(R.id.tv_addTeam).performClick();
        assertEquals("你的昵称为空,需要设置昵称后才可以发起组队!", ShadowToast.getTextOfLatestToast());
        info.setUserName("爱丽丝");

        teams.findViewById(R.id.tv_addTeam).performClick();
        AddZuduiActivity add = (AddZuduiActivity) TestSupport.next();
        ((EditText) add.findViewById(R.id.value_level)).setText("钻石");
        // The level counter reads typed length over the limit: two characters typed, limit 4.
        assertEquals("2/4", ((TextView) add.findViewById(R.id.tv_levelCharNum)).getText().toString());
        ((EditText) add.findViewById(R.id.Value_TeamDeclaration)).setText("爱丽丝周末约战");
        ((EditText) add.findViewById(R.id.value_Qq)).setText("wx10001");
        // WeChat is chosen as the kind of contact given in the field above.
        add.findViewById(R.id.rb_wechat).performClick();
        TestSupport.offline(() -> {
            add.findViewById(R.id.btnSendAsk).performClick();
            assertTrue(TestSupport.toast("未连接到网络!"));
        });
        // After the offline attempt, the progress dialog must not remain showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        add.findViewById(R.id.btnSendAsk).performClick();
        assertTrue(TestSupport.waitFor(add::isFinishing, 15000));
        assertEquals("成功发起组队请求!", ShadowToast.getTextOfLatestToast());

        // The list is refreshed by hand so the new team-up is fetched.
        teams.onRefresh();
        assertTrue(TestSupport.waitFor(() -> TestSupport.text(teams).contains("爱丽丝周末约战"), 15000));
        TestSupport.moreWhileOffline(teams);
        // Tapping one's own team-up is refused, since the user cannot add themselves as a friend.
        clickRow(teams, "爱丽丝周末约战");
        assertEquals("召唤师不能添加自己为好友!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teamUpAuthorCanBeAddedOverImOrMessagedWhenAFriend() {
        IndexActivity index = TestSupport.login("alice");
        ZuduiActivity teams = (ZuduiActivity) tab(index, R.id.radio_button1, "周末一起打比赛");
        // The local friend database must list 10010 before that author's team-up is opened below.
        assertTrue(TestSupport.waitFor(() -> new UserFriendDataBase(app).isFriend(10010), 15000));

        TeamContentActivity stranger = open(TeamContentActivity.class, teams, "找个辅助一起上分", "伊万打野王");
        assertTrue(TestSupport.text(stranger).contains("30,找个辅助一起上分"));
        // The add-contact button copies a value to the clipboard rather than starting a screen.
        stranger.findViewById(R.id.btnAddQQ).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("10009", clip.getText().toString());
        ((EditText) stranger.findViewById(R.id.etValue_tip)).setText("一起上分吧");
        // A friend request with a note finishes the screen once it has been sent.
        stranger.findViewById(R.id.btnAddFriend).performClick();
        assertTrue(TestSupport.waitFor(stranger::isFinishing, 15000));
        assertEquals("成功发送好友请求!", ShadowToast.getTextOfLatestToast());

        TeamContentActivity friend = open(TeamContentActivity.class, teams, "周末一起打比赛", "朱迪");
        // For a friend, the add button is hidden and the message button opens a chat with that
        // friend's id.
        assertEquals(View.GONE, friend.findViewById(R.id.btnAddFriend).getVisibility());
        friend.findViewById(R.id.btnSendMsg).performClick();
        Intent chat = started.getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(10010, chat.getIntExtra("FriendId", 0));
    }

    // ---- guides

    @Test
    public void guidesAndVideosOpenTheirArticles() {
        IndexActivity index = TestSupport.login("alice");
        // The guides tab is first opened offline, so it shows its retry button. openedOffline taps
        // that button once the network is back, and tab() then waits for the content.
        openedOffline(() -> {
            index.findViewById(R.id.radio_button4).performClick();
            return TestSupport.currentTab(index);
        });
        GonglueActivity guides = (GonglueActivity) tab(index, R.id.radio_button4, "打野入门攻略");
        // The icon loads asynchronously and counts as loaded once the ImageView holds a
        // BitmapDrawable.
        assertTrue(TestSupport.waitFor(() -> ((ImageView) row(guides, "打野入门攻略").findViewById(R.id.iv_icon))
                .getDrawable() instanceof BitmapDrawable, 15000));
        open(PushNewsContentActivity.class, guides, "新版本更新公告", "新版本今日上线");
        TestSupport.moreWhileOffline(guides);

        // The video list is opened offline in the same way, from the guides screen's video button.
        VideoListActivity videos = (VideoListActivity) openedOffline(() -> {
            guides.findViewById(R.id.tvVideo).performClick();
            return TestSupport.next();
        });
        assertTrue(TestSupport.waitFor(() -> TestSupport.text(videos).contains("精彩集锦"), 15000));
        open(PushNewsContentActivity.class, videos, "精彩集锦", "本周最佳操作");
        TestSupport.moreWhileOffline(videos);
    }

    // ---- helpers of this file

    /** Clicks a tab's radio button and waits until the tab shows the given text. */
    private static Activity tab(IndexActivity index, int radio, String shows) {
        index.findViewById(radio).performClick();
        Activity tab = TestSupport.currentTab(index);
        // On a timeout, the failure message names the text that was missing.
        assertTrue(shows + " not shown", TestSupport.waitFor(() -> TestSupport.text(tab).contains(shows), 15000));
        return tab;
    }

    private static View row(Activity screen, String text) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Under a header-wrapping adapter, header and footer views report a negative view type
            // and are skipped. The matched view carries its position as a tag for clickRow.
            if (list.getAdapter().getItemViewType(i) >= 0 && TestSupport.rowText(row).contains(text)) {
                row.setTag(i);
                return row;
            }
        }
        // No matching row fails the test at once.
        throw new AssertionError("no row " + text);
    }

    private static void clickRow(Activity screen, String text) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        View row = row(screen, text);
        int position = (Integer) row.getTag();
        // Clicks with a position and id taken from the full adapter, headers included.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** Opens a list screen with no network: it offers its retry button, tapped once the network is back. */
    private static Activity openedOffline(Supplier<Activity> open) {
        // The one-element array lets the lambda hand the screen out, because a lambda can only
        // capture effectively final locals.
        Activity[] screen = new Activity[1];
        TestSupport.offline(() -> {
            screen[0] = open.get();
            assertTrue(TestSupport.waitFor(() -> screen[0].findViewById(R.id.btn).isShown(), 15000));
        });
        // The retry button is tapped only after the offline block has ended, so the retry runs
        // online.
        screen[0].findViewById(R.id.btn).performClick();
        return screen[0];
    }

    private static int stateOfRow(Activity screen, String text) {
        // Returns the resource id the state drawable was created from, for comparison with
        // R.drawable values.
        return shadowOf(((ImageView) row(screen, text).findViewById(R.id.iv_state)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row, starts the screen it opened and waits until it shows the given text. */
    private <T extends Activity> T open(Class<T> screen, Activity from, String row, String shows) {
        clickRow(from, row);
        // The cast fails the test if the tap opened a different screen.
        T opened = screen.cast(TestSupport.next());
        assertTrue(shows + " not shown", TestSupport.waitFor(() -> TestSupport.text(opened).contains(shows), 15000));
        return opened;
    }
}
