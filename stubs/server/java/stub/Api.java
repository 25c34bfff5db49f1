// Stand-in for the community's HTTP JSON API (all the api/guild/forum/... hosts, http and https) and its
// picture hosts. Requests are POST forms with one field (`info`, or `aotuLogin`) holding a JSON text; every
// answer is computed from the Store, writes change it. Pictures: stored uploads by path, else a plain PNG.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONObject;

public class Api implements HttpHandler {
    static final int PAGE = 10;
    static final String NULL = "null", NOTHING = "\"nothing\"";
    static final String GUILD = "http://guild.example";
    final Store s;
    final int imPort;
    final byte[] png = plainPng(16, 16, 0xB0B0B0);

    public Api(Store s, int imPort) { this.s = s; this.imPort = imPort; }

    public void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            Object out;
            if ("GET".equals(x.getRequestMethod()) && !path.startsWith("/union/appver")) {
                byte[] f = s.file(path);
                String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
                String type = f == null ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
                        : ext.equals("png") ? "image/png" : ext.equals("amr") ? "audio/amr" : "application/octet-stream";
                send(x, type, f == null ? png : f);
                return;
            }
            synchronized (s) { out = route(path.replaceAll("/+$", ""), form(new String(body, StandardCharsets.UTF_8))); }
            if (out == null) { x.sendResponseHeaders(404, -1); x.close(); return; }
            send(x, "application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
            x.close();
        }
    }

    static void send(HttpExchange x, String type, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    /** The form's `info` field (or its only field, e.g. `aotuLogin`) as JSON; {} when absent. */
    static JSONObject form(String body) throws Exception {
        String first = null;
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            String k = URLDecoder.decode(kv.substring(0, i), "UTF-8"), v = URLDecoder.decode(kv.substring(i + 1), "UTF-8");
            if (k.equals("info")) return json(v);
            if (first == null) first = v;
        }
        return first == null ? new JSONObject() : json(first);
    }

    static JSONObject json(String v) { try { return new JSONObject(v); } catch (Exception e) { return new JSONObject(); } }

    Object route(String p, JSONObject in) throws Exception {
        Store.User me = s.userByToken(in.optString("token", null));
        switch (p) {
            // ---- login
            case "/user/user/login": {
                Store.User u = s.login(in.optString("username"), in.optString("password"));
                return u == null ? new JSONObject().put("sign", "error").put("msg", "用户名或密码错误") : loginReply(u);
            }
            case "/user/user/aotuLogin": return me == null ? sign("expire") : loginReply(me);
            case "/union/appver": return new JSONObject().put("ver", s.app.optString("ver", "1.0"))
                    .put("updateurl", s.app.optString("updateurl")).put("updatenote", s.app.optString("updatenote"));
            case "/union/appver/tiYanFu": return new JSONObject().put("tiyanfu", s.app.optString("tiyanfu"));

            // ---- guides, news, videos
            case "/union/unionpush/pushList":
            case "/union/unionpush/pushVoidList": {
                boolean video = p.endsWith("VoidList");
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject a : sorted(s.articles, "ctime"))
                    if (!video || a.optString("type").equals("4")) // the guide list holds every type, the video list videos
                        r.add(new JSONObject().put("id", a.getInt("id")).put("title", a.optString("title")).put("type", a.optString("type"))
                                .put("ctime", a.optString("ctime")).put("image", Store.abs(a.optString("image"))));
                return page(r, in, NULL, NULL);
            }
            case "/union/unionpush/pushMessage": {
                JSONObject a = s.byId(s.articles, num(in, "id"));
                JSONArray pages = a.getJSONArray("pages");
                int pg = num(in, "page");
                JSONArray items = new JSONArray();
                if (pg >= 0 && pg < pages.length())
                    for (int i = 0; i < pages.getJSONArray(pg).length(); i++) {
                        JSONObject it = new JSONObject(pages.getJSONArray(pg).getJSONObject(i).toString());
                        for (String k : new String[]{"image", "video"}) if (it.has(k)) it.put(k, Store.abs(it.getString(k)));
                        items.put(it);
                    }
                return new JSONObject().put("title", a.optString("title")).put("ctime", a.optString("ctime"))
                        .put("content", items).put("pagecount", pages.length()).put("authorid", a.optString("authorid"));
            }

            // ---- events
            case "/union/huodong/dkHuodongList": {
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject e : sorted(s.events, "id"))
                    r.add(new JSONObject().put("type", e.optString("type")).put("id", e.optString("id")).put("name", e.optString("name"))
                            .put("content", e.optString("content")).put("starttime", e.optString("starttime")).put("stoptime", e.optString("stoptime"))
                            .put("image", e.optString("image")).put("desc", e.optString("desc")).put("status", status(e)));
                return page(r, in, NULL, NULL);
            }
            case "/union/huodong/huodongInfo": {
                JSONObject e = s.byId(s.events, num(in, "huodongid"));
                return new JSONObject().put("desc", e.optString("desc")).put("id", e.optString("id")).put("name", e.optString("name"))
                        .put("content", e.optString("content")).put("starttime", e.optString("starttime")).put("stoptime", e.optString("stoptime"))
                        .put("image", e.optString("image")).put("usernum", String.valueOf(signed(e))).put("status", status(e));
            }
            case "/union/huodong/huodongNumList": {
                JSONObject e = s.byId(s.events, num(in, "huodongid"));
                List<JSONObject> r = new ArrayList<>();
                JSONArray su = e.getJSONArray("signups");
                for (int i = 0; i < su.length(); i++) {
                    JSONObject o = su.getJSONObject(i);
                    if (e.optString("type").equals("5")) {
                        for (String z : o.optString("zid").split(",")) {
                            Store.Group g = z.isEmpty() ? null : s.group(Integer.parseInt(z.trim()));
                            if (g != null) r.add(new JSONObject().put("username", g.name).put("figure", g.figure.isEmpty() ? "" : GUILD + g.figure).put("gameid", ""));
                        }
                    } else {
                        Store.User u = s.user(o.getInt("userid"));
                        if (u != null) r.add(new JSONObject().put("username", u.nickname).put("figure", s.figureUrl(u)).put("gameid", o.optString("gameid")));
                    }
                }
                return page(r, in, "[]", "[]");
            }
            case "/union/huodong/addHuodong": {
                JSONObject e = s.byId(s.events, num(in, "huodongid"));
                if (me == null || e == null || (e.optString("type").equals("5") && in.optString("zid").isEmpty())) return sign("error");
                JSONArray su = e.getJSONArray("signups");
                for (int i = 0; i < su.length(); i++) if (su.getJSONObject(i).getInt("userid") == me.id) return sign("useradd");
                if (!status(e).equals("报名中")) return sign("end");
                su.put(new JSONObject().put("userid", me.id).put("gameid", in.optString("csgameid")).put("zid", in.optString("zid")));
                return sign("success");
            }
            case "/union/group/userGroup": {
                List<JSONObject> r = new ArrayList<>();
                for (Store.Group g : s.groupsOf(num(in, "userid")))
                    if (g.officialId == 0) r.add(new JSONObject().put("id", String.valueOf(g.id)).put("name", g.name).put("gimage", g.figure));
                return page(r, in, NULL, NULL);
            }

            // ---- guild posts
            case "/union/uniontiezi/tieSort": {
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject c : s.categories)
                    r.add(new JSONObject().put("id", c.getInt("id")).put("name", c.optString("name")).put("logo", c.optString("logo"))
                            .put("intro", c.optString("intro")).put("isTop", c.optString("isTop", "0")));
                return page(r, in, NULL, NULL);
            }
            case "/union/uniontiezi/tiezilist":
                return me == null ? sign("expire") : postPage(in, me, t -> t.optInt("sortid") == num(in, "taskid"));
            case "/union/userPriInfo/userTiezi":
                return postPage(in, me, t -> t.optInt("userid") == num(in, "userid"));
            case "/union/userPriInfo/userInfo": {
                int uid = num(in, "userid"), type = num(in, "type");
                return postPage(in, me, t -> type == 1 ? has(t.optJSONArray("likes"), uid) : type == 3 ? has(t.optJSONArray("favs"), uid) : commented(t, uid));
            }
            case "/union/uniontiezi/tieziReplyList": {
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject c : s.comments) if (c.optInt("tieziid") == num(in, "tieziid")) r.add(reply(c, r.size() + 1));
                return page(r, in, NULL, NULL);
            }
            case "/union/uniontiezi/tieziComment": {
                JSONObject t = s.byId(s.posts, num(in, "tieziid"));
                String type = in.optString("type");
                if (type.equals("2")) {
                    if (me == null || t == null || in.optString("content").trim().isEmpty()) return sign("error");
                    s.comments.add(new JSONObject().put("id", s.newId()).put("tieziid", t.getInt("id")).put("userid", me.id)
                            .put("content", in.optString("content")).put("replyid", in.optString("replyid")).put("ltime", Store.now()));
                    return sign("success");
                }
                String pre = type.equals("1") ? "zan" : "shou";
                if (me == null || t == null) return sign(pre + "error");
                JSONArray l = t.getJSONArray(type.equals("1") ? "likes" : "favs");
                if (has(l, me.id)) { remove(l, me.id); return sign("canclesuccess"); }
                l.put(me.id);
                return sign(pre + "success");
            }
            case "/union/uniontiezi/tiezizhuan": {
                JSONObject t = s.byId(s.posts, num(in, "tieziid"));
                if (me == null || t == null) return sign("error");
                Store.User a = s.user(t.getInt("userid"));
                t.getJSONArray("forwards").put(me.id);
                s.posts.add(newPost(me.id, t.optInt("sortid"), t.optString("content"), t.optJSONArray("images"))
                        .put("zhuanfa", "1").put("uname", a == null ? "" : a.nickname));
                return sign("success");
            }
            case "/union/uniontiezi/tieziAdd": {
                if (me == null || in.optString("content").trim().isEmpty() || s.byId(s.categories, num(in, "taskid")) == null) return sign("error");
                JSONArray imgs = new JSONArray(), b64 = in.optJSONArray("images");
                for (int i = 0; b64 != null && i < b64.length(); i++) imgs.put(s.putPath("jpg", decode(b64.getString(i))));
                s.posts.add(newPost(me.id, num(in, "taskid"), in.optString("content"), imgs));
                return sign("success");
            }
            case "/union/uniontiezi/tiezidel": {
                JSONObject t = s.byId(s.posts, num(in, "tieziid"));
                if (me == null || t == null || t.getInt("userid") != me.id) return sign("error");
                s.posts.remove(t);
                s.comments.removeIf(c -> c.optInt("tieziid") == t.optInt("id"));
                return sign("success");
            }
            case "/union/uniontiezi/tieziCheck": {
                JSONObject t = s.byId(s.posts, num(in, "tieziid"));
                if (me == null || t == null) return sign("error");
                if (!t.has("reports")) t.put("reports", new JSONArray());
                if (!has(t.getJSONArray("reports"), me.id)) t.getJSONArray("reports").put(me.id);
                return sign("success");
            }

            // ---- tasks
            case "/union/task/taskList": {
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject t : s.tasks) {
                    boolean done = me != null && has(t.getJSONArray("done"), me.id), got = me != null && has(t.getJSONArray("claimed"), me.id);
                    r.add(new JSONObject().put("id", t.optString("id")).put("taskname", t.optString("taskname")).put("exp_value", t.optString("exp_value"))
                            .put("micon_value", t.optString("micon_value")).put("tasktype", t.optString("tasktype"))
                            .put("state", got ? "2" : done ? "1" : "0")); // 0 not done, 1 claimable, 2 claimed (MyTasksAdapter)
                }
                return page(r, in, "[]", NULL);
            }
            case "/union/task/taskReward": {
                JSONObject t = s.byId(s.tasks, num(in, "taskid"));
                if (me == null || t == null || !has(t.getJSONArray("done"), me.id) || has(t.getJSONArray("claimed"), me.id)) return sign("error");
                t.getJSONArray("claimed").put(me.id);
                return sign("success");
            }

            // ---- official games, circles (groups)
            case "/union/group/game": {
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject g : s.games) r.add(new JSONObject().put("gname", g.optString("gname")).put("id", g.getInt("id")).put("logo", Store.abs(g.optString("logo"))));
                return page(r, in, NULL, NULL);
            }
            case "/union/group/gameInfo": {
                JSONObject g = s.byId(s.games, num(in, "gameid"));
                return new JSONObject().put("gamename", g.optString("gname")).put("gameid", num(in, "gameid")).put("intro", g.optString("intro"));
            }
            case "/union/group/groupList": {
                List<JSONObject> r = new ArrayList<>();
                for (Store.Group g : s.groups.values()) if (g.officialId == 0) r.add(groupJson(g));
                return page(r, in, "[]", "[]");
            }
            case "/union/group/groupInfo": {
                Store.Group g = s.group(num(in, "groupid"));
                return groupJson(g).put("groupintro", g.intro);
            }
            case "/user/user/groupinfo": {
                Store.Group g = s.group(num(in, "groupid"));
                if (me == null || g == null || !g.admins.contains(me.id) || !in.optString("fieldname").equals("groupintro")) return sign("error");
                g.intro = text(in.optString("value"));
                return sign("success");
            }
            case "/union/group/editGroup": {
                Store.Group g = s.group(num(in, "groupid"));
                if (me == null || g == null || !g.admins.contains(me.id) || in.optString("name").trim().isEmpty()) return sign("error");
                g.name = in.optString("name").trim();
                return sign("success");
            }

            // ---- users, profile, album
            case "/user/user/userShowInfo": {
                Store.User u = s.user(num(in, "id"));
                boolean tel = u.phone.length() == 11;
                JSONArray imgs = new JSONArray();
                for (JSONObject t : posts()) {
                    JSONArray a = t.optJSONArray("images");
                    for (int i = 0; t.getInt("userid") == u.id && a != null && i < a.length() && imgs.length() < 3; i++) imgs.put(new JSONObject().put("image", a.getString(i)));
                }
                return new JSONObject().put("type", tel ? "0" : "1").put("id", String.valueOf(u.id)).put("figure", s.figureUrl(u)).put("nickname", u.nickname)
                        .put("username", tel ? u.phone : u.name).put("sex", u.sex).put("usign", u.sign).put("isemail", "0").put("email", "")
                        .put("isbindtel", tel ? "1" : "0").put("tel", u.phone).put("images", imgs);
            }
            case "/user/user/userInfo": {
                if (me == null || me.id != num(in, "userid")) return sign("error");
                String f = in.optString("fieldname"), v = in.optString("value");
                if (f.equals("nickname")) {
                    String n = text(v);
                    for (Store.User o : s.users.values()) if (o != me && o.nickname.equals(n)) return sign("pass");
                    if (n.isEmpty()) return sign("error");
                    me.nickname = n;
                } else if (f.equals("usign")) me.sign = text(v);
                else if (f.equals("sex") && (v.equals("1") || v.equals("2"))) me.sex = v;
                else if (f.equals("figure")) me.figure = s.putPath("jpg", decode(v));
                else return sign("error");
                return sign("success");
            }
            case "/user/user/bindPhone": {
                String ph = in.optString("phone");
                if (me == null || me.id != num(in, "userid") || !ph.matches("1\\d{10}")) return sign("error");
                for (Store.User o : s.users.values()) if (o != me && o.phone.equals(ph)) return sign("error");
                me.phone = ph;
                return sign("success");
            }
            case "/user/user/photoList": {
                JSONObject a = album(num(in, "userid"), false);
                JSONArray ps = a == null ? new JSONArray() : a.getJSONArray("pictures");
                return new JSONObject().put("id", a == null ? 0 : a.getInt("id")).put("photofoldername", a == null ? "我的相册" : a.optString("photofoldername"))
                        .put("image", ps.length() == 0 ? "" : GUILD + ps.getJSONObject(ps.length() - 1).optString("image"));
            }
            case "/user/user/photoListImage": {
                JSONObject a = album(num(in, "userid"), false);
                JSONArray r = new JSONArray(), ps = a == null ? new JSONArray() : a.getJSONArray("pictures");
                for (int i = 0; i < ps.length(); i++) {
                    JSONObject o = ps.getJSONObject(i);
                    r.put(new JSONObject().put("id", o.optString("id")).put("image", o.optString("image")).put("ltime", o.optString("ltime")));
                }
                return r;
            }
            case "/user/user/photoAdd": {
                if (me == null || me.id != num(in, "userid") || in.optString("image").isEmpty()) return sign("error");
                album(me.id, true).getJSONArray("pictures").put(new JSONObject().put("id", s.newId())
                        .put("image", s.putPath("jpg", decode(in.optString("image")))).put("ltime", Store.now()));
                return sign("success");
            }
            case "/user/user/delPhoto": {
                JSONObject a = me == null ? null : album(me.id, false);
                if (a == null) return sign("error");
                Set<String> ids = new HashSet<>(Arrays.asList(in.optString("id").split(",")));
                JSONArray ps = a.getJSONArray("pictures"), keep = new JSONArray();
                for (int i = 0; i < ps.length(); i++) if (!ids.contains(ps.getJSONObject(i).optString("id"))) keep.put(ps.getJSONObject(i));
                if (keep.length() == ps.length()) return sign("error");
                a.put("pictures", keep);
                return sign("success");
            }

            // ---- team-ups
            case "/union/team/teamList": {
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject t : sorted(s.teams, "ltime")) {
                    Store.User u = s.user(t.getInt("userid"));
                    if (u != null) r.add(new JSONObject().put("id", t.optString("id")).put("userid", String.valueOf(u.id)).put("username", u.nickname)
                            .put("sex", u.sex).put("figure", s.figureUrl(u)).put("lv", t.optString("lv")).put("message", t.optString("message"))
                            .put("QQ", t.optString("QQ")).put("ltime", t.optString("ltime")).put("platform", t.optString("platform")));
                }
                return page(r, in, "[]", "[]");
            }
            case "/union/team/addTeam": {
                if (me == null || in.optString("message").trim().isEmpty()) return sign("error");
                s.teams.add(new JSONObject().put("id", s.newId()).put("userid", me.id).put("platform", in.optString("platform")).put("lv", in.optString("lv"))
                        .put("message", in.optString("message")).put("QQ", in.optString("QQ")).put("ltime", in.optLong("ltime", Store.now())));
                return sign("success");
            }

            // ---- guilds
            case "/union/userPriInfo/userUnion": {
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject g : s.guilds)
                    if (has(g.getJSONArray("members"), num(in, "userid")))
                        r.add(new JSONObject().put("id", g.optString("id")).put("unionname", g.optString("unname"))
                                .put("num", String.valueOf(g.getJSONArray("members").length())).put("logo", g.optString("logo")));
                return page(r, in, NOTHING, NULL);
            }
            case "/union/union/unionInfo": {
                JSONObject g = s.byId(s.guilds, num(in, "unionid"));
                Store.User f = s.user(g.optInt("founder"));
                return new JSONObject().put("id", g.optString("id")).put("unname", g.optString("unname")).put("logo", g.optString("logo"))
                        .put("intro", g.optString("intro")).put("sign", g.optString("sign")).put("backimage", Store.abs(g.optString("backimage")))
                        .put("uncheck", g.optString("uncheck", "0")).put("username", f == null ? "" : f.nickname);
            }
            case "/union/unionmanage/editUnion": {
                JSONObject g = s.byId(s.guilds, num(in, "unionid"));
                String f = in.optString("fieldname"), v = in.optString("value");
                if (g == null) return sign("error");
                if (f.equals("unname")) {
                    String n = text(v);
                    for (JSONObject o : s.guilds) if (o != g && o.optString("unname").equals(n)) return sign("pass");
                    if (n.isEmpty()) return sign("error");
                    g.put("unname", n);
                } else if (f.equals("sign") || f.equals("intro")) g.put(f, text(v));
                else if (f.equals("logo")) g.put("logo", s.putPath("jpg", decode(v)));
                else if (f.equals("uncheck") && (v.equals("0") || v.equals("1"))) g.put("uncheck", v);
                else return sign("error");
                return sign("success");
            }
        }
        return null;
    }

    // ---- helpers
    static JSONObject sign(String v) throws Exception { return new JSONObject().put("sign", v); }

    static int num(JSONObject in, String k) {
        try { return Integer.parseInt(in.optString(k).trim()); } catch (Exception e) { return 0; }
    }

    static byte[] decode(String b64) { return Base64.getMimeDecoder().decode(b64); }

    /** A text the app sends base64-encoded (Base64.DEFAULT), decoded and trimmed. */
    static String text(String b64) { return new String(decode(b64), StandardCharsets.UTF_8).trim(); }

    /** Page `page` (1-based) of r: an array, or `emptyFirst` / `emptyLater` when that page holds nothing. */
    static Object page(List<JSONObject> r, JSONObject in, String emptyFirst, String emptyLater) {
        int pg = Math.max(1, num(in, "page")), from = (pg - 1) * PAGE;
        if (from >= r.size()) return pg == 1 ? emptyFirst : emptyLater;
        return new JSONArray(r.subList(from, Math.min(r.size(), from + PAGE)));
    }

    static boolean has(JSONArray a, int id) {
        for (int i = 0; i < a.length(); i++) if (a.optInt(i) == id) return true;
        return false;
    }

    static void remove(JSONArray a, int id) {
        for (int i = a.length() - 1; i >= 0; i--) if (a.optInt(i) == id) a.remove(i);
    }

    /** Newest first by the given numeric key. */
    static List<JSONObject> sorted(List<JSONObject> l, String key) {
        List<JSONObject> r = new ArrayList<>(l);
        r.sort((a, b) -> Long.compare(b.optLong(key), a.optLong(key)));
        return r;
    }

    /** Posts, pinned first, then newest first. */
    List<JSONObject> posts() {
        List<JSONObject> r = sorted(s.posts, "ltime");
        r.sort((a, b) -> b.optString("top").compareTo(a.optString("top")));
        return r;
    }

    /** Page `page` of the posts that `keep` picks, as the viewer sees them. */
    Object postPage(JSONObject in, Store.User viewer, java.util.function.Predicate<JSONObject> keep) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject t : posts()) if (keep.test(t)) r.add(post(t, viewer));
        return page(r, in, NULL, NULL);
    }

    JSONObject newPost(int uid, int sortid, String content, JSONArray images) throws Exception {
        return new JSONObject().put("id", s.newId()).put("sortid", sortid).put("userid", uid).put("content", content).put("desc", "")
                .put("ltime", Store.now()).put("top", "0").put("handpack", "0").put("newtiezi", "1")
                .put("images", images == null ? new JSONArray() : new JSONArray(images.toString()))
                .put("likes", new JSONArray()).put("favs", new JSONArray()).put("forwards", new JSONArray()).put("zhuanfa", "0").put("uname", "");
    }

    boolean commented(JSONObject t, int uid) {
        for (JSONObject c : s.comments) if (c.optInt("tieziid") == t.optInt("id") && c.optInt("userid") == uid) return true;
        return false;
    }

    JSONObject post(JSONObject t, Store.User viewer) throws Exception {
        Store.User a = s.user(t.getInt("userid"));
        int con = 0;
        for (JSONObject c : s.comments) if (c.optInt("tieziid") == t.getInt("id")) con++;
        int v = viewer == null ? 0 : viewer.id;
        JSONObject o = new JSONObject().put("id", t.optString("id")).put("userid", t.optString("userid")).put("username", a == null ? "" : a.nickname)
                .put("figure", s.figureUrl(a)).put("sex", a == null ? "1" : a.sex).put("content", t.optString("content")).put("desc", t.optString("desc"))
                .put("ltime", t.optString("ltime")).put("top", t.optString("top", "0")).put("handpack", t.optString("handpack", "0"))
                .put("newtiezi", t.optString("newtiezi", "0")).put("sortid", t.optString("sortid"))
                .put("zan", String.valueOf(t.getJSONArray("likes").length())).put("con", String.valueOf(con))
                .put("shou", String.valueOf(t.getJSONArray("favs").length())).put("zhuan", String.valueOf(t.getJSONArray("forwards").length()))
                .put("usign", has(t.getJSONArray("likes"), v) ? "1" : "0").put("csign", has(t.getJSONArray("favs"), v) ? "1" : "0")
                .put("zhuanfa", t.optString("zhuanfa", "0")).put("uname", t.optString("uname"));
        JSONArray im = t.optJSONArray("images");
        if (im != null && im.length() > 0) o.put("image", join(im));
        return o;
    }

    JSONObject reply(JSONObject c, int floor) throws Exception {
        Store.User a = s.user(c.getInt("userid"));
        JSONObject q = c.optString("replyid").isEmpty() ? null : s.byId(s.comments, num(c, "replyid"));
        return new JSONObject().put("id", c.optString("id")).put("sex", a == null ? "1" : a.sex).put("username", a == null ? "" : a.nickname)
                .put("figure", s.figureUrl(a)).put("content", c.optString("content")).put("ltime", c.optString("ltime"))
                .put("floor", String.valueOf(floor)).put("pingluncontent", q == null ? "" : q.optString("content"));
    }

    static String join(JSONArray a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) b.append(i == 0 ? "" : ",").append(a.optString(i));
        return b.toString();
    }

    JSONObject groupJson(Store.Group g) throws Exception {
        return new JSONObject().put("id", g.id).put("name", g.name).put("gimage", g.figure.isEmpty() ? "" : GUILD + g.figure).put("groupmember", g.members.size());
    }

    /** Signed-up count: users for type 1, groups for type 5. */
    static int signed(JSONObject e) {
        JSONArray su = e.optJSONArray("signups");
        int n = 0;
        for (int i = 0; su != null && i < su.length(); i++)
            n += e.optString("type").equals("5") ? su.optJSONObject(i).optString("zid").split(",").length : 1;
        return n;
    }

    static String status(JSONObject e) {
        long now = Store.now();
        return now > e.optLong("stoptime") ? "已结束" : now >= e.optLong("starttime") ? "进行中" : signed(e) >= e.optInt("max", Integer.MAX_VALUE) ? "已满" : "报名中";
    }

    JSONObject album(int uid, boolean create) throws Exception {
        for (JSONObject a : s.albums) if (a.optInt("userid") == uid) return a;
        if (!create) return null;
        JSONObject a = new JSONObject().put("id", s.newId()).put("userid", uid).put("photofoldername", "我的相册").put("pictures", new JSONArray());
        s.albums.add(a);
        return a;
    }

    JSONObject loginReply(Store.User u) throws Exception {
        return new JSONObject().put("sign", "success").put("id", String.valueOf(u.id)).put("token", u.token).put("username", u.nickname)
                .put("time", String.valueOf(u.tokenExpiry)).put("ip", "localhost").put("host", imPort).put("figure", s.figureUrl(u));
    }

    /** A plain one-colour RGB PNG. */
    static byte[] plainPng(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8 & 255); raw.write(rgb & 255); }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray()); d.finish();
            byte[] buf = new byte[65536];
            byte[] z = Arrays.copyOf(buf, d.deflate(buf));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            chunk(o, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
            chunk(o, "IDAT", z);
            chunk(o, "IEND", new byte[0]);
            return o.toByteArray();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws Exception {
        o.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.write(t); o.write(data);
        CRC32 c = new CRC32(); c.update(t); c.update(data);
        long v = c.getValue();
        o.write(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }
}
