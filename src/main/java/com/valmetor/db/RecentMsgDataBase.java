/*
 * Stores one row per recent conversation (friend, group, system push or stranger chat) in the
 * per-user SQLite database and turns those rows into MessageMsgBean objects for the
 * recent-contacts list. A row is keyed by the pair friend_group_id plus id_type, except
 * updateUnReadCountById and getMsgById, which use the row id. Each public method builds a new
 * DatabasesHelper, opens the database, does one insert, update or query, and releases everything
 * in close() from its finally block. The helper, database and cursor live in shared fields, so
 * methods are synchronized on the instance and never keep a connection between calls.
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

/* 最近联系人消息表
 * 
 */
public class RecentMsgDataBase {
	/**
	 * Reassigned by every method and released by close(); sql and cursor below follow the same
	 * pattern.
	 */
	private DatabasesHelper db;
	private SQLiteDatabase sql;
	private Context context;
	private Cursor cursor;
	private LoginInfoUtil loginInfoUtil;

	/**
	 * Table name and column names used to build every ContentValues and selection in this class.
	 */
	private final String TABLE = "recent_msg_list";
	private final String id = "id";// id
	private final String friend_group_id = "friend_group_id";// 好友/群id 或 id
	private final String content = "content";// 消息内容（文字或经过编号的图片文件如：id_file_number.jpg或id_1_11111111111）
	private final String figure = "figure";//头像
	private final String send_time = "send_time";// 消息发送时间
	private final String msg_type = "msg_type";// 消息类型（文字，图片，系统消息，公告，删除好友祝友，你被好友删除，删除群组提示，建群信息，你被管理员踢出提醒，）
	private final String id_type = "id_type";//所属类型
	/**
	 * Raised by one in update when isAddReadCount is true, or overwritten by the two
	 * updateUnReadCount methods.
	 */
	private final String unReadCount = "unReadCount";//未读消息数
	private final String isSend="isSend";//自己发出的消息状态(未发；已发送；已读)
	/**
	 * Written by updateState and reset from 1 to 0 for all rows by updateIsSend.
	 */
	private final String state="state";
	private final String name = "name";// 昵称
	private final String sender_name = "sender_name";// 发送者昵称
	private final String sender_id = "sender_id";// 发送者id
	
	public RecentMsgDataBase(Context context) {
		this.context = context;
		loginInfoUtil = new LoginInfoUtil(context);
	}

