/*
 * Stores and reads chat messages in the friend_msg_list table of a per-account SQLite database
 * named "ccData_" plus loginInfoUtil.getId(). Rows with groupid 0 hold private-chat messages with
 * the user in userfriendid. Rows with any other groupid hold messages of that group, and
 * userfriendid is then the sender. Each data method opens its own DatabasesHelper and database
 * into the shared fields db, sql and cursor, runs one query, update or delete, and calls close()
 * in its finally block. Every method except the constructor is synchronized on the instance
 * because they all overwrite those shared fields. Exceptions are caught and printed, so callers
 * get 0, null, an empty list or an empty bean instead of an error.
 */
package com.valmetor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valmetor.guild.bean.MessageMsgBean;
import com.valmetor.util.DateUtil;
import com.valmetor.util.LoginInfoUtil;

import java.util.ArrayList;
import java.util.List;

/** 用户端 ：私聊消息表 */
public class FriendMsgDataBase
{
	/**
	 * Holds the cursor of the most recent query so close() can release it. Each query replaces it,
	 * and it is not reset to null after closing.
	 */
	private Cursor cursor;
	/**
	 * The helper and the database it opens are created anew by every data method, and close()
	 * closes both.
	 */
	private DatabasesHelper db;
	private SQLiteDatabase sql;
	private Context context;
	/**
	 * Supplies the id that names the database. It is read on every call, so the file used follows
	 * its value at call time, not at construction.
	 */
	private LoginInfoUtil loginInfoUtil;

	/**
	 * These are the column names of the table. insert(), several updates and some getColumnIndex
	 * calls use matching string literals instead, so renaming a column here means changing those
	 * literals as well.
	 */
	private final String TABLE = "friend_msg_list";// 用户端 ：私聊消息表
	private final String ID = "id";// 消息编号
	private final String userfriendid = "userfriendid";// 发送人编号
	private final String groupid = "groupid";// 群编号
	private final String sendTime = "send_time";// 发送时间
	private final String msg_type = "msg_type";// 消息类型
	private final String content = "content";// 消息内容
	private final String image_path = "image_path";// 相册路径
	private final String voice_path = "voice_path";// 语音路径
	private final String voice_duration = "voice_duration";// 语音长度
	private final String isPlaying = "isPlaying";// 语音播放状态
	private final String seq = "seq"; // 消息Seq号
	private final String isSend = "isSend";// 发送者
	/**
	 * updateIsSend() clears a state of 1 to 0 in bulk.
	 */
	private final String state = "state"; // 发送状态
	private final String isRead = "isRead";// 已读 0： 未读 ； 1：已读
	private final String isTip = "isTip";// 是否提醒

	/**
	 * Only stores the context and builds the LoginInfoUtil. No database is opened until a data
	 * method runs.
	 */
	public FriendMsgDataBase(Context context)
	{
		this.context = context;
		loginInfoUtil = new LoginInfoUtil(context);
	}

	/** 关闭数据库 */
	public synchronized void close()
	{
		// The null checks cover a call made before any data method has set these fields. The
		// cursor is closed last, after the database it came from.
		if (db != null)
		{
			db.close();
		}
		if (sql != null)
		{
			sql.close();
		}
		if (cursor != null)
		{
			cursor.close();
		}
	}

	/** 插入消息 */
	public synchronized int insert(long seq, int userfriendid, int groupid,
			long sendTime, int msgType, String content, String imagePath,
			String voicePath, int voiceDuration, int isplaying, int isSend,
			int state, int isRead, int isTip)
	{
		// Stays 0 if an exception is thrown before insert returns. SQLiteDatabase.insert itself
		// returns -1 when the row cannot be added.
		int id = 0;
		// The database name is a plain concatenation: a login id of 57 opens "ccData_57".
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{

			// The single insert is committed only when setTransactionSuccessful() is reached. If a
			// put or the insert throws, endTransaction() in finally rolls it back.
			sql.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("seq", seq);
			cv.put("userfriendid", userfriendid);
			cv.put("groupid", groupid);
			cv.put("msg_type", msgType);
			cv.put("send_time", sendTime);
			cv.put("content", content);
			cv.put("image_path", imagePath);
			cv.put("voice_path", voicePath);
			cv.put("voice_duration", voiceDuration);
			cv.put("isPlaying", isplaying);
			cv.put("isSend", isSend);
			cv.put("state", state);
			cv.put("isRead", isRead);
			cv.put("isTip", isTip);
			// The new row id comes back as a long and is narrowed to int here.
			id = (int) sql.insert(TABLE, null, cv);
			sql.setTransactionSuccessful();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			// endTransaction() runs before close(), so the transaction is ended before the
			// database is closed.
			if (sql != null)
			{
				sql.endTransaction();
			}
			close();
		}

		return id;
	}

