/*
 * Keeps the sequence numbers of the per-user sync_info table and packs them into a protocol
 * Im.InfoSyncRequest. insert seeds a row with every seq at 0, updateSyncInfo and getVauleFromField
 * write or read one column by name, and queryLoadSyncInfo reads the first row and adds per-group
 * member and chat seqs taken from GroupListDataBase. Like the other tables, each call opens a new
 * DatabasesHelper on "ccWzry_" plus the login id and closes the helper, database and cursor in
 * finally.
 */
package com.valmetor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valmetor.util.LoginInfoUtil;

import java.util.Map;

import protocol.Im;

/* 数据同步表
 * 
 */
public class SyncInfoDataBase {
	private DatabasesHelper db;
	private SQLiteDatabase sql;
	private Context context;
	private Cursor cursor;
	private LoginInfoUtil loginInfoUtil;

	/**
	 * The five seq columns below are read together into the request; queries use the first row and
	 * updates change all rows.
	 */
	private final String TABLE = "sync_info";//表名
	private final String friend_list_seq = "friend_list_seq";// 好友列表 seq
	private final String group_list_seq = "group_list_seq";// 群组列表 seq	
	private final String friend_chat_seq = "friend_chat_seq";// 好友聊天 seq
	private final String contact_msg_seq = "contact_msg_seq";// 最近联系人(陌生人好友聊天 )一个 seq 号
	private final String systempush_seq = "systempush_seq";// 系统消息 seq
	
	public SyncInfoDataBase(Context context) {
		this.context = context;
		loginInfoUtil = new LoginInfoUtil(context);
	}

	/**
	 * 关闭数据库
	 */
	public synchronized void close() {

		if (db != null) {
			db.close();
		}
		if (sql != null) {
			sql.close();
		}
		if (cursor != null) {
			cursor.close();
		}

	}

	/**
	 * 同步数据查询
	 * 
	 * @return
	 */
	public synchronized Im.InfoSyncRequest queryLoadSyncInfo() {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		Im.InfoSyncRequest infoSyncRequest = null;
		try {
			cursor = sql.query(TABLE, new String[] { "*" }, null, null,
					null, null, null);
			// Only the first row is read; with an empty table, or if anything throws before build,
			// the method returns null.
			if (cursor != null && cursor.moveToFirst()) 
			{
				long contact_msg_seq=cursor.getLong(cursor.getColumnIndex(this.contact_msg_seq));
				long friend_chat_seq=cursor.getLong(cursor.getColumnIndex(this.friend_chat_seq));
				long group_list_seq=cursor.getLong(cursor.getColumnIndex(this.group_list_seq));
				long friend_list_seq=cursor.getLong(cursor.getColumnIndex(this.friend_list_seq));
				// systempush_seq is read as int while the other four seqs are read as long.
				int systempush_seq=cursor.getInt(cursor.getColumnIndex(this.systempush_seq));
				
				Im.InfoSyncRequest.Builder infoSyncRequestBuilder =Im.InfoSyncRequest.newBuilder();
				infoSyncRequestBuilder.setContactMsgSeq(contact_msg_seq);
				infoSyncRequestBuilder.setFriendChatSeq(friend_chat_seq);
				infoSyncRequestBuilder.setGroupListSeq(group_list_seq);
				infoSyncRequestBuilder.setFriendListSeq(friend_list_seq);
				infoSyncRequestBuilder.setSystemPushSeq(systempush_seq);
				//群组成员信息
				Map<Integer,Long> memberSeqs=infoSyncRequestBuilder.getMutableGroupMemberSeqMap();
				GroupListDataBase glDb=new GroupListDataBase(context);
				glDb.queryMemberSeqs(memberSeqs);
				//群消息 seq信息
				Map<Integer,Long> chatSeqs=infoSyncRequestBuilder.getMutableGroupChatSeqMap();
				glDb.queryChatSeqs(chatSeqs);
				infoSyncRequest=infoSyncRequestBuilder.build();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return infoSyncRequest;
	}
	/**
	 * 同步数据更新  某一个 seq
	 */
	public synchronized void updateSyncInfo(String name,long seq) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			// name must be one of the seq column names; seq is written into that column.
			cv.put(name, seq);
			// A null where clause updates every row of the table.
			sql.update(TABLE, cv, null,null);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}
	
	/**
	 * 同步数据查询 某一项的所有数据
	 * 
	 * @return
	 */
	public synchronized long getVauleFromField(String name) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		long value =0;
		try {
			cursor = sql.query(TABLE, new String[] { "*"}, null, null,null, null, null);
			if (cursor != null&&cursor.moveToFirst()) {
				// The column is looked up by the given name; on an empty table or a failed read
				// the method returns 0.
				value=cursor.getLong(cursor.getColumnIndex(name));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return value;
	}
	
	/**
	 * 同步数据插入
	 * 
	 * @return
	 */
	public synchronized int insert() {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		int id = 0;
		try {
			sql.beginTransaction();
			ContentValues cv = new ContentValues();
			// Seeds all five seqs with 0.
			cv.put(this.contact_msg_seq, 0);
			cv.put(this.friend_chat_seq,0);
			cv.put(this.friend_list_seq, 0);
			cv.put(this.group_list_seq, 0);
			cv.put(this.systempush_seq, 0);
			// Returns the new rowid narrowed to int, -1 when the insert fails, or 0 when an
			// exception is thrown.
			id = (int) sql.insert(TABLE, null, cv);
			sql.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				sql.endTransaction();
			}
			close();
		}
		return id;
	}
	
	
}
