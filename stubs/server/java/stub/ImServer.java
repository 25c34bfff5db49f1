// Stand-in for the IM server (TCP, protocol.Message frames with protocol.Im bodies): auth by the
// token the HTTP login issued, heartbeat, sync by seq, chat delivery (kept for users not connected), friend
// request/allow/deny/broke, groups (create/join/leave/add/remove/mute/official join), system pushes of articles,
// force logout of an older connection of the same user.
// Every contact change is made in the Store and then turned into log items by reconcile(), which compares the store
// with the last snapshot and syncs the connected users; it runs after each request and every half second, so edits
// made through the HTTP stand-in (group name, profile) reach the users too. The data file's articles are the pushes.
package stub;

import com.google.protobuf.MessageLite;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import org.json.JSONObject;
import protocol.Common;
import protocol.Common.MessageCommand;
import protocol.Im;
import protocol.Message;

public class ImServer {
    static final int HB_INTERVAL = 30, ADD = 1, DEL = 2, MOD = 3;
    final Store store;
    final int port, filePort;

    // per-user logs (seq = index + 1) and per-group logs
    final Map<Integer, List<Im.FriendInfo>> friendLog = new HashMap<>();
    final Map<Integer, List<Im.GroupInfo>> groupLog = new HashMap<>();
    final Map<Integer, List<Im.FriendChatMessage>> chatLog = new HashMap<>();
    final Map<Integer, List<Im.ContactMessage>> contactLog = new HashMap<>();
    final Map<Integer, List<Im.GroupMemberInfo>> memberLog = new HashMap<>();
    final Map<Integer, List<Im.GroupChatMessage>> groupChatLog = new HashMap<>();
    final List<Im.SystemPush> pushLog = new ArrayList<>();
    final Map<String, Integer> joinedAt = new HashMap<>(); // "group:user" -> group chat seq when the user joined
    final Set<String> friendAsks = new HashSet<>();          // "from:to" pending friend requests
    // chat seqs a client of the user has reported having: chats are kept until delivered, so a new install of the
    // app gets the chats no client of that user has had yet, not the whole history
    final Map<String, Long> chatAcked = new HashMap<>();     // "user" or "group:user" -> seq
    final Map<Integer, Conn> online = new HashMap<>();

    // the store as reconcile() last saw it
    final Set<String> friendSnap = new HashSet<>();
    final Map<Integer, String> userSnap = new HashMap<>(), groupSnap = new HashMap<>();
    final Map<Integer, Map<Integer, Long>> memberSnap = new HashMap<>();

    public ImServer(Store store, int port, int filePort) { this.store = store; this.port = port; this.filePort = filePort; }

