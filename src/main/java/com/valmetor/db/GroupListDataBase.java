/*
 * Stores and reads the joined-group rows of a per-login SQLite table, group_list, which holds each
 * group's name, avatar, type, admin ids, official id and two sync points, one for members and one
 * for chat. Every data method builds its own DatabasesHelper, named from the current login id, and
 * runs a single query, update, replace or delete. Each then calls close() in a finally block, so
 * callers need no open or close step. The helper, database and cursor handles live in shared
 * fields that each call overwrites. Read failures are printed and turned into a default result: 0,
 * null, false, an empty list or an unfilled bean.
 */
package com.valmetor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valmetor.guild.bean.GroupListMsgBean;
import com.valmetor.util.LoginInfoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupListDataBase {
	/**
	 * Handles from the latest call; each method replaces them, and close() releases whatever they
	 * hold at that moment.
	 */
	private DatabasesHelper db;
	private SQLiteDatabase sql;
	private Cursor cursor;
	private Context context;
	/**
	 * Supplies the id that, prefixed with ccWzry_, names the database each method opens, so every
	 * call works on the database of whoever is logged in at call time.
	 */
	private LoginInfoUtil loginInfoUtil;
	/******** table column names *********/
	private final String TABLE = "group_list";
	private final String groupid = "groupid";
	private final String seq = "seq";
	private final String name = "name";
	private final String max_member_seq = "max_member_seq";
	private final String max_chat_seq = "max_chat_seq";
	private final String adminId ="adminId";
	private final String figure = "figure";
	private final String group_type = "group_type";
	private final String offical_id = "offical_id";

	public GroupListDataBase(Context context) {
		super();
		this.context = context;
		loginInfoUtil = new LoginInfoUtil(context);
	}

	/**
	 * The null checks let this run after any method, including one that never got a cursor; closed
	 * handles stay in their fields until the next call replaces them.
	 */
	public void close() {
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
	 * This is the only synchronized method. replace deletes any row that conflicts with a unique
	 * constraint of the table and then inserts this one. It returns the new row id cast to int, -1
	 * if SQLite reports a failure, or 0 if an exception is thrown before the replace finishes.
	 */
	public synchronized int insert(long seq, int groupid, String name,
			String adminId, String figure, long max_member_seq,
			long max_chat_seq, int group_type,int officalId) {
		int id = 0;
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());

		sql = db.getWritableDatabase();
		try {
			sql.beginTransaction();

			ContentValues cv = new ContentValues();
			cv.put(this.seq, seq);
			cv.put(this.groupid, groupid);
			cv.put(this.name, name);
			cv.put(this.max_member_seq, max_member_seq);
			cv.put(this.max_chat_seq, max_chat_seq);
			cv.put(this.adminId, adminId);
			cv.put(this.figure, figure);
			cv.put(this.group_type, group_type);
			cv.put(this.offical_id, officalId);
			id = (int) sql.replace(TABLE, null, cv);

			// Without this mark, endTransaction rolls the replace back, so an exception before it
			// leaves the table unchanged.
			sql.setTransactionSuccessful(); // 事务已经执行成功
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				sql.endTransaction();
			}
			// close() comes after endTransaction so the transaction is finished before the
			// database handle is released.
			close();
		}
		return id;
	}

	/** 加载用户已经加入加的群 */
	public List<GroupListMsgBean> queryLoadGroups() {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		
		sql = db.getReadableDatabase();
		List<GroupListMsgBean> list = new ArrayList<GroupListMsgBean>();
		try {
			// Only groupid, name, seq, figure and group_type are copied into each bean; the admin
			// list and sync points stay unset and are read through the methods below.
			cursor = sql.query(TABLE, new String[] { "*" }, null, null, null,
					null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					GroupListMsgBean bean = new GroupListMsgBean();
					bean.setGroupId(cursor.getInt(cursor
							.getColumnIndex(groupid)));
					bean.setGroupName(cursor.getString(cursor
							.getColumnIndex(name)));
					bean.setSeq(cursor.getLong(cursor.getColumnIndex(seq)));
					bean.setFigure(cursor.getString(cursor
							.getColumnIndex(figure)));
					bean.setGroupType(cursor.getInt(cursor
							.getColumnIndex(group_type)));
					list.add(bean);
				}
				// A return inside try still runs the finally block, so the database is closed
				// before the list reaches the caller; an empty table gives an empty list.
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}

		return list;
	}

	public GroupListMsgBean getGroupMsgBeanByGroupId(int id) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		
		sql = db.getReadableDatabase();
		GroupListMsgBean bean = new GroupListMsgBean();
		try {
			// Every matching row is copied into the same bean, so with several rows the last one
			// wins; with none, the caller gets the freshly constructed bean, never null.
			cursor = sql.query(TABLE, new String[] { "*" }, this.groupid + "=?",
					new String[] { id + "" }, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					bean.setGroupId(cursor.getInt(cursor
							.getColumnIndex(groupid)));
					bean.setGroupName(cursor.getString(cursor
							.getColumnIndex(name)));
					bean.setSeq(cursor.getLong(cursor.getColumnIndex(seq)));
					bean.setFigure(cursor.getString(cursor
							.getColumnIndex(figure)));
					bean.setGroupType(cursor.getInt(cursor
							.getColumnIndex(group_type)));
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

	public String getGroupNameById(int id) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());

		sql = db.getReadableDatabase();
		String groupname = null;
		try {
			cursor = sql.query(TABLE, new String[] { this.name }, this.groupid
					+ "=?", new String[] { id + "" }, null, null, null);
			if (cursor != null) {
				// Only the first matching row is used; null is returned when the group is unknown
				// or the query fails.
				if (cursor.moveToFirst()) {
					groupname = cursor.getString(cursor
							.getColumnIndex(this.name));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}

		return groupname;
	}

	/** 增量同步，查询用户加入的群的 成员最大的同步点 */
	public void queryMemberSeqs(Map<Integer, Long> map) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());

		sql = db.getReadableDatabase();
		try {
			cursor = sql.query(TABLE, new String[] { this.groupid,
					this.max_member_seq }, null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Fills the caller's map in place, keyed by group id. An existing entry for
					// the same group is overwritten, and entries for groups not in the table are
					// left alone.
					int gid = cursor.getInt(cursor.getColumnIndex(this.groupid));
					long seq = cursor.getLong(cursor
							.getColumnIndex(this.max_member_seq));
					map.put(gid, seq);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}

	/** 更新同步点 */
	public void updateMemberSeq(long seq, int groupid) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try {

			ContentValues cv = new ContentValues();
			cv.put(this.max_member_seq, seq);
			// update only changes existing rows, so a sync point for a group not yet inserted is
			// dropped silently; the returned row count is ignored.
			sql.update(TABLE, cv, this.groupid + "=?",
					new String[] { groupid + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}

	}

	/** 通过群ID查询 */
	public long getMemberSeqByGroupid(int groupid) {
		// Stays 0 when the group has no row, which the caller cannot tell apart from a stored sync
		// point of 0.
		long seq = 0;
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());

		sql = db.getReadableDatabase();
		try {
			cursor = sql.query(TABLE, new String[] { this.max_member_seq },
					this.groupid + "=?", new String[] { groupid + "" }, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					seq = cursor.getLong(cursor
							.getColumnIndex(this.max_member_seq));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}

		return seq;
	}

	/** 聊天信息同步，查询各群的聊天最大同步点 */
	public void queryChatSeqs(Map<Integer, Long> map) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());

		sql = db.getReadableDatabase();
		try {
			cursor = sql.query(TABLE, new String[] { this.groupid,
					this.max_chat_seq }, null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Same pattern as queryMemberSeqs, but the values come from max_chat_seq.
					int gid = cursor.getInt(cursor.getColumnIndex(this.groupid));
					long seq = cursor.getLong(cursor
							.getColumnIndex(this.max_chat_seq));
					map.put(gid, seq);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}

	}

	/** 更新同步点 */
	public void updateChatSeq(long seq, int groupid) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());

		sql = db.getWritableDatabase();
		try {

			ContentValues cv = new ContentValues();
			cv.put(this.max_chat_seq, seq);
			// Like updateMemberSeq, no transaction is opened, and a missing group row means
			// nothing changes.
			sql.update(TABLE, cv, this.groupid + "=?",
					new String[] { groupid + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}

	/** 通过群ID查询 */
	public long getChatSeqByGroupid(int groupid) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());

		long seq = 0;
		sql = db.getReadableDatabase();
		try {
			cursor = sql.query(TABLE, new String[] { this.max_chat_seq },
					this.groupid + "=?", new String[] { groupid + "" }, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					seq = cursor.getLong(cursor
							.getColumnIndex(this.max_chat_seq));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}

		return seq;
	}

	public void DeleteGroupByGroupId(int id) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		// The transaction starts before the try, and the finally block ends it and closes the
		// database; deleting an id with no row succeeds and changes nothing.
		sql.beginTransaction();
		try {
			sql.delete(TABLE, this.groupid + "=?",
					new String[] { id + "" });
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

	/**
	 * 判断用户是否在群的管理员列表中
	 * 
	 * @param groupId
	 * @param userId
	 * @return 是管理员返回true
	 */
	public boolean isAdmin(int groupId, int userId) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());

		sql = db.getReadableDatabase();
		try {
			cursor = sql.query(TABLE, new String[] { this.adminId },
					this.groupid + "=?", new String[] { groupId + "" }, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String strAdminId = cursor.getString(cursor
							.getColumnIndex(this.adminId));

					if (strAdminId == null) {
						return false;
					}

					// adminId holds a comma-separated list of user ids. For example, "3,17,42"
					// with userId 17 splits into three parts, the second parses to 17, and true is
					// returned.
					String[] adminIdArray = strAdminId.split(",");
					System.out.println("adminIdArray=" + adminIdArray);
					for (int i = 0; i < adminIdArray.length; i++) {
						System.out.println("admin[" + i + "]=" + adminIdArray[i]);
						// An entry that is not a plain integer, such as " 17" with a leading space
						// or an empty part, throws NumberFormatException. The catch turns that
						// into false, even if a later entry would have matched.
						if (Integer.parseInt(adminIdArray[i]) == userId) {
							return true;
						}

					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}

		return false;
	}

	/**
	 * 通过群id获取群头像
	 * 
	 * @param groupId
	 * @return 群头像，没有则为null
	 */
	public String getFigureByGroupId(int groupId) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());

		sql = db.getReadableDatabase();
		String figure = null;
		try {
			cursor = sql.query(TABLE, new String[] { this.figure },
					this.groupid + "=?", new String[] { groupId + "" }, null,
					null, null);
			if (cursor != null) {
				// Null means either no row for the group or a stored null avatar.
				if (cursor.moveToFirst()) {
					figure = cursor.getString(cursor
							.getColumnIndex(this.figure));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}

		return figure;
	}

	/**
	 * 通过公会id查询群数量
	 * 
	 * @param officalId
	 * @return 群数量
	 */
	public long getGroupCountByOfficalId(int officalId) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		long count = 0;
		try {
			// count(*) is passed as the single column, so the result row has one value, read by
			// index 0 instead of by name.
			cursor = sql.query(TABLE, new String[] { "count(*)" },
					this.offical_id + "=?", new String[] { officalId + "" },
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count = cursor.getLong(0);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// This return still runs the finally block, so the database is closed before 0 goes
			// back.
			return count;
		} finally {
			close();
		}
		return count;
	}

	/**
	 * 判断是否已加入该群
	 * 
	 * @param group_id
	 * @return 表中存在该群返回true
	 */
	public boolean isAdded(int group_id) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try {
			cursor = sql.query(TABLE, new String[] { "*" }, this.groupid + "=?",
					new String[] { group_id + "" }, null, null, null);
			// The method answers true only when the query succeeds and yields a row; both early
			// returns and the catch still pass through close().
			if (cursor == null)
				return false;
			if (!cursor.moveToFirst())
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			close();

		}
		return true;
	}

}
