/*
 * Keeps the logged-in user's friend list in the user_friend_list table of a per-user SQLite
 * database, looking rows up by userfriendid. Each method opens a fresh helper and database and
 * stores them, with any cursor, in the shared instance fields. It closes them in its finally
 * block. Writes run in transactions. Reads catch exceptions and fall back to false, null, an empty
 * list or an unfilled bean, and they turn rows into FriendListMsgBean objects.
 */
package com.valmetor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valmetor.guild.bean.FriendListMsgBean;
import com.valmetor.util.LoginInfoUtil;

import java.util.ArrayList;
import java.util.List;

public class UserFriendDataBase {
	private Cursor cursor;
	private SQLiteDatabase sql;
	private DatabasesHelper db;
	private Context context;
	private LoginInfoUtil loginInfoUtil;
	private final String TABLE = "user_friend_list";
	private final String userfriendid="userfriendid";
	private final String seq="seq";
	private final String nickname="nickname";
	private final String figure="figure";
	
	public UserFriendDataBase(Context context) {
		this.context=context;
		loginInfoUtil=new LoginInfoUtil(context);
	}
	public void close(){
		if(db!=null){
			db.close();
		}
		if(sql!=null){
			sql.close();
		}
		if(cursor!=null){
			cursor.close();
		}
	}
	
	
	 /**
	  * Writes through replace (SQLite INSERT OR REPLACE), so if the table's constraints make the
	  * new row clash with an existing one, that row is replaced instead of the write failing;
	  * returns the row id, -1 on failure, or 0 when an exception escapes.
	  */
	 public synchronized int insert(long seq,int userfriendid,String figure,String nickname){
	    	int id=0;
	    	db=new DatabasesHelper(context,"ccWzry_"+loginInfoUtil.getId());
			sql=db.getWritableDatabase();
			try{
				sql.beginTransaction();
				ContentValues cv=new ContentValues();
				cv.put(this.seq, seq);
				cv.put(this.userfriendid, userfriendid);
				cv.put(this.nickname,nickname);
				cv.put(this.figure,figure);
				id=(int)sql.replace(TABLE, null, cv);
				sql.setTransactionSuccessful();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(sql!=null){
		        	sql.endTransaction();
		        }
				close();
			}
			return id;
	    }
	 
	 public boolean isFriend(int userid){
			db = new DatabasesHelper(context, "ccWzry_"
					+ loginInfoUtil.getId());
			sql = db.getReadableDatabase();
			try {
				cursor = sql.query(TABLE, new String[] {"*"},
						this.userfriendid + "=?", new String[] { userid+"" },
						null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// Returning inside try still runs the finally block, so the database is closed
					// before true reaches the caller; any row with this id counts.
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close();
			}
			return false;
		}

	public List<FriendListMsgBean> queryLoadFriends() {
		db = new DatabasesHelper(context, "ccWzry_"
				+ loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		List<FriendListMsgBean> list = new ArrayList<FriendListMsgBean>();

		try {
			// Reads every row with no ORDER BY, so list order is whatever SQLite returns.
			cursor = sql.query(TABLE, new String[] { "*" },null
	                 ,null, null, null, null);
			if (cursor != null) { // 避免空指针
				while (cursor.moveToNext()) {
					FriendListMsgBean friendListMsgBean = new FriendListMsgBean();
					friendListMsgBean.setFriendId(cursor.getInt(cursor.getColumnIndex(this.userfriendid)));
					friendListMsgBean.setNickname(cursor.getString(cursor.getColumnIndex(nickname)));
					friendListMsgBean.setSeq(cursor.getLong(cursor.getColumnIndex(seq)));
					friendListMsgBean.setFigure(cursor.getString(cursor.getColumnIndex(this.figure)));
					list.add(friendListMsgBean);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return list;
	}
	public FriendListMsgBean getFriendMsgByFriendId(int friendId){
		db = new DatabasesHelper(context, "ccWzry_"
				+ loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		// The bean is created before the query, so an unknown friend still yields a non-null bean
		// with unset fields; if several rows share the id, the loop leaves the last row's values.
		FriendListMsgBean friendListMsgBean = new FriendListMsgBean();
		try {
			cursor = sql.query(TABLE, new String[] { "*" }, userfriendid + "=?", new String[] { friendId+"" }, null,
					null, null);
			if (cursor != null) { // 避免空指针
				while (cursor.moveToNext()) {
					friendListMsgBean.setFriendId(cursor.getInt(cursor.getColumnIndex(this.userfriendid)));
					friendListMsgBean.setNickname(cursor.getString(cursor.getColumnIndex(nickname)));
					friendListMsgBean.setSeq(cursor.getLong(cursor.getColumnIndex(seq)));
					friendListMsgBean.setFigure(cursor.getString(cursor.getColumnIndex(this.figure)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return friendListMsgBean;
	}
	public String getNicknameById(int friendId){
		db = new DatabasesHelper(context, "ccWzry_"
				+ loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		String name=null;
		try {
			cursor = sql.query(TABLE, new String[] { nickname }, userfriendid + "=?", new String[] { friendId+"" }, null,
					null, null);
			if (cursor != null&&cursor.moveToFirst()) {
				// Only the first matching row's nickname is used; null when there is none.
				name=cursor.getString(cursor.getColumnIndex("nickname"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		
		return name;
	}
	public void deleteFriendById(int friendId){
		db = new DatabasesHelper(context, "ccWzry_"
				+ loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		sql.beginTransaction();
		try {
		
			// Removes every row with this friend id; if setTransactionSuccessful is not reached,
			// endTransaction rolls the delete back and nothing changes.
			sql.delete(TABLE,  userfriendid + "=?",
					new String[] { friendId+"" });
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
	
	public String getFigureByFirendId(int friendId){
		db = new DatabasesHelper(context, "ccWzry_"
				+ loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		String figureUrl=null;
		try {
			cursor = sql.query(TABLE, new String[] { figure }, this.userfriendid + "=?", new String[] { friendId+"" }, null,
					null, null);
			// Returns the first matching figure value, or null when the friend is unknown or the
			// query fails.
			if (cursor != null&&cursor.moveToFirst()) {
				figureUrl=cursor.getString(cursor.getColumnIndex("figure"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return figureUrl;
	}
}