    public void start() throws Exception {
        final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        synchronized (this) {
            reconcile();
            List<JSONObject> news = new ArrayList<>(store.articles);
            news.sort(Comparator.comparingLong(a -> a.optLong("ctime")));
            for (JSONObject a : news.subList(Math.max(0, news.size() - 3), news.size())) // the newest few
                pushLog.add(Im.SystemPush.newBuilder().setId(a.optInt("id")).setTitle(a.optString("title")).setPushTime(a.optLong("ctime", Store.now()))
                        .setSeq(pushLog.size() + 1).setType(a.optInt("type", 1)).setPicture(Store.abs(a.optString("image"))).build());
        }
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Conn c = new Conn(ss.accept());
                    Thread t = new Thread(c::run, "im-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) { e.printStackTrace(); }
            }
        }, "im-accept");
        accept.setDaemon(true);
        accept.start();
        Thread timer = new Thread(() -> {
            long lastHb = Store.now();
            while (true) {
                try { Thread.sleep(500); } catch (InterruptedException e) { return; }
                synchronized (ImServer.this) {
                    reconcile();
                    if (Store.now() - lastHb >= HB_INTERVAL) {
                        lastHb = Store.now();
                        for (Conn c : new ArrayList<>(online.values())) c.send(MessageCommand.CMD_HEARTBEAT, null);
                    }
                }
            }
        }, "im-timer");
        timer.setDaemon(true);
        timer.start();
    }

    /** One client connection: reads frames and handles them one at a time under the server lock. */
    class Conn {
        final Socket s;
        OutputStream out;
        int user; // 0 until authenticated
        long fl, gl, fc, cm, sp; // what the client has (or has been sent): per-user seqs
        Map<Integer, Long> mm = new HashMap<>(), cmap = new HashMap<>(); // per-group member / chat seqs

        Conn(Socket s) throws IOException { this.s = s; this.out = s.getOutputStream(); }

        void run() {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                for (Message m; (m = readFrame(in)) != null; )
                    synchronized (ImServer.this) { handle(this, m); }
            } catch (Exception e) {
                // connection closed
            }
            synchronized (ImServer.this) { close(); }
        }

        void send(MessageCommand cmd, MessageLite body) {
            try {
                out.write(new Message(cmd, Common.MessageEncrypt.ENCRYPT_NONE, body == null ? new byte[0] : body.toByteArray()).serializeToBytes());
                out.flush();
            } catch (IOException e) { close(); }
        }

        void close() {
            if (user != 0 && online.get(user) == this) online.remove(user);
            try { s.close(); } catch (IOException e) { }
        }

        void setSeqs(Im.InfoSyncRequest r) {
            fl = r.getFriendListSeq(); gl = r.getGroupListSeq(); fc = r.getFriendChatSeq(); cm = r.getContactMsgSeq(); sp = r.getSystemPushSeq();
            mm = new HashMap<>(r.getGroupMemberSeqMapMap());
            cmap = new HashMap<>(r.getGroupChatSeqMapMap());
            chatAcked.merge("" + user, fc, Math::max);
            for (Map.Entry<Integer, Long> e : cmap.entrySet()) chatAcked.merge(e.getKey() + ":" + user, e.getValue(), Math::max);
        }
    }

    /** Reads one protocol.Message frame (its 10-byte header holds the frame's size); null when it is not one. */
    static Message readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[10];
        in.readFully(head);
        int size = ((head[4] & 0xff) << 24) | ((head[5] & 0xff) << 16) | ((head[6] & 0xff) << 8) | (head[7] & 0xff);
        if (size < 10 || size > 128 * 1024 * 1024) return null;
        byte[] frame = Arrays.copyOf(head, size);
        in.readFully(frame, 10, size - 10);
        Message m = new Message();
        return m.parseFromBytes(frame) > 0 ? m : null;
    }

    static <T> List<T> log(Map<Integer, List<T>> m, int key) { return m.computeIfAbsent(key, k -> new ArrayList<>()); }

    // ---- requests
    void handle(Conn c, Message m) throws Exception {
        MessageCommand cmd = m.getCommand();
        byte[] b = m.getContent();
        if (cmd == MessageCommand.CMD_AUTH_REQ) { auth(c, Im.AuthRequest.parseFrom(b)); return; }
        if (c.user == 0 || cmd == null) return;
        int me = c.user;
        switch (cmd) {
        case CMD_INFO_SYNC_REQ:
            c.setSeqs(Im.InfoSyncRequest.parseFrom(b));
            sync(c);
            return;
        case CMD_CHAT_REQ: {
            Im.ChatRequest r = Im.ChatRequest.parseFrom(b);
            int err = chat(me, r);
            c.send(MessageCommand.CMD_CHAT_RSP, Im.ChatResponse.newBuilder().setErrorCode(err).setEcho(r.getEcho()).build());
            break;
        }
        case CMD_FRIEND_REQ: {
            Im.FriendRequest r = Im.FriendRequest.parseFrom(b);
            Store.User from = store.user(me), to = store.user(r.getUserId());
            int err = to == null ? Common.ErrorCode.E_UNEXIST_USER_VALUE : to.id == me ? Common.ErrorCode.E_OTHER_ERR_VALUE
                    : store.areFriends(me, to.id) ? Common.ErrorCode.E_ALREADY_FRIEND_VALUE : 0;
            if (err == 0) {
                friendAsks.add(me + ":" + to.id);
                List<Im.ContactMessage> l = log(contactLog, to.id);
                l.add(Im.ContactMessage.newBuilder().setSeq(l.size() + 1).setContactId(me).setMsgType(Im.ContactMessageType.FRIEND_REQ_MSG_VALUE)
                        .setContactTime(Store.now()).setMsg(r.getMsg()).setContactNickname(from.nickname).setContactPicture(store.figureUrl(from)).build());
            }
            c.send(MessageCommand.CMD_FRIEND_RSP, Im.FriendResponse.newBuilder().setErrorCode(err).build());
            break;
        }
        case CMD_FRIEND_ALLOW_REQ: {
            Im.FriendAllowRequest r = Im.FriendAllowRequest.parseFrom(b);
            int from = r.getUserId();
            int err = store.areFriends(me, from) ? Common.ErrorCode.E_ALREADY_FRIEND_VALUE
                    : friendAsks.remove(from + ":" + me) ? 0 : Common.ErrorCode.E_OTHER_ERR_VALUE;
            if (err == 0) store.addFriend(me, from);
            c.send(MessageCommand.CMD_FRIEND_ALLOW_RSP, Im.FriendAllowResponse.newBuilder().setErrorCode(err).setUserId(from).build());
            break;
        }
        case CMD_FRIEND_BROKE_REQ: {
            int other = Im.FriendBrokeRequest.parseFrom(b).getUserId();
            int err = store.areFriends(me, other) ? 0 : Common.ErrorCode.E_NOT_FRIEND_VALUE;
            if (err == 0) store.removeFriend(me, other);
            c.send(MessageCommand.CMD_FRIEND_BROKE_RSP, Im.FriendBrokeResponse.newBuilder().setErrorCode(err).build());
            break;
        }
        case CMD_CREATE_GROUP_REQ: {
            Im.CreateGroupRequest r = Im.CreateGroupRequest.parseFrom(b);
            Store.Group g = store.createGroup(me, r.getName(), r.getIntro());
            c.send(MessageCommand.CMD_CREATE_GROUP_RSP, Im.CreateGroupResponse.newBuilder().setErrorCode(0).setGroupId(g.id).build());
            break;
        }
        case CMD_GROUP_JOIN_REQ: {
            int gid = Im.GroupJoinRequest.parseFrom(b).getGroupId();
            int err = store.group(gid) == null ? Common.ErrorCode.E_UNEXIST_GROUP_VALUE
                    : store.isMember(gid, me) ? Common.ErrorCode.E_ALREADY_IN_GROUP_VALUE : 0;
            if (err == 0) store.addMember(gid, me);
            c.send(MessageCommand.CMD_GROUP_JOIN_RSP, Im.GroupJoinResponse.newBuilder().setErrorCode(err).build());
            break;
        }
        case CMD_JOIN_OFFICIAL_GROUP_REQ: {
            Store.Group g = store.groupOfOfficial(Im.JoinOfficialGroupRequest.parseFrom(b).getOfficialId());
            int err = g == null ? Common.ErrorCode.E_NO_OFFICIAL_GROUP_VALUE
                    : store.isMember(g.id, me) ? Common.ErrorCode.E_OFFICIAL_GROUP_DUP_JOIN_VALUE : 0;
            if (err == 0) store.addMember(g.id, me);
            c.send(MessageCommand.CMD_JOIN_OFFICIAL_GROUP_RSP, Im.JoinOfficialGroupResponse.newBuilder().setErrorCode(err).build());
            break;
        }
        case CMD_GROUP_LEAVE_REQ: {
            int gid = Im.GroupLeaveRequest.parseFrom(b).getGroupId();
            int err = store.group(gid) == null ? Common.ErrorCode.E_UNEXIST_GROUP_VALUE
                    : !store.isMember(gid, me) ? Common.ErrorCode.E_NOT_IN_GROUP_VALUE : 0;
            if (err == 0) store.removeMember(gid, me);
            c.send(MessageCommand.CMD_GROUP_LEAVE_RSP, Im.GroupLeaveResponse.newBuilder().setErrorCode(err).build());
            break;
        }
        case CMD_GROUP_ADD_MEMBER_REQ: {
            Im.GroupAddMemberRequest r = Im.GroupAddMemberRequest.parseFrom(b);
            int err = store.group(r.getGroupId()) == null ? Common.ErrorCode.E_UNEXIST_GROUP_VALUE
                    : !store.isMember(r.getGroupId(), me) ? Common.ErrorCode.E_NOT_IN_GROUP_VALUE : 0;
            for (int i = 0; err == 0 && i < r.getUserListCount(); i++)
                if (store.user(r.getUserList(i)) != null) store.addMember(r.getGroupId(), r.getUserList(i));
            c.send(MessageCommand.CMD_GROUP_ADD_MEMBER_RSP, Im.GroupAddMemberResponse.newBuilder().setErrorCode(err).build());
            break;
        }
        case CMD_GROUP_RM_MEMBER_REQ: {
            Im.GroupRemoveMemberRequest r = Im.GroupRemoveMemberRequest.parseFrom(b);
            int err = adminCheck(me, r.getGroupId(), r.getUserId());
            if (err == 0) store.removeMember(r.getGroupId(), r.getUserId());
            c.send(MessageCommand.CMD_GROUP_RM_MEMBER_RSP, Im.GroupRemoveMemberResponse.newBuilder().setErrorCode(err).build());
            break;
        }
        case CMD_MUTE_GROUP_MEMBER_REQ: {
            Im.MuteGroupMemberRequest r = Im.MuteGroupMemberRequest.parseFrom(b);
            int err = adminCheck(me, r.getGroupId(), r.getUserId());
            if (err == 0) store.setMute(r.getGroupId(), r.getUserId(), r.getDuration() > 0 ? Store.now() + r.getDuration() : 0);
            c.send(MessageCommand.CMD_MUTE_GROUP_MEMBER_RSP, Im.MuteGroupMemberResponse.newBuilder().setErrorCode(err)
                    .setUserId(r.getUserId()).setDuration(r.getDuration()).build());
            break;
        }
        default: // heartbeat answers and commands the client never sends
            return;
        }
        reconcile();
    }

    int adminCheck(int me, int gid, int target) {
        return store.group(gid) == null ? Common.ErrorCode.E_UNEXIST_GROUP_VALUE
                : !store.isAdmin(gid, me) ? Common.ErrorCode.E_NO_PERMISSION_VALUE
                : !store.isMember(gid, target) ? Common.ErrorCode.E_NOT_IN_GROUP_VALUE : 0;
    }

    void auth(Conn c, Im.AuthRequest r) {
        Store.User u = store.userByToken(r.getToken());
        // A logged-out connection is left open and unauthenticated: the client stops itself on ForceLogout, and
        // closing here could reset the connection and drop the ForceLogout frame before the client reads it.
        if (u == null || u.id != r.getUserId()) {
            c.send(MessageCommand.CMD_FORCE_LOGOUT, Im.ForceLogout.newBuilder().setReason(Common.ForceLogoutReason.LOGOUT_REASON_RELOGIN_VALUE).build());
            return;
        }
        Conn old = online.put(u.id, c);
        if (old != null && old != c) {
            old.send(MessageCommand.CMD_FORCE_LOGOUT, Im.ForceLogout.newBuilder().setReason(Common.ForceLogoutReason.LOGOUT_REASON_DUP_LOGIN_VALUE).build());
            old.user = 0;
        }
        c.user = u.id;
        c.send(MessageCommand.CMD_AUTH_RSP, Im.AuthResponse.newBuilder().setErrorCode(0).setFileServerHost("localhost")
                .setFileServerPort(filePort).setHbInterval(HB_INTERVAL).build());
        c.setSeqs(r.getInfoSync());
        sync(c);
    }

    int chat(int me, Im.ChatRequest r) {
        if (r.getDestGroupId() != 0) {
            int gid = r.getDestGroupId();
            if (store.group(gid) == null) return Common.ErrorCode.E_UNEXIST_GROUP_VALUE;
            if (!store.isMember(gid, me)) return Common.ErrorCode.E_NOT_IN_GROUP_VALUE;
            if (store.muteOf(gid, me) > Store.now()) return Common.ErrorCode.E_IS_MUTE_VALUE;
            List<Im.GroupChatMessage> l = log(groupChatLog, gid);
            l.add(Im.GroupChatMessage.newBuilder().setSeq(l.size() + 1).setSendTime(Store.now()).setSenderId(me).setGroupId(gid)
                    .setMsgType(r.getMsgType()).setContent(r.getContent()).build());
            return 0;
        }
        if (store.user(r.getDestUserId()) == null) return Common.ErrorCode.E_UNEXIST_USER_VALUE;
        List<Im.FriendChatMessage> l = log(chatLog, r.getDestUserId());
        l.add(Im.FriendChatMessage.newBuilder().setSeq(l.size() + 1).setSenderId(me).setSendTime(Store.now())
                .setMsgType(r.getMsgType()).setContent(r.getContent()).build());
        return 0;
    }

    // ---- pushes: everything newer than what the connection has, nothing when nothing is new
    void sync(Conn c) {
        int me = c.user;
        if (me == 0) return;
        Im.ContactList.Builder cl = Im.ContactList.newBuilder();
        List<Im.FriendInfo> fl = log(friendLog, me);
        for (int i = (int) Math.max(0, c.fl); i < fl.size(); i++) cl.addFriendList(fl.get(i));
        c.fl = Math.max(c.fl, fl.size());
        Set<Integer> sentGroups = new HashSet<>();
        List<Im.GroupInfo> gl = log(groupLog, me);
        for (int i = (int) Math.max(0, c.gl); i < gl.size(); i++) { cl.addGroupList(gl.get(i)); sentGroups.add(gl.get(i).getGroupId()); }
        c.gl = Math.max(c.gl, gl.size());
        Im.ChatMessageList.Builder chats = Im.ChatMessageList.newBuilder();
        for (Store.Group g : store.groupsOf(me)) {
            if (!c.mm.containsKey(g.id) && !sentGroups.contains(g.id)) continue; // the client has no row for it yet
            List<Im.GroupMemberInfo> ml = log(memberLog, g.id);
            for (int i = (int) Math.max(0, c.mm.getOrDefault(g.id, 0L)); i < ml.size(); i++) cl.addGroupMemberList(ml.get(i));
            c.mm.put(g.id, Math.max(c.mm.getOrDefault(g.id, 0L), ml.size()));
            List<Im.GroupChatMessage> gc = log(groupChatLog, g.id);
            long from = Math.max(Math.max(c.cmap.getOrDefault(g.id, 0L), chatAcked.getOrDefault(g.id + ":" + me, 0L)),
                    joinedAt.getOrDefault(g.id + ":" + me, 0));
            for (int i = (int) Math.max(0, from); i < gc.size(); i++) if (gc.get(i).getSenderId() != me) chats.addGroupMsgList(gc.get(i));
            c.cmap.put(g.id, Math.max(from, gc.size()));
        }
        if (cl.getFriendListCount() + cl.getGroupListCount() + cl.getGroupMemberListCount() > 0) c.send(MessageCommand.CMD_CONTACT_LIST, cl.build());
        List<Im.ContactMessage> ml = log(contactLog, me);
        if (c.cm < ml.size()) c.send(MessageCommand.CMD_CONTACT_MSG_LIST, Im.ContactMessageList.newBuilder().addAllMsgList(ml.subList((int) Math.max(0, c.cm), ml.size())).build());
        c.cm = Math.max(c.cm, ml.size());
        List<Im.FriendChatMessage> fc = log(chatLog, me);
        c.fc = Math.max(c.fc, chatAcked.getOrDefault("" + me, 0L));
        if (c.fc < fc.size()) chats.addAllFriendMsgList(fc.subList((int) Math.max(0, c.fc), fc.size()));
        c.fc = Math.max(c.fc, fc.size());
        if (chats.getFriendMsgListCount() + chats.getGroupMsgListCount() > 0) c.send(MessageCommand.CMD_CHAT_MSG_LIST, chats.build());
        for (int i = (int) Math.max(0, c.sp); i < pushLog.size(); i++) c.send(MessageCommand.CMD_SYS_PUSH, pushLog.get(i));
        c.sp = Math.max(c.sp, pushLog.size());
    }

    // ---- store changes -> log items
    void addFriendInfo(int user, int type, Store.User u) {
        List<Im.FriendInfo> l = log(friendLog, user);
        l.add(Im.FriendInfo.newBuilder().setSeq(l.size() + 1).setChangeType(type).setUserId(u.id).setNickname(u.nickname).setPicture(store.figureUrl(u)).build());
    }

    void addGroupInfo(int user, int type, Store.Group g) {
        List<Im.GroupInfo> l = log(groupLog, user);
        l.add(Im.GroupInfo.newBuilder().setSeq(l.size() + 1).setChangeType(type).setGroupId(g.id).setName(g.name)
                .setAdminId(String.join(",", g.admins.stream().map(String::valueOf).toArray(String[]::new)))
                .setPicture(g.figure).setGroupType(g.groupType).setOfficialId(g.officialId).build());
    }

    void addMemberInfo(int type, Store.Group g, int user, long mute) {
        List<Im.GroupMemberInfo> l = log(memberLog, g.id);
        Store.User u = store.user(user);
        l.add(Im.GroupMemberInfo.newBuilder().setSeq(l.size() + 1).setChangeType(type).setGroupId(g.id).setUserId(user)
                .setNickname(u == null ? "" : u.nickname).setPicture(store.figureUrl(u)).setMuteTime(mute).build());
    }

    /** Turns what changed in the store since the last call into log items, then brings the connected users up to date. */
    void reconcile() {
        synchronized (store) {
            Set<Integer> renamed = new HashSet<>();
            for (Store.User u : store.users.values()) {
                String sig = u.nickname + "|" + u.figure;
                String old = userSnap.put(u.id, sig);
                if (old != null && !old.equals(sig)) renamed.add(u.id);
            }
            for (String p : store.friendships) if (!friendSnap.contains(p)) friendChange(p, ADD);
            for (String p : new ArrayList<>(friendSnap)) if (!store.friendships.contains(p)) friendChange(p, DEL);
            friendSnap.clear();
            friendSnap.addAll(store.friendships);
            for (int id : renamed) for (int f : store.friendsOf(id)) addFriendInfo(f, MOD, store.user(id));
            for (Store.Group g : store.groups.values()) {
                String sig = g.name + "|" + g.figure + "|" + g.admins;
                String oldSig = groupSnap.put(g.id, sig);
                Map<Integer, Long> before = memberSnap.getOrDefault(g.id, new HashMap<>());
                for (int u : before.keySet()) if (!g.members.containsKey(u)) { addGroupInfo(u, DEL, g); addMemberInfo(DEL, g, u, 0); }
                for (Map.Entry<Integer, Long> e : g.members.entrySet()) {
                    int u = e.getKey();
                    if (!before.containsKey(u)) {
                        addGroupInfo(u, ADD, g); addMemberInfo(ADD, g, u, e.getValue());
                        joinedAt.put(g.id + ":" + u, log(groupChatLog, g.id).size());
                    } else {
                        if (oldSig != null && !oldSig.equals(sig)) addGroupInfo(u, MOD, g);
                        if (!before.get(u).equals(e.getValue()) || renamed.contains(u)) addMemberInfo(MOD, g, u, e.getValue());
                    }
                }
                memberSnap.put(g.id, new HashMap<>(g.members));
            }
        }
        for (Conn c : new ArrayList<>(online.values())) sync(c);
    }

    void friendChange(String pair, int type) {
        String[] s = pair.split(":");
        int a = Integer.parseInt(s[0]), b = Integer.parseInt(s[1]);
        if (store.user(a) == null || store.user(b) == null) return;
        addFriendInfo(a, type, store.user(b));
        addFriendInfo(b, type, store.user(a));
    }
}
