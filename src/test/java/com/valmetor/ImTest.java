package com.valmetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valmetor.db.FriendMsgDataBase;
import com.valmetor.db.GroupListDataBase;
import com.valmetor.db.UserFriendDataBase;
import com.valmetor.guild.xx.PushNewsContentActivity;
import com.valmetor.util.MoguApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.Common.MessageCommand;
import protocol.Im;

/** ImService and NetworkThread against the IM stand-in (grace 10007 and her friend ivan 10009). */
@RunWith(RobolectricTestRunner.class)
public class ImTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private TestSupport.Peer peer;

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.close();
		}
		TestSupport.tearDown();
	}

	/** ivan, as another IM client, makes a group and puts grace in it; returns its id. */
	private int peerGroupWithGrace(String name) throws Exception {
		peer = new TestSupport.Peer("ivan");
		peer.send(MessageCommand.CMD_CREATE_GROUP_REQ, Im.CreateGroupRequest.newBuilder().setName(name).build());
		assertTrue(TestSupport.waitFor(() -> peer.groupCreated() != 0, 10000));
		int id = peer.groupCreated();
		peer.send(MessageCommand.CMD_GROUP_ADD_MEMBER_REQ, Im.GroupAddMemberRequest.newBuilder().setGroupId(id).addUserList(10007).build());
		assertTrue(TestSupport.waitFor(() -> !peer.received(MessageCommand.CMD_GROUP_ADD_MEMBER_RSP).isEmpty(), 10000));
		return id;
	}

	@Test
	public void firstSyncFillsFriendsGroupsAndPushes() throws Exception {
		int group = peerGroupWithGrace("周末组队");
		List<Intent> pushes = Collections.synchronizedList(new ArrayList<Intent>());
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pushes.add(intent);
			}
		}, new IntentFilter("new.system.push.msg"));
		TestSupport.login("grace");
		assertTrue(TestSupport.waitFor(() -> new UserFriendDataBase(app).isFriend(10009)
				&& "周末组队".equals(new GroupListDataBase(app).getGroupNameById(group)), 20000));
		assertTrue(new GroupListDataBase(app).isAdmin(group, 10009));
		// the store's articles (news, guide, video) arrive as pushes, each with a notification and its row id
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(TestSupport.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 3 && !pushes.isEmpty(), 10000));
		assertTrue(pushes.get(0).getIntExtra("id", 0) > 0);
		// each notification opens its own article, the video (type 4) too
		Map<Integer, Integer> opens = new HashMap<Integer, Integer>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
			Intent article = intents[intents.length - 1];
			assertEquals(PushNewsContentActivity.class.getName(), article.getComponent().getClassName());
			opens.put(article.getIntExtra("id", 0), article.getIntExtra("type", 0));
		}
		assertEquals(3, opens.size());
		assertEquals(4, (int) opens.get(703));
	}

	/** A group renamed through the HTTP stand-in reaches members as a MOD that keeps the group's sync points. */
	@Test
	public void groupRenameKeepsChatSyncPoint() throws Exception {
		int group = peerGroupWithGrace("改名前");
		TestSupport.login("grace");
		peer.chat(0, group, 1, "大家好");
		FriendMsgDataBase msgs = new FriendMsgDataBase(app);
		assertTrue(TestSupport.waitFor(() -> new GroupListDataBase(app).getChatSeqByGroupid(group) > 0, 10000));
		long count = msgs.GetMsgCountByGroupId(group);
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("info", new JSONObject().put("groupid", "" + group).put("name", "改名后").put("token", peer.token).toString());
		MoguApi.postDataToServer(form, "https://api.example/union/group/editGroup/");
		assertTrue(TestSupport.waitFor(() -> "改名后".equals(new GroupListDataBase(app).getGroupNameById(group)), 10000));
		// the sync the MOD sets off must not bring the chat again
		assertFalse(TestSupport.waitFor(() -> msgs.GetMsgCountByGroupId(group) != count, 3000));
	}
}
