/*
 * Gathers the numeric codes and string keys that other parts of the program compare against, so
 * each side of an exchange refers to the same value by name. The class holds only static final
 * fields, with no methods and no changing state, so there is no call order to follow. These fields
 * are compile-time constants, and Java copies their values into any class that uses them when it
 * is compiled, so changing a value here means recompiling every user. Numbers repeat across
 * groups, so a value only has meaning within its own group.
 */
package com.valmetor.util;

public class What {
	/**
	 * 这个类用来集中管理代码中的关键数字，常量，使代码更加简洁美观
	 */
	public static final int MESSAGE_POST_HTML = 100;
	public static final int MESSAGE_POST_LOGIN_HTML = 101;
	public static final int MESSAGE_GET_USERINFO = 102;
	public static final int MESSAGE_GET_USER_FIGURE = 103;
	public static final int MESSAGE_GET_HTML = 104;
	public static final int MESSAGE_REFRESH_HTML = 105;
	public static final int MESSAGE_SAVE_LIST_IMAGE = 106;//下载图片到内存或者本地相册
	public static final int MESSAGE_GET_USER_UNION = 107;
	public static final int MESSAGE_GET_GUILDCONTENT = 108;
	public static final int MESSAGE_JOIN_GUILD = 109;
	public static final int MESSAGE_GET_GUILD_SEARCH = 110;
	public static final int MESSAGE_SEARCH_NOTHING = 111;
	public static final int MESSAGE_GET_GULDINFO = 112;
	public static final int MESSAGE_GET_REPLYMSG = 113;
	public static final int MESSAGE_NEED_ReAuthRequest = 114;
	public static final int MESSAGE_GET_IMAGE = 115;
	/**
	 * The lower message codes are not declared in numeric order. They use 13 through 19, 21
	 * through 23, and 50, which leaves 20 free in this group.
	 */
	public static final int MESSAGE_CONNECT_FAILED = 16;
	public static final int MESSAGE_HTTP_TIMEOUT = 13;
	public static final int MESSAGE_NET_WIFI = 14;
	public static final int MESSAGE_NET_MOBLIE = 15;
	public static final int MESSAGE_LOADED_DONE = 17;
	public static final int MESSAGE_NOJOIN_GUILD = 18;
	public static final int MESSAGE_GET_NONE = 19;
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 21;
	public static final int MESSAGE_MUTE_END = 22;
	public static final int MESSAGE_IS_MUTEING = 23; 
	public static final int MESSAGE_ERROR = 50;
	/**
	 * These are fixed Chinese texts for load errors, timeouts and empty lists.
	 */
	public static final String ERROR_COMMENT_LOADED="获取评论失败,请稍后再试";
	public static final String ERROR_TEXT_LOADED = "获取内容失败,请稍后再试";
	public static final String ERROR_TEXT_NET="无法获得数据，检查网络后刷新";
	public static final String ERROR_TEXT_TIMEOUT="连接超时,请稍后再试!";
	public static final String LOADED_DONE="已经全部加载";
	public static final String NOTICE_NO_COLLECTION="收藏夹空空的";
	public static final String LOADED_NO_TIEZI = "欢迎召唤师，请火速发帖";
	
	/**
	 * In java.text date pattern letters, MM is the month, dd the day, HH the hour on a 24-hour
	 * clock and mm the minutes, with no year. So 5 March at 14:07 formats as 03-05 14:07, and
	 * swapping MM with mm would print the minutes where the month belongs.
	 */
	public final static String DATEFORMART_MmddHhmm = "MM-dd HH:mm"; //综合
	/**
	 * Both keys begin with com.valmetor, which keeps them apart from the short keys further down.
	 */
	public static final String MOGU_GL_LATESTVERSION = "com.valmetor.gl.latestversion";
	public static final String MOGU_UPDATE = "com.valmetor.update";
	
	
	/**
	 * The network states use 1 to 3, each once, so a state can be told apart by its value alone.
	 * Here 3 means there is no network, not a third kind of connection.
	 */
	public static final int NONETWORK = 3;
	public static final int MOBLIE = 1;
	public static final int WIFI = 2;
	
	/**
	 * Request codes run from 1 to 13 and result codes from 1 to 7, each unique inside its own set.
	 * The two sets share numbers, so compare a request code only with request codes and a result
	 * code only with result codes.
	 */
	public static final int REQUEST_POST_CODE=1;
	public static final int REQUEST_EDITPAGE_CODE=2;
	public static final int REQUEST_REPLY_CODE=3;
	public static final int REQUEST_ADDPIC_CODE=4;
	public static final int REQUEST_CHANGE_GROUP_NAMEORFIGURE=5;
	public static final int REQUEST_CHAT_CODE=6;
	public static final int REQUEST_MUTE_CODE=7;
	public static final int REQUEST_ADD_PICS=8;
	public static final int REQUEST_DELETE_PICS=9;
	public static final int REQUEST_CHANGE_BIND = 10;
	public static final int REQUEST_CHANGE_PASS = 11;
	public static final int REQUEST_REGISTER = 12;
	public static final int REQUEST_CHANGE_GROUP_INFO = 13;
	public static final int RESULT_SUCCESS_CODE=1;
	public static final int RESULT_ERROR_CODE=2;
	public static final int RESULT_LEAVE_GROUP_SUCCESS = 3;
	public static final int RESULT_EXIT_LOGIN = 4;
	public static final int RESULT_CHANGE_BIND = 5; 
	public static final int RESULT_CHANGE_PASS = 6; 
	public static final int RESULT_REGISTER = 7; 

