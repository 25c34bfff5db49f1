/*
 * Stores and reads chat-group members in the "group_member" table of an SQLite database kept per
 * login account, each row holding a group id, user id, nickname, avatar string, sequence number
 * and mute end time. Each public method builds the helper, opens the database, runs one insert,
 * update, delete or query, copies cursor rows into GroupMemBean objects and calls close() in its
 * finally block, so no connection outlives a call. Errors are printed and swallowed, and the
 * method then returns its default: 0, an empty or partly filled list, a blank bean or null.
 */
package com.valmetor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valmetor.guild.bean.GroupMemBean;
import com.valmetor.util.LoginInfoUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every method opens its own helper on the database named "ccWzry_" plus the login id, so rows are
 * kept per logged-in account, and closes it in finally. The helper, database and cursor live in
 * fields, so one instance must not run two methods at once; every method is synchronized.
 */
public class GroupMemberDataBase {
	/**
	 * Kept so that every call can build a fresh helper; nothing is opened in the constructor.
	 */
	private Context context;
	/**
	 * The helper, database and cursor are reassigned by each method and released by close(), so
	 * they only hold live objects during a call.
	 */
	private DatabasesHelper db;
	private LoginInfoUtil loginInfoUtil;
	private SQLiteDatabase sql;
	/**
	 * Table and column names shared by the selections, ContentValues keys and getColumnIndex
	 * lookups below.
	 */
	private final String TABLE = "group_member";
	private final String ID = "id";
	private final String _ID = ID + "=?";
	private final String group_id = "group_id";
	private final String userid = "userid";
	private final String seq = "seq";
	private final String nickname = "nickname";
	private final String mute_time = "mute_time";
	private final String figure = "figure";
	private Cursor cursor;

	public GroupMemberDataBase(Context context) {
		this.context = context;
		loginInfoUtil = new LoginInfoUtil(context);
	}

