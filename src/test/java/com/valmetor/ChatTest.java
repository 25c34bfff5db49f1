/*
 * Robolectric tests of the messaging screens. Each test logs in a test user, builds the activities
 * that Robolectric only records as started intents, acts through their views, and checks what the
 * list rows show. Peer objects act as other users on the server: they send chats, mutes or group
 * requests and collect what they receive, and every peer made through peer() is kept in peers and
 * closed in tearDown. Waiting for asynchronous effects goes through TestSupport.waitFor with a
 * timeout in milliseconds, and the helpers at the end read chat and recent-chat rows by asking the
 * adapters for fresh views.
 */
package com.valmetor;

import static com.valmetor.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetor.TestSupport.Peer;
import com.valmetor.db.FriendMsgDataBase;
import com.valmetor.db.SystemPushDataBase;
import com.valmetor.guild.IndexActivity;
import com.valmetor.guild.bean.MessageMsgBean;
import com.valmetor.guild.gh.post.TestPicActivity;
import com.valmetor.guild.wb.CreateGroupActivity;
import com.valmetor.guild.wb.GroupInfoActivity;
import com.valmetor.guild.xx.ChatActivity;
import com.valmetor.guild.xx.CustomVideoView;
import com.valmetor.guild.xx.ImageViewActivity;
import com.valmetor.guild.xx.JoinGroupActivity;
import com.valmetor.guild.xx.PushNewsContentActivity;
import com.valmetor.guild.xx.WebViewActivity;
import com.valmetor.guild.xx.XiaoXiActivity;
import com.valmetor.qmcs.R;
import com.valmetor.record.RecordButton;
import com.valmetor.util.LoginInfoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import client.NetworkThread;
import protocol.Common.MessageCommand;
import protocol.Im;

