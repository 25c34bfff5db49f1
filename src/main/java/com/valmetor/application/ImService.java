/*
 * Keeps the app's messaging connection running in the background and copies what the server pushes
 * into local database tables. It tells open screens about each change through broadcasts. onCreate
 * reads the stored login, opens the table helpers, clears leftover flags and starts the shared
 * NetworkThread. That thread gets ServerMessageHandler for incoming frames and
 * ReAuthRequestHandler for reconnect authentication. Incremental pushes are applied only when
 * their seq exceeds the stored one; the seq is then advanced and doInfoSyncRequest reports the new
 * state, at most once per ten seconds with a one-second deferred send. Avatars are fetched on
 * worker threads into a per-account folder on external storage, and system pushes also post a
 * status-bar notification.
 */
package com.valmetor.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import client.NetworkThread;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.valmetor.db.FriendAskDataBase;
import com.valmetor.db.FriendMsgDataBase;
import com.valmetor.db.GroupListDataBase;
import com.valmetor.db.GroupMemberDataBase;
import com.valmetor.db.RecentMsgDataBase;
import com.valmetor.db.SyncInfoDataBase;
import com.valmetor.db.SystemPushDataBase;
import com.valmetor.db.UserFriendDataBase;
import com.valmetor.guild.IndexActivity;
import com.valmetor.guild.xx.ChatActivity;
import com.valmetor.guild.xx.PushNewsContentActivity;
import com.valmetor.qmcs.R;
import com.valmetor.util.DateUtil;
import com.valmetor.util.EncryptionUtil;
import com.valmetor.util.HeartBeatUtil;
import com.valmetor.util.LoginInfoUtil;
import com.valmetor.util.ServerHost;
import com.valmetor.util.What;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import protocol.Common;
import protocol.Im;
import protocol.Message;
import protocol.MessageHandler;

/**
 * Started rather than bound: onBind returns null, so other components see its work only through
 * the broadcasts it sends and the tables it writes.
 */
public class ImService extends Service {

	/**
	 * Holds the sync row. Its named seq fields (friend_list_seq, group_list_seq, contact_msg_seq,
	 * friend_chat_seq, systempush_seq) gate the incremental updates, and the row is sent to the
	 * server in auth and sync requests.
	 */
	private SyncInfoDataBase siDb;
	private UserFriendDataBase ufDb;
	private FriendAskDataBase faDb;
	private FriendMsgDataBase fmDb;
	/**
	 * Recent-conversation list. Rows are addressed by an id plus a kind code, which this class
	 * passes as 1 for friends, 2 for groups, 3 for system pushes and 4 for the verification entry.
	 */
	private RecentMsgDataBase rmDb;
	/**
	 * Besides group data, stores the member seq and chat seq of each group, which gate member
	 * updates and group messages.
	 */
	private GroupListDataBase gtDb;
	private GroupMemberDataBase gmDb;
	private SystemPushDataBase spDb;

	/**
	 * Milliseconds of the last sync request sent. It starts at 0, so the first doInfoSyncRequest
	 * after creation sends at once.
	 */
	private long sendInfoSyncTime;
	/**
	 * The single pending deferred sync; every doInfoSyncRequest call cancels it and replaces it.
	 */
	private MyTimerTask mTimerTask;
	private Timer mTimer;
	private String host;
	private int port;
	/**
	 * The logged-in account, read once in onCreate; used for authentication and as the avatar
	 * folder name in getTempPath.
	 */
	private int userId;
	private String token;
	private ReAuthRequestHandler reAuthRequestHandler;

	/**
	 * Used both as the notification id and as the PendingIntent request code. It is bumped after
	 * each notification and starts again from 1000 whenever the service is recreated.
	 */
	private int messageNotificationID = 1000; // 消息提示编号

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Defers to the base class, so restart behaviour after the process is killed is the platform
	 * default for started services.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The login fields must be loaded before NetworkThread starts, because reconnect
	 * authentication through ReAuthRequestHandler reads userId and token.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("in Imservice oncreate");

		mTimer = new Timer();
		// Integer.parseInt throws NumberFormatException if the stored id is not a decimal number.
		// That ends onCreate before any table or connection is set up.
		userId = Integer.parseInt(new LoginInfoUtil(this).getId());
		token = new LoginInfoUtil(this).getToken();
		host = new LoginInfoUtil(this).getImHost();
		port = new LoginInfoUtil(this).getImPort();

		// Created here on the main thread, so the no-argument Handler constructor binds it to the
		// main Looper and doAuthRequest runs there.
		reAuthRequestHandler = new ReAuthRequestHandler();

		faDb = new FriendAskDataBase(this);
		siDb = new SyncInfoDataBase(this);
		ufDb = new UserFriendDataBase(this);
		fmDb = new FriendMsgDataBase(this);
		gtDb = new GroupListDataBase(this);
		gmDb = new GroupMemberDataBase(this);
		rmDb = new RecentMsgDataBase(this);
		spDb = new SystemPushDataBase(this);

		// The sync row is created only when absent. Seqs saved by earlier runs survive a restart,
		// and later reads find a row.
		if (siDb.queryLoadSyncInfo() == null) {
			siDb.insert();
		}
		// These resets finish before the network thread starts, so nothing arriving on the new
		// connection can be overwritten by them.
		fmDb.updateIsSend();
		fmDb.updateIsPlaying();
		rmDb.updateIsSend();