	/** 查询 ：获取私聊消息数量 */
	public synchronized long GetMsgCountByFriendId(int friendId)
	{
		// Returned unchanged if the query throws.
		long count = 0;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			// count(*) yields exactly one row, so column 0 holds the number of private rows
			// (groupid 0) with this friend. Group messages from the same user are not counted.
			cursor = sql.query(TABLE, new String[]
			{ "count(*)" }, userfriendid + "=? and " + groupid + "=?",
					new String[]
					{ friendId + "", "0" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				count = cursor.getLong(0);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return count;
	}

	/** 查询-根据 用户Id： 分页获取私聊消息内容 */
	public synchronized List<MessageMsgBean> queryMsgOnPageByFriendId(int friendId,
			int page, int pageSize)
	{
		String dataBaseName = "ccData_" + loginInfoUtil.getId();
		db = new DatabasesHelper(context, dataBaseName);
		sql = db.getReadableDatabase();
		List<MessageMsgBean> list = new ArrayList<MessageMsgBean>();

		// 排序 按id降序
		String OrderBy = "id desc";
		// These name lookups are created once per call and reused for every row of the page.
		UserFriendDataBase ufDb = new UserFriendDataBase(context);
		GroupMemberDataBase gmDb=new GroupMemberDataBase(context);
		try
		{
			// Pages start at 1. Page 1 with pageSize 20 gives offset 0, and page 3 gives offset
			// 40, so the limit string becomes "40,20", SQLite's offset,count form.
			int startPos = (page - 1) * pageSize;
			// Rows are sorted newest first by descending id, so page 1 holds the most recent
			// private messages.
			cursor = sql.query(TABLE, new String[]
			{ "*" }, userfriendid + "=? and " + groupid + "=?", new String[]
			{ friendId + "", "0" }, null, null, OrderBy, startPos + ","
					+ pageSize);

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					MessageMsgBean bean = new MessageMsgBean();
					bean.setFriendId(cursor.getInt(cursor
							.getColumnIndex(userfriendid)));
					bean.setGroupId(cursor.getInt(cursor
							.getColumnIndex(groupid)));
				
					
					// 设置 昵称
					String nickname=null;
					// This query only selects groupid 0 rows, so the friend-list lookup is the
					// expected path here.
					if(bean.getGroupId()==0){
					         nickname = ufDb.getNicknameById(bean
							.getFriendId());
					}else{
						nickname=gmDb.getNickNameByUserId(bean.getGroupId(),bean.getFriendId());
					}
					// Without a known nickname, the numeric id is shown: friend 1024 is labelled
					// "1024".
					if (nickname == null)
					{
						bean.setNickname(bean.getFriendId() + "");
					} else
					{
						bean.setNickname(nickname);
					}

					bean.setId(cursor.getInt(cursor.getColumnIndex(ID)));
					// send_time is stored as a long and converted to display text by
					// DateUtil.ChatDate before it reaches the bean.
					bean.setTime(DateUtil.ChatDate(cursor.getLong(cursor
							.getColumnIndex(sendTime))));
					bean.setSeq(cursor.getLong(cursor.getColumnIndex(seq)));
					bean.setMsgType(cursor.getInt(cursor
							.getColumnIndex(msg_type)));
					bean.setMsg(cursor.getString(cursor
							.getColumnIndex(content)));
					bean.setIsSend(cursor.getInt(cursor.getColumnIndex(isSend)));
					bean.setState(cursor.getInt(cursor.getColumnIndex(state)));
					bean.setImagePath(cursor.getString(cursor
							.getColumnIndex(image_path)));
					bean.setVoicePath(cursor.getString(cursor
							.getColumnIndex(voice_path)));
					bean.setVoiceDuration(cursor.getInt(cursor
							.getColumnIndex(voice_duration)));
					bean.setIsPlaying(cursor
							.getInt(cursor.getColumnIndex(isPlaying)));
					bean.setIsRead(cursor.getInt(cursor.getColumnIndex(isRead)));
					bean.setIsTip(cursor.getInt(cursor.getColumnIndex(isTip)));
					// Beans are appended in cursor order, so the list keeps the newest-first
					// order.
					list.add(bean);
				}
			}
		} catch (Exception e)
		{
			// A failure part way through returns the beans read up to that point.
			e.printStackTrace();
		} finally
		{
			close();
		}
		return list;
	}

