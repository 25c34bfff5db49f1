/*
 * Reads and writes the friend-request table in the logged-in user's database, whose file name
 * joins a fixed prefix with the user's id. Each method creates a new DatabasesHelper, stores it,
 * the SQLiteDatabase and any cursor in fields, and calls close() in finally, so every call opens
 * and releases its own connection. Errors are printed and turned into default results: false, an
 * empty list, 0, or no change. userfriendid is the table's primary key, so each friend has at most
 * one request row.
 */
package com.valmetor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valmetor.guild.bean.FriendAskMsgBean;
import com.valmetor.util.LoginInfoUtil;

import java.util.ArrayList;
import java.util.List;

//好友申请表操作类
public class FriendAskDataBase {
	private final String TABLE = "user_friend_Ask";
	private final String ID = "id";
	private final String _ID = ID + "=?";
	private final String userfriendid = "userfriendid";
	private final String utime = "utime";
	private final String state = "state";
	private final String msg = "msg";
	private final String nickname = "nickname";
	private final String seq = "seq";
	private final String figure = "figure";
	
	private  Context context ;
	private  LoginInfoUtil loginInfoUtil;
	private  DatabasesHelper db;
	private  SQLiteDatabase sql;
	/**
	 * Holds the cursor of the latest query so close() can release it.
	 */
	private  Cursor cursor;
		
	public FriendAskDataBase(Context context){
		this.context = context;
		loginInfoUtil = new LoginInfoUtil(context);
	}
	
	/**
	 * 关闭数据库
	 */
	public void close(){
		if(db != null){
			db.close();
		}
		if(sql != null){
			sql.close();
		}
		if(cursor != null){
			cursor.close();
		}
	}
	
	/**
	 * 查询 好友 申请表
	 */
	public Boolean queryFriendAskDatabase(String userfriendid, String utime, String state){
		// True when at least one row matches friend id, time and state together; all three are
		// bound as strings.
		db = new DatabasesHelper(context,"ccWzry_"+loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try{
			String selection = FriendAskDataBase.this.userfriendid+"=? and " +
					FriendAskDataBase.this.utime+"=? and "+
					FriendAskDataBase.this.state+"=?";
			cursor = sql.query(TABLE, new String[]{"*"}, selection, new String[]{userfriendid+"", utime+"",state+""}, null, null,null);
			if(cursor != null && cursor.getCount() != 0){
				return true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			close();
		}
		return false;
	}
	
	/**
	 * 加载好友申请 
	 */
	public List<FriendAskMsgBean> queryLoadFriendAsks(){
		db = new DatabasesHelper(context,"ccWzry_"+loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		List<FriendAskMsgBean> asks = new ArrayList<FriendAskMsgBean>();
		// Rows are sorted by state in ascending order, so lower state values come first.
		String orderByState = this.state;
		try{
			cursor = sql.query(TABLE, new String[]{"*"}, null, null, null, null, orderByState);
			// Returns the list even when no rows match, in which case it is empty.
			if(cursor != null){
				while(cursor.moveToNext()){
					FriendAskMsgBean askMessage = new FriendAskMsgBean();
					askMessage.setFriendId(cursor.getInt(cursor.getColumnIndex(FriendAskDataBase.this.userfriendid)));
					askMessage.setMsg(cursor.getString(cursor.getColumnIndex(FriendAskDataBase.this.msg)));
					askMessage.setNickname(cursor.getString(cursor.getColumnIndex(FriendAskDataBase.this.nickname)));
					askMessage.setState(cursor.getInt(cursor.getColumnIndex(FriendAskDataBase.this.state)));
					askMessage.setTime(cursor.getLong(cursor.getColumnIndex(FriendAskDataBase.this.utime)));
					askMessage.setSeq(cursor.getLong(cursor.getColumnIndex(FriendAskDataBase.this.seq)));
					askMessage.setFigure(cursor.getString(cursor.getColumnIndex(FriendAskDataBase.this.figure)));
					asks.add(askMessage);
				}
				return asks;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			close();
		}
		return asks;
	}
	
	/**
	 * 向表插入数据
	 */
	public synchronized int insert(long seq,int friendId,long utime,int state,String msg,String nickName, String figure){
		db = new DatabasesHelper(context,"ccWzry_"+loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		int id= 0;
		try{
			// endTransaction in finally commits only when setTransactionSuccessful was reached;
			// otherwise the write is rolled back.
			sql.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(FriendAskDataBase.this.seq,seq );
			cv.put(FriendAskDataBase.this.userfriendid,friendId );
			cv.put(FriendAskDataBase.this.utime,utime);
			cv.put(FriendAskDataBase.this.state,state);
			cv.put(FriendAskDataBase.this.msg,msg);
		    cv.put(FriendAskDataBase.this.nickname,nickName);
		    cv.put(FriendAskDataBase.this.figure,figure);
			id = (int) sql.replace(TABLE, null, cv);
			sql.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(sql != null){
				sql.endTransaction();
			}
			close();
		}
		return id;
	}
	
	/**
	 * 通过userid获取好友请求的seq
	 * @param userId
	 * @return
	 */
	public int GetSeqByid(int userId){
		int iseq = 0;
		db = new DatabasesHelper(context,"ccWzry_"+loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try{
			String selection = FriendAskDataBase.this.userfriendid+"=?";
			cursor = sql.query(TABLE, new String[]{seq}, selection, 
					new String[]{"" + userId},null, null,null);
			if (cursor != null && cursor.moveToFirst())
			{
				iseq = cursor.getInt(cursor.getColumnIndex(FriendAskDataBase.this.seq));
				
			}	
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			close();
		}
		return iseq;		
	}
	
	
	/**
	 * 通过userid获取好友请求的状态
	 * @param userId
	 * @return
	 */
	public int GetStateById(int userId){
		int iState = 0;
		db = new DatabasesHelper(context,"ccWzry_"+loginInfoUtil.getId());
		sql = db.getReadableDatabase();
		try{
			String selection = FriendAskDataBase.this.userfriendid+"=?";
			cursor = sql.query(TABLE, new String[]{state}, selection, 
					new String[]{"" + userId},null, null,null);
			if (cursor != null && cursor.moveToFirst())
			{
				iState = cursor.getInt(cursor.getColumnIndex(FriendAskDataBase.this.state));				
			}	
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			close();
		}
		return iState;	
		
	}
		
	/**
	 * 通过userid将state改为新
	 * @param userId
	 * @param newState
	 */
	public void updateStateById(int userId, int newState){
		db = new DatabasesHelper(context,"ccWzry_"+loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		try{
			ContentValues cv = new ContentValues();
			cv.put(FriendAskDataBase.this.state,newState );
			// Updates only an existing row; when the friend has no request, nothing is written.
			sql.update(TABLE,cv, FriendAskDataBase.this.userfriendid+"=?",new String[]{"" + userId});
			
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			close();
		}		
	}
	
	/**
	 * Removes the friend's request row; deleting a missing id changes nothing.
	 */
	public void deleteById(int userId){
		db = new DatabasesHelper(context,"ccWzry_"+loginInfoUtil.getId());
		sql = db.getWritableDatabase();
		sql.beginTransaction();
		try{
			sql.delete(TABLE, FriendAskDataBase.this.userfriendid+"=?",new String[]{"" + userId});
			sql.setTransactionSuccessful();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(sql != null){
				sql.endTransaction();
			}
			close();
		}
	}
	
}