		ServerMessageHandler messageHandler = new ServerMessageHandler();
		// Without a host, or with port 0, the service stays alive but never connects, so none of
		// the handlers below run.
		if (host != null && port != 0) {
			// init must come before start. The two handlers passed here are the route by which
			// network events reach this service.
			NetworkThread.getInstance().init(host, port, true, messageHandler,reAuthRequestHandler);
			NetworkThread.getInstance().start();
		} else {
			Log.d("host_port", "返回host或port不合法！");
		}
	}

	/**
	 * Builds the login frame from userId, token and, when present, the stored sync row, so the
	 * server can answer with what is newer than each local seq. The frame goes out unencrypted,
	 * and nothing is sent while the static NetworkThread instance field is still null.
	 */
	void doAuthRequest() {
		Im.AuthRequest.Builder builder = Im.AuthRequest.newBuilder();
		builder.setUserId(userId);
		builder.setToken(token);
		System.out.println("request token = " + token);
		Im.InfoSyncRequest infoSyncRequest = siDb.queryLoadSyncInfo();
		if (infoSyncRequest != null) {
			builder.setInfoSync(infoSyncRequest);
		}

		Im.AuthRequest infoBuilder = builder.build();
		Message message = new Message(
				Common.MessageCommand.CMD_AUTH_REQ, Common.MessageEncrypt.ENCRYPT_NONE,
				infoBuilder.toByteArray());

		if (NetworkThread.m_instance != null) {
			NetworkThread.getInstance().sendMessage(message);
		}
	}

	// ~重连认证~
	class ReAuthRequestHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Only MESSAGE_NEED_ReAuthRequest triggers authentication; any other what code posted
			// here is ignored.
			switch (msg.what) {
			case What.MESSAGE_NEED_ReAuthRequest:
				doAuthRequest();
				break;
			default:
				break;
			}
		}
	}

	// ~信息同步请求~
	void doInfoSyncRequest() {
		// Sends the sync row at most once per ten seconds; a call inside that window defers the
		// send by one second instead. Each call cancels the previous deferred task, so a burst of
		// calls sends once, one second after the last call. Example: a send at t=0 s, then calls
		// at 3.0 s and 3.5 s. The first call schedules for 4.0 s; the second cancels that and
		// schedules for 4.5 s, when MyTimerTask sends and restarts the window.
		if (mTimer != null) {
			if (mTimerTask != null) {
				mTimerTask.cancel();
			}
			// A TimerTask cannot be scheduled again once scheduled or cancelled, so a fresh one is
			// made on every call, even when it goes unused.
			mTimerTask = new MyTimerTask();
			// 10000 ms is the throttle window, measured from sendInfoSyncTime.
			if ((System.currentTimeMillis() - sendInfoSyncTime) >= 10000) {
				System.out.println("信息同步");
				// Relies on the sync row that onCreate inserts when absent.
				Im.InfoSyncRequest infoSyncRequest = siDb.queryLoadSyncInfo();
				Message message = new Message(
						Common.MessageCommand.CMD_INFO_SYNC_REQ,
						Common.MessageEncrypt.ENCRYPT_NONE,
						infoSyncRequest.toByteArray());
				NetworkThread.getInstance().sendMessage(message);
				sendInfoSyncTime = System.currentTimeMillis();
			} else {
				// The deferred task runs on the Timer's own background thread, not on the caller's
				// thread.
				mTimer.schedule(mTimerTask, 1000);
			}
		}
	}

	// ~信息同步定时器~
	class MyTimerTask extends TimerTask {
		/**
		 * Reads the sync row when it fires, not when it was scheduled, so seqs advanced in the
		 * meantime are included. It sends without the ten-second check, because doInfoSyncRequest
		 * already chose to defer.
		 */
		@Override
		public void run() {
			System.out.println("信息同步");
			Im.InfoSyncRequest infoSyncRequest = siDb.queryLoadSyncInfo();
			if (infoSyncRequest != null) {
				Message message = new Message(
						Common.MessageCommand.CMD_INFO_SYNC_REQ,
						Common.MessageEncrypt.ENCRYPT_NONE,
						infoSyncRequest.toByteArray());
				if (NetworkThread.m_instance != null) {
					NetworkThread.getInstance().sendMessage(message);
				}

				// The window restarts only when a row was found and a send was attempted.
				sendInfoSyncTime = System.currentTimeMillis();
			}
		}
	}

	// ====服务器消息处理====
	class ServerMessageHandler implements MessageHandler {
		/**
		 * Dispatches each frame by command. Every case parses its protobuf first, so a frame that
		 * fails to parse is logged and dropped before any table is written. Frames with no
		 * command, and commands not listed, are ignored.
		 */
		@Override
		public void handleMessage(Message message) {
			if (message.getCommand() != null) {
				switch (message.getCommand()) {
				// 认证回应
				case CMD_AUTH_RSP:
					System.out.println("receive CMD_AUTH_RSP");
					Im.AuthResponse autRes;
					try {
						// The file server address and heartbeat interval are stored whatever the
						// error code is; the code itself is only logged.
						autRes = Im.AuthResponse.parseFrom(message.getContent());

						// ==保存文件服务器的地址==
						ServerHost.setFileHost(autRes.getFileServerHost());
						ServerHost.setFilePort(autRes.getFileServerPort());

						// ==保存心跳数据==
						int hb_interval = autRes.getHbInterval();
						new HeartBeatUtil(ImService.this)
								.putHbInterval(hb_interval);

						System.out.println("AuthResponse error code="
								+ autRes.getErrorCode());

					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}
					break;
				// 联系人列表
				case CMD_CONTACT_LIST:
					// A contact list carries three independent sections, each gated by its own
					// seq. Friends and groups are checked against fields of the sync row; members
					// are checked against the member seq kept per group in the group table.
					// doInfoSyncRequest runs after each section even when no entry passed its
					// gate.
					System.out.println("receive CM_CONTACT_LIST");
					Im.ContactList ctList;
					try {
						ctList = Im.ContactList.parseFrom(message.getContent());
						// ========好友列表============
						for (int i = 0; i < ctList.getFriendListCount(); i++) {
							Im.FriendInfo frInfo = ctList
									.getFriendList(i);
							long seq = frInfo.getSeq();
							Im.ContactChangeType change_type = Im.ContactChangeType
									.valueOf(frInfo.getChangeType());
							int userid = frInfo.getUserId();
							String nickname = frInfo.getNickname();
							String figure = frInfo.getPicture();
							// An empty nickname falls back to the id as text; for example, user 42
							// is shown as "42".
							if (nickname == null || nickname.equals("")) {
								nickname = userid + "";
							}

							System.out.println("第" + i + "个好友: seq = " + seq
									+ ",change_type=" + change_type
									+ ",userid=" + userid + ",nickname="
									+ nickname);
							// Entries at or below the stored seq count as already applied. The
							// stored value is raised after each accepted entry, so a section must
							// arrive in ascending seq order. With stored 5 and seqs 6, 8, 7,
							// entries 6 and 8 apply and 7 is skipped.
							if (siDb.getVauleFromField("friend_list_seq") < seq) {
								if (change_type == Im.ContactChangeType.CONTACT_ADD) {
									// seq 服务器版本号
									// userId 好友id
									// 成功后 将好友信息保存到本地数据库，将好友最新版本号保存到数据库
									int userid_num = ufDb.insert(seq, userid,
											figure, nickname);
									// 更新最近消息列表里的好友的用户名和头像
									// userId 好友id
									rmDb.updateNameOrFigure(userid, nickname,
											figure, 1);
									// 通知好友页面添加好友
									Intent intent = new Intent();
									// This broadcast carries the value returned by ufDb.insert,
									// while the deletion case below carries the raw user id.
									intent.putExtra("FriendId", userid_num);
									intent.setAction("added.new.friend");
									sendBroadcast(intent);

									// EncryptionUtil.md5 of the URL plus ".tmp" names a
									// placeholder made by getTempPath. picPath swaps everything
									// after the last dot for ".png", so "<hash>.tmp" becomes
									// "<hash>.png" in the same folder. Nothing is fetched when
									// storage is unavailable and getTempPath returns null.
									if (figure != null && !figure.equals("")) {
										// 下载好友头像
										String picType = ".png";
										String picture = EncryptionUtil
												.md5(figure) + ".tmp";
										String tempPath = getTempPath(picture);
										if (tempPath != null) {
											String picPath = tempPath
													.substring(
															0,
															tempPath
																	.lastIndexOf("."))
													+ picType;
											DownloadIcon(figure, tempPath,
													picPath);

											File f = new File(tempPath);
											if (f.exists()) {
												f.delete();
											}
										}
									}
								} else if (change_type == Im.ContactChangeType.CONTACT_DEL) {
									// 成功后 删除用户表 内的这个好友信息
									ufDb.deleteFriendById(userid);

									// 通知消息页面让这个好友已删除
									Intent intent = new Intent();
									// Only the local friend row is removed; FriendId here is the
									// user id itself.
									intent.putExtra("FriendId", userid);
									intent.setAction("delete.friend.msg");
									sendBroadcast(intent);
								} else if (change_type == Im.ContactChangeType.CONTACT_MOD) {
									// 成功后 更新用户表 内的这个好友信息
									int userid_num = ufDb.insert(seq, userid,
											figure, nickname);
									// 更新本地最近消息列表里的好友昵称和头像
									rmDb.updateNameOrFigure(userid, nickname,
											figure, 1);
									// 通知消息页面将这个好友user_id对应列表 的名字修改为nicename
									Intent intent = new Intent();
									// A modification goes through the same ufDb.insert as an
									// addition, and the recent-list name and avatar are refreshed
									// the same way.
									intent.putExtra("FriendId", userid_num);
									intent.setAction("mode.friend.msg");
									sendBroadcast(intent);
									if (figure != null && !figure.equals("")) {
										// 下载好友头像
										String picType = ".png";
										String picture = EncryptionUtil
												.md5(figure) + ".tmp";
										String tempPath = getTempPath(picture);
										if (tempPath != null) {
											String picPath = tempPath
													.substring(
															0,
															tempPath
																	.lastIndexOf("."))
													+ picType;
											DownloadIcon(figure, tempPath,
													picPath);

											File f = new File(tempPath);
											if (f.exists()) {
												f.delete();
											}
										}
									}
								}

								// Advanced for every entry that passed the gate, including change
								// types not handled above, so such entries are not offered again.
								siDb.updateSyncInfo("friend_list_seq", seq);
							}
						}
						doInfoSyncRequest();
						// ==========群组列表=========
						for (int i = 0; i < ctList.getGroupListCount(); i++) {
							Im.GroupInfo groupInfo = ctList
									.getGroupList(i);
							int groupId = groupInfo.getGroupId();
							long seq = groupInfo.getSeq();
							Im.ContactChangeType change_type = Im.ContactChangeType
									.valueOf(groupInfo.getChangeType());
							String groupName = groupInfo.getName();
							String adminId = groupInfo.getAdminId();
							// The picture path is appended to a fixed URL prefix, so an empty
							// picture yields exactly that prefix. That is why the avatar checks
							// below compare with the bare prefix rather than with the empty
							// string.
							String figure = "http://guild.example"
									+ groupInfo.getPicture();
							System.out.println("adminid=" + adminId);
							int groupType = groupInfo.getGroupType();
							int officalId = groupInfo.getOfficialId();
							if (groupName == null || groupName.equals("")) {
								groupName = groupId + "";
							}

							System.out.println("第" + i + "个群: seq = " + seq
									+ ",change_type=" + change_type
									+ ",groupId=" + groupId + ",groupName="
									+ groupName + ",groupType" + groupType
									+ ",officalId=" + officalId + ",figure="
									+ figure);
							if (siDb.getVauleFromField("group_list_seq") < seq) {
								// A new group is stored with member seq and chat seq 0, so its
								// members and group messages pass the later gates. The modify case
								// keeps the stored values instead.
								if (change_type == Im.ContactChangeType.CONTACT_ADD) {
									// 如果添加一个群
									// seq,服务器版本号
									// groupId 群id
									// groupName 群名
									int groupid_num = gtDb.insert(seq, groupId,
											groupName, adminId, figure, 0L, 0L,
											groupType, officalId);

									// Seconds since the epoch, the same unit the chat code below
									// uses for send times.
									long date = new Date().getTime() / 1000;

									// rmDb.update returns the number of rows it changed; 0 means
									// the group has no recent-list row yet, so one is inserted.
									// The two branches differ only in the value inserted for a new
									// row: 1 while ChatActivity is not alive, 0 while it is.
									if (!ChatActivity.isAlive) {
										if (rmDb.update(groupId, groupName, 0,
												"", "", figure, date,
												1,
												2, 0, 0,
												false) == 0) {
											rmDb.insert(groupId, groupName, 0,
													"", "", figure, date,
													1,
													2,
													1, 0, 0);
										}
									} else {
										if (rmDb.update(groupId, groupName, 0,
												"", "", figure, date,
												1,
												2, 0, 0,
												false) == 0) {
											rmDb.insert(groupId, groupName, 0,
													"", "", figure, date,
													1,
													2,
													0, 0, 0);
										}
									}
									// 通知群资料列表里面，添加了一个群
									Intent intent = new Intent();
									intent.putExtra("GroupId", groupid_num);
									intent.setAction("added.new.group");
									sendBroadcast(intent);
									// No avatar is fetched when the group has no picture path.
									if (figure != null && !figure.equals("http://guild.example")) {
										// 下载群组头像
										String picType = ".png";
										String picture = EncryptionUtil
												.md5(figure) + ".tmp";
										String tempPath = getTempPath(picture);
										if (tempPath != null) {
											String picPath = tempPath
													.substring(
															0,
															tempPath
																	.lastIndexOf("."))
													+ picType;
											DownloadIcon(figure, tempPath,
													picPath);

											File f = new File(tempPath);
											if (f.exists()) {
												f.delete();
											}
										}
									}
								} else if (change_type == Im.ContactChangeType.CONTACT_DEL) {
									// 如果解散群
									// 通知消息列表和群资料列表，有这个群被删除
									gtDb.DeleteGroupByGroupId(groupId);
									// Calls gtDb.DeleteGroupByGroupId and fmDb.deleteMsgByGroupId
									// for the group, then tells the list screens by group id.
									fmDb.deleteMsgByGroupId(groupId);
									Intent intent = new Intent();
									intent.putExtra("GroupId", groupId);
									intent.setAction("delete.group.msg");
									sendBroadcast(intent);
								} else if (change_type == Im.ContactChangeType.CONTACT_MOD) {
									// Unlike the add case, this reads back the group's current
									// member seq and chat seq and stores them again, so a rename
									// does not replay its members or messages.
									int groupid_num = gtDb.insert(seq, groupId,
											groupName, adminId, figure, gtDb.getMemberSeqByGroupid(groupId), gtDb.getChatSeqByGroupid(groupId),
											groupType, officalId);

									long date = new Date().getTime() / 1000;
									if (!ChatActivity.isAlive) {
										if (rmDb.update(groupId, groupName, 0,
												"", "", figure, date,
												1,
												2, 0, 0,
												false) == 0) {
											rmDb.insert(groupId, groupName, 0,
													"", "", figure, date,
													1,
													2,
													1, 0, 0);
										}
									} else {
										if (rmDb.update(groupId, groupName, 0,
												"", "", figure, date,
												1,
												2, 0, 0,
												false) == 0) {
											rmDb.insert(groupId, groupName, 0,
													"", "", figure, date,
													1,
													2,
													0, 0, 0);
										}
									}
									// 通知群列表和消息列表群名修改
									Intent intent = new Intent();
									intent.putExtra("GroupId", groupid_num);
									intent.setAction("mode.group.msg");
									sendBroadcast(intent);
									if (figure != null && !figure.equals("http://guild.example")) {
										// 下载群组头像
										String picType = ".png";
										String picture = EncryptionUtil
												.md5(figure) + ".tmp";
										String tempPath = getTempPath(picture);
										if (tempPath != null) {
											String picPath = tempPath
													.substring(
															0,
															tempPath
																	.lastIndexOf("."))
													+ picType;
											DownloadIcon(figure, tempPath,
													picPath);

											File f = new File(tempPath);
											if (f.exists()) {
												f.delete();
											}
										}
									}
								}

								siDb.updateSyncInfo("group_list_seq", seq);
							}
						}

						doInfoSyncRequest();
						// ==========群成员变化=========
						for (int i = 0; i < ctList.getGroupMemberListCount(); i++) {
							// Member updates are gated per group by the member seq in the group
							// table, not by a field of the sync row.
							Im.GroupMemberInfo groupMember = ctList
									.getGroupMemberList(i);
							long seq = groupMember.getSeq();
							Im.ContactChangeType change_type = Im.ContactChangeType
									.valueOf(groupMember.getChangeType());
							int groupId = groupMember.getGroupId();
							// This local userId shadows the service's field inside the loop.
							// getTempPath still reads the field, so avatars land in the logged-in
							// account's folder.
							int userId = groupMember.getUserId();
							String nickname = groupMember.getNickname();
							String figure = groupMember.getPicture();
							long mute_time = groupMember.getMuteTime();
							System.out.println("第" + i + "个群成员: seq = " + seq
									+ ",change_type=" + change_type
									+ ",groupId=" + groupId + ",userId="
									+ userId + ",nickname=" + nickname
									+ ",figure=" + figure + ",muteTime = "
									+ mute_time);
							if (gtDb.getMemberSeqByGroupid(groupId) < seq) {
								if (change_type == Im.ContactChangeType.CONTACT_ADD) {
									// 如果是添加成员
									// 数据库添加这个成员的信息
									gmDb.insert(seq, groupId, userId, nickname,
											figure, mute_time);

									// 通知群页面添加了这个成员，消息列表添加了这个成员
									Intent intent = new Intent();
									// In these broadcasts, GroupId is the group and id is the
									// member's user id.
									intent.putExtra("GroupId", groupId);
									intent.putExtra("id", userId);
									intent.setAction("added.new.groupmem");
									sendBroadcast(intent);
									// Only a nonzero mute time sends the extra group_mem_muted
									// broadcast that carries it.
									if (mute_time != 0) {
										Intent muteIntent = new Intent();
										muteIntent.putExtra("GroupId", groupId);
										muteIntent.putExtra("id", userId);
										muteIntent.putExtra("muteTime", mute_time);
										muteIntent.setAction("group_mem_muted");
										sendBroadcast(muteIntent);
									}
									if (figure != null && !figure.equals("")) {
										// 下载群成员头像
										String picType = ".png";
										String picture = EncryptionUtil
												.md5(figure) + ".tmp";
										String tempPath = getTempPath(picture);
										if (tempPath != null) {
											String picPath = tempPath
													.substring(
															0,
															tempPath
																	.lastIndexOf("."))
													+ picType;
											DownloadIcon(figure, tempPath,
													picPath);

											File f = new File(tempPath);
											if (f.exists()) {
												f.delete();
											}
										}
									}
								} else if (change_type == Im.ContactChangeType.CONTACT_DEL) {
									// 如果是删除成员
									// 通知列表页面删除了这个成员
									gmDb.deleteMemByUserId(groupId, userId);
									Intent intent = new Intent();
									intent.putExtra("GroupId", groupId);
									intent.putExtra("id", userId);
									intent.setAction("group.delete.mem");
									sendBroadcast(intent);
								} else if (change_type == Im.ContactChangeType.CONTACT_MOD) {
									// 如果是修改成员
									// 修改这个成员的昵称
									gmDb.insert(seq, groupId, userId, nickname,
											figure, mute_time);
									// A modification goes through the same gmDb.insert as an
									// addition.
									Intent intent = new Intent();
									intent.putExtra("GroupId", groupId);
									intent.putExtra("id", userId);

									intent.setAction("mode.group.mem.msg");
									sendBroadcast(intent);
									if (mute_time != 0) {
										Intent muteIntent = new Intent();
										muteIntent.putExtra("GroupId", groupId);
										muteIntent.putExtra("id", userId);
										muteIntent.putExtra("muteTime", mute_time);
										muteIntent.setAction("group_mem_muted");
										sendBroadcast(muteIntent);
									}
									if (figure != null && !figure.equals("")) {
										// 下载群成员头像
										String picType = ".png";
										String picture = EncryptionUtil
												.md5(figure) + ".tmp";
										String tempPath = getTempPath(picture);
										if (tempPath != null) {
											String picPath = tempPath
													.substring(
															0,
															tempPath
																	.lastIndexOf("."))
													+ picType;
											DownloadIcon(figure, tempPath,
													picPath);

											File f = new File(tempPath);
											if (f.exists()) {
												f.delete();
											}
										}
									}
								}

								// Each group keeps its own member seq, so the same seq may apply
								// to one group and be skipped for another. With group 7 at 3 and
								// group 9 at 10, seq 5 is applied for group 7 and skipped for
								// group 9.
								gtDb.updateMemberSeq(seq, groupId);

							}
						}
						doInfoSyncRequest();
					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}
					break;
				// 联系人验证消息列表
				case CMD_CONTACT_MSG_LIST:
					// Verification messages are gated by contact_msg_seq, and only FRIEND_REQ_MSG
					// entries write anything. For those, one recent-list row with the fixed id 101
					// and kind 4 is updated, or inserted if missing. The request also goes into
					// the friend-ask table with state 1 if the sender is already a friend, else 0.
					// Other types still advance the seq, trigger a sync and send the broadcast.
					System.out.println("receive CMD_CONTACT_MSG_LIST");
					Im.ContactMessageList ctMsgList;
					try {
						ctMsgList = Im.ContactMessageList.parseFrom(message
								.getContent());

						for (int i = 0; i < ctMsgList.getMsgListCount(); i++) {
							Im.ContactMessage contactMsg = ctMsgList.getMsgList(i);
							long seq = contactMsg.getSeq();
							int contact_id = contactMsg.getContactId();
							Im.ContactMessageType msg_type = Im.ContactMessageType
									.valueOf(contactMsg.getMsgType());
							long change_time = contactMsg.getContactTime();
							String msg = contactMsg.getMsg();
							String nickname = contactMsg.getContactNickname();
							String figure = contactMsg.getContactPicture();
							if (nickname == null || nickname.equals("")) {
								nickname = contact_id + "";
							}

							System.out.println("第" + i + "条消息: seq=" + seq
									+ ",contact_id=" + contact_id
									+ ",messageType=" + msg_type
									+ ",change_time=" + change_time + ",msg="
									+ msg + ",figure=" + figure);
							if (siDb.getVauleFromField("contact_msg_seq") < seq) {
								if (msg_type == Im.ContactMessageType.FRIEND_REQ_MSG) {
									// 收到好友添加请求
									// 通知消息列表中的添加好友验证消息列表
									if (rmDb.update(101,
											"验证消息", contact_id,
											nickname, nickname + "请求添加你为好友",
											"", change_time,
											1,
											4, 0, 0,
											false) == 0) {
										rmDb.insert(
												101,
												"验证消息",
												contact_id,
												nickname,
												nickname + "请求添加你为好友",
												"",
												change_time,
												1,
												4,
												0, 0, 0);
									}

									// 添加验证消息 到 好友验证表
									if (ufDb.isFriend(contact_id)) {
										// 是好友
										faDb.insert(seq, contact_id,
												change_time, 1, msg, nickname,
												figure);
									} else {
										// 不是好友
										faDb.insert(seq, contact_id,
												change_time, 0, msg, nickname,
												figure);
									}

								}
								// Unlike the contact list, the seq is advanced and a sync
								// requested for each accepted message, not once per list.
								siDb.updateSyncInfo("contact_msg_seq", seq);
								doInfoSyncRequest();
								// 通知验证消息列表页面
								Intent intent = new Intent();
								intent.setAction("new.msg.verfication");
								sendBroadcast(intent);

							}

						}

					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}

					break;
				// 请求添加好友回应
				// 你申请添加别人为好友的错误代码返回
				case CMD_FRIEND_RSP:
					// Relays the server's error code for the user's own add-friend request; no
					// table changes here.
					System.out.println("receive CMD_FRIEND_RSP");
					Im.FriendResponse friRes;
					try {
						friRes = Im.FriendResponse.parseFrom(message.getContent());
						System.out.println("friendResponse error code="
								+ friRes.getErrorCode());

						int error = friRes.getErrorCode();

						Intent intent = new Intent();
						intent.putExtra("errorCode", error);
						intent.setAction("friend.requestion.rsp");
						sendBroadcast(intent);

					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}

					break;
				// 同意添加好友回应
				case CMD_FRIEND_ALLOW_RSP:
					// On success, the friend-ask state for that user id is set to 1, the same
					// value stored for requests from existing friends. An error number that
					// Common.ErrorCode does not know maps to null and leaves the state unchanged.
					System.out.println("receive CMD_FRIEND_ALLOW_RSP");
					Im.FriendAllowResponse allowRes;
					try {
						allowRes = Im.FriendAllowResponse.parseFrom(message.getContent());
						System.out.println("friendAllowResponse error code ="
								+ allowRes.getErrorCode());
						System.out.println("userid=" + allowRes.getUserId());
						// 成功时更改相应的验证通过状态
						if (Common.ErrorCode.valueOf(allowRes.getErrorCode()) == Common.ErrorCode.E_SUCCESS) {
							faDb.updateStateById(allowRes.getUserId(), 1);
						}

						// The broadcast is sent whether or not the request succeeded.
						Intent intent = new Intent();
						intent.putExtra("errorCode", allowRes.getErrorCode());
						intent.setAction("agree.friend.ask");
						sendBroadcast(intent);

					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}
					break;
				// 删除好友回应
				case CMD_FRIEND_BROKE_RSP:
					// Relays only the error code; no table changes here.
					System.out.println("receive CMD_FRIEND_BROKE_RSP");
					Im.FriendBrokeResponse brRes;
					try {
						brRes = Im.FriendBrokeResponse
								.parseFrom(message.getContent());

						Intent intent = new Intent();
						intent.putExtra("errorCode", brRes.getErrorCode());
						intent.setAction("friend.broke.rsp");
						sendBroadcast(intent);
					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}

					break;

				// ==心跳回应==
				case CMD_HEARTBEAT: {
					// The server drives the heartbeat, and each one it sends is answered at once
					// with an empty heartbeat frame.
					System.out.println("receive CMD_HEARTBEAT");
					byte[] bt = new byte[0];
					Message heartMsg = new Message(Common.MessageCommand.CMD_HEARTBEAT,
							Common.MessageEncrypt.ENCRYPT_NONE, bt);
					if (NetworkThread.m_instance != null) {
						NetworkThread.getInstance().sendMessage(heartMsg);
					}
					break;
				}

				// ===聊天回应===
				case CMD_CHAT_RSP:
					// The echo is the local chat-row id of the sent message, as decimal text, used
					// to find that row's friend or group. Integer.parseInt throws
					// NumberFormatException on non-numeric text, and the protobuf catch here does
					// not handle that. With an empty echo, both ids stay 0.
					System.out.println("receive CMD_CHAT_RSP");
					Im.ChatResponse chatResponse;
					try {
						int friendId = 0;
						int groupId = 0;

						chatResponse = Im.ChatResponse.parseFrom(message.getContent());
						System.out.println("chatResponse errorcode = "
								+ chatResponse.getErrorCode() + ",echo = "
								+ chatResponse.getEcho());

						if (chatResponse.getEcho() != null
								&& !chatResponse.getEcho().equals("")) {
							friendId = fmDb.getFriendIDById(Integer
									.parseInt(chatResponse.getEcho()));
							groupId = fmDb.getGroupIDById(Integer
									.parseInt(chatResponse.getEcho()));

						}
						// Send state codes are 2 for delivered and 0 for failed, written to both
						// the chat row and the recent-list row. Example: echo "57" naming a friend
						// row for user 12 gives fmDb.updateStateById(57, 2) and
						// rmDb.updateState(12, 2, 1) on success.
						if (chatResponse.getErrorCode() == Common.ErrorCode.E_SUCCESS_VALUE) {
							// 发送成功
							// 将这条聊天消息的发送状态置为发送成功
							// 聊天消息列表
							if (chatResponse.getEcho() != null
									&& !chatResponse.getEcho().equals("")) {
								fmDb.updateStateById(Integer.parseInt(chatResponse
										.getEcho()), 2);
							}
							// 最近消息列表
							if (groupId == 0) {
								// A row whose group id is 0 is a friend chat, since friend
								// messages are stored with group 0, so kind 1 is used; otherwise
								// the group id is used with kind 2.
								rmDb.updateState(friendId, 2, 1);
							} else {
								rmDb.updateState(groupId, 2, 2);
							}

						} else {
							// 发送失败
							// 将这条聊天消息的发送状态置为发送失败
							// 聊天消息列表
							if (chatResponse.getEcho() != null
									&& !chatResponse.getEcho().equals("")) {
								fmDb.updateStateById(Integer
										.parseInt(chatResponse.getEcho()), 0);
							}
							// 最近消息列表
							if (groupId == 0) {
								rmDb.updateState(friendId, 0, 1);
							} else {
								rmDb.updateState(groupId, 0, 2);
							}

						}

						// 发送广播，修改消息界面发送消息的状态(刷新消息界面)
						Intent intent = new Intent();
						// One broadcast per response, with no extras, so the screen reloads send
						// states itself.
						intent.setAction("msg.send.state.change");
						sendBroadcast(intent);

					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();

					}

					break;
				// ===聊天消息更新===
				case CMD_CHAT_MSG_LIST:
					// Friend messages share one global seq, friend_chat_seq. Group messages are
					// gated by each group's chat seq in the group table.
					System.out.println("receive CMD_CHAT_MSG_LIST");
					Im.ChatMessageList chatMsgList;
					try {
						chatMsgList = Im.ChatMessageList.parseFrom(message
								.getContent());
						// ========好友消息列表============

						for (int i = 0; i < chatMsgList.getFriendMsgListCount(); i++) {
							Im.FriendChatMessage frMsg = chatMsgList
									.getFriendMsgList(i);
							long seq = frMsg.getSeq();
							int sender_id = frMsg.getSenderId();
							long send_time = frMsg.getSendTime();
							int type = frMsg.getMsgType();
							ByteString body = frMsg.getContent();
							// The payload bytes are copied out and decoded as UTF-8. Every Java
							// platform must support that charset, so the catch below is not
							// reached in practice and content is set.
							byte[] bt = new byte[body.size()];
							body.copyTo(bt, 0);
							String content = null;
							try {
								content = new String(bt, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							System.out.println("第" + i + "条好友消息:seq = " + seq
									+ ",sender_id=" + sender_id + ",send_time="
									+ send_time + ",type=" + type
									+ ",content=" + content);

							// 判断seq是否超过记录，如果超过，则更新
							if (siDb.getVauleFromField("friend_chat_seq") < seq) {
								// 获取聊天列表中最后一条数据的时间
								int tip_id = 0;

								// If more than 60 seconds have passed since the last stored
								// message with this friend, a separate time-tip row is inserted
								// before the message under the same seq. It has type 1, text from
								// DateUtil.ChatDate and 1 in the last argument. Example: last at
								// 1000 and new at 1061 gives 61 > 60 and a tip; 1060 gives none.
								// tip_id stays 0 when no tip is made or ChatDate throws
								// ParseException.
								long lastTime = fmDb
										.getLastTimeByFriendId(sender_id);
								// 当前时间大于上一条聊天时间一分钟以上，重新插入一条时间的聊天消息
								if ((send_time - lastTime) > (60)) {
									try {
										// 插入聊天表
										tip_id = fmDb.insert(seq, sender_id, 0,
												send_time, 1,
												DateUtil.ChatDate(send_time),
												null, null, 0, 0, 0, 0, 0,
												1);
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
								// 插入数据库
								int id = fmDb.insert(seq, sender_id, 0,
										send_time, type, content, null, null,
										0, 0, 0, 0, 0, 0);

								// 从好友列表中得到好友的头像和名字
								String figure = ufDb
										.getFigureByFirendId(sender_id);
								// Name and avatar for the recent list come from the friend table,
								// not from the message.
								String name = ufDb.getNicknameById(sender_id);
								// 通知消息列表执行更新最近消息列表
								if (!ChatActivity.isAlive) {
									// While ChatActivity is not alive, the update passes true and
									// a new row gets 1; while it is alive, false and 0. Group
									// messages below follow the same pattern.
									if (rmDb.update(sender_id, name, sender_id,
											null, content, figure, send_time,
											type, 1, 0, 0,
											true) == 0) {
										rmDb.insert(sender_id, name, sender_id,
												null, content, figure,
												send_time, type,
												1,
												1, 0, 0);
									}
								} else {
									if (rmDb.update(sender_id, name, sender_id,
											null, content, figure, send_time,
											type, 1, 0, 0,
											false) == 0) {
										rmDb.insert(sender_id, name, sender_id,
												null, content, figure,
												send_time, type,
												1,
												0, 0, 0);
									}
								}
								// The seq is stored only after both rows are written.
								siDb.updateSyncInfo("friend_chat_seq", seq);
								doInfoSyncRequest();

								// 通知聊天界面，消息列表更新了
								Intent intent = new Intent();
								// tipId is 0 when no tip row was inserted; id is the message row.
								intent.putExtra("tipId", tip_id);
								intent.putExtra("id", id);
								intent.putExtra("FriendId", sender_id);
								intent.setAction("new.friend.msg");
								sendBroadcast(intent);
							}

						}
						// ========群消息列表============
						for (int i = 0; i < chatMsgList.getGroupMsgListCount(); i++) {
							Im.GroupChatMessage gpMsg = chatMsgList
									.getGroupMsgList(i);
							long seq = gpMsg.getSeq();
							long send_time = gpMsg.getSendTime();
							int sender_id = gpMsg.getSenderId();
							int group_id = gpMsg.getGroupId();
							int type = gpMsg.getMsgType();
							ByteString body = gpMsg.getContent();
							byte[] bt = new byte[body.size()];
							body.copyTo(bt, 0);
							String content = null;
							try {
								content = new String(bt, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							System.out.println("第" + i + "条群组消息:seq = " + seq
									+ ",group_id=" + group_id + ",sender_id="
									+ sender_id + ",send_time=" + send_time
									+ ",type=" + type + ",content=" + content);
							// 判断seq是否超过记录，如果超过，则更新
							if (gtDb.getChatSeqByGroupid(group_id) < seq) {
								// 获取聊天列表中最后一条数据的时间
								int tip_id = 0;

								// Same one-minute tip rule as for friends, measured against the
								// last message of this group.
								long lastTime = fmDb
										.getLastTimeByGroupId(group_id);
								// 当前时间大于上一条聊天时间一分钟以上，重新插入一条时间的聊天消息
								if ((send_time - lastTime) > (60)) {
									// 插入聊天表
									try {
										tip_id = fmDb.insert(seq, sender_id,
												group_id, send_time,
												1,
												DateUtil.ChatDate(send_time),
												null, null, 0, 0, 0, 0, 0,
												1);
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
								// 插入数据库
								int id = fmDb.insert(seq, sender_id, group_id,
										send_time, type, content, null, null,
										0, 0, 0, 0, 0, 0);

								// 从群资料列表中得到群组的头像和名字
								String figure = gtDb
										.getFigureByGroupId(group_id);
								String name = gtDb.getGroupNameById(group_id);
								// The sender's display name comes from this group's member table.
								String senderName = gmDb.getNickNameByUserId(
										group_id, sender_id);

								// 通知消息列表执行更新最近消息列表
								if (!ChatActivity.isAlive) {
									if (rmDb.update(group_id, name, sender_id,
											senderName, content, figure,
											send_time, type,
											2, 0, 0, true) == 0) {
										rmDb.insert(group_id, name, sender_id,
												senderName, content, figure,
												send_time, type,
												2,
												1, 0, 0);
									}
								} else {
									if (rmDb.update(group_id, name, sender_id,
											senderName, content, figure,
											send_time, type,
											2, 0, 0, false) == 0) {
										rmDb.insert(group_id, name, sender_id,
												senderName, content, figure,
												send_time, type,
												2,
												0, 0, 0);
									}
								}
								// 更新groupList表中的最后一条消息的seq
								gtDb.updateChatSeq(seq, group_id);

								// The seq for group messages is kept in the group table through
								// updateChatSeq above, not in a field of the sync row.
								doInfoSyncRequest();

								// 通知聊天界面，消息列表更新了
								Intent intent = new Intent();
								intent.putExtra("id", id);
								intent.putExtra("tipId", tip_id);
								intent.putExtra("FriendId", sender_id);
								intent.putExtra("GroupId", group_id);
								intent.setAction("new.group.msg");
								sendBroadcast(intent);
							}

						}

					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();

					}

					break;

				// ==建群回应==
				case CMD_CREATE_GROUP_RSP:
					// Relays only the error code; the new group id is logged, not broadcast, and
					// no table changes here.
					System.out.println("receive CMD_CREATE_GROUP_RSP");
					Im.CreateGroupResponse createGroupRes;
					try {
						createGroupRes = Im.CreateGroupResponse.parseFrom(message
								.getContent());
						System.out.println("createGroupResponse errorcode:"
								+ createGroupRes.getErrorCode() + ",groupId="
								+ createGroupRes.getGroupId());

						// 通知群资料列表刷新这个群
						Intent intent = new Intent();
						intent.putExtra("errorCode", createGroupRes.getErrorCode());
						intent.setAction("create.group.rsp");
						sendBroadcast(intent);

					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}

					break;

				// ==加入群回应==
				case CMD_GROUP_JOIN_RSP:
					// Like the remove, add and leave responses below, this case only relays the
					// server's error code under its own action string.
					System.out.println("receive CMD_GROUP_JOIN_RSP");
					Im.GroupJoinResponse groupJoinRes;
					try {
						groupJoinRes = Im.GroupJoinResponse.parseFrom(message
								.getContent());

						System.out.println("groupJoinResponse errorCode = "
								+ groupJoinRes.getErrorCode());
						Intent intent = new Intent();
						intent.putExtra("errorCode", groupJoinRes.getErrorCode());
						intent.setAction("cmd.group.join.rsp");
						sendBroadcast(intent);
					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}

					break;

				// ==从群中剔除一个人回应==
				case CMD_GROUP_RM_MEMBER_RSP:
					System.out.println("receive CMD_GROUP_RM_MEMBER_RSP");
					Im.GroupRemoveMemberResponse groupRmMemRes;
					try {
						groupRmMemRes = Im.GroupRemoveMemberResponse.parseFrom(message
								.getContent());

						System.out.println("groupRemoveMemResponse errorCode = "
								+ groupRmMemRes.getErrorCode());
						Intent intent = new Intent();
						intent.putExtra("errorCode", groupRmMemRes.getErrorCode());
						intent.setAction("cmd.group.rm.member.rsp");
						sendBroadcast(intent);
					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}

					break;

				// ==添加群成员回应==
				case CMD_GROUP_ADD_MEMBER_RSP:
					System.out.println("receive CMD_GROUP_ADD_MEMBER_RSP");
					Im.GroupAddMemberResponse groupAddMemRes;
					try {
						groupAddMemRes = Im.GroupAddMemberResponse.parseFrom(message
								.getContent());

						System.out.println("groupAddMemberResponse errorcode:"
								+ groupAddMemRes.getErrorCode());
						Intent intent = new Intent();
						intent.putExtra("errorCode",
								groupAddMemRes.getErrorCode());
						intent.setAction("group.add.member.rsp");
						sendBroadcast(intent);
					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}

					break;

				// ==离开群组回应==
				case CMD_GROUP_LEAVE_RSP:
					System.out.println("receive CMD_GROUP_LEAVE_RSP");
					Im.GroupLeaveResponse groupLeaveRes;
					try {
						groupLeaveRes = Im.GroupLeaveResponse.parseFrom(message
								.getContent());

						System.out.println("GroupLeaveResponse errorCode = "
								+ groupLeaveRes.getErrorCode());
						Intent intent = new Intent();
						intent.putExtra("errorCode",
								groupLeaveRes.getErrorCode());
						intent.setAction("group.leave.rsp");
						sendBroadcast(intent);
					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}

					break;
				// ==系统推送消息==
				case CMD_SYS_PUSH:
					// A system push arrives as one item per frame and is gated by systempush_seq.
					// Types 1, 3 and 4 get a display name; any other type keeps an empty one.
					System.out.println("receive CMD_SYS_PUSH");
					Im.SystemPush system;
					try {
						system = Im.SystemPush.parseFrom(message.getContent());
						int contentId = system.getId();
						String title = system.getTitle();
						long pushTime = system.getPushTime();
						long seq = system.getSeq();
						int pushType = system.getType();

						String picture = system.getPicture();
						System.out.println("systempush picture=" + picture);
						// 如果没拿过
						if (siDb.getVauleFromField("systempush_seq") < seq) {
							int id = 0;
							int tip_id = 0;

							String pushName = "";
							if (pushType == 1) {
								pushName = "游戏资讯";
							} else if (pushType == 3) {
								pushName = "游戏攻略";
							} else if (pushType == 4) {
								pushName = "游戏视频";
							}
							// 获取推送列表中最后一条数据的时间
							long lastTime = spDb.getLastTimeByPushId(pushType);
							// 当前时间大于上一条推送时间一分钟以上，重新插入一条时间的消息
							if ((pushTime - lastTime) > (60)) {
								// Same one-minute tip rule as chats, measured against the last
								// push of this type. A tip row with the formatted date and an
								// empty picture is stored first, under the same seq and with 1 in
								// the last argument.
								try {
									// 插入推送表
									tip_id = spDb.insert(pushType, contentId,
											DateUtil.ChatDate(pushTime)
													, pushTime, pushName, "",
											seq, 0, 1);
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							// 插入数据库
							id = spDb.insert(pushType, contentId, title,
									pushTime, pushName, picture, seq, 0, 0);

							// Each push type has one recent-list row, keyed by the type with kind
							// 3. Unlike chats, a new row gets 1 in both branches; only the update
							// flag differs.
							if (!ChatActivity.isAlive) {
								// 收到不同的系统消息，变成不同的名字和来源type,游戏资讯、攻略、视频
								if (rmDb.update(pushType, pushName, 0, null,
										title, "", pushTime, 1,
										3, 0, 0, true) == 0) {
									rmDb.insert(pushType, pushName, 0, null,
											title, "", pushTime,
											1,
											3,
											1, 0, 0);
								}
							} else {
								if (rmDb.update(pushType, pushName, 0, null,
										title, "", pushTime, 1,
										3, 0, 0, false) == 0) {
									rmDb.insert(pushType, pushName, 0, null,
											title, "", pushTime,
											1,
											3,
											1, 0, 0);
								}
							}
							
							
							siDb.updateSyncInfo("systempush_seq", seq);
							doInfoSyncRequest();

							// 通知消息列表
							Intent intent = new Intent();
							intent.putExtra("id", id);
							intent.putExtra("tipId", tip_id);
							// FriendId and PushId both carry the push type.
							intent.putExtra("FriendId", pushType);
							intent.putExtra("PushId", pushType);
							intent.setAction("new.system.push.msg");
							// After this broadcast, a status-bar notification is also raised for
							// the push.
							sendBroadcast(intent);
							//使用 下拉通知栏提示消息  
							PushNotification(pushType,title,contentId);

						}

					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}
					break;
				// ==被踢下线==
				case CMD_FORCE_LOGOUT:
					// Reasons 0, 1 and 2 each zero the stored expiry; any other reason leaves
					// login data alone. In every case the same logout broadcast with a fixed
					// message is sent.
					System.out.println("receive CMD_FORCE_LOGOUT");
					Im.ForceLogout fl;
					try {
						fl = Im.ForceLogout.parseFrom(message.getContent());
						String msgstr = "会话失效,请重新登录!";
						int seqNum = fl.getReason();
						if (seqNum == 0) {
							LoginInfoUtil lUtil = new LoginInfoUtil(
									ImService.this);
							lUtil.setExpires(0l);
						} else if (seqNum == 1) {
							LoginInfoUtil lUtil = new LoginInfoUtil(
									ImService.this);
							lUtil.setExpires(0l);
						} else if (seqNum == 2) {
							LoginInfoUtil lUtil = new LoginInfoUtil(
									ImService.this);
							lUtil.setExpires(0l);
						}
						// 通知页面并跳转到登陆界面
						Intent intent = new Intent();
						intent.putExtra("msg", msgstr);
						intent.setAction("message.logout");
						sendBroadcast(intent);
					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}
					break;

				// ====禁言群成员回应===
				case CMD_MUTE_GROUP_MEMBER_RSP:
					// Besides the error code, the broadcast carries the target user id and the
					// mute duration from the response.
					System.out.println("receive CMD_MUTE_GROUP_MEMBER_RSP");
					Im.MuteGroupMemberResponse muteGroupMemRes;
					try {
						muteGroupMemRes = Im.MuteGroupMemberResponse
								.parseFrom(message.getContent());

						System.out.println("muteGroupMemResponse errorCode = "
								+ muteGroupMemRes.getErrorCode());
						Intent intent = new Intent();
						intent.putExtra("errorCode",
								muteGroupMemRes.getErrorCode());
						intent.putExtra("id", muteGroupMemRes.getUserId());
						intent.putExtra("muteDuration",
								muteGroupMemRes.getDuration());
						intent.setAction("cmd.mute.group.member.rsp");
						sendBroadcast(intent);
					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}

					break;

				// ====添加官方群组回应===
				case CMD_JOIN_OFFICIAL_GROUP_RSP:
					// Relays only the error code; no table changes here.
					System.out.println("receive CMD_JOIN_OFFICIAL_GROUP_RSP");
					Im.JoinOfficialGroupResponse joinOfficialGroupRes;
					try {
						joinOfficialGroupRes = Im.JoinOfficialGroupResponse
								.parseFrom(message.getContent());
						System.out.println("JoinOfficialGroupResponse errorCode = "
								+ joinOfficialGroupRes.getErrorCode());
						Intent intent = new Intent();
						intent.putExtra("errorCode",
								joinOfficialGroupRes.getErrorCode());
						intent.setAction("cmd.join.offical.group.rsp");
						sendBroadcast(intent);
					} catch (InvalidProtocolBufferException e1) {
						e1.printStackTrace();
					}

					break;

				// Commands not listed above are ignored.
				default:
					break;
				}
			}
		}
	};

	/**
	 * Builds <external storage>/<package name>/head/<userId>/<picName>, creates any missing
	 * folders and an empty file, and returns the absolute path. Returns null when external storage
	 * is not mounted, and callers then skip the download. A failure to create the file is only
	 * logged, and the path is still returned.
	 */
	private String getTempPath(String picName) {
		String path = null;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			String sdcardPath = sdcardDir.getAbsolutePath(); // 得到sdcard的路径
			String thumPicture = sdcardPath + "/" + this.getPackageName()
					+ "/head/" + userId;

			File parent_path = new File(thumPicture);
			File childfile = new File(parent_path, picName);

			if (!parent_path.exists()) {
				parent_path.mkdirs();
			}

			try {
				if (!childfile.exists()) {
					childfile.createNewFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			path = childfile.getAbsolutePath();
			Log.e("picturePath ==>>", path);
		} else {
			Log.e("change user icon ==>>", "there is not sdcard!");
		}

		return path;
	}

	/**
	 * Fetches the image on a new thread per call, so it returns at once. The stream is decoded to
	 * a Bitmap, written to tempPath as JPEG at quality 100, and the file is then renamed to
	 * picPath. Any failure, including a null Bitmap from undecodable data, ends in the outer catch
	 * and is only logged.
	 */
	public void DownloadIcon(String figureUrl, final String tempPath,
			final String picPath) {
		final String imageUrl = figureUrl;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL myFileUrl = new URL(imageUrl);
					Bitmap bitmap = BitmapFactory.decodeStream(myFileUrl
							.openStream());

					FileOutputStream fout = null;
					try {
						fout = new FileOutputStream(tempPath);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);

						// 临时文件重命名为最终文件
						File fileCopy = new File(tempPath);
						File fileTo = new File(picPath);
						fileCopy.renameTo(fileTo);

					} catch (FileNotFoundException e) {
						e.printStackTrace();

					} finally {
						try {
							fout.flush();
							fout.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * 使用 下拉通知栏提示消息
	 * 通知类型 游戏资讯、攻略、视频
	 * 文字描述的文字内容
	 * 
	 * 点击消息 资讯、攻略和视频类型跳转到推送内容页面
	 */
	public void PushNotification(int pushType ,String title,int contentId) {
		// Types 1, 3 and 4 get a two-step back stack: IndexActivity restarted as the task root,
		// with PushNewsContentActivity on top, so Back from the content returns to the index.
		// Other types open only the index.
		System.out.println("in pushNotification!");
		NotificationManager nManger = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.cszs,// 要显示的图标，
				title,// 要显示的文字，一般在状态栏显示，
				System.currentTimeMillis());
		
		// Two intents for content types and one otherwise; the second slot is filled below.
		Intent[] intents = new Intent[(pushType==1 || pushType==3 || pushType==4) ? 2 : 1];
		// 展开的activity
		intents[0] = Intent.makeRestartActivityTask(new ComponentName(ImService.this, IndexActivity.class));
		// 判断消息属于哪一类型
		if(pushType==1 || pushType==3 || pushType==4) {
		    // 这里跳转消息类的内容
		    intents[1] = new Intent(ImService.this,PushNewsContentActivity.class);
		    // The content screen receives the title, the content id and the push type.
		    intents[1].putExtra("title", title);
		    intents[1].putExtra("id", contentId);
		    intents[1].putExtra("type", pushType);
		}
		// The request code equals the notification id, so each notification keeps its own extras.
		// FLAG_UPDATE_CURRENT replaces the extras if a code is reused, as happens after the
		// counter restarts at 1000.
		PendingIntent pendingIntent = PendingIntent.getActivities(this, messageNotificationID, intents, PendingIntent.FLAG_UPDATE_CURRENT);

		
		notification.setLatestEventInfo(this.getApplicationContext(), "掌上全民超神",// 在通知栏上点击此通知后要显示的内容标题，
				title, pendingIntent); // 通知的内容，
		
		//赋值属性
		notification.flags = Notification.FLAG_AUTO_CANCEL;  
		notification.defaults = Notification.DEFAULT_SOUND;  

		nManger.notify(messageNotificationID, notification);///发出状态栏通知
		
		// Without this bump, the next notify call would replace this notification instead of
		// adding another.
		messageNotificationID++; // 使它自增变化，使每一个通知消息都不一致		
	}
	
}