	/** 查询 ：获取群聊消息数量 */
	public synchronized long GetMsgCountByGroupId(int groupId)
	{
		long count = 0;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			// Only groupid is matched, so messages from all senders in the group count. Passing 0
			// would count every private-chat row instead.
			cursor = sql.query(TABLE, new String[]
			{ "count(*)" }, groupid + "=?", new String[]
			{ groupId + "" }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				count = cursor.getLong(0);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return count;
	}

	/** 查询-根据 群Id： 分页获取群聊消息内容 */
	public synchronized List<MessageMsgBean> queryMsgOnPageByGroupId(int groupId, int page,
			int pageSize)
	{
		String dataBaseName = "ccData_" + loginInfoUtil.getId();
		db = new DatabasesHelper(context, dataBaseName);
		sql = db.getReadableDatabase();
		List<MessageMsgBean> list = new ArrayList<MessageMsgBean>();

		// 排序 按id降序
		String OrderBy = "id desc";
		UserFriendDataBase ufDb = new UserFriendDataBase(context);
		GroupListDataBase glDb = new GroupListDataBase(context);
		GroupMemberDataBase gmDb=new GroupMemberDataBase(context);
		try
		{
			// Paging is 1-based as in the private query: skip (page-1)*pageSize rows after the
			// newest-first sort.
			int startPos = (page - 1) * pageSize;
			cursor = sql.query(TABLE, new String[]
			{ "*" }, groupid + "=?", new String[]
			{ groupId + "" }, null, null, OrderBy, startPos + "," + pageSize);

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					MessageMsgBean bean = new MessageMsgBean();
					bean.setFriendId(cursor.getInt(cursor
							.getColumnIndex(userfriendid)));
					bean.setGroupId(cursor.getInt(cursor
							.getColumnIndex(groupid)));

					// 设置 昵称
					String nickname=null;
					if(bean.getGroupId()==0){
					         nickname = ufDb.getNicknameById(bean
							.getFriendId());
					}else{
						// In a group, the nickname comes from that group's member list, keyed by
						// group id and sender id.
						nickname=gmDb.getNickNameByUserId(bean.getGroupId(),bean.getFriendId());
					}
					if (nickname == null)
					{
						bean.setNickname(bean.getFriendId() + "");
					} else
					{
						bean.setNickname(nickname);
					}
					// 设置 群名称
					String groupName = glDb.getGroupNameById(bean.getGroupId());
					if (groupName == null)
					{
						bean.setGroupName("");
					} else
					{
						bean.setGroupName(groupName);
					}

					bean.setId(cursor.getInt(cursor.getColumnIndex(ID)));
					bean.setTime(DateUtil.ChatDate(cursor.getLong(cursor
							.getColumnIndex(sendTime))));
					bean.setSeq(cursor.getLong(cursor.getColumnIndex(seq)));
					bean.setMsgType(cursor.getInt(cursor
							.getColumnIndex(msg_type)));
					bean.setMsg(cursor.getString(cursor
							.getColumnIndex(content)));
					bean.setIsSend(cursor.getInt(cursor.getColumnIndex(isSend)));
					bean.setState(cursor.getInt(cursor.getColumnIndex(state)));
					bean.setImagePath(cursor.getString(cursor
							.getColumnIndex(image_path)));
					bean.setVoicePath(cursor.getString(cursor
							.getColumnIndex(voice_path)));
					bean.setVoiceDuration(cursor.getInt(cursor
							.getColumnIndex(voice_duration)));
					bean.setIsPlaying(cursor
							.getInt(cursor.getColumnIndex(isPlaying)));
					bean.setIsRead(cursor.getInt(cursor.getColumnIndex(isRead)));
					bean.setIsTip(cursor.getInt(cursor.getColumnIndex(isTip)));
					list.add(bean);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return list;
	}

	/** 查询-根据 编号： 获取消息内容 */
	public synchronized MessageMsgBean getMsgById(int Id)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		// Created before the query and returned even when no row matches. An unknown id therefore
		// yields a bean with default fields instead of null.
		MessageMsgBean bean = new MessageMsgBean();

		UserFriendDataBase ufDb = new UserFriendDataBase(context);
		GroupListDataBase glDb = new GroupListDataBase(context);
		GroupMemberDataBase gmDb=new GroupMemberDataBase(context);
		try
		{
			cursor = sql.query(TABLE, new String[]
			{ "*" }, ID + "=?", new String[]
			{ Id + "" }, null, null, null);

			// Only the first matching row is read.
			if (cursor != null && cursor.moveToNext())
			{
				bean.setFriendId(cursor.getInt(cursor
						.getColumnIndex(userfriendid)));
				bean.setGroupId(cursor.getInt(cursor
						.getColumnIndex(groupid)));

				// 设置 昵称
				String nickname=null;
				// Both private and group rows can reach this method, so the nickname source is
				// chosen by the row's groupid.
				if(bean.getGroupId()==0){
				         nickname = ufDb.getNicknameById(bean
						.getFriendId());
				}else{
					nickname=gmDb.getNickNameByUserId(bean.getGroupId(),bean.getFriendId());
				}
				if (nickname == null)
				{
					bean.setNickname(bean.getFriendId() + "");
				} else
				{
					bean.setNickname(nickname);
				}
				// 设置 群名称
				String groupName = glDb.getGroupNameById(bean.getGroupId());
				if (groupName == null)
				{
					bean.setGroupName("");
				} else
				{
					bean.setGroupName(groupName);
				}

				bean.setId(cursor.getInt(cursor.getColumnIndex(ID)));
				bean.setTime(DateUtil.ChatDate(cursor.getLong(cursor
						.getColumnIndex(sendTime))));
				bean.setSeq(cursor.getLong(cursor.getColumnIndex(seq)));
				bean.setMsgType(cursor.getInt(cursor
						.getColumnIndex(msg_type)));
				bean.setMsg(cursor.getString(cursor
						.getColumnIndex(content)));
				bean.setIsSend(cursor.getInt(cursor.getColumnIndex(isSend)));
				bean.setState(cursor.getInt(cursor.getColumnIndex(state)));
				bean.setImagePath(cursor.getString(cursor
						.getColumnIndex(image_path)));
				bean.setVoicePath(cursor.getString(cursor
						.getColumnIndex(voice_path)));
				bean.setVoiceDuration(cursor.getInt(cursor
						.getColumnIndex(voice_duration)));
				bean.setIsPlaying(cursor
						.getInt(cursor.getColumnIndex(isPlaying)));
				bean.setIsRead(cursor.getInt(cursor.getColumnIndex(isRead)));
				bean.setIsTip(cursor.getInt(cursor.getColumnIndex(isTip)));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return bean;
	}

	/** 删除-根据 消息 编号 */
	public synchronized void deleteMsgById(int id)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		sql.beginTransaction();
		try
		{
			// Deleting an id that matches no row removes nothing and still commits.
			sql.delete(TABLE, ID + "=?", new String[]
			{ id + "" });
			sql.setTransactionSuccessful();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (sql != null)
			{
				sql.endTransaction();
			}
			close();
		}
	}

	/** 删除-根据 用户编号： 删除消息 */
	public synchronized void deleteMsgByFriendId(int friendId)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		sql.beginTransaction();
		try
		{
			// Only private rows (groupid 0) with this friend are removed. The friend's messages
			// inside groups stay.
			sql.delete(TABLE, userfriendid + "=? and " + groupid + "=?",
					new String[]
					{ friendId + "", "0" });
			sql.setTransactionSuccessful();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (sql != null)
			{
				sql.endTransaction();
			}
			close();
		}
	}

	/** 更新-根据 消息编号： 更新发送状态 */
	public synchronized void updateStateById(int id, int newState)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{
			// A single update with no transaction. An id that matches nothing changes zero rows
			// and raises no error.
			ContentValues cv = new ContentValues();
			cv.put("state", newState);
			sql.update(TABLE, cv, ID + "=?", new String[]
			{ id + "" });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
	}

	/** 查询-根据消息编号： 获取发送状态 */
	public synchronized int getStateById(int id)
	{
		// 0 is returned both for a missing row and for a stored state of 0, so the two cannot be
		// told apart.
		int state = 0;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			cursor = sql.query(TABLE, new String[]
			{ "state" }, ID + "=?", new String[]
			{ id + "" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				state = cursor.getInt(cursor.getColumnIndex("state"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return state;
	}

	/** 更新-根据 消息编号：更新消息内容 */
	public synchronized void updateContentById(int id, String filename)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			// Replaces the content column of one row, which getContentById() reads back.
			cv.put("content", filename);
			sql.update(TABLE, cv, ID + "=?", new String[]
			{ id + "" });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
	}

	/** 更新-根据 消息编号：更新缩略图路径 */
	public synchronized void updateImagePathById(int id, String imgPath)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			// Writes image_path, the column read by getImagePathById(), getImgpathById() and both
			// album queries.
			cv.put("image_path", imgPath);
			sql.update(TABLE, cv, ID + "=?", new String[]
			{ id + "" });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
	}

	/** 查询-根据消息编号： 获取消息内容 */
	public synchronized String getContentById(int id)
	{
		// Stays null when no row matches or the query throws.
		String text = null;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			cursor = sql.query(TABLE, new String[]
			{ "content" }, ID + "=?", new String[]
			{ id + "" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				text = cursor.getString(cursor.getColumnIndex("content"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return text;
	}

	/** 查询-根据消息编号： 获取缩略图路径 */
	public synchronized String getImagePathById(int id)
	{
		// Reads the same column of the same row as getImgpathById().
		String imagePath = null;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			cursor = sql.query(TABLE, new String[]
			{ "image_path" }, ID + "=?", new String[]
			{ id + "" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				imagePath = cursor.getString(cursor.getColumnIndex("image_path"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return imagePath;
	}

	/** 查询-根据用户编号：获取相册照片路径 */
	public synchronized List<String> queryImgByFriendId(int friendId)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		// Every matching row adds its path, including null entries for rows whose image_path is
		// empty in the database.
		List<String> list = new ArrayList<String>();

		// 排序 按id升序
		String OrderBy = "id";
		try
		{
			// Only rows with msg_type 2 of the private chat (groupid 0) are returned. Paths come
			// oldest first because of the ascending id order.
			cursor = sql.query(TABLE, new String[]
			{ image_path }, userfriendid + "=? and " + groupid + "=? and " + msg_type + "=?",
					new String[]
					{ friendId + "", "0", "2" }, null, null, OrderBy);

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String url = cursor.getString(cursor
							.getColumnIndex(image_path));
					list.add(url);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}

		return list;
	}

	/** 查询-根据群编号：获取相册照片路径 */
	public synchronized List<String> queryImgByGroupId(int groupId)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		List<String> list = new ArrayList<String>();

		// 排序 按id升序
		String OrderBy = "id";
		try
		{
			// Matches type 2 rows of the group from any sender, oldest first by id. A groupId of 0
			// would match the type 2 rows of all private chats.
			cursor = sql.query(TABLE, new String[]
			{ image_path }, groupid + "=? and " + msg_type + "=?",
					new String[]
					{ groupId + "", "2" }, null, null, OrderBy);

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String url = cursor.getString(cursor
							.getColumnIndex(image_path));
					list.add(url);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}

		return list;
	}

	/** 查询-根据 消息编号： 获取图片路径 */
	public synchronized String getImgpathById(int id)
	{
		String imagePath = null;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			// The column is projected through the constant but looked up by the literal
			// "image_path". Both must stay equal.
			cursor = sql.query(TABLE, new String[]
			{ image_path }, ID + "=?", new String[]
			{ id + "" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				imagePath = cursor.getString(cursor.getColumnIndex("image_path"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return imagePath;
	}

	/** 查询-根据消息编号： 获取语音路径 */
	public synchronized String getVoicePathById(int id)
	{
		// null when no row matches or the row has no voice_path.
		String voicePath = null;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			cursor = sql.query(TABLE, new String[]
			{ "voice_path" }, ID + "=?", new String[]
			{ id + "" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				voicePath = cursor.getString(cursor.getColumnIndex("voice_path"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return voicePath;
	}

	/** 查询-根据消息编号： 获取消息类型 */
	public synchronized int getMsgTypeById(int id)
	{
		// A missing row and a stored type of 0 both give 0.
		int type = 0;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			cursor = sql.query(TABLE, new String[]
			{ "msg_type" }, ID + "=?", new String[]
			{ id + "" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				type = cursor.getInt(cursor.getColumnIndex("msg_type"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return type;
	}

	/** 查询-根据消息编号： 获取语音播放状态 */
	public synchronized int getIsPlayingById(int id)
	{
		// Defaults to 0, the same value updateLastPlaying() and updateIsPlaying() write to clear
		// the flag.
		int isplaying = 0;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			cursor = sql.query(TABLE, new String[]
			{ isPlaying }, ID + "=?", new String[]
			{ id + "" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				isplaying = cursor.getInt(cursor.getColumnIndex(isPlaying));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return isplaying;
	}

	/** 更新- 语音播放状态 */
	public synchronized void updateLastPlaying()
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{
			// Resets every row flagged 1 back to 0 across all chats, not just one message.
			// updateIsPlaying() runs the same statement.
			ContentValues cv = new ContentValues();
			cv.put("isPlaying", 0);
			sql.update(TABLE, cv, isPlaying + "=?", new String[]
			{ "1" });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
	}

	/** 更新-根据 消息编号： 更新语音播放状态 */
	public synchronized void updateIsPlayingById(int id, int playing)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			// Writes any value given. The bulk resets only look for 1.
			cv.put(isPlaying, playing);
			sql.update(TABLE, cv, ID + "=?", new String[]
			{ id + "" });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
	}

	/** 更新-根据 消息编号： 更新语音路径 */
	public synchronized void updateVoicePathById(int id, String voicePath)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			// Changes only the path stored in the row. getVoicePathById() returns the new value
			// afterwards.
			cv.put(voice_path, voicePath);
			sql.update(TABLE, cv, ID + "=?", new String[]
			{ id + "" });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
	}

	/** 更新-根据 消息编号： 更新语音长度 */
	public synchronized void updateVoiceDurationById(int id, int second)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			// The value is stored as given, and getVoiceDuraionById() returns it, or 0 when the
			// row is missing.
			cv.put(voice_duration, second);
			sql.update(TABLE, cv, ID + "=?", new String[]
			{ id + "" });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
	}

	/** 查询 -根据 消息编号：语音长度 */
	public synchronized int getVoiceDuraionById(int id)
	{
		int result = 0;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			cursor = sql.query(TABLE, new String[]
			{ voice_duration }, ID + "=?", new String[]
			{ id + "" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				// Read by the column constant, the same name used in the projection above.
				result = cursor.getInt(cursor.getColumnIndex(voice_duration));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return result;
	}

	/** 更新-发送状态 1 改为 0 **/
	public synchronized void updateIsSend()
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{
			// Clears every state-1 row to 0 in one statement, across all private and group chats.
			ContentValues cv = new ContentValues();
			cv.put("state", 0);
			sql.update(TABLE, cv, state + "=?", new String[]
			{ "1" });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
	}

	/** 更新-播放中状态为暂停状态 **/
	public synchronized void updateIsPlaying()
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{
			// Same statement as updateLastPlaying(): every isPlaying value of 1 in the table
			// becomes 0.
			ContentValues cv = new ContentValues();
			cv.put("isPlaying", 0);
			sql.update(TABLE, cv, isPlaying + "=?", new String[]
			{ "1" });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
	}

	/** 查询 ：获取私聊消息未读条数 */
	public synchronized long GetUnreadMsgCountByFriendId(int friendId)
	{
		long count = 0;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			// Counts private rows with isRead 0. For example, three unread and two read rows for
			// this friend give 3.
			cursor = sql.query(TABLE, new String[]
			{ "count(*)" }, userfriendid + "=? and " + groupid + "=? and "
					+ isRead + "=? ", new String[]
			{ friendId + "", "0", "0" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				count = cursor.getLong(0);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return count;
	}

	/** 查询 ：获取群聊消息未读条数 */
	public synchronized long GetUnreadMsgCountByGroupId(int groupId)
	{
		long count = 0;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			// Counts unread rows of every sender in the group. groupId 0 would count unread rows
			// of all private chats.
			cursor = sql.query(TABLE, new String[]
			{ "count(*)" }, groupid + "=? and " + isRead + " =? ", new String[]
			{ groupId + "", "0" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				count = cursor.getLong(0);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return count;
	}

	/** 更新-根据 消息编号：是否已读 */
	public synchronized void updateIsReadById(int id, int isread)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			// Sets isRead for one message. Per the column's comment, 0 means unread and 1 means
			// read.
			cv.put(isRead, isread);
			sql.update(TABLE, cv, ID + "=?", new String[]
			{ id + "" });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
	}

	/** 更新-根据 用户编号：是否已读 */
	public synchronized void updateIsReadByFriendId(int friendId, int isread)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			cv.put(isRead, isread);
			// Marks only the private conversation. Group rows from the same sender keep their
			// flag.
			sql.update(TABLE, cv, userfriendid + "=? and " + groupid + " = ?",
					new String[]
					{ friendId + "", "0" });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
	}

	/** 更新-根据 群编号：是否已读 */
	public synchronized void updateIsReadByGroupId(int groupId, int isread)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			cv.put(isRead, isread);
			// Updates every row of the group regardless of sender.
			sql.update(TABLE, cv, groupid + "=?", new String[]
			{ groupId + "" });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
	}

	/** 删除-根据 群编号： 删除消息 */
	public synchronized void deleteMsgByGroupId(int groupId)
	{
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		sql.beginTransaction();
		try
		{
			// All messages of the group are removed in one committed delete. A groupId of 0 would
			// delete every private-chat row.
			sql.delete(TABLE, groupid + "=?", new String[]
			{ groupId + "" });
			sql.setTransactionSuccessful();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (sql != null)
			{
				sql.endTransaction();
			}
			close();
		}
	}

	/** 查询 -根据 消息编号：用户Id */
	public synchronized int getFriendIDById(int id)
	{
		// Stays 0 when no row matches.
		int result = 0;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{

			cursor = sql.query(TABLE, new String[]
			{ userfriendid }, ID + "=?", new String[]
			{ id + "" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				result = cursor.getInt(cursor.getColumnIndex(userfriendid));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return result;
	}

	/** 查询 -根据 消息编号：群Id */
	public synchronized int getGroupIDById(int id)
	{
		// 0 is both the groupid of a private-chat row and the result for a missing row.
		int result = 0;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			cursor = sql.query(TABLE, new String[]
			{ groupid }, ID + "=?", new String[]
			{ id + "" }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				result = cursor.getInt(cursor.getColumnIndex(groupid));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return result;
	}

	/** 查询-根据用户Id： 获取最后一条记录 发送时间 */
	public synchronized long getLastTimeByFriendId(int friendId)
	{
		long result = 0;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			// Only the private chat (groupid 0) counts, as in the other private queries. The result
			// is the send_time of the last row the cursor yields, or 0 when there is none.
			cursor = sql.query(TABLE, new String[]
			{ sendTime }, userfriendid + "=? and " + groupid + "=?", new String[]
			{ friendId + "", "0" }, null, null, null);

			if (cursor != null)
			{
				// The loop exits after one pass, so it acts as an if. moveToLast() is false only
				// for an empty result, which leaves 0.
				while (cursor.moveToLast())
				{
					result = cursor.getLong(cursor.getColumnIndex(sendTime));
					break;
				}

			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return result;
	}

	/** 查询-根据群编号： 获取最后一条记录 发送时间 */
	public synchronized long getLastTimeByGroupId(int groupId)
	{
		long result = 0;
		db = new DatabasesHelper(context, "ccData_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try
		{
			// No ORDER BY is given, so the "last" row is the last in whatever order SQLite returns
			// the group's rows.
			cursor = sql.query(TABLE, new String[]
			{ sendTime }, groupid + "=?", new String[]
			{ groupId + "" }, null, null, null);

			if (cursor != null)
			{
				// As above, the loop runs at most once. An empty group leaves the result at 0.
				while (cursor.moveToLast())
				{
					result = cursor.getLong(cursor.getColumnIndex(sendTime));
					break;
				}

			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			close();
		}
		return result;
	}

}
