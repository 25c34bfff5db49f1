/*
 * Creates and upgrades the per-user SQLite schema for chat: friend requests, friends, groups,
 * group members, friend and group messages, system pushes, recent conversations and sync sequence
 * markers. getInstance caches one helper in a static field, while the public constructor lets
 * callers open a helper for any database name directly. VERSION drives SQLiteOpenHelper: a new
 * database gets the full schema from onCreate, and an existing version-1 file gets the isTip
 * column added to system_push in onUpgrade.
 */
package com.valmetor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabasesHelper extends SQLiteOpenHelper {
  /**
   * Raising this needs a matching branch in onUpgrade, and onCreate must already contain the final
   * schema, because a fresh install runs only onCreate.
   */
  public static final int VERSION = 2;

  /**
   * Process-wide cache used only by getInstance.
   */
  private static DatabasesHelper dataHelper;
  private Context mcontext;

  private DatabasesHelper(Context context, String name,
      SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  private DatabasesHelper(Context context, String name, int version){
    this(context, name, null, version);
  }
  
  /**
   * Bypasses the cached instance; FriendAskDataBase builds a new helper this way on every call.
   */
  public DatabasesHelper(Context context, String name){
    this(context, name, VERSION);
  }
   
  /**
   * The name matters only on the first call; later calls return the first helper even when they
   * pass a different name.
   */
  public static DatabasesHelper getInstance(Context mContext,String name){
    if (dataHelper ==null){
      dataHelper = new DatabasesHelper(mContext, name);
    }
    return dataHelper;
  }

  /**
   * Runs once, when the database file does not yet exist.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    // 好友 申请 表
    db.execSQL("CREATE TABLE `user_friend_Ask`('userfriendid' INTEGER PRIMARY KEY,"
        + "'nickname'varchar(50) DEFAULT NULL,'figure' varchar(100) DEFAULT NULL,'utime' INTEGER,"
        + "'msg' varchar(100) DEFAULT NULL,"
        + "'seq' Long,'state' INTEGER)");
    // 好友表
    db.execSQL("CREATE TABLE `user_friend_list`('userfriendid' INTEGER PRIMARY KEY,"
        + "'nickname'varchar(50) DEFAULT NULL,'figure' varchar(100),'seq' Long)");
    // 群组表
    db.execSQL("CREATE TABLE `group_list`('groupid' INTEGER PRIMARY KEY,"
        + "'name'varchar(50) DEFAULT NULL,'seq' Long,'adminId' varchar(200),'figure' varchar(100),'max_member_seq' LONG,'max_chat_seq' LONG,'group_type' INTEGER,'offical_id' INTEGER)");
    // 同步信息表
    db.execSQL("CREATE TABLE `sync_info`(id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "'friend_list_seq'LONG,'group_list_seq' LONG,'friend_chat_seq' LONG,'contact_msg_seq' LONG," +
        "'systempush_seq' INTEGER)");
    // 好友消息表
    db.execSQL("CREATE TABLE `friend_msg_list`(id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "'userfriendid' INTEGER,'groupid' INTEGER,'seq' Long,'send_time' Long,'msg_type' INTEGER,"
        + "'content' varchar(100),'image_path' varchar(100),'voice_path' varchar(100),"
        + "'voice_duration' INTEGER,'isPlaying' INTEGER,'isSend' INTEGER,'isRead' INTEGER,'state' INTEGER,'isTip' INTEGER)");
    // 群组消息表
    db.execSQL("CREATE TABLE `group_msg_list`(id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "'userfriendid' INTEGER,'seq' Long,'group_id' INTEGER,'send_time' Long,'msg_type' INTEGER,"
        + "'content' TEXT)");
    // 群组成员表
    db.execSQL("CREATE TABLE `group_member`(id INTEGER PRIMARY KEY AUTOINCREMENT,"
    		+ "'group_id' INTEGER,'userid' INTEGER,'nickname' varchar(100),'figure' varchar(100),"
    		+ "'mute_time' Long,'seq' Long)");
    // 系统推送表
    db.execSQL("CREATE TABLE `system_push`(id INTEGER PRIMARY KEY AUTOINCREMENT," +
    		"'push_id' INTEGER,'content_id' INTEGER,'content_title' varchar(100)," +
    		"'push_time' Long,'nickname' varchar(100),'figure' varchar(100),'isRead' INTEGER,'seq' Long,'isTip' INTEGER)");
    // 最近消息表
    db.execSQL("CREATE TABLE `recent_msg_list`(id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "'friend_group_id' INTEGER,'name' varchar(100),'sender_id' INTEGER,"
        + "'sender_name' varchar(100),'content' varchar(100),'figure' varchar(100),"
        + "'send_time' Long,'msg_type' INTEGER,'id_type' INTEGER,'unReadCount' INTEGER,"
        + "'isSend' INTEGER,'state' INTEGER)");
    // Speeds lookups of messages by friend id.
    db.execSQL("CREATE INDEX 'idx_friendId' ON 'friend_msg_list'(userfriendid)");
    // Makes each (group_id, userid) pair unique in group_member, so a plain insert of a duplicate
    // pair fails.
    db.execSQL("CREATE UNIQUE INDEX 'userid_groupid' ON 'group_member'(group_id, userid)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Version 1 files lacked system_push.isTip; the exception is caught so a failing ALTER does
    // not abort the upgrade.
    if (oldVersion < 2) {
      try {
        db.execSQL("alter table system_push add [isTip] INTEGER");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }
}
