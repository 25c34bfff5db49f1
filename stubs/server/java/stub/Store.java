// Stand-in for the game-guild community's server-side database: one in-memory store shared by the
// HTTP JSON API, IM and file stand-ins, loaded at start from a JSON data file (default stubs/data.json,
// -Dstub.data=PATH gives another). Users and groups are plain classes (the IM stand-in uses them);
// content records (posts, events, ...) are kept as the data file's JSON objects.
package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
    public static class User {
        public int id;
        public String name, password, nickname, sex, figure, sign, phone, token;
        public long tokenExpiry; // unix seconds
    }

    public static class Group {
        public int id, groupType, officialId;
        public String name, intro, figure; // figure: a path, served on http://guild.example
        public List<Integer> admins = new ArrayList<>();
        public LinkedHashMap<Integer, Long> members = new LinkedHashMap<>(); // user id -> mute end (unix s, 0 = none)
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Set<String> friendships = new LinkedHashSet<>(); // "small:big"
    public final Map<Integer, Group> groups = new LinkedHashMap<>();
    // content records, as JSON objects (keys as in data.json)
    public final List<JSONObject> games = new ArrayList<>(), categories = new ArrayList<>(), posts = new ArrayList<>(),
            comments = new ArrayList<>(), events = new ArrayList<>(), teams = new ArrayList<>(), articles = new ArrayList<>(),
            tasks = new ArrayList<>(), albums = new ArrayList<>(), guilds = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>(); // served path ("/up/1.jpg") -> bytes
    public JSONObject app = new JSONObject(); // app version info: ver, updateurl, updatenote, tiyanfu
    private final Map<String, long[]> tokens = new HashMap<>(); // token -> {user id, expiry}
    private int nextId = 100000;

    public Store(String dataFile) throws Exception {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray a = d.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("id"); u.name = o.getString("name"); u.password = o.getString("password");
            u.nickname = o.getString("nickname"); u.sex = o.optString("sex", "1"); u.figure = o.optString("figure", "");
            u.sign = o.optString("sign", ""); u.phone = o.optString("phone", "");
            users.put(u.id, u);
        }
        if (d.has("app")) app = d.getJSONObject("app");
        a = d.optJSONArray("friends");
        for (int i = 0; a != null && i < a.length(); i++) addFriend(a.getJSONArray(i).getInt(0), a.getJSONArray(i).getInt(1));
        a = d.optJSONArray("groups");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Group g = new Group();
            g.id = o.getInt("id"); g.name = o.getString("name"); g.intro = o.optString("intro", "");
            g.figure = o.optString("figure", ""); g.groupType = o.optInt("group_type", 1); g.officialId = o.optInt("official_id", 0);
            JSONArray ad = o.optJSONArray("admins");
            for (int j = 0; ad != null && j < ad.length(); j++) g.admins.add(ad.getInt(j));
            JSONArray m = o.optJSONArray("members");
            for (int j = 0; m != null && j < m.length(); j++) g.members.put(m.getJSONObject(j).getInt("id"), m.getJSONObject(j).optLong("mute", 0));
            groups.put(g.id, g);
            nextId = Math.max(nextId, g.id + 1);
        }
        String[] lists = {"games", "categories", "posts", "comments", "events", "teams", "articles", "tasks", "albums", "guilds"};
        List<?>[] into = {games, categories, posts, comments, events, teams, articles, tasks, albums, guilds};
        for (int k = 0; k < lists.length; k++) {
            a = d.optJSONArray(lists[k]);
            for (int i = 0; a != null && i < a.length(); i++) {
                @SuppressWarnings("unchecked") List<JSONObject> l = (List<JSONObject>) into[k];
                l.add(a.getJSONObject(i));
                nextId = Math.max(nextId, a.getJSONObject(i).optInt("id") + 1);
            }
        }
    }

    public synchronized int newId() { return nextId++; }

    public static long now() { return System.currentTimeMillis() / 1000; }

    // ---- users and tokens
    public synchronized User user(int id) { return users.get(id); }

    public synchronized User userByName(String name) {
        for (User u : users.values()) if (u.name.equals(name)) return u;
        return null;
    }

    /** Checks name and password; on success ends the user's older token and issues a new one valid for 7 days (u.token, u.tokenExpiry). */
    public synchronized User login(String name, String password) {
        User u = userByName(name);
        if (u == null || !u.password.equals(password)) return null;
        if (u.token != null) tokens.remove(u.token);
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.tokenExpiry = now() + 7 * 24 * 3600;
        tokens.put(u.token, new long[]{u.id, u.tokenExpiry});
        return u;
    }

    /** The user owning a valid (known, unexpired) token, else null. Only the user's latest login's token is known. */
    public synchronized User userByToken(String token) {
        long[] t = token == null ? null : tokens.get(token);
        return t == null || t[1] <= now() ? null : users.get((int) t[0]);
    }

    /** Absolute URL of a user's figure ("" if none). */
    public synchronized String figureUrl(User u) { return u == null || u.figure.isEmpty() ? "" : abs(u.figure); }

    public static String abs(String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? (path == null ? "" : path) : "http://images.example" + path;
    }

    // ---- friends
    private static String pair(int a, int b) { return Math.min(a, b) + ":" + Math.max(a, b); }

    public synchronized boolean areFriends(int a, int b) { return friendships.contains(pair(a, b)); }

    public synchronized void addFriend(int a, int b) { friendships.add(pair(a, b)); }

    public synchronized void removeFriend(int a, int b) { friendships.remove(pair(a, b)); }

    public synchronized List<Integer> friendsOf(int id) {
        List<Integer> r = new ArrayList<>();
        for (String p : friendships) {
            String[] s = p.split(":");
            int a = Integer.parseInt(s[0]), b = Integer.parseInt(s[1]);
            if (a == id) r.add(b); else if (b == id) r.add(a);
        }
        return r;
    }

    // ---- groups and members
    public synchronized Group group(int id) { return groups.get(id); }

    public synchronized List<Group> groupsOf(int userId) {
        List<Group> r = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.containsKey(userId)) r.add(g);
        return r;
    }

    public synchronized Group groupOfOfficial(int officialId) {
        for (Group g : groups.values()) if (g.officialId == officialId && officialId != 0) return g;
        return null;
    }

    /** Creates a (plain, type 1) group with the creator as admin and member. */
    public synchronized Group createGroup(int creator, String name, String intro) {
        Group g = new Group();
        g.id = newId(); g.name = name; g.intro = intro; g.figure = ""; g.groupType = 1;
        g.admins.add(creator); g.members.put(creator, 0L);
        groups.put(g.id, g);
        return g;
    }

    public synchronized boolean isMember(int groupId, int userId) { Group g = groups.get(groupId); return g != null && g.members.containsKey(userId); }

    public synchronized boolean isAdmin(int groupId, int userId) { Group g = groups.get(groupId); return g != null && g.admins.contains(userId); }

    public synchronized void addMember(int groupId, int userId) { Group g = groups.get(groupId); if (g != null && !g.members.containsKey(userId)) g.members.put(userId, 0L); }

    public synchronized void removeMember(int groupId, int userId) { Group g = groups.get(groupId); if (g != null) { g.members.remove(userId); g.admins.remove((Integer) userId); } }

    /** Mute end time (unix s; 0 = not muted). */
    public synchronized long muteOf(int groupId, int userId) { Group g = groups.get(groupId); Long m = g == null ? null : g.members.get(userId); return m == null ? 0 : m; }

    public synchronized void setMute(int groupId, int userId, long until) { Group g = groups.get(groupId); if (g != null && g.members.containsKey(userId)) g.members.put(userId, until); }

    // ---- files (uploads and pictures)
    /** Stores bytes and returns their path, which the HTTP stand-in serves on every host (abs() gives a full URL). */
    public synchronized String putPath(String ext, byte[] data) {
        String path = "/up/" + newId() + "." + ext;
        files.put(path, data);
        return path;
    }

    public synchronized byte[] file(String path) { return files.get(path); }

    // ---- content records
    public synchronized JSONObject byId(List<JSONObject> list, int id) {
        for (JSONObject o : list) if (o.optInt("id") == id) return o;
        return null;
    }
}