/** Chat: recent chats, friend and group chat, pictures, voice, system pushes, joining a group. Users bob, carol. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * User ids of the friend and of the logged-in account, plus the group used by the group tests;
	 * CAROL's id is also the login olderMessagesPageIn stores by hand.
	 */
	private static final int BOB = 10002, CAROL = 10003, GROUP = 502;
	/**
	 * Filled only by peer(), so that tearDown can close every connection a test opened.
	 */
	private final List<Peer> peers = new ArrayList<Peer>();

	@After
	public void tearDown() throws Exception {
		for (Peer p : peers) {
			p.close();
		}
		TestSupport.tearDown();
		ChatActivity.isAlive = false; // statics outlive the test's activities
	}

	/** The recent chats show the push channels and a friend's row, updated live, unread counted; a tap opens the chat. */
	@Test
	public void recentChatsUpdateLiveAndOpenTheChat() throws Exception {
		// login returns the tab host; its current tab is the recent-chats screen whose list the
		// test reads.
		IndexActivity index = TestSupport.login("bob");
		XiaoXiActivity xx = (XiaoXiActivity) TestSupport.currentTab(index);
		ListView lv = (ListView) xx.findViewById(R.id.lv_xiaoxi);
		// The three push channel rows must appear on their own within 10 s, before any chat
		// happens.
		assertTrue(waitFor(() -> row(lv, "游戏资讯") != null && row(lv, "游戏攻略") != null && row(lv, "游戏视频") != null, 10000));

		// nanoTime makes the text unique per run, so matching rows by text cannot hit a message
		// left over from earlier runs; the leading token is the emoji.
		String text = "[微笑]live " + System.nanoTime();
		// Judging by the calls in this class, the arguments are receiver id, group id (0 for a
		// private chat), message type (1 text, 2 picture) and content.
		peer("carol").chat(BOB, 0, 1, text);
		// The friend's row appears or updates while the screen stays open, and its intro holds the
		// latest text.
		assertTrue(waitFor(() -> row(lv, "卡萝") != null && text.equals(row(lv, "卡萝").get("intro")), 10000));
		Map<String, Object> carol = row(lv, "卡萝");
		// Unread counts are stored as strings in the row map.
		assertTrue(Integer.parseInt((String) carol.get("unreadCount")) >= 1);

		// The row's index in the adapter is used as the click position; no view is needed.
		lv.performItemClick(null, rows(lv).indexOf(carol), 0);
		// The recent chats start the chat for a result through the tab host, so the intent is
		// taken from the host's shadow.
		Intent open = shadowOf(index).getNextStartedActivityForResult().intent;
		assertEquals(CAROL, open.getIntExtra("FriendId", 0));
		// Builds the chat from the captured intent, because Robolectric records started activities
		// without launching them.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		View received = rowWith(chat, text);
		// A message from the friend renders without the failure label, which state() reads as
		// received.
		assertEquals("received", state(received));
		assertEquals(1, ((Spanned) ((TextView) received.findViewById(R.id.tv_chatcontent)).getText())
				.getSpans(0, text.length(), ImageSpan.class).length); // the emoji as a picture

		String reply = "re " + System.nanoTime(); // a reply shows in the row while sending, then with its time
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(reply);
		// Sending from inside the chat must also update the recent-chats row.
		chat.findViewById(R.id.btn_send).performClick();
		// The row first shows the sending marker in its date field, then a real time once the
		// server accepts the message.
		assertTrue(waitFor(() -> reply.equals(row(lv, "卡萝").get("intro")) && !"正在发送".equals(row(lv, "卡萝").get("date")), 10000));

		chat.findViewById(R.id.btn_back).performClick();
		// Back sets a result on the chat, which the test hands to the tab host by hand; the host
		// then clears the unread count.
		shadowOf(index).receiveResult(open, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
		assertEquals("0", row(lv, "卡萝").get("unreadCount"));
	}

	/** Text with emoji from the face panel goes to the friend; the sent row shows the emoji as a picture. */
	@Test
	public void chatWithAFriendSendsTextWithEmoji() throws Exception {
		TestSupport.login("carol");
		ChatActivity chat = friendChat();
		chat.findViewById(R.id.iv_face).performClick();
		// Runs posted main-thread work so that the face panel is laid out before its page is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		GridView faces = facePage(chat);
		// Two emoji are added, and the delete key then removes the second as one token, leaving
		// only the first.
		faces.performItemClick(null, 0, 0);
		faces.performItemClick(null, 1, 0);
		faces.performItemClick(null, faces.getCount() - 1, 0); // the delete key takes the whole last [..] token
		EditText et = (EditText) chat.findViewById(R.id.et_sendmessage);
		String text = "[微笑]hi " + System.nanoTime();
		// The first face's token is 4 characters, so substring(4) supplies the rest and the assert
		// proves the remaining token is exactly that emoji.
		et.append(text.substring(4));
		assertEquals(text, et.getText().toString());
		// One ImageSpan left means the delete removed a whole token rather than a single
		// character.
		assertEquals(1, et.getText().getSpans(0, text.length(), ImageSpan.class).length);

		// The peer is opened before sending and then polled for the text.
		Peer bob = peer("bob");
		chat.findViewById(R.id.btn_send).performClick();
		// The sent row goes from the spinner to neither label once delivery succeeds.
		assertTrue(waitFor(() -> "sent".equals(state(rowWith(chat, text))), 10000));
		assertEquals(1, ((Spanned) ((TextView) rowWith(chat, text).findViewById(R.id.tv_chatcontent)).getText())
				.getSpans(0, text.length(), ImageSpan.class).length);
		assertTrue(waitFor(() -> bob.chats().contains(text), 10000));
	}

	/** A failed message shows its label; confirming the dialog sends it again. */
	@Test
	public void failedMessageIsResent() throws Exception {
		TestSupport.login("carol");
		String text = "again " + System.nanoTime();
		// Seeds the local database with one outgoing text to the friend that the chat shows as
		// failed, without using the network.
		new FriendMsgDataBase(app()).insert(0, BOB, 0, System.currentTimeMillis() / 1000, 1, text, null, null, 0, 0, 1, 0, 1, 0);
		ChatActivity chat = friendChat();
		View row = rowWith(chat, text);
		assertEquals("failed", state(row));

		// Tapping the failure label asks for confirmation, and the positive button resends.
		row.findViewById(R.id.tvSendFailure).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> "sent".equals(state(rowWith(chat, text))), 10000));
		// The resend reuses the existing row instead of adding a copy.
		assertEquals(1, java.util.Collections.frequency(shown(chat), text));
	}

	/** 20 messages show at first; scrolling to the top pages in the older ones. */
	@Test
	public void olderMessagesPageIn() {
		// Stores login state directly rather than logging in, so the chat opens with no server
		// round trip; 10003 is CAROL.
		new LoginInfoUtil(app()).PutLogInfo("10003", "t", 0L, "localhost", 9100, "");
		FriendMsgDataBase fmDb = new FriendMsgDataBase(app());
		// 25 private texts, one second apart, with m0 the oldest.
		for (int i = 0; i < 25; i++) {
			fmDb.insert(i + 1, BOB, 0, 1700000000L + i, 1, "m" + i, null, null, 0, 0, 0, 0, 1, 0);
		}
		ChatActivity chat = friendChat();
		// Only the newest 20 load at first: 25 - 20 = 5, so m5 comes first.
		assertEquals(20, shown(chat).size());
		assertEquals("m5", shown(chat).get(0));

		ListView lv = (ListView) chat.findViewById(R.id.listview);
		// Reporting first visible item 0 and then an idle state is what asks the chat for its
		// older page.
		chat.onScroll(lv, 0, 5, lv.getCount());
		chat.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(25, shown(chat).size());
		assertEquals("m0", shown(chat).get(0));
		// No header view remains once every message is loaded.
		assertEquals(0, lv.getHeaderViewsCount());
		// bob's later picture in a group is not part of the private chat: neither its last time nor its pictures
		fmDb.insert(26, BOB, GROUP, 1700000100L, 2, "g.jpg", "/sdcard/g.jpg", null, 0, 0, 0, 0, 1, 0);
		// 1700000024 is the last private text (1700000000 + 24), not the later group picture.
		assertEquals(1700000024L, fmDb.getLastTimeByFriendId(BOB));
		assertTrue(fmDb.queryImgByFriendId(BOB).isEmpty());

		// a system push channel pages its own older pushes in
		SystemPushDataBase spDb = new SystemPushDataBase(app());
		for (int i = 0; i < 25; i++) {
			// 25 pushes on channel 1, with increasing times, mirroring the private messages above.
			spDb.insert(1, 700 + i, "p" + i, 1700000000L + i, "游戏资讯", "", i + 1, 1, 0);
		}
		// A push channel opens by its name and PushId instead of a friend id.
		ChatActivity push = Robolectric.buildActivity(ChatActivity.class, new Intent(app(), ChatActivity.class)
				.putExtra("FriendName", "游戏资讯").putExtra("PushId", 1)).setup().get();
		ListView plv = (ListView) push.findViewById(R.id.listview);
		assertEquals(20, shown(push).size());
		push.onScroll(plv, 0, 5, plv.getCount());
		push.onScrollStateChanged(plv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(25, shown(push).size());

		// a push stored and announced as ImService does, while its channel is open, shows at the bottom
		int tip = spDb.insert(1, 800, "10-01 08:00", 1800000000L, "游戏资讯", "", 26, 0, 1);
		int id = spDb.insert(1, 800, "p new", 1800000000L, "游戏资讯", "", 26, 0, 0);
		// The broadcast names both new rows and the channel, which lets the open channel pick them
		// up.
		app().sendBroadcast(new Intent("new.system.push.msg").putExtra("id", id).putExtra("tipId", tip).putExtra("PushId", 1));
		assertTrue(waitFor(() -> shown(push).size() == 26, 5000));
		// The new push is appended as the last row.
		assertEquals("p new", shown(push).get(25));
	}

	/** Pictures picked in TestPicActivity and one taken by the camera go up through the file server to the friend;
	 * a picture the friend sends is downloaded and shown; a tap opens ImageViewActivity. */
	@Test
	public void picturesArePickedTakenSentAndReceived() throws Exception {
		// Picture sending needs external storage mounted.
		TestSupport.mountStorage();
		TestSupport.login("carol");
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// The gallery holds two pictures, which the picker lists in its grid.
		TestSupport.gallery(TestSupport.picture(new File(dcim, "a.jpg")), TestSupport.picture(new File(dcim, "b.jpg")));
		ChatActivity chat = friendChat();

		chat.findViewById(R.id.iv_pic).performClick();
		// The popup's photo entry opens the picker for a result.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		// Up to 9 pictures may be picked at once.
		assertEquals(9, pick.getIntExtra("picCount", 0));
		TestPicActivity picker = Robolectric.buildActivity(TestPicActivity.class, pick).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.gridview);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 0);
		picker.findViewById(R.id.bt_finish).performClick();
		// Only the result code is forwarded, with no data intent.
		shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), null);

		chat.findViewById(R.id.iv_pic).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a picture file where the camera intent asked for its output, then reports
		// RESULT_OK.
		TestSupport.picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

		// Outgoing picture rows, excluding tip rows: 2 picked plus 1 from the camera gives 3.
		List<Integer> sent = positions(chat, b -> b.getIsTip() == 0 && b.getIsSend() == 1 && b.getMsgType() == 2);
		assertEquals(3, sent.size());
		// All three uploads must finish within 20 s.
		assertTrue(waitFor(() -> {
			for (int i : sent) if (!"sent".equals(state(view(chat, i)))) return false;
			return true;
		}, 20000));
		Peer bob = peer("bob");
		List<String> urls = new ArrayList<String>();
		for (int i : sent) {
			// After upload, each row's stored content is the file server's URL rather than the
			// local path.
			urls.add(content(chat, i));
		}
		assertTrue(waitFor(() -> bob.chats().containsAll(urls), 10000));
		// The uploaded file can be fetched back with a nonempty body.
		assertTrue(new URL(urls.get(0)).openStream().readAllBytes().length > 0);

		// The friend sends the first URL back as a picture message.
		bob.chat(CAROL, 0, 2, urls.get(0));
		// Exactly one row carries that URL in its message, namely the received one.
		assertTrue(waitFor(() -> positions(chat, b -> urls.get(0).equals(b.getMsg())).size() == 1, 10000));
		int got = positions(chat, b -> urls.get(0).equals(b.getMsg())).get(0);
		// The received picture is downloaded and drawn within 15 s.
		assertTrue(waitFor(() -> ((ImageView) view(chat, got).findViewById(R.id.iv_chatImage)).getDrawable() != null, 15000));
		view(chat, got).findViewById(R.id.rl_chatImage).performClick();
		// The picture row opens the viewer with a plain startActivity, not for a result.
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), view.getComponent().getClassName());
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
		ViewPager pages = (ViewPager) viewer.findViewById(R.id.vp_image);
		// The viewer pages through at least the three sent pictures plus the received one, and
		// opens on the last page, the one tapped.
		assertTrue(pages.getAdapter().getCount() >= 4);
		assertEquals(pages.getAdapter().getCount() - 1, pages.getCurrentItem());
	}

	/** Holding the record button records, releasing sends the voice file to the friend; the row plays it. */
	@Test
	public void voiceIsRecordedSentAndPlayed() throws Exception {
		TestSupport.mountStorage();
		TestSupport.login("carol");
		ChatActivity chat = friendChat();
		// The toggle swaps the text input for the record button.
		chat.findViewById(R.id.ivPopUp).performClick();
		RecordButton record = (RecordButton) chat.findViewById(R.id.btn_record);
		assertEquals(View.VISIBLE, record.getVisibility());

		long down = SystemClock.uptimeMillis();
		// The press starts recording, which gives the recorder the file path read below.
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Read after DOWN; the test then writes the audio into that path itself.
		String path = recordedFile(record);
		FileOutputStream amr = new FileOutputStream(path); // the microphone: 150 AMR frames of 20 ms
		amr.write("#!AMR\n".getBytes("US-ASCII"));
		for (int i = 0; i < 150; i++) {
			byte[] frame = new byte[32];
			frame[0] = 0x3c;
			amr.write(frame);
		}
		amr.close();
		// Released 3200 ms after the press; the row then shows a duration of 3''.
		record.dispatchTouchEvent(MotionEvent.obtain(down, down + 3200, MotionEvent.ACTION_UP, 10, 10, 0));

		// The first outgoing voice row, excluding tip rows.
		int voice = positions(chat, b -> b.getIsTip() == 0 && b.getIsSend() == 1 && b.getMsgType() == 3).get(0);
		assertTrue(waitFor(() -> "sent".equals(state(view(chat, voice))), 15000));
		View row = view(chat, voice);
		assertEquals(View.VISIBLE, row.findViewById(R.id.rl_voice).getVisibility());
		assertEquals("3''", ((TextView) row.findViewById(R.id.tv_duration)).getText().toString());
		Peer bob = peer("bob");
		String url = content(chat, voice);
		// The uploaded voice keeps its .amr extension on the file server.
		assertTrue(url.endsWith(".amr"));
		assertTrue(waitFor(() -> bob.chats().contains(url), 10000));
		assertArrayEquals(Files.readAllBytes(Paths.get(path)), new URL(url).openStream().readAllBytes()); // served back as sent

		// Robolectric's MediaPlayer shadow only prepares sources it has been told about; this
		// registers the recorded file with a 3000 ms duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		row.findViewById(R.id.rl_voice).performClick();
		// Tapping the row starts playback, which gives its animation view an AnimationDrawable
		// background.
		assertTrue(view(chat, voice).findViewById(R.id.recorder_anim).getBackground() instanceof AnimationDrawable);
	}

	/** Group messages reach every member both ways; a muted member is told and cannot type; the title opens the group info. */
	@Test
	public void groupChatReachesMembersAndMuteStopsSending() throws Exception {
		TestSupport.login("carol");
		// A group chat opens by GroupId and GroupName instead of a friend id.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app(), ChatActivity.class)
				.putExtra("GroupId", GROUP).putExtra("GroupName", "鲍勃小队")).setup().get();
		Peer bob = peer("bob");
		String fromBob = "g " + System.nanoTime();
		// A receiver of 0 with the group id posts to the whole group.
		bob.chat(0, GROUP, 1, fromBob);
		assertTrue(waitFor(() -> shown(chat).contains(fromBob), 10000));
		// Group rows show the sender's name, unlike private rows.
		assertEquals(View.VISIBLE, rowWith(chat, fromBob).findViewById(R.id.tv_username).getVisibility());

		String mine = "c " + System.nanoTime();
		EditText et = (EditText) chat.findViewById(R.id.et_sendmessage);
		et.setText(mine);
		// A message typed here must reach the other member.
		chat.findViewById(R.id.btn_send).performClick();
		assertTrue(waitFor(() -> "sent".equals(state(rowWith(chat, mine))), 10000));
		assertTrue(waitFor(() -> bob.chats().contains(mine), 10000));

		// The peer mutes the logged-in member in this group.
		bob.send(MessageCommand.CMD_MUTE_GROUP_MEMBER_REQ, Im.MuteGroupMemberRequest.newBuilder().setGroupId(GROUP).setUserId(CAROL)
				.setDuration(10).build());
		// Within 9 s the input is disabled and filled with a notice instead of the typed text.
		assertTrue(waitFor(() -> !et.isEnabled(), 9000));
		assertEquals("您暂时无法发言..", et.getText().toString());
		assertTrue(waitFor(et::isEnabled, 15000)); // the mute ends

		// The title opens the group info for a result, carrying the group id.
		chat.findViewById(R.id.tvGroupInfo).performClick();
		Intent info = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(GroupInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(GROUP, info.getIntExtra("GroupId", 0));
	}

	/** A push channel's row opens the article: text, picture, a link to WebViewActivity, the next page; a video plays in CustomVideoView. */
	@Test
	public void pushChannelsOpenArticlesFromTheStandIn() throws Exception {
		IndexActivity index = TestSupport.login("carol");
		XiaoXiActivity xx = (XiaoXiActivity) TestSupport.currentTab(index);
		ListView lv = (ListView) xx.findViewById(R.id.lv_xiaoxi);
		assertTrue(waitFor(() -> row(lv, "游戏资讯") != null && row(lv, "游戏视频") != null, 10000));

		// Opens the channel's row in the recent chats, then the article row whose text is this
		// title.
		PushNewsContentActivity news = openArticle(index, lv, "游戏资讯", "新版本更新公告");
		LinearLayout content = (LinearLayout) news.findViewById(R.id.content);
		// The article body loads asynchronously into the content container as separate child
		// views.
		assertTrue(waitFor(() -> contentTexts(content).contains("新版本今日上线。"), 10000));
		assertEquals("新版本更新公告", ((TextView) news.findViewById(R.id.tvSubTitle)).getText().toString());
		ImageView picture = find(content, ImageView.class);
		// The picture gets a real width only once its image has loaded.
		assertTrue(waitFor(() -> picture.getLayoutParams().width > 0, 10000));
		TextView link = null;
		// Keeps the last direct child whose text starts with the link label.
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof TextView && ((TextView) content.getChildAt(i)).getText().toString().startsWith("查看详情")) {
				link = (TextView) content.getChildAt(i);
			}
		}
		((Spanned) link.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(link);
		// Clicking the link's span opens WebViewActivity, with the link target in the url extra.
		Intent web = shadowOf(news).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://portal.example/notes", web.getStringExtra("url"));
		// The web view screen must start from that intent without failing.
		Robolectric.buildActivity(WebViewActivity.class, web).setup();
		// The footer loads the article's next page into the same container.
		news.findViewById(R.id.loading_more).performClick();
		assertTrue(waitFor(() -> contentTexts(content).contains("第二页:平衡性调整。"), 10000));
		TextView plain = (TextView) content.getChildAt(content.getChildCount() - 1); // a link with no colour of its own
		assertEquals("常见问题", plain.getText().toString().trim());
		((Spanned) plain.getText()).getSpans(0, 1, ClickableSpan.class)[0].updateDrawState(plain.getPaint());

		PushNewsContentActivity video = openArticle(index, lv, "游戏视频", "精彩集锦");
		LinearLayout videoContent = (LinearLayout) video.findViewById(R.id.content);
		// A video article adds a CustomVideoView somewhere inside the content.
		assertTrue(waitFor(() -> find(videoContent, CustomVideoView.class) != null, 10000));
	}

	/** Joining a group by id: an unknown id is refused; a real one joins and the note goes into the group chat. */
	@Test
	public void joinGroupByIdSendsTheNote() throws Exception {
		Peer bob = peer("bob");
		String name = "队" + System.nanoTime() % 100000;
		// The peer creates a fresh group with a random name, and groupCreated stays 0 until the
		// server answers with the new id.
		bob.send(MessageCommand.CMD_CREATE_GROUP_REQ, Im.CreateGroupRequest.newBuilder().setName(name).build());
		assertTrue(waitFor(() -> bob.groupCreated() != 0, 10000));
		IndexActivity index = TestSupport.login("carol");
		XiaoXiActivity xx = (XiaoXiActivity) TestSupport.currentTab(index);
		// This entry opens the join screen with a plain startActivity.
		xx.findViewById(R.id.tv_Corp).performClick();
		Intent open = shadowOf(app()).getNextStartedActivity();
		JoinGroupActivity join = Robolectric.buildActivity(JoinGroupActivity.class, open).setup().get();
		// The join screen also links to group creation.
		join.findViewById(R.id.tv_createCrop).performClick();
		assertEquals(CreateGroupActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());

		EditText id = (EditText) join.findViewById(R.id.etGroupId);
		// A letter inside the id is refused locally with the input toast.
		id.setText("5o2");
		join.findViewById(R.id.btnJoinGroup).performClick();
		assertEquals("请输入战队Id！", ShadowToast.getTextOfLatestToast());
		id.setText("999999");
		join.findViewById(R.id.btnJoinGroup).performClick();
		// A well-formed id that does not exist is refused by the server.
		assertTrue(TestSupport.toast("战队ID不存在!"));

		String note = "大家好 " + System.nanoTime();
		// Spaces around a real id are accepted.
		id.setText(" " + bob.groupCreated() + " ");
		((EditText) join.findViewById(R.id.etMsg)).setText(note);
		join.findViewById(R.id.btnJoinGroup).performClick();
		// A successful join closes the screen.
		assertTrue(waitFor(join::isFinishing, 10000));
		assertEquals("成功加入战队!", ShadowToast.getTextOfLatestToast());
		// The note reaches the group, so the existing member receives it.
		assertTrue(waitFor(() -> bob.chats().contains(note), 10000));
		ListView lv = (ListView) xx.findViewById(R.id.lv_xiaoxi);
		// The joined group appears as a row in the recent chats under its name.
		assertTrue(waitFor(() -> row(lv, name) != null, 10000));

		// refused at once, then retried 4 s later with no answer coming: the retry's dialog stays for its own 20 s
		JoinGroupActivity again = Robolectric.buildActivity(JoinGroupActivity.class, open).setup().get();
		((EditText) again.findViewById(R.id.etGroupId)).setText("999999");
		// Start of the first press; both waits below are measured from it.
		long first = System.currentTimeMillis();
		again.findViewById(R.id.btnJoinGroup).performClick();
		assertTrue(TestSupport.toast("战队ID不存在!"));
		// The return value is ignored; this only lets a little over 4 s pass.
		waitFor(() -> System.currentTimeMillis() - first > 4000, 5000);
		// With the network thread stopped, the retry gets no answer.
		NetworkThread.getInstance().StopThread();
		// The retry press comes about 4 s after the first one.
		again.findViewById(R.id.btnJoinGroup).performClick();
		// The progress dialog shown by the retry.
		Dialog pending = ShadowDialog.getLatestDialog();
		assertTrue(pending.isShowing());
		// Polls until 22 s after the first press. The first press's 20 s would have run out by
		// then, while the retry's, started about 4 s later, has not.
		assertTrue(waitFor(() -> System.currentTimeMillis() - first > 22000 || !pending.isShowing(), 20000));
		assertTrue(pending.isShowing());
	}

	// ---- helpers

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The chat with bob, opened as ShowUserInfoActivity opens it. */
	private static ChatActivity friendChat() {
		return Robolectric.buildActivity(ChatActivity.class, new Intent(app(), ChatActivity.class)
				.putExtra("FriendName", "鲍勃大魔王").putExtra("FriendId", BOB)).setup().get();
	}

	/** Opens a push channel from the recent chats, then the article of the row with this title. */
	private static PushNewsContentActivity openArticle(IndexActivity index, ListView lv, String channel, String title) {
		// Uses the channel row's index in the adapter as the click position, as in the
		// recent-chats test.
		lv.performItemClick(null, rows(lv).indexOf(row(lv, channel)), 0);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(index).getNextStartedActivityForResult().intent).setup().get();
		ListView rows = (ListView) chat.findViewById(R.id.listview);
		View article = null;
		// Inflates every row and keeps the last content text equal to the title; the click then
		// goes to that text view.
		for (int i = 0; i < rows.getCount(); i++) {
			View v = rows.getAdapter().getView(i, null, rows);
			TextView t = (TextView) v.findViewById(R.id.tv_chatcontent);
			if (t != null && title.equals(t.getText().toString())) {
				article = t;
			}
		}
		article.performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(title, open.getStringExtra("title"));
		return Robolectric.buildActivity(PushNewsContentActivity.class, open).setup().get();
	}

	/**
	 * Reads only direct children, trimmed, in order.
	 */
	private static List<String> contentTexts(ViewGroup content) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof TextView) {
				l.add(((TextView) content.getChildAt(i)).getText().toString().trim());
			}
		}
		return l;
	}

	/**
	 * Depth-first search that returns the first view of the type, or null.
	 */
	private static <T extends View> T find(ViewGroup g, Class<T> type) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (type.isInstance(v)) {
				return type.cast(v);
			}
			if (v instanceof ViewGroup && find((ViewGroup) v, type) != null) {
				return find((ViewGroup) v, type);
			}
		}
		return null;
	}

	/** The emoji page of the face panel (the ViewPager holds a blank page on each side). */
	private static GridView facePage(ChatActivity chat) {
		return find((ViewGroup) chat.findViewById(R.id.vp_contains), GridView.class);
	}

	/** The file AudioRecorder was asked to write (the test plays the microphone). */
	private static String recordedFile(RecordButton record) throws Exception {
		// The recorder is a private field of RecordButton, so it is read through reflection.
		Field f = RecordButton.class.getDeclaredField("mAudioRecorder");
		f.setAccessible(true);
		return ((com.valmetor.record.AudioRecorder) f.get(record)).getFilePath();
	}

	/** The recent-chat rows as XiaoXiActivity's adapter holds them. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(ListView lv) {
		// The items are cast to maps without checks, so this fits only the recent-chats list.
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			l.add((Map<String, Object>) a.getItem(i));
		}
		return l;
	}

	/**
	 * The first row whose title matches, or null when none does.
	 */
	private static Map<String, Object> row(ListView lv, String title) {
		for (Map<String, Object> m : rows(lv)) {
			if (title.equals(m.get("title"))) {
				return m;
			}
		}
		return null;
	}

	/** ListView positions of the chat rows whose message matches. */
	private static List<Integer> positions(ChatActivity chat, Predicate<MessageMsgBean> p) {
		ListView lv = (ListView) chat.findViewById(R.id.listview);
		List<Integer> l = new ArrayList<Integer>();
		// Starts after any header views, so the returned values are list positions valid for
		// getItemAtPosition and view().
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++) {
			if (p.test((MessageMsgBean) lv.getItemAtPosition(i))) {
				l.add(i);
			}
		}
		return l;
	}

	private static View view(ChatActivity chat, int position) {
		ListView lv = (ListView) chat.findViewById(R.id.listview);
		// A new view each call, with no convertView, so it reflects the adapter's current data.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** A sent row's content now (for a picture or voice: the file server's URL). */
	private static String content(ChatActivity chat, int position) {
		ListView lv = (ListView) chat.findViewById(R.id.listview);
		// Reads the database by message id, because the row's bean may still hold the local path.
		return new FriendMsgDataBase(app()).getContentById(((MessageMsgBean) lv.getItemAtPosition(position)).getId());
	}

	/**
	 * The first row whose content text matches, or null.
	 */
	private static View rowWith(ChatActivity chat, String text) {
		ListView lv = (ListView) chat.findViewById(R.id.listview);
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (text.equals(text(v))) {
				return v;
			}
		}
		return null;
	}

	private static String text(View row) {
		TextView t = (TextView) row.findViewById(R.id.tv_chatcontent);
		// Null for rows without a content text view.
		return t == null ? null : t.getText().toString();
	}

	/** A sent row's state as the screen shows it: the failure label, the spinner, or neither. */
	private static String state(View row) {
		// Rows without a failure label are taken to be received rows.
		View failure = row.findViewById(R.id.tvSendFailure);
		if (failure == null) {
			return "received";
		}
		return failure.getVisibility() == View.VISIBLE ? "failed"
				: row.findViewById(R.id.progress).getVisibility() == View.VISIBLE ? "sending" : "sent";
	}

	/** The text of every chat row ChatActivity's list shows. */
	private static List<String> shown(ChatActivity chat) {
		ListView lv = (ListView) chat.findViewById(R.id.listview);
		List<String> l = new ArrayList<String>();
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// Rows with a tip view are left out, so only messages are counted.
			if (v.findViewById(R.id.tip) == null) {
				l.add(text(v));
			}
		}
		return l;
	}

	private Peer peer(String name) throws Exception {
		// Registered so that tearDown closes it even when the test fails.
		Peer p = new Peer(name);
		peers.add(p);
		return p;
	}
}