	/**
	 * 关闭数据库
	 */
	public synchronized void close() {

		// The null checks cover a helper, database or cursor that was never assigned, such as the
		// cursor when insert runs before any query.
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
	 * 最近联系人列表插入数据
	 * 
	 * @return
	 */
	public synchronized int insert(int friend_group_id, String name,int sender_id, String sender_name,
			String content, String figure,long send_time, int msg_type,int id_type, int unReadCount,int isSend,int state) {
		// The database is named "ccWzry_" plus the login id, so id 1024 opens "ccWzry_1024"; the
		// id is read again on each call.
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		int id = 0;
		try {
			sql.beginTransaction();
			ContentValues cv = new ContentValues();	
			cv.put(this.friend_group_id, friend_group_id);
			cv.put(this.content, content);
			cv.put(this.figure, figure);
			cv.put(this.send_time, send_time);
			cv.put(this.msg_type, msg_type);
			cv.put(this.id_type, id_type);
			cv.put(this.unReadCount, unReadCount);
			cv.put(this.isSend, isSend);
			cv.put(this.state, state);
			cv.put(this.name, name);
			cv.put(this.sender_name, sender_name);
			cv.put(this.sender_id, sender_id);
			// SQLiteDatabase.insert returns the new rowid or -1 on failure, narrowed to int here;
			// if an exception is thrown first, id stays 0.
			id = (int) sql.insert(TABLE, null, cv);
			sql.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Ending the transaction without setTransactionSuccessful having run rolls the insert
			// back.
			if (sql != null) {
				sql.endTransaction();
			}
			close();
		}
		return id;
	}
	
	/**
	 * 最近联系人列表数据需要更改时调用
	 * 
	 * @return
	 */
	public synchronized int update(int friend_group_id, String name,int sender_id, String sender_name,
			String content,String figure,long send_time, int msg_type,int id_type,
			 int isSend,int state,boolean isAddReadCount) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		int updateRes = 0;
		try {
			ContentValues cv = new ContentValues();			
			cv.put(this.content, content);
			cv.put(this.figure, figure);
			// Read-modify-write of the unread counter: the current value is read for the same
			// friend_group_id and id_type pair, then written back plus one.
			if (isAddReadCount) {
				long nowCount = 0;
				cursor = sql.query(TABLE,new String[] { this.unReadCount },
								this.friend_group_id+ "=? and "+ this.id_type+ " =? ",new String[] {friend_group_id + "",id_type + ""}, null, null,null);
				// With no matching row nowCount stays 0, so the value put is 1, but the update
				// below then matches no row.
				if (cursor != null && cursor.moveToFirst()) {
					nowCount = cursor.getInt(cursor.getColumnIndex(this.unReadCount));
				}
				// A stored count of 3 becomes 4 after this call.
				cv.put(this.unReadCount, nowCount + 1);// 多一条消息的接收就+1
			}
			cv.put(this.send_time, send_time);
			cv.put(this.msg_type, msg_type);
			cv.put(this.isSend, isSend);
			cv.put(this.state, state);
			cv.put(this.name, name);
			cv.put(this.sender_name, sender_name);
			cv.put(this.sender_id, sender_id);
			// Returns the number of rows changed, 0 when no row has this pair; unReadCount is
			// untouched when isAddReadCount is false.
			updateRes = sql.update(TABLE, cv,this.friend_group_id+ "=? and "
							+ this.id_type+ " =? ",new String[] { friend_group_id+ "", id_type + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return updateRes;
	}
	/**
	 * 最近联系人列表 更新名字和头像
	 * 
	 */
	public synchronized int updateNameOrFigure(int friend_group_id, String name,String figure,int id_type) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		int updateRes = 0;
		try {		
			ContentValues cv = new ContentValues();
			cv.put(this.figure, figure);
			cv.put(this.name, name);
			// Changes only the name and figure columns, leaving message content, time and counts
			// as they were.
			updateRes = sql.update(TABLE, cv,this.friend_group_id+ "=? and "
							+ this.id_type+ " =? ",new String[] { friend_group_id+ "", id_type + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return updateRes;
	}
	/**
	 * 最近联系人状态更新(正在发送，发送失败，已发送成功)
	 * 
	 */
	public synchronized int updateState(int friend_group_id,int state,int id_type) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		int updateRes = 0;
		try {
			ContentValues cv = new ContentValues();			
			cv.put(this.state, state);			
			// Only the state column changes; returns 0 when no row has this friend_group_id and
			// id_type pair.
			updateRes = sql.update(TABLE, cv,this.friend_group_id+ "=? and "
							+ this.id_type+ " =? ",new String[] { friend_group_id+ "", id_type + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return updateRes;
	}
	
	/**
	 * 最近联系人列表更新未读信息总数
	 * 
	 * @return 更新的行数
	 */
	public synchronized int updateUnReadCount(int friend_group_id,int id_type,int count) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		int updateRes = 0;
		try {
			ContentValues cv = new ContentValues();			
			cv.put(this.unReadCount, count);
			
			// Overwrites the counter instead of adding to it, so passing 0 clears the unread badge
			// for that conversation.
			updateRes = sql.update(TABLE, cv, this.friend_group_id+ "=? and "+ this.id_type+ " =? ",new String[] { friend_group_id+ "", id_type + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return updateRes;
	}
	
	/**
	 * Same as updateUnReadCount but selects the single row by its id column instead of the
	 * friend_group_id and id_type pair.
	 */
	public synchronized int updateUnReadCountById(int id,int count) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		int updateRes = 0;
		try {	
			ContentValues cv = new ContentValues();			
			cv.put(this.unReadCount, count);
			
			updateRes = sql.update(TABLE, cv, this.id+ "=?",new String[] { id+ "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return updateRes;
	}
	
	
	/**
	 * 最近联系人列表查询
	 * 
	 * @return
	 */
	public synchronized List<MessageMsgBean> queryRecentMsg() {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		List<MessageMsgBean> list = new ArrayList<MessageMsgBean>();
		UserFriendDataBase ufDb=new UserFriendDataBase(context);
		GroupListDataBase glDb=new GroupListDataBase(context);
		GroupMemberDataBase gmDb=new GroupMemberDataBase(context);
		// Newest conversation first, by the stored send_time value.
		String OrderBy = this.send_time + " desc";
		try {
			cursor = sql.query(TABLE, new String[] { "*" }, null, null,
					null, null, OrderBy);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					MessageMsgBean bean = new MessageMsgBean();
					int id_type=cursor.getInt(cursor.getColumnIndex(this.id_type));
					
					bean.setIdType(id_type);
					// friend_group_id holds a friend id for type 1, a group id for type 2 and a
					// push id for type 3; type 4 rows zero both friend and group id.
					if(id_type==1)
					{
						//好友
						bean.setFriendId(cursor.getInt(cursor.getColumnIndex(this.friend_group_id)));
						bean.setGroupId(0);
					}else if(id_type==2)
					{
						//群消息
						bean.setGroupId(cursor.getInt(cursor.getColumnIndex(this.friend_group_id)));
						bean.setFriendId(0);
					}else if(id_type==3)
					{
					// 系统消息
						bean.setPushId(cursor.getInt(cursor.getColumnIndex(this.friend_group_id)));
						bean.setFriendId(0);
						bean.setGroupId(0);
					
					}else if(id_type==4)//用于陌生人消息
					{
						bean.setFriendId(0);
						bean.setGroupId(0);
					}
					// Group rows show the stored sender_name of the last sender, other types show
					// the stored name; any other id_type keeps an empty nickname.
					String nickname="";
					if(id_type==3)
					{//系统消息,取的是存储的该系统消息的昵称
						nickname=cursor.getString(cursor.getColumnIndex(this.name));
					}else if(id_type==1)
					{//好友消息,取的是存储的该好友的昵称
						nickname=cursor.getString(cursor.getColumnIndex(this.name));
					}else if (id_type==2)
					{//群消息,取的是存储的该群中最后一条、用户的的昵称
						nickname=cursor.getString(cursor.getColumnIndex(this.sender_name));
					}else if(id_type==4)
					{//用于陌生人消息
						nickname=cursor.getString(cursor.getColumnIndex(this.name));
					}
					bean.setNickname(nickname);
					// Every row is looked up here; rows that are not type 2 pass group id 0.
					String groupName = glDb.getGroupNameById(bean.getGroupId());
					if (groupName==null) {
						// With no stored name the id itself is shown, so group 57 is listed as
						// "57".
						bean.setGroupName(bean.getGroupId()+"");
					}else {
						bean.setGroupName(groupName);
					}
					bean.setSenderId(cursor.getInt(cursor.getColumnIndex(this.sender_id)));
					// The raw send_time is passed through DateUtil.ChatDate and stored on the bean
					// in that form.
					bean.setTime(DateUtil.ChatDate(cursor.getLong(cursor.getColumnIndex(this.send_time))));
					bean.setMsgType(cursor.getInt(cursor.getColumnIndex(this.msg_type)));
					bean.setMsg(cursor.getString(cursor.getColumnIndex(this.content)));
					bean.setIsSend(cursor.getInt(cursor.getColumnIndex(this.isSend)));
					bean.setState(cursor.getInt(cursor.getColumnIndex(this.state)));
					bean.setUnReadCount(cursor.getInt(cursor.getColumnIndex(this.unReadCount)));
					bean.setFigure(cursor.getString(cursor.getColumnIndex(this.figure)));
					list.add(bean);
				}
			}

		} catch (Exception e) {
			// On an exception the beans already built are kept and returned.
			e.printStackTrace();

		} finally {
			close();
		}
		return list;
	}
	/**
	 * 最近联系人列表查询,按指定id 查询
	 * 
	 * @return
	 */
	public synchronized MessageMsgBean getMsgById(int id) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		// The bean is created up front, so a missing id yields an empty bean, not null.
		MessageMsgBean bean = new MessageMsgBean();
		GroupListDataBase glDb=new GroupListDataBase(context);	
		try {
			cursor = sql.query(TABLE, new String[] { "*" }, this.id + "=?", new String[] {id+""},
					null, null, null);
			if (cursor != null &&cursor.moveToFirst()) {
					int id_type=cursor.getInt(cursor.getColumnIndex(this.id_type));
					
					// This method has no type 4 branch and never calls setIdType; a type 4 row
					// keeps default ids and an empty nickname.
					if(id_type==1)
					{
						//好友
						bean.setFriendId(cursor.getInt(cursor.getColumnIndex(this.friend_group_id)));
						bean.setGroupId(0);
					}else if(id_type==2)
					{
						//群消息
						bean.setGroupId(cursor.getInt(cursor.getColumnIndex(this.friend_group_id)));
						bean.setFriendId(0);
					}else if(id_type==3)
					{
					// 系统消息
						bean.setPushId(cursor.getInt(cursor.getColumnIndex(this.friend_group_id)));
						bean.setGroupId(0);
						bean.setFriendId(0);				
					}
					String nickname="";
					if(id_type==3)
					{//系统消息,取的是存储的该系统消息的昵称
						nickname=cursor.getString(cursor.getColumnIndex(this.name));
					}else if(id_type==1)
					{//好友消息,取的是存储的该好友的昵称
						nickname=cursor.getString(cursor.getColumnIndex(this.name));
					}else if (id_type==2)
					{//群消息,取的是存储的该群中最后一条、用户的的昵称
						nickname=cursor.getString(cursor.getColumnIndex(this.sender_name));
					}
					bean.setNickname(nickname);
					String groupName = glDb.getGroupNameById(bean.getGroupId());
					if (groupName==null) {
						bean.setGroupName(bean.getGroupId()+"");
					}else {
						bean.setGroupName(groupName);
					}
					bean.setSenderId(cursor.getInt(cursor.getColumnIndex(this.sender_id)));
					bean.setTime(DateUtil.ChatDate(cursor.getLong(cursor.getColumnIndex(this.send_time))));
					bean.setMsgType(cursor.getInt(cursor.getColumnIndex(this.msg_type)));
					bean.setMsg(cursor.getString(cursor.getColumnIndex(this.content)));
					bean.setIsSend(cursor.getInt(cursor.getColumnIndex(this.isSend)));
					bean.setState(cursor.getInt(cursor.getColumnIndex(this.state)));
					bean.setUnReadCount(cursor.getInt(cursor.getColumnIndex(this.unReadCount)));
					bean.setFigure(cursor.getString(cursor.getColumnIndex(this.figure)));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return bean;
	}
	
	/**
	 * 最近联系人查询未读信息数量
	 * @return
	 */
	public synchronized long GetUnreadCount(int friend_group_id,int id_type) {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		long count = 0;
		try {
			// Counts matching rows with count(*) and does not read the unReadCount column.
			cursor = sql.query(TABLE, new String[] { "count(*)" }, this.friend_group_id+ "=? and "+ this.id_type+ " =? ",
					new String[] {friend_group_id + "",id_type + ""}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getLong(0);
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			close();
		}
		return count;
	}
	
	/**
	 * 更新自己发的消息的发送状态  
	 * 
	 * 	 	
	 */
	public synchronized void updateIsSend() {
		db = new DatabasesHelper(context, "ccWzry_" + loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();			
			// Every row whose state is 1 is set to 0 in one statement; isSend is not touched.
			cv.put(this.state, 0);
			sql.update(TABLE, cv, this.state+ "=?",
								new String[] { "1" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}
	
}
