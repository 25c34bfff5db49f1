/*
 * Drives the guild-post screens under Robolectric the way a user would. Each test first calls
 * category(), which logs in, clicks the guild tab, opens a category from the top banner or the
 * grid, and waits until GongHuiActivity lists its posts. Rows, beans and popup menus are read
 * through the adapter wrapped inside the list's header adapter, so the indices passed between
 * helpers count posts only. The header count is added back only where the ListView itself is
 * clicked or scrolled. Results that arrive asynchronously are polled with waitFor and a timeout.
 */
package com.valmetor;

import static com.valmetor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valmetor.guild.IndexActivity;
import com.valmetor.guild.bean.TieZiMsgBean;
import com.valmetor.guild.gh.FenLeiActivity;
import com.valmetor.guild.gh.GongHuiActivity;
import com.valmetor.guild.gh.ImagePagerActivity;
import com.valmetor.guild.gh.ReplyActivity;
import com.valmetor.guild.gh.TieziContentActivity;
import com.valmetor.guild.gh.post.PublishedActivity;
import com.valmetor.guild.gh.post.TestPicActivity;
import com.valmetor.guild.wb.FriendVerifyActivity;
import com.valmetor.qmcs.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Guild posts, as heidi (author of posts 201 and 203) uses them against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

	@After
	public void tearDown() {
		// All cleanup is left to TestSupport, and every test logs in again through category(), so
		// no screen or login carries over from one test to the next.
		TestSupport.tearDown();
	}

	/** Categories → a category's posts: avatar, tag, text, counts, picture grid; "more" past the end says all is loaded; a picture opens the pager there. */
	@Test
	public void categoryShowsPostsAndPicturesOpenThePager() {
		GongHuiActivity gh = category("综合讨论");
		// rowOf skips forwarded copies, so i points at the original post even when a forward with
		// the same text sits above it.
		int i = rowOf(gh, "新赛季上分路线分享");
		View row = row(gh, i);
		// row() inflates a fresh view with no convertView, so the fields read here reflect the
		// bean as it is at this moment.
		assertEquals("海蒂", text(row, R.id.tvNickname));
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_tieziTag).getVisibility());
		assertEquals("1", text(row, R.id.tvZan));
		GridView grid = (GridView) row.findViewById(R.id.gridview);
		// The post carries two pictures, which gives the grid adapter two items; the pager
		// indicator checked below relies on this count.
		assertEquals(2, grid.getAdapter().getCount());

		// The footer hint is the load-more button; with no further page, the screen toasts that
		// everything is loaded.
		gh.findViewById(R.id.pull_list_footer_hint).performClick();
		assertTrue(TestSupport.toast("已经全部加载"));

		// Position 1 is the second picture, so the pager opens on it and its indicator reads 2/2,
		// a 1-based position over the count of 2.
		grid.performItemClick(null, 1, 1);
		ImagePagerActivity a = (ImagePagerActivity) TestSupport.next();
		assertEquals("2/2", ((TextView) a.findViewById(R.id.indicator)).getText().toString());
	}

	/** Like, then unlike, a post; forward it after the confirm: the forward heads the category. */
	@Test
	public void likeAndForwardFromARow() {
		GongHuiActivity gh = category("综合讨论");
		int i = rowOf(gh, "今晚有人开黑吗");
		// The bean is held directly so the waits can watch its fields change after the server
		// answers, independent of any view.
		TieZiMsgBean bean = bean(gh, i);
		// The like count is stored as a string, so it is parsed once to serve as the baseline for
		// both toggles.
		int zan = Integer.parseInt(bean.getZanCount());
		row(gh, i).findViewById(R.id.ll_zan).performClick();
		// The first tap likes the post: the count rises by one and the signed flag turns to "1",
		// so a count of 3 becomes 4.
		assertTrue(waitFor(() -> Integer.parseInt(bean.getZanCount()) == zan + 1 && "1".equals(bean.getIsZanSigned()), 10000));
		// The row is rebuilt for the second tap, so the click goes through a view bound to the
		// bean's current like state.
		row(gh, i).findViewById(R.id.ll_zan).performClick();
		// The second tap undoes the like: the count returns to the baseline and the flag to "0".
		assertTrue(waitFor(() -> Integer.parseInt(bean.getZanCount()) == zan && "0".equals(bean.getIsZanSigned()), 10000));

		row(gh, i).findViewById(R.id.ll_Forwarding).performClick();
		// Forwarding asks for confirmation first; the positive button sends the forward.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.toast("转发成功!"));
		// The list is refreshed by hand so the new forward is fetched; the wait then looks for the
		// forward prefix on the row at data index 1.
		gh.onRefresh();
		assertTrue(waitFor(() -> text(row(gh, 1), R.id.tvText).startsWith("转发自:爱丽丝"), 10000));
	}

	/** A post shows its comments with floors and quoted replies; a reply to a comment shows there with its quote. */
	@Test
	public void postShowsCommentsAndAReplyToACommentShows() {
		GongHuiActivity gh = category("综合讨论");
		ListView lv = (ListView) gh.findViewById(R.id.list);
		// performItemClick on the ListView takes positions that include the header rows, while
		// rowOf returns an index into the wrapped adapter, so the header count is added.
		lv.performItemClick(null, rowOf(gh, "新赛季上分路线分享") + lv.getHeaderViewsCount(), 0);
		// The click only records the intent. started() pops that intent and the content screen is
		// built from it here, and the controller is kept so the screen's lifecycle can be driven
		// later.
		ActivityController<TieziContentActivity> c = Robolectric.buildActivity(TieziContentActivity.class, started()).setup();
		TieziContentActivity tc = c.get();
		ListView comments = (ListView) tc.findViewById(R.id.list);
		// Waits until the comments have arrived and the particular comment being checked is among
		// them.
		assertTrue(waitFor(() -> comments.getAdapter().getCount() > 0 && commentWith(tc, "谢谢支持") != null, 10000));
		View second = commentWith(tc, "谢谢支持");
		assertEquals("2楼", text(second, R.id.floor));
		assertEquals("学到了", text(second, R.id.tvReplyContent));

		// nanoTime makes the reply unique, so the later search cannot match a reply left by an
		// earlier run.
		String reply = "回得好 " + System.nanoTime();
		commentWith(tc, "学到了").findViewById(R.id.btn_reply).performClick();
		ReplyActivity r = (ReplyActivity) TestSupport.next();
		((EditText) r.findViewById(R.id.etContent)).setText(reply);
		r.findViewById(R.id.btnSend).performClick();
		// The reply screen finishes itself once the send succeeds.
		assertTrue(waitFor(r::isFinishing, 10000));
		// The content screen is walked through leaving and returning; after that, the new reply is
		// expected to appear in its list.
		c.pause().stop().restart().start().resume();
		assertTrue(waitFor(() -> commentWith(tc, reply) != null, 10000));
		// The new reply quotes the comment it answered.
		assertEquals("学到了", text(commentWith(tc, reply), R.id.tvReplyContent));
	}

	/** Publish with a picture picked in the album: the post heads the category; then its author deletes it. */
	@Test
	public void publishWithAPictureThenDeleteIt() throws Exception {
		// Pictures are picked from external storage, so storage is mounted before the album is
		// filled.
		TestSupport.mountStorage();
		// an entry with no file first: the album lists only the picture
		TestSupport.gallery(null, TestSupport.picture(new File(Environment.getExternalStorageDirectory(), "DCIM/pick.jpg")));

		GongHuiActivity gh = category("攻略心得");
		gh.findViewById(R.id.Post).performClick();
		PublishedActivity p = (PublishedActivity) TestSupport.next();
		p.findViewById(R.id.btnAddPic).performClick();
		// The album picker opens from the publish screen's add-picture button.
		TestPicActivity pick = (TestPicActivity) TestSupport.next();
		((GridView) pick.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		pick.findViewById(R.id.bt_finish).performClick();
		// giveResult hands the picker's result back to the publish screen; after that, its grid
		// holds the one chosen picture.
		TestSupport.giveResult(p, pick);
		assertEquals(1, ((GridView) p.findViewById(R.id.gridview)).getAdapter().getCount());

		// A unique text lets rowOf find exactly this post later, including after its deletion.
		String text = "新帖 " + System.nanoTime();
		((EditText) p.findViewById(R.id.etContent)).setText(text);
		p.findViewById(R.id.btnSend).performClick();
		assertTrue(waitFor(p::isFinishing, 10000));
		// The publish screen's result is passed back to the category screen, which is then
		// expected to show the new post at index 0 with its one picture.
		TestSupport.giveResult(gh, p);
		assertTrue(waitFor(() -> text(row(gh, 0), R.id.tvText).equals(text), 10000));
		assertEquals(1, ((GridView) row(gh, 0).findViewById(R.id.gridview)).getAdapter().getCount());

		PopupWindow menu = more(gh, 0);
		// On one's own post, the menu hides the report action and offers delete.
		assertEquals(View.GONE, menu.getContentView().findViewById(R.id.ll_Report).getVisibility());
		menu.getContentView().findViewById(R.id.item_popupwindows_Delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.toast("成功删除!"));
		// rowOf returns -1 once no non-forward post carries the text.
		assertTrue(waitFor(() -> rowOf(gh, text) < 0, 10000));
	}

	/** Someone else's post: its menu offers adding the author as a friend and reporting it; no delete. */
	@Test
	public void othersPostMenuAddsFriendAndReports() {
		GongHuiActivity gh = category("综合讨论");
		// more() scrolls the row into view before tapping it, because only laid-out children can
		// be reached.
		PopupWindow menu = more(gh, rowOf(gh, "今晚有人开黑吗"));
		View v = menu.getContentView();
		assertEquals(View.GONE, v.findViewById(R.id.ll_Delete).getVisibility());
		v.findViewById(R.id.item_popupwindows_AddFriend).performClick();
		// The friend screen is checked through the intent the tap started; it is never built.
		Intent add = started();
		assertEquals(FriendVerifyActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(10001, add.getIntExtra("FriendId", 0));

		// A fresh popup is opened for the report action.
		menu = more(gh, rowOf(gh, "今晚有人开黑吗"));
		menu.getContentView().findViewById(R.id.item_popupwindows_Report).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.toast("举报成功!"));
	}

	/** An empty reply is refused on the spot; nothing is sent. */
	@Test
	public void emptyReplyIsRefused() {
		GongHuiActivity gh = category("综合讨论");
		// The reply screen is built directly from a post bean and a type extra of "0", without
		// going through a post screen.
		Intent i = new Intent(gh, ReplyActivity.class).putExtra("TieZiMsgBean", bean(gh, 0)).putExtra("type", "0");
		ReplyActivity r = Robolectric.buildActivity(ReplyActivity.class, i).setup().get();
		r.findViewById(R.id.btnSend).performClick();
		assertEquals("请输入回复内容!", ShadowToast.getTextOfLatestToast());
		// The screen stays open because the empty text is refused before anything is sent.
		assertFalse(r.isFinishing());
	}

	// ---- helpers: the user's way through the screens

	/** heidi logs in, opens the guild tab and the named category, and waits for its posts. */
	private GongHuiActivity category(String name) {
		IndexActivity index = TestSupport.login("heidi");
		((RadioButton) index.findViewById(R.id.radio_button2)).performClick();
		// The guild tab's content is taken as the category screen.
		FenLeiActivity fl = (FenLeiActivity) TestSupport.currentTab(index);
		TextView top = (TextView) fl.findViewById(R.id.tv_Topname);
		GridView grid = (GridView) fl.findViewById(R.id.gridView);
		// The category grid fills asynchronously, so its cells are read only once the adapter has
		// items.
		assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000));
		// The top category appears as a separate banner and is opened from its logo; every other
		// category is matched by name in the grid.
		if (name.equals(top.getText().toString())) {
			fl.findViewById(R.id.iv_Toplogo).performClick();
		} else {
			// Each grid cell is inflated afresh to read its name, and a matching cell is clicked
			// with its position as id.
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				if (name.equals(text(grid.getAdapter().getView(i, null, grid), R.id.tv_fenlei_name))) {
					grid.performItemClick(null, i, i);
				}
			}
		}
		GongHuiActivity gh = (GongHuiActivity) TestSupport.next();
		ListView lv = (ListView) gh.findViewById(R.id.list);
		// The count is taken from the header-wrapping adapter, so header and footer views count
		// toward the two.
		assertTrue(waitFor(() -> lv.getVisibility() == View.VISIBLE && lv.getAdapter().getCount() > 2, 10000));
		return gh;
	}

	private static AdapterView<?> posts(GongHuiActivity gh) {
		return (AdapterView<?>) gh.findViewById(R.id.list);
	}

	/**
	 * Unwraps the header adapter, so that positions and getItem refer to posts alone.
	 */
	private static android.widget.ListAdapter rows(GongHuiActivity gh) {
		return ((HeaderViewListAdapter) posts(gh).getAdapter()).getWrappedAdapter();
	}

	private static View row(GongHuiActivity gh, int i) {
		// Inflates a new view on each call, with no convertView passed in.
		return rows(gh).getView(i, null, (ViewGroup) posts(gh));
	}

	private static TieZiMsgBean bean(GongHuiActivity gh, int i) {
		return (TieZiMsgBean) rows(gh).getItem(i);
	}

	private static int rowOf(GongHuiActivity gh, String content) {
		for (int i = 0; i < rows(gh).getCount(); i++) {
			// Requires an exact text match and a forward flag of "0", so a forward that carries
			// the same text never counts.
			if (content.equals(bean(gh, i).getConentText()) && "0".equals(bean(gh, i).getIsForward())) {
				return i;
			}
		}
		// Returns -1 when no post matches.
		return -1;
	}

	/** Scrolls a row onto the screen, taps its "more" button and returns the popup it shows. */
	private static PopupWindow more(GongHuiActivity gh, int i) {
		ListView lv = (ListView) posts(gh);
		// The ListView position includes the header rows. The child index below is this position
		// minus the first visible one; for example, position 5 with position 3 first visible gives
		// child 2.
		int pos = i + lv.getHeaderViewsCount();
		lv.setSelection(pos);
		assertTrue(waitFor(() -> lv.getFirstVisiblePosition() <= pos && pos <= lv.getLastVisiblePosition(), 5000));
		lv.getChildAt(pos - lv.getFirstVisiblePosition()).findViewById(R.id.more).performClick();
		// The popup is taken as the latest one the application's shadow recorded.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static View commentWith(TieziContentActivity tc, String content) {
		ListView lv = (ListView) tc.findViewById(R.id.list);
		android.widget.ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each comment is inflated afresh and matched on its own text, not on the text it
			// quotes.
			View v = a.getView(i, null, lv);
			if (content.equals(text(v, R.id.tvText))) {
				return v;
			}
		}
		// Returns null when no comment matches, which the callers' waits treat as "not yet".
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Intent started() {
		// Pops the next started-activity intent, so each call consumes one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