	/**
	 * The content kinds use 1 through 7, each exactly once, but not in the order they are
	 * declared. TXT is 1 and IMG is 2.
	 */
	public final static int IMG = 2;
	public final static int TXT = 1;
	public final static int TIME = 6;
	public static final int VIDEO = 7;
	public static final int VIDEOLINK = 5;
	public static final int DOWNLINK = 3;
    public static final int NEWLINK = 4;
	/**
	 * From here on, keys match by exact, case-sensitive text, so the string value counts, not the
	 * field name. For example, UnreadCount holds unreadCount and Gender holds gender, while Level
	 * and Receive keep a capital letter.
	 */
	public final static String NAME = "name";
	public final static String DATE = "date";
	public final static String BEAN = "bean";
	public final static String TYPE = "type";
	public final static String CONTENT = "content";
	public final static String IMAGE = "image";
	public final static String URL = "url";
	public final static String IMAGEBORDER = "imageborder";
	public final static String ID = "id";
	public final static String TITLE = "title";
	public final static String POINTS = "points";
	public final static String STAR = "star";
	public final static String NUM = "num";
	
	public final static String AlbumId = "AlbumId";
	
	public final static String FriendName = "FriendName";
	public final static String FriendId = "FriendId";
	public final static String PushId = "PushId";
	public final static String Tip = "Tip";
	
	public final static String GroupId = "GroupId";
	public final static String GroupName = "GroupName";
	
	public final static String Level = "Level";
	public final static String UnreadCount = "unreadCount";
	public final static String Gender = "gender";
	public final static String Receive = "Receive";
	public final static String ImagePath = "ImagePath";
	public final static String ReplyMsgBean = "ReplyMsgBean";
	public final static String TieZiMsgBean = "TieZiMsgBean";
	public final static String Check = "check";
	public final static String INTRO = "intro";
	public final static String UPDATETIME = "updatetime";
	public final static String ErrorCode="errorCode";
	public static final String Button = "Button";
	public static final String HuodongState = "huodongState";
	public static final String MuteTime = "muteTime";
	public static final String MuteDuration = "muteDuration";

     /**
      * Each of these event strings differs from every other string in the class, so matching on
      * one cannot be mistaken for another.
      */
     public final static String MSG_SEND_SATE_CHANGE = "msg.send.state.change";
     public final static String MSG_UPDATE_OWN_ICON = "msg.update.own.icon";
     public final static String NEW_SEND_MSG = "new.send.msg";//新的未发送消息（包括失败）
     public final static String RESEND_FAILURE_MSG = "resend.failure.msg";//重发失败的消息

    public final static String MODE_FRIEND_MSG = "mode.friend.msg";  //删除好友消息
    public final static String MODE_GROUP_MSG = "mode.group.msg";  //删除群组消息
    public final static String MODE_GROUP_MEM_MSG = "mode.group.mem.msg";  //删除群成员消息

    public final static String MESSAGE_LOGOUT = "message.logout";
    public final static String ADDED_NEW_FRIEND = "added.new.friend";
    public final static String ADDED_NEW_GROUP = "added.new.group";
    public final static String ADDED_NEW_GROUPMEM = "added.new.groupmem";
    public final static String NEW_FRIEND_MSG = "new.friend.msg";
	public final static String NEW_GROUP_MSG = "new.group.msg";
	public final static String NEW_MSG_VERFICATION = "new.msg.verfication";
	public final static String DELETE_FRIEND_MSG = "delete.friend.msg";
	public final static String DELETE_GROUP_MSG = "delete.group.msg";
	public final static String FRIEND_BROKE_RSP = "friend.broke.rsp";
	public final static String FRIEND_REQUESTION_RSP = "friend.requestion.rsp";
	public final static String CREATE_GROUP_RSP = "create.group.rsp";
	public final static String GROUP_DELETE_MEM = "group.delete.mem";
	public final static String AGREE_FRIEND_ASK = "agree.friend.ask";
	public final static String CMD_GROUP_JOIN_RSP = "cmd.group.join.rsp";
	public final static String CMD_JOIN_OFFICIAL_GROUP_RSP = "cmd.join.offical.group.rsp";
	/**
	 * The value does not follow the field name here. It is group.leave.rsp, without the cmd
	 * prefix, so anything matching it must use the string exactly as written.
	 */
	public final static String CMD_GROUP_LEAVE_RSP = "group.leave.rsp";
	public final static String NEW_SYSTEM_PUSH_MSG = "new.system.push.msg";
	public final static String CMD_GROUP_RM_MEM_RSP = "cmd.group.rm.member.rsp";
	public final static String GROUP_ADD_MEMBER_RSP = "group.add.member.rsp";
	public final static String CMD_MUTE_GROUP_MEMBER_RSP = "cmd.mute.group.member.rsp";
	/**
	 * This value uses underscores instead of the dots used by the other event strings.
	 */
	public final static String GROUP_MEM_MUTED = "group_mem_muted";
}
