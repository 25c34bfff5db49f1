/*
 * Stores and reads system push messages in the system_push table of a per-user SQLite database,
 * named from a fixed prefix plus the logged-in user's id. Each insert or query method opens its
 * own DatabasesHelper and SQLiteDatabase and keeps them, with any cursor, in the shared instance
 * fields. It then releases them through close() in its finally block, so no call leaves the
 * database open. The insert runs in a transaction. Reads catch exceptions and return what they
 * have: 0, null, or a possibly partial list of MessageMsgBean.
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

public class SystemPushDataBase {
	private Cursor cursor;
	private SQLiteDatabase sql;
	private DatabasesHelper db;
	private Context context;
	private LoginInfoUtil loginInfoUtil;
	private final String TABLE = "system_push";
	private final String ID = "id";
	private final String _ID = ID + "=?";
	private final String push_id="push_id";
	private final String content_id="content_id";
	private final String content_title="content_title";
	private final String nickname="nickname";
	private final String figure="figure";
	private final String seq="seq";
	private final String push_time="push_time";
	private final String isRead="isRead";
	private final String isTip="isTip";
	private final String content_picture="content_picture";
	
	public SystemPushDataBase(Context context) {
		this.context=context;
		loginInfoUtil=new LoginInfoUtil(context);
	}
	/**
	 * Releases the helper, the database and the last cursor; each is null-checked because the
	 * fields stay unset until a method first runs, and only reads create a cursor.
	 */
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
	  * Adds one push message in its own transaction and returns the new row id, or 0 when an
	  * exception escapes before the insert completes.
	  */
	 public synchronized int insert(int push_id,int content_id,String content_title,long push_time,String nickname,String figure,long seq,int isRead,int isTip){
	    	int id=0;
	    	db=new DatabasesHelper(context,"ccWzry_"+loginInfoUtil.getId());
			sql=db.getWritableDatabase();
			try{
				sql.beginTransaction();
				ContentValues cv=new ContentValues();
				// The this.-prefixed names are the column-name constants and the bare names are
				// the parameters that shadow them, so each put maps a column to the caller's
				// value.
				cv.put(this.push_id, push_id);
				cv.put(this.content_id, content_id);
				cv.put(this.content_title, content_title);
				cv.put(this.push_time, push_time);
				cv.put(this.nickname, nickname);
				cv.put(this.figure,figure);
				cv.put(this.seq,seq);
				cv.put(this.isRead,isRead);
				cv.put(this.isTip,isTip);
				// SQLiteDatabase.insert returns -1 when the row cannot be added, so callers see -1
				// in that case; the long row id is narrowed to int.
				id=(int)sql.insert(TABLE, null, cv);
				sql.setTransactionSuccessful();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(sql!=null){
		        	// Ending without setTransactionSuccessful having run rolls the insert back, so
		        	// a failed put leaves the table unchanged.
		        	sql.endTransaction();
		        }
				close();
			}
			return id;
	    }

	public long GetMsgCountByPushId(int push_id) {
		db = new DatabasesHelper(context, "ccWzry_"
				+ loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		long count = 0;
		try {
			// count(*) always yields exactly one row, so count stays 0 only if the query throws.
			cursor = sql.query(TABLE, new String[] { "count(*)" }, this.push_id
					+ "=?",
					new String[] { push_id +""}, null,
					null, null);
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

	public List<MessageMsgBean> queryMsgOnPageByPushId(int push_id, int page,
			int pageSize) {
		db = new DatabasesHelper(context, "ccWzry_"
				+ loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		List<MessageMsgBean> list = new ArrayList<MessageMsgBean>();
		String orderBy = ID+" desc";
		UserFriendDataBase userFriendDataBase=new UserFriendDataBase(context);
		GroupListDataBase groupListDataBase=new GroupListDataBase(context);
		GroupMemberDataBase groupMemberDataBase=new GroupMemberDataBase(context);
		try {
			// Pages start at 1: page 3 with pageSize 20 gives offset 40, and the limit string
			// "40,20" returns rows 41 to 60 of the id-descending (newest first) order.
			int firstPosition = (page - 1) * pageSize;
			cursor = sql.query(TABLE, new String[] { "*" },
					this.push_id + "=?",
					new String[] { push_id + "" }, null, null, orderBy, firstPosition
							+ "," + pageSize);
			if (cursor != null) { // 避免空指针
				while (cursor.moveToNext()) {
					MessageMsgBean messageMsgBean = new MessageMsgBean();
					messageMsgBean.setPushId(cursor.getInt(cursor
							.getColumnIndex(this.push_id)));
					messageMsgBean.setNickname(cursor.getString(cursor
							.getColumnIndex(nickname)));
					messageMsgBean.setId(cursor.getInt(cursor.getColumnIndex(ID)));
					messageMsgBean.setTime(DateUtil.ChatDate(cursor
							.getLong(cursor.getColumnIndex(push_time))));
					messageMsgBean.setSeq(cursor.getInt(cursor
							.getColumnIndex(seq)));
					messageMsgBean.setContentId(cursor.getInt(cursor.getColumnIndex(content_id)));
					messageMsgBean.setMsg(cursor.getString(cursor.getColumnIndex(content_title)));
					// Every row from this table becomes message type 1 and not sent, whatever the
					// stored columns hold.
					messageMsgBean.setMsgType(1);
					messageMsgBean.setIsSend(0);
					messageMsgBean.setIsRead(cursor.getInt(cursor.getColumnIndex(isRead)));
					messageMsgBean.setFigure(cursor.getString(cursor.getColumnIndex(figure)));
				    messageMsgBean.setIsTip(cursor.getInt(cursor.getColumnIndex(isTip)));
					list.add(messageMsgBean);
				}
			}
		} catch (Exception e) {
			// An exception part way through the loop still returns the rows read so far.
			e.printStackTrace();
		} finally {
			close();
		}
		return list;
	}
	
	public long getLastTimeByPushId(int push_id){
		db = new DatabasesHelper(context, "ccWzry_"
				+ loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		long lastTime = 0;
		try {
			cursor = sql.query(TABLE, new String[] { push_time }, this.push_id
					+ "=?",
					new String[] { push_id + "" }, null,
					null, null);
			// With no ORDER BY, the value taken is from the last row SQLite returns for this
			// push_id; 0 when none match.
			if (cursor != null && cursor.moveToLast()) {
				lastTime = cursor.getLong(cursor.getColumnIndex(push_time));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return lastTime;
	}
	
	public String getFigureByPushId(int push_id,int content_id){
		db = new DatabasesHelper(context, "ccWzry_"
				+ loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		String figure=null;
		try {
			cursor = sql.query(TABLE, new String[] { this.figure }, this.push_id
					+ "=? and "+this.content_id +"=?",
					new String[] { push_id + "",content_id + "" }, null,
					null, null);
			// Only the first row matching both ids is read; null means no match or a failed query.
			if (cursor != null && cursor.moveToFirst()) {
				figure = cursor.getString(cursor.getColumnIndex(this.figure));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return figure;
	}
}