	/**
	 * The fields keep pointing at the closed objects afterwards, which is harmless because every
	 * method reopens them before use.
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

	public synchronized int insert(long seq, int groupId, int userId, String nickName, String figure, long muteTime) {
		// The login id is read on each call, so if the login changes between calls the next call
		// works on that account's database file.
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		// Stays 0 if anything throws before replace returns; replace itself returns -1 when SQLite
		// reports a failed write, so callers can see either value.
		int id = 0;
		try {
			sql.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("seq", seq);
			cv.put(userid, userId);
			cv.put(group_id, groupId);
			cv.put(nickname, nickName);
			cv.put("figure", figure);
			cv.put("mute_time", muteTime);
			// 插入或更新一条记录
			id = (int) sql.replace(TABLE, null, cv);
			// Marking success before endTransaction makes the write commit; if an exception skips
			// this line, endTransaction rolls the replace back.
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

	// 通过group_id查询信息
	public synchronized List<GroupMemBean> queryMemsByGroupId(int groupId) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		List<GroupMemBean> list = new ArrayList<GroupMemBean>();
		try {
			// Selecting "*" returns every column, which the name-based getColumnIndex calls below
			// depend on.
			cursor = sql.query(TABLE, new String[] { "*" }, group_id + "=?", new String[] { groupId + "" }, null, null, null);
			GroupMemBean bean;
			if (cursor != null) {
				while (cursor.moveToNext()) {
					bean = new GroupMemBean();
					bean.setGroupId(cursor.getInt(cursor.getColumnIndex(group_id)));
					bean.setUserId(cursor.getInt(cursor.getColumnIndex(userid)));
					bean.setFigure(cursor.getString(cursor.getColumnIndex(figure)));
					bean.setNickname(cursor.getString(cursor.getColumnIndex(nickname)));
					bean.setSeq(cursor.getLong(cursor.getColumnIndex(seq)));
					bean.setMuteTime(cursor.getLong(cursor.getColumnIndex(mute_time)));
					list.add(bean);
				}
				// Returning inside try still runs finally, but the list is fully built by then and
				// does not depend on the closed cursor.
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return list;
	}
	
//分页查询群成员
	public synchronized List<GroupMemBean> queryMemOnpageByGroupId(int groupId,int start,int pageSize) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		// Converts a 1-based page number into a row offset: page 3 with pageSize 10 gives offset
		// 20.
		start = (start - 1) * pageSize;
		String OrderBy = ID + " desc";
		List<GroupMemBean> list = new ArrayList<GroupMemBean>();
		try {
			// SQLite reads the limit string as "offset,count", so "20,10" returns rows 21 to 30 of
			// this group, highest id first.
			cursor = sql.query(TABLE, new String[] { "*" }, group_id + "=?", new String[] { groupId + "" }, null, null,  OrderBy,start+","+pageSize);
			GroupMemBean bean;
			if (cursor != null) {
				while (cursor.moveToNext()) {
					bean = new GroupMemBean();
					bean.setGroupId(cursor.getInt(cursor.getColumnIndex(group_id)));
					bean.setUserId(cursor.getInt(cursor.getColumnIndex(userid)));
					bean.setFigure(cursor.getString(cursor.getColumnIndex(figure)));
					bean.setNickname(cursor.getString(cursor.getColumnIndex(nickname)));
					bean.setSeq(cursor.getLong(cursor.getColumnIndex(seq)));
					bean.setMuteTime(cursor.getLong(cursor.getColumnIndex(mute_time)));
					list.add(bean);
				}
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return list;
	}

	// 查询仍在禁言中的成员（mute_time 为秒级时间戳）
	public synchronized List<GroupMemBean> queryMutedMemsByGroupId(int groupId) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		List<GroupMemBean> list = new ArrayList<GroupMemBean>();
		try {
			cursor = sql.query(TABLE, new String[] { "*" }, group_id + "=?", new String[] { groupId + "" }, null, null, null);
			GroupMemBean bean;
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long muteTime = cursor.getLong(cursor.getColumnIndex(mute_time));
					// The current time is cut to seconds to match mute_time; a row counts as muted
					// only while mute_time is strictly greater, so a mute_time of 0 or one equal
					// to now is left out.
					long nowDate = new Date().getTime() / 1000L;
					if (muteTime > nowDate) {
						bean = new GroupMemBean();
						bean.setGroupId(cursor.getInt(cursor.getColumnIndex(group_id)));
						bean.setUserId(cursor.getInt(cursor.getColumnIndex(userid)));
						bean.setFigure(cursor.getString(cursor.getColumnIndex(figure)));
						bean.setNickname(cursor.getString(cursor.getColumnIndex(nickname)));
						bean.setSeq(cursor.getLong(cursor.getColumnIndex(seq)));
						bean.setMuteTime(muteTime);
						list.add(bean);
					}
				}
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return list;
	}

	// 根据groupid和userid查询数据
	public synchronized GroupMemBean getGroupMem(int groupId, int userId) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		// Created before the query so that when no row matches the caller gets a bean with default
		// fields rather than null; if several rows match, the last row's values overwrite the
		// earlier ones.
		GroupMemBean bean = new GroupMemBean();
		try {
			cursor = sql.query(TABLE, new String[] { "*" }, group_id + "=? and " + userid + " =? ", new String[] { groupId + "", userId + "" }, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					bean.setGroupId(cursor.getInt(cursor.getColumnIndex(group_id)));
					bean.setUserId(cursor.getInt(cursor.getColumnIndex(userid)));
					bean.setFigure(cursor.getString(cursor.getColumnIndex(figure)));
					bean.setNickname(cursor.getString(cursor.getColumnIndex(nickname)));
					bean.setSeq(cursor.getLong(cursor.getColumnIndex(seq)));
					bean.setMuteTime(cursor.getLong(cursor.getColumnIndex(mute_time)));
				}
				return bean;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return bean;
	}
	
	public synchronized long getMuteTime(int groupId, int userId) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		// Returned as 0 when no row matches or the query throws; with several matching rows the
		// last one read wins.
		long muteTime = 0;
		try {
			cursor = sql.query(TABLE, new String[] { mute_time }, group_id + "=? and " + userid + " =? ", new String[] { groupId + "", userId + "" }, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					muteTime = cursor.getLong(cursor.getColumnIndex(mute_time));
				}
				return muteTime;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return muteTime;
	}
	
	// 设置禁言
		public synchronized void updateMuteTime(int groupId, int userId, long muteTime) {
			db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
			sql = db.getWritableDatabase();
			try {
				ContentValues cv = new ContentValues();
				cv.put(mute_time, muteTime);
				// Only existing rows for this group and user change; if the member was never
				// inserted, nothing is written and no error is raised.
				sql.update(TABLE, cv, group_id + "=? and " + userid + " =? ", new String[] { groupId + "", userId + "" });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close();
			}
		}
		
	public synchronized String getNickNameByUserId(int groupId,int userId) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		String nickName =null;
		try {
			cursor = sql.query(TABLE, new String[] { group_id, nickname }, group_id + " =? and " + userid+" =? ",
					new String[] { groupId+"",userId+""}, null, null, null);
			if (cursor != null) {
				  // Reads only the first matching row; nickName stays null when none matches or
				  // the query throws.
				  if(cursor.moveToFirst()){
					  nickName =  cursor.getString(cursor.getColumnIndex(nickname));
				  }	
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return nickName;
	}
	//查询头像
	public synchronized String getFigureByUserId(int groupId,int userId) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		String figureValue =null;
		try {
			cursor = sql.query(TABLE, new String[] { group_id, figure }, group_id + " =? and " + userid+" =? ",
					new String[] { groupId+"",userId+""}, null, null, null);
			if (cursor != null) {
				  if(cursor.moveToFirst()){
					  // Same lookup as the nickname method but for the figure column, again null
					  // when no row matches.
					  figureValue =  cursor.getString(cursor.getColumnIndex(figure));
				  }	
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return figureValue;
	}

	public synchronized void deleteMemByUserId(int groupId,int userId) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		sql.beginTransaction();
		try {
			// Removes every row for this group and user pair; the transaction commits only if the
			// delete returns without throwing.
			sql.delete(TABLE, group_id + "=? and " + userid + "=?", new String[] { groupId+"",userId+""});
			sql.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				sql.endTransaction();
			}
			close();
		}
	}

}
