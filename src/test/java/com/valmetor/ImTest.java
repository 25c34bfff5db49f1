package com.valmetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.ByteString;
import com.valmetor.db.FriendMsgDataBase;
import com.valmetor.db.GroupListDataBase;
import com.valmetor.db.UserFriendDataBase;
import com.valmetor.util.MoguApi;
import com.valmetor.util.ServerHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import client.FileUploader;
import client.NetworkThread;
import protocol.Common;
import protocol.FileUploadHandler;
import protocol.Im;
import protocol.Message;

/** ImService, NetworkThread and the file uploader against the IM and file stand-ins (grace 10007 and her friend ivan 10009). */
@RunWith(RobolectricTestRunner.class)
public class ImTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Message> peerIn = Collections.synchronizedList(new ArrayList<Message>());
	private NetworkThread peer;
	private String peerToken;

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.StopThread();
			peer.join(5000);
			if (peer.m_socketChannel != null) {
				peer.m_socketChannel.close();
			}
		}
		TestSupport.tearDown();
	}

	private Message peerGot(Common.MessageCommand cmd) {
		synchronized (peerIn) {
			for (Message m : peerIn) {
				if (m.getCommand() == cmd) {
					return m;
				}
			}
		}
		return null;
	}

	private void peerSend(Common.MessageCommand cmd, com.google.protobuf.MessageLite body) {
		peer.sendMessage(new Message(cmd, Common.MessageEncrypt.ENCRYPT_NONE, body.toByteArray()));
	}

	/**
	 * ivan, as a second IM client (its own NetworkThread, authenticated on connect as ImService does), makes a group
	 * and puts grace in it; returns its id.
	 */
	private int peerGroupWithGrace(String name) throws Exception {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("info", new JSONObject().put("username", "ivan").put("password", "ivan123").toString());
		peerToken = new JSONObject(MoguApi.postDataToServer(form, "http://api.example/user/user/login")).getString("token");
		peer = new NetworkThread();
		Handler auth = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				peerSend(Common.MessageCommand.CMD_AUTH_REQ, Im.AuthRequest.newBuilder().setUserId(10009).setToken(peerToken).build());
			}
		};
		peer.init("localhost", 9100, true, peerIn::add, auth);
		peer.start();
		assertTrue(TestSupport.waitFor(() -> peerGot(Common.MessageCommand.CMD_AUTH_RSP) != null, 10000));
		peerSend(Common.MessageCommand.CMD_CREATE_GROUP_REQ, Im.CreateGroupRequest.newBuilder().setName(name).build());
		assertTrue(TestSupport.waitFor(() -> peerGot(Common.MessageCommand.CMD_CREATE_GROUP_RSP) != null, 10000));
		int id = Im.CreateGroupResponse.parseFrom(peerGot(Common.MessageCommand.CMD_CREATE_GROUP_RSP).getContent()).getGroupId();
		peerSend(Common.MessageCommand.CMD_GROUP_ADD_MEMBER_REQ, Im.GroupAddMemberRequest.newBuilder().setGroupId(id).addUserList(10007).build());
		assertTrue(TestSupport.waitFor(() -> peerGot(Common.MessageCommand.CMD_GROUP_ADD_MEMBER_RSP) != null, 10000));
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
	}

	@Test
	public void uploadedFileIsServedBack() throws Exception {
		TestSupport.login("grace");
		File file = File.createTempFile("pic", ".jpg");
		byte[] bytes = "not really a jpeg".getBytes("UTF-8");
		Files.write(file.toPath(), bytes);
		String[] url = new String[1];
		new FileUploader(ServerHost.getFileHost(), ServerHost.getFileport(), new FileUploadHandler() {
			public void handleUploadPercent(String filePath, float percent) {
			}

			public void handleFileError(String filePath, String fileDesc, int errorCode) {
				url[0] = "error";
			}

			public void handleUploadResult(String filePath, int id, int result, String fileDir) {
				url[0] = result == 0 ? fileDir : "error " + result;
			}
		}, app).uploadFile(file.getPath(), ".jpg", 1);
		assertTrue(TestSupport.waitFor(() -> url[0] != null, 10000));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		try (InputStream in = new URL(url[0]).openStream()) {
			byte[] b = new byte[1024];
			for (int n; (n = in.read(b)) > 0;) {
				got.write(b, 0, n);
			}
		}
		assertArrayEquals(bytes, got.toByteArray());
	}

	/** A group renamed through the HTTP stand-in reaches members as a MOD that keeps the group's sync points. */
	@Test
	public void groupRenameKeepsChatSyncPoint() throws Exception {
		int group = peerGroupWithGrace("改名前");
		TestSupport.login("grace");
		peerSend(Common.MessageCommand.CMD_CHAT_REQ, Im.ChatRequest.newBuilder().setDestGroupId(group).setMsgType(1)
				.setContent(ByteString.copyFromUtf8("大家好")).setEcho("1").build());
		FriendMsgDataBase msgs = new FriendMsgDataBase(app);
		assertTrue(TestSupport.waitFor(() -> new GroupListDataBase(app).getChatSeqByGroupid(group) > 0, 10000));
		long count = msgs.GetMsgCountByGroupId(group);
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("info", new JSONObject().put("groupid", "" + group).put("name", "改名后").put("token", peerToken).toString());
		MoguApi.postDataToServer(form, "http://api.example/union/group/editGroup/");
		assertTrue(TestSupport.waitFor(() -> "改名后".equals(new GroupListDataBase(app).getGroupNameById(group)), 10000));
		// the sync the MOD sets off must not bring the chat again
		assertFalse(TestSupport.waitFor(() -> msgs.GetMsgCountByGroupId(group) != count, 3000));
	}
}
