/*
 * Drives 我的 (WoDeActivity) and the screens it opens through Robolectric as a user would: a test
 * logs in, opens 我的 with woDe, clicks views, answers for camera, gallery and crop through answer
 * and otherApp, and polls with TestSupport.waitFor until the server's reply reaches the UI. Every
 * start-for-result lands on two queues, the caller's and the application's, so the helpers take
 * the intent off both; next() and peekNextStartedActivity then see only later starts. Results go
 * back through giveResult, which passes the child's result to its caller. Tests run in name order,
 * so later steps rely on server state left by earlier ones, such as a2's nickname.
 */
package com.valmetor;

import static com.valmetor.TestSupport.click;
import static com.valmetor.TestSupport.field;
import static com.valmetor.TestSupport.giveResult;
import static com.valmetor.TestSupport.next;
import static com.valmetor.TestSupport.toast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valmetor.guild.IndexActivity;
import com.valmetor.guild.bean.AlbumPicMsgBean;
import com.valmetor.guild.bean.GuildInfoBean;
import com.valmetor.guild.bean.UserInfoBean;
import com.valmetor.guild.wb.ShowAlbumPicsActivity;
import com.valmetor.guild.wd.WoDeActivity;
import com.valmetor.guild.zd.AddZuduiActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.LoginInfoUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * 我的 (WoDeActivity) and the screens it opens, as grace (guild founder, album owner), heidi (a 25-picture album)
 * and ivan use them against the stand-ins. Later steps see the earlier ones' changes (name order).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MeTest {

    /**
     * The IndexActivity from the latest login; woDe and g1 set it, and tests use it to reach the
     * tabs and to hand 我的's result back.
     */
    private IndexActivity index;

    @Before
    public void setUp() {
        // Runs before every test so each one starts with storage mounted and the gallery reset.
        TestSupport.mountStorage();
        // With no arguments the gallery holds nothing, the same call a3 uses for an empty gallery
        // answer.
        TestSupport.gallery();
    }

    @After
    public void tearDown() {
        // Also called in the middle of d1 to switch from grace to heidi.
        TestSupport.tearDown();
    }

    // ---- helpers: the user's way through the screens

    /** Logs in and opens 我的 from the first tab's avatar. */
    private WoDeActivity woDe(String user) {
        index = TestSupport.login(user);
        // The avatar click makes IndexActivity start 我的 for a result.
        TestSupport.currentTab(index).findViewById(R.id.smallLogo).performClick();
        Intent i = shadowOf(index).getNextStartedActivityForResult().intent;
        // Drains the same start from the application queue so later next() and
        // peekNextStartedActivity calls do not return 我的 again.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() runs the lifecycle through onResume, which starts the profile request.
        WoDeActivity w = Robolectric.buildActivity(WoDeActivity.class, i).setup().get();
        // The profile arrives asynchronously; until userInfoBean is set, the screen's fields are
        // not filled.
        assertTrue(TestSupport.waitFor(() -> field(w, "userInfoBean") != null, 20000));
        return w;
    }

    /** Another app (camera, crop) writes a picture to the file its intent names and answers RESULT_OK. */
    private void otherApp(Activity caller, String extra, Intent data) throws Exception {
        // The caller's intent names the output file in an extra: EXTRA_OUTPUT for the camera,
        // "output" for a3's crop, and EXTRA_OUTPUT again for e1's crop.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Writes a real picture at that Uri's path, so the caller finds a file when it handles
        // RESULT_OK.
        TestSupport.picture(new File(((Uri) started.getParcelableExtra(extra)).getPath()));
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, data);
    }

    /** Another app (gallery, camera, crop) answers without writing any file. */
    private static void answer(Activity caller, int result, Intent data) {
        // Same double drain as otherApp, but nothing is written; used for cancellations and for
        // gallery answers.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(caller).receiveResult(started, result, data);
    }

    private static void popup(int id) {
        // Taps an item of the popup menu most recently shown, such as the album's post or delete
        // picture entries.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rows(Activity a, int id) {
        // Rows are joined with "|", so a contains() check can match one row's text anywhere in the
        // list.
        return String.join("|", TestSupport.rows((AdapterView<?>) a.findViewById(id)));
    }

    private static int count(Activity a, int id) {
        ListAdapter ad = (ListAdapter) ((AdapterView<?>) a.findViewById(id)).getAdapter();
        // Returns -1 while no adapter is set, so a wait for a count of 1 keeps polling until the
        // adapter exists and holds one item.
        return ad == null ? -1 : ad.getCount();
    }

    /** Types into the latest dialog's edit field and saves (nickname, sign, guild name, phone ...). */
    private static void dialogSave(String s) {
        // Always the latest dialog: the click just before must be the one that opened it, and a4
        // relies on a failed bind leaving the same dialog latest.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_ev_info)).setText(s);
        d.findViewById(R.id.dialog_btn_save).performClick();
    }

    /** Pulls the list's header down and lets go. */
    private static void pull(View list) {
        // Down at y=10, move to y=400, up at y=400: a 390-pixel drag, the pull that triggers the
        // list's refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    // ---- tests

    @Test
    public void a1_woDeShowsOwnProfileAndItsIconReachesTheTab() {
        WoDeActivity w = woDe("grace");
        assertEquals("格蕾丝会长", text(w, R.id.tv_nickname));
        // The icon bitmap is downloaded after the profile, so it needs its own wait.
        assertTrue(TestSupport.waitFor(() -> field(w, "bitmap") != null, 20000));
        w.findViewById(R.id.back).performClick();
        // Back finishes 我的 with result code 1, the code IndexActivity receives.
        assertEquals(1, shadowOf(w).getResultCode());
        // Hands that result to IndexActivity, which sets the icon on the current tab's avatar.
        giveResult(index, w);
        ImageView tabIcon = (ImageView) TestSupport.currentTab(index).findViewById(R.id.smallLogo);
        Bitmap own = (Bitmap) field(w, "bitmap"), shown = ((BitmapDrawable) tabIcon.getDrawable()).getBitmap();
        // Only the sizes are compared, not the Bitmap objects.
        assertEquals(own.getWidth() + "x" + own.getHeight(), shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void a2_editProfileNicknameSignGender() {
        WoDeActivity w = woDe("grace");
        new LoginInfoUtil(w).setUserName(""); // as for a user who has no nickname yet
        Activity edit = click(w, R.id.rl_editpage);
        // The bound phone shows its middle four digits masked.
        assertEquals("138****0007", text(edit, R.id.tv_username));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tv_changeBind).getVisibility());

        edit.findViewById(R.id.rl_nickname).performClick();
        // Rejected by the local check: the digit 2 breaks the rule in the toast of 2 to 10 Chinese
        // characters or letters.
        dialogSave("格蕾丝2号");
        assertTrue(toast("昵称不合法，昵称需要是2到10个中文或字母的组合!"));
        edit.findViewById(R.id.rl_nickname).performClick();
        dialogSave("伊万打野王"); // ivan's
        // This name passes the local check, so the refusal comes from the server.
        assertTrue(toast("此昵称已经被占用!"));
        edit.findViewById(R.id.rl_nickname).performClick();
        // Seven Chinese characters fall within the 2 to 10 range, so the server accepts and the
        // row updates.
        dialogSave("格蕾丝会长大人");
        assertTrue(TestSupport.waitFor(() -> text(edit, R.id.tv_nickname).equals("格蕾丝会长大人"), 20000));
        edit.findViewById(R.id.rl_sign).performClick();
        dialogSave("每晚八点活动");
        assertTrue(TestSupport.waitFor(() -> text(edit, R.id.tv_user_sign).equals("每晚八点活动"), 20000));
        edit.findViewById(R.id.rl_gender).performClick();
        // rl_boy is the option that sets "男"; the server later stores it as sex "1".
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_boy).performClick();
        assertTrue(TestSupport.waitFor(() -> text(edit, R.id.tv_user_gender).equals("男"), 20000));

        edit.findViewById(R.id.back).performClick();
        // Returns 编辑资料's result to 我的, which shows the new nickname without a reload.
        giveResult(w, edit);
        assertEquals("格蕾丝会长大人", text(w, R.id.tv_nickname));
        index.findViewById(R.id.radio_button1).performClick(); // 组队 → 发起组队 takes the new nickname
        TestSupport.currentTab(index).findViewById(R.id.tv_addTeam).performClick();
        assertTrue(next() instanceof AddZuduiActivity);
        // 编辑资料 opened again from the same 我的 shows what the server holds
        assertTrue(TestSupport.waitFor(() -> "1".equals(((UserInfoBean) field(w, "userInfoBean")).getSex()), 20000));
        assertEquals("男", text(click(w, R.id.rl_editpage), R.id.tv_user_gender));

        // the stand-in now holds them: the profile screen shows them
        Activity profile = Robolectric.buildActivity(com.valmetor.guild.wb.ShowUserInfoActivity.class,
                new Intent().putExtra("id", 10007)).setup().get();
        // A separate profile screen for id 10007 reads from the server, proving the edits were
        // saved and not only shown locally.
        assertTrue(TestSupport.waitFor(() -> text(profile, R.id.tvNickname).equals("格蕾丝会长大人"), 20000));
        assertEquals("每晚八点活动", text(profile, R.id.tv_value_sign));
    }

    @Test
    public void a3_editIconByCameraAndCropUploadsIt() throws Exception {
        WoDeActivity w = woDe("grace");
        List<ImageView> tabIcons = new ArrayList<ImageView>();
        // Each tab is shown once so its avatar view can be collected; the five views are checked
        // after every icon change.
        for (int tab : new int[] { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button4, R.id.radio_button3 }) {
            index.findViewById(tab).performClick();
            tabIcons.add((ImageView) TestSupport.currentTab(index).findViewById(R.id.smallLogo));
        }
        // The icon URL before any change; the last step waits for it to differ.
        String before = ((UserInfoBean) field(w, "userInfoBean")).getFigure();
        Activity edit = click(w, R.id.rl_editpage);
        // The local file where 编辑资料 keeps the current icon.
        String picture = (String) field(edit, "picturePath");
        assertTrue(TestSupport.waitFor(() -> new File(picture).length() > 0, 20000)); // the old icon was fetched

        // a gallery picture with no file, a photo whose crop is cancelled: the icon stays
        byte[] cached = Files.readAllBytes(new File(picture).toPath());
        // One gallery entry without a file: picking media item 1 finds nothing to crop.
        TestSupport.gallery((String) null);
        edit.findViewById(R.id.rl_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_picture).performClick();
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        answer(edit, Activity.RESULT_OK, new Intent().setData(picked));
        // The application queue was drained in answer, so an empty queue here means no crop was
        // started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()); // no crop
        TestSupport.gallery(); // an empty answer
        edit.findViewById(R.id.rl_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_picture).performClick();
        answer(edit, Activity.RESULT_OK, new Intent().setData(picked));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        edit.findViewById(R.id.rl_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_camera).performClick();
        // The camera writes its file and returns null data; the crop answer that follows is a
        // cancellation.
        otherApp(edit, MediaStore.EXTRA_OUTPUT, null);
        answer(edit, Activity.RESULT_CANCELED, null);
        // Byte-for-byte equal to the earlier copy: neither the empty gallery answers nor the
        // cancelled crop replaced the cached icon.
        assertArrayEquals(cached, Files.readAllBytes(new File(picture).toPath()));

        // A second pass checks that a later change still reaches every tab, not only the first
        // one.
        for (int change = 1; change <= 2; change++) { // each change shows on every tab
            List<Drawable> shown = new ArrayList<Drawable>();
            // The drawables before this change, to check by identity that each tab gets a new one.
            tabIcons.forEach(icon -> shown.add(icon.getDrawable()));
            // Cleared so the wait below matches only the broadcast from this change.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            edit.findViewById(R.id.rl_icon).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_camera).performClick();
            otherApp(edit, MediaStore.EXTRA_OUTPUT, null);
            // The crop reads its target from "output" and answers with an empty Intent, so the
            // result is taken from the written file.
            otherApp(edit, "output", new Intent());
            assertTrue(TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> "msg.update.own.icon".equals(i.getAction())), 20000));
            for (int t = 0; t < tabIcons.size(); t++) {
                assertNotNull(tabIcons.get(t).getDrawable());
                assertTrue("change " + change + ", tab " + t, tabIcons.get(t).getDrawable() != shown.get(t));
                assertEquals("tab " + t + " shows the new icon", 40, ((BitmapDrawable) tabIcons.get(t).getDrawable()).getBitmap().getWidth());
            }
        }

        edit.findViewById(R.id.iv_user_icon).performClick(); // PicViewer shows the icon
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        assertTrue(((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);

        edit.findViewById(R.id.back).performClick();
        // Back returns the new icon as a "bitmap" extra for 我的.
        assertNotNull(shadowOf(edit).getResultIntent().getParcelableExtra("bitmap"));
        giveResult(w, edit);
        // After the result, 我的 reloads the profile; the server's icon URL must differ from the one
        // read before the changes.
        assertTrue(before, TestSupport.waitFor(() -> !before.equals(((UserInfoBean) field(w, "userInfoBean")).getFigure()), 20000));
    }

    @Test
    public void a4_changeBoundPhone() {
        WoDeActivity w = woDe("grace");
        Activity edit = click(w, R.id.rl_editpage);
        edit.findViewById(R.id.tv_changeBind).performClick();
        // Five digits cannot be bound, so the server's failure toast appears and the dialog stays
        // latest.
        dialogSave("12345");
        assertTrue(toast("绑定失败,请稍后重试!"));
        // Typed into the same dialog; no new click is needed.
        dialogSave("13900010007");
        assertTrue(toast("绑定成功!"));
        edit.findViewById(R.id.back).performClick();
        giveResult(w, edit);
        // 我的 reloads the profile after the result; the username is the bound phone, now starting
        // with 139.
        assertTrue(TestSupport.waitFor(() -> ((UserInfoBean) field(w, "userInfoBean")).getUserName().startsWith("139"), 20000));
        assertEquals("139****0007", text(click(w, R.id.rl_editpage), R.id.tv_username));
    }

    @Test
    public void b1_myPostsLikeAndOpen() {
        WoDeActivity w = woDe("grace");
        Activity posts = click(w, R.id.rl_mytiezi);
        assertTrue(TestSupport.waitFor(() -> rows(posts, R.id.list).contains("格蕾丝公会招新"), 20000));
        AdapterView<?> lv = (AdapterView<?>) posts.findViewById(R.id.list);
        // Adapter positions count header views, so the first post sits at position header.
        int header = ((android.widget.ListView) lv).getHeaderViewsCount();
        // A fresh row view is built from the adapter, so it reflects the adapter's current data.
        View row = ((ListAdapter) lv.getAdapter()).getView(header, null, (ViewGroup) lv);
        assertEquals("1", ((TextView) row.findViewById(R.id.tvZan)).getText().toString());
        row.findViewById(R.id.ll_zan).performClick();
        // The row is rebuilt on each poll because the like count changes only after the server
        // answers.
        assertTrue(TestSupport.waitFor(() -> ((TextView) ((ListAdapter) lv.getAdapter()).getView(header, null, (ViewGroup) lv)
                .findViewById(R.id.tvZan)).getText().toString().equals("2"), 20000));
        // Item clicks also count the header, so the same position opens the first post.
        lv.performItemClick(null, header, 0);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(open.getComponent().getClassName().endsWith("TieziContentActivity"));

        // 我的点赞 now lists it, 我的收藏 lists grace's favourite
        w.findViewById(R.id.rl_myzan).performClick();
        Activity likes = next();
        assertEquals("我的点赞", text(likes, R.id.title));
        assertTrue(TestSupport.waitFor(() -> rows(likes, R.id.list).contains("格蕾丝公会招新"), 20000));
        w.findViewById(R.id.rl_myshou).performClick();
        Activity favs = next();
        assertEquals("我的收藏", text(favs, R.id.title));
        assertTrue(TestSupport.waitFor(() -> rows(favs, R.id.list).contains("格蕾丝公会招新"), 20000));
        // Both lists are asked for more pages while offline.
        TestSupport.moreWhileOffline(posts);
        TestSupport.moreWhileOffline(likes);
    }

    @Test
    public void c1_myTasksClaimAFinishedOne() {
        Activity tasks = click(woDe("grace"), R.id.rl_mytask);
        assertTrue(TestSupport.waitFor(() -> rows(tasks, R.id.list).contains("每日签到 经验:10蘑币:5 领取"), 20000));
        String all = rows(tasks, R.id.list);
        assertTrue(all, all.contains("发表一个帖子 经验:20蘑币:10 未完成") && all.contains("加入一个战队 经验:30蘑币:20 已领取"));
        AdapterView<?> lv = (AdapterView<?>) tasks.findViewById(R.id.list);
        // Offline, a pull only shows the network toast and the header hint returns to its idle
        // text; a footer tap likewise returns to its idle text.
        TestSupport.offline(() -> {
            pull(lv);
            assertTrue(toast("未连接到网络!"));
            assertEquals("下拉刷新", text(tasks, R.id.pull_list_header_hint));
            tasks.findViewById(R.id.pull_list_footer_hint).performClick();
            assertTrue(TestSupport.waitFor(() -> text(tasks, R.id.pull_list_footer_hint).equals("查看更多"), 15000));
        });
        ListAdapter ad = (ListAdapter) lv.getAdapter();
        // Finds the claimable row by text; the click on its receive button sends the claim.
        for (int i = 0; i < ad.getCount(); i++) {
            View row = ad.getView(i, null, (ViewGroup) lv);
            if (TestSupport.rowText(row).contains("每日签到")) {
                row.findViewById(R.id.tvReceive).performClick();
                break;
            }
        }
        assertTrue(toast("领取成功!"));
        // After the claim, the same task reads as claimed.
        assertTrue(TestSupport.waitFor(() -> rows(tasks, R.id.list).contains("每日签到 经验:10蘑币:5 已领取"), 20000));
    }

    @Test
    public void d1_albumShowAddAndDeletePictures() throws Exception {
        WoDeActivity w = woDe("grace");
        Activity album = click(w, R.id.rl_myalbum);
        // The add button shows because grace owns the album.
        assertEquals(View.VISIBLE, album.findViewById(R.id.tv_addpics).getVisibility());
        // One album entry; tapping it opens its pictures.
        assertTrue(TestSupport.waitFor(() -> count(album, R.id.gridView) == 1, 20000));
        ((GridView) album.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        ShowAlbumPicsActivity show = (ShowAlbumPicsActivity) next();
        assertEquals("我的相册", text(show, R.id.title));
        assertTrue(TestSupport.waitFor(() -> ShowAlbumPicsActivity.lists.size() == 3, 20000));
        assertEquals(913, ShowAlbumPicsActivity.lists.get(0).getPicId()); // newest first
        ((GridView) show.findViewById(R.id.gridView)).performItemClick(null, 3, 0); // row 0 is the day header
        Intent pager = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(pager.getComponent().getClassName().endsWith("ImagePagerActivity"));
        // Grid position 3 opens the pager at the first picture, with all three URLs passed along.
        assertEquals(0, pager.getIntExtra("image_index", -1));
        assertEquals(3, pager.getStringArrayListExtra("image_urls").size());

        upload(show, 1);
        assertTrue(TestSupport.waitFor(() -> ShowAlbumPicsActivity.lists.size() == 4, 20000));
        // The uploaded picture is newest, so it is first in the list.
        AlbumPicMsgBean added = ShowAlbumPicsActivity.lists.get(0);

        // 删除图片: select the new one, confirm, it is gone
        show.findViewById(R.id.tv_managePics).performClick();
        popup(R.id.item_pop_deletepic);
        Activity del = next();
        del.findViewById(R.id.tv_delete).performClick();
        // Deleting with nothing chosen only shows a toast.
        assertTrue(toast("请选择要删除的图片!"));
        GridView grid = (GridView) del.findViewById(R.id.gridView);
        ((ListAdapter) field(del, "adapter")).getView(0, null, grid).findViewById(R.id.image).performClick();
        assertEquals("已选择(1)", text(del, R.id.title));
        del.findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(del::isFinishing, 20000));
        // The result makes the album reload, dropping the deleted picture.
        giveResult(show, del);
        assertTrue(TestSupport.waitFor(() -> ShowAlbumPicsActivity.lists.size() == 3, 20000));
        for (AlbumPicMsgBean b : ShowAlbumPicsActivity.lists) {
            // Every remaining id differs from the one uploaded, so the delete removed that
            // picture.
            assertTrue(b.getPicId() != added.getPicId());
        }

        // heidi's 25 pictures: pulled to page 2, then an upload reloads from page 1 and every picture can be reached
        TestSupport.tearDown();
        Activity big = click(woDe("heidi"), R.id.rl_myalbum);
        assertTrue(TestSupport.waitFor(() -> count(big, R.id.gridView) == 1, 20000));
        ((GridView) big.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        ShowAlbumPicsActivity pages = (ShowAlbumPicsActivity) next();
        List<?> shown = (List<?>) field(pages, "showList");
        // The first page holds 21 pictures; a footer refresh loads the last 4, giving 25.
        assertTrue(TestSupport.waitFor(() -> shown.size() == 21, 20000));
        pages.onFooterRefresh(null);
        assertTrue(TestSupport.waitFor(() -> shown.size() == 25, 20000));
        // Two uploads make 27 on the server; the reload starts again from page 1, so 21 are shown.
        upload(pages, 2);
        assertTrue(TestSupport.waitFor(() -> ShowAlbumPicsActivity.lists.size() == 27 && shown.size() == 21, 20000));
        pages.onFooterRefresh(null);
        // One more footer refresh brings all 27 into view.
        assertTrue(TestSupport.waitFor(() -> shown.size() == 27, 20000));
    }

    /** 上传图片: the gallery holds n pictures, TestPicActivity picks them, they are uploaded and the album reloads. */
    private void upload(ShowAlbumPicsActivity show, int n) throws Exception {
        // Writes n picture files named new0.jpg, new1.jpg and so on into the cache directory.
        String[] paths = new String[n];
        for (int i = 0; i < n; i++) {
            paths[i] = TestSupport.picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "new" + i + ".jpg"));
        }
        // The gallery then lists exactly these files, in that order.
        TestSupport.gallery(paths);
        show.findViewById(R.id.tv_managePics).performClick();
        popup(R.id.item_pop_postpic);
        Activity add = next();
        // The choose button opens the picker; its items are the gallery entries above.
        Activity picker = click(add, R.id.tv_choose);
        for (int i = 0; i < n; i++) {
            ((GridView) picker.findViewById(R.id.gridview)).performItemClick(null, i, 0);
        }
        picker.findViewById(R.id.bt_finish).performClick();
        // Passes the picker's choice back to the upload screen before upload is tapped.
        giveResult(add, picker);
        add.findViewById(R.id.tv_upload).performClick();
        // The upload screen finishes once the server accepts the upload.
        assertTrue(TestSupport.waitFor(add::isFinishing, 20000));
        // Its result makes the album screen reload.
        giveResult(show, add);
    }

    @Test
    public void e1_myGuildEditsNameTagIntroLogoAndCheck() throws Exception {
        WoDeActivity w = woDe("grace");
        w.findViewById(R.id.rl_myguild).performClick();
        // 我的 starts the guild screen only after the guild info arrives, so the test waits for the
        // start.
        assertTrue(TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));
        Activity edit = next();
        assertEquals("格蕾丝公会", text(edit, R.id.tv_value_GuildName));
        edit.findViewById(R.id.rl_GuildName).performClick();
        dialogSave("格蕾丝战盟");
        assertTrue(TestSupport.waitFor(() -> text(edit, R.id.tv_value_GuildName).equals("格蕾丝战盟"), 20000));
        edit.findViewById(R.id.rl_guildTag).performClick();
        dialogSave("竞技");
        assertTrue(TestSupport.waitFor(() -> text(edit, R.id.tv_value_guildTag).equals("竞技"), 20000));
        edit.findViewById(R.id.rl_guildIntroduce).performClick();
        dialogSave("只收高手");
        assertTrue(TestSupport.waitFor(() -> text(edit, R.id.tv_value_guildIntroduce).equals("只收高手"), 20000));
        ((CheckBox) edit.findViewById(R.id.isNeedCheck)).setChecked(true);
        // the logo: camera, then crop into the same file, then upload
        ImageView logo = (ImageView) edit.findViewById(R.id.iv_guild_icon);
        assertTrue(TestSupport.waitFor(() -> logo.getDrawable() != null, 20000)); // the old logo was fetched
        // The logo is cleared so the wait below can see only a newly set image.
        logo.setImageDrawable(null);
        edit.findViewById(R.id.rl_GuildIcon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_camera).performClick();
        otherApp(edit, MediaStore.EXTRA_OUTPUT, null);
        // The crop reads EXTRA_OUTPUT too and writes into the camera's file.
        otherApp(edit, MediaStore.EXTRA_OUTPUT, new Intent());
        assertTrue(TestSupport.waitFor(() -> logo.getDrawable() != null, 20000));
        // from the gallery: an entry with no file and an empty answer start no crop
        TestSupport.gallery((String) null);
        // Entry without a file, then an empty gallery: neither starts a crop.
        pickLogo(edit);
        TestSupport.gallery();
        pickLogo(edit);
        // a picture whose crop comes back as data only, the file left as the camera wrote it
        TestSupport.gallery(TestSupport.picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.jpg")));
        pickLogo(edit);
        // The crop returns its image only as a 100 by 100 bitmap in "data"; that bitmap becomes
        // the logo.
        answer(edit, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertTrue(TestSupport.waitFor(() -> logo.getDrawable().getIntrinsicWidth() == 100, 20000));
        // The logo URL this screen was opened with, compared with the URL after reopening.
        String oldLogo = ((GuildInfoBean) edit.getIntent().getSerializableExtra("bean")).getFigure();

        // opened again, the guild shows what was saved
        w.findViewById(R.id.rl_myguild).performClick();
        assertTrue(TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));
        Activity again = next();
        assertEquals("格蕾丝战盟", text(again, R.id.tv_value_GuildName));
        assertEquals("竞技", text(again, R.id.tv_value_guildTag));
        assertEquals("只收高手", text(again, R.id.tv_value_guildIntroduce));
        assertTrue(((CheckBox) again.findViewById(R.id.isNeedCheck)).isChecked());
        // The server stored a new logo URL.
        assertTrue(!oldLogo.equals(((GuildInfoBean) again.getIntent().getSerializableExtra("bean")).getFigure()));
        ImageView saved = (ImageView) again.findViewById(R.id.iv_guild_icon);
        // The saved logo loads at the 100-pixel width from the data-only crop.
        assertTrue(TestSupport.waitFor(() -> saved.getDrawable() != null && saved.getDrawable().getIntrinsicWidth() == 100, 20000));
    }

    /** Taps the guild logo, chooses the gallery, and the gallery answers with its first entry. */
    private static void pickLogo(Activity edit) {
        edit.findViewById(R.id.rl_GuildIcon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_picture).performClick();
        // Media item 1 is the gallery's first entry, whatever the gallery currently holds.
        answer(edit, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
    }

    @Test
    public void f1_checkForUpdatesStartsTheCheck() {
        WoDeActivity w = woDe("ivan");
        // Cleared so the next started service is the one this click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        w.findViewById(R.id.rl_update).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The update service is started with IsCheck set to true.
        assertTrue(service.getBooleanExtra("IsCheck", false));
    }

    @Test
    public void g1_anotherUsersProfileAndAlbum() {
        // ivan opens grace's profile directly, not through 我的.
        index = TestSupport.login("ivan");
        Activity profile = Robolectric.buildActivity(com.valmetor.guild.wb.ShowUserInfoActivity.class,
                new Intent().putExtra("id", 10007)).setup().get();
        assertTrue(TestSupport.waitFor(() -> text(profile, R.id.tvId).equals("10007"), 20000));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnSendMsg).getVisibility()); // friends
        Activity album = click(profile, R.id.rl_photo_album);
        // The title ends with "的相册" for another user's album.
        assertTrue(text(album, R.id.title).endsWith("的相册"));
        // The manage button is hidden for an album the viewer does not own.
        assertEquals(View.GONE, album.findViewById(R.id.tv_managePics).getVisibility());
        assertTrue(TestSupport.waitFor(() -> ShowAlbumPicsActivity.lists.size() == 3, 20000));
        ((ShowAlbumPicsActivity) album).onFooterRefresh(null); // 3 pictures fill one page of 21
        // No further page exists, so the footer refresh only reports that everything is loaded.
        assertTrue(toast("已经全部加载!"));
    }
}
