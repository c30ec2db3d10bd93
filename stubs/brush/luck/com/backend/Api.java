// Stand-in for the app's server: the envelope, token and session checks, and one handler per /api/<name> route.
package brush.luck.com.backend;

import brush.luck.com.backend.BackendServer.Req;
import brush.luck.com.backend.Store.Table;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import static brush.luck.com.backend.Store.s;

class Api {

    static final int PAGE_SIZE = 10;
    /** account routes: a stale authToken is not an error there */
    private static final Set<String> ACCOUNT = new HashSet<>(Arrays.asList(
            "sendmsg", "register", "login", "forget_password", "logout"));
    private static final SecureRandom RND = new SecureRandom();

    final Store st;

    Api(Store store) {
        this.st = store;
        routes();
    }

    static class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg, null, false, false);
        }
    }

    static Fail fail(String msg) {
        return new Fail(msg);
    }

    synchronized Map<String, Object> call(String name, Req r) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (!handlers.containsKey(name)) {
            return m("status", "0", "msg", "接口不存在");
        }
        try {
            String time = r.get("time");
            if (time.isEmpty() || !BackendServer.md5(time + BackendServer.KEY).equalsIgnoreCase(r.get("token"))) {
                throw fail("token错误");
            }
            String at = r.get("authToken");
            if (!at.isEmpty() && !ACCOUNT.contains(name)) {
                String uid = st.sessions.get(at);
                if (uid == null || !st.users.containsKey(uid)) {
                    out.put("status", "100");
                    out.put("msg", "登录已失效，请重新登录");
                    return out;
                }
                r.uid = Integer.valueOf(uid);
            }
            Object data = handlers.get(name).apply(r);
            out.put("status", "1");
            out.put("msg", r.msg);
            out.put("data", norm(data == null ? new LinkedHashMap<>() : data));
            out.putAll(r.top);
        } catch (Fail f) {
            return m("status", "0", "msg", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return m("status", "0", "msg", "服务器错误");
        }
        return out;
    }

    /** integers as text, as the app reads every scalar through Tools.formatString */
    private static Object norm(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                m.put(String.valueOf(e.getKey()), norm(e.getValue()));
            }
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) o) {
                l.add(norm(x));
            }
            return l;
        }
        return o instanceof Number ? String.valueOf(o) : o == null ? "" : o;
    }

    /** route name → handler; the handler's result is DATA */
    private final Map<String, Function<Req, Object>> handlers = new HashMap<>();

    private void routes() {
        // account
        handlers.put("sendmsg", r -> sendmsg(r));
        handlers.put("register", r -> register(r));
        handlers.put("login", r -> login(r));
        handlers.put("forget_password", r -> forgetPassword(r));
        handlers.put("modify_password", r -> modifyPassword(r));
        handlers.put("logout", r -> {
            st.sessions.remove(r.get("authToken"));
            r.msg = "退出成功";
            return null;
        });
        // profile, follows, collections, messages
        handlers.put("myinfo", r -> withEquipments(profile(me(r)), me(r), r));
        handlers.put("user_other_info", r -> otherInfo(r));
        handlers.put("update_member", r -> updateMember(r));
        handlers.put("attention", r -> attention(r));
        handlers.put("user_fans", r -> people(r, false));
        handlers.put("user_attentions", r -> people(r, true));
        handlers.put("user_my_collects", r -> myCollects(r));
        handlers.put("collect", r -> collect(r));
        handlers.put("sync_message", r -> syncMessage(r));
        handlers.put("del_message", r -> delMessage(r));
        // uploads
        handlers.put("upload", r -> upload(r));
        handlers.put("uploads", this::uploads);
        handlers.put("index_uploads", r -> uploads(r));
        // home
        handlers.put("near", r -> near(r));
        handlers.put("index_search", r -> search(r));
        handlers.put("ads", r -> ads(r));
        handlers.put("difficult", r -> version(r));
        handlers.put("suggestion", r -> suggestion(r));
        handlers.put("check_apply", r -> checkApply(r));
        // activities
        handlers.put("lists", r -> activityList(r));
        handlers.put("my_activities", r -> myActivities(r));
        handlers.put("info", r -> activityInfo(r));
        handlers.put("activity_create", r -> activitySave(r, null));
        handlers.put("activity_edit", r -> activitySave(r, own(r, st.acts, r.get("aid"), "活动")));
        handlers.put("activity_sign", r -> activitySign(r));
        handlers.put("activity_members", r -> activityMembers(row(st.acts, r.get("aid"), "活动")));
        handlers.put("activity_attention", r -> activityAttention(r));
        handlers.put("activity_report", r -> report(r, "activity", row(st.acts, r.get("aid"), "活动")));
        // matches and news
        handlers.put("match_lists", r -> matchList(r));
        handlers.put("match", r -> matchInfo(r));
        handlers.put("match_sign", r -> matchSign(r, false));
        handlers.put("edit_sign", r -> matchSign(r, true));
        handlers.put("sign_info", r -> signInfo(r));
        handlers.put("match_cancel_sign", r -> cancelSign(r));
        handlers.put("my_matches", r -> myMatches(r));
        handlers.put("match_newses", r -> newsList(r));
        // training points and stores
        handlers.put("train_create", r -> shopCreate(r, st.trains));
        handlers.put("store_create", r -> shopCreate(r, st.stores));
        handlers.put("tarin_tarins", r -> shopList(r, st.trains, false));
        handlers.put("stores", r -> shopList(r, st.stores, false));
        handlers.put("my_tarin_tarins", r -> shopList(r, st.trains, true));
        handlers.put("my_stores", r -> shopList(r, st.stores, true));
        handlers.put("train_info", r -> shopInfo(r, st.trains, r.get("train_id")));
        handlers.put("store_info", r -> shopInfo(r, st.stores, r.get("store_id")));
        handlers.put("train_edit", r -> shopEdit(r, st.trains, r.get("train_id")));
        handlers.put("store_edit", r -> shopEdit(r, st.stores, r.get("store_id")));
        // equipment
        handlers.put("brands", r -> brands(r));
        handlers.put("equipments", r -> equipmentList(r));
        handlers.put("edit_equipment", r -> editEquipment(r));
        // videos
        handlers.put("video_index", r -> videoIndex(r));
        handlers.put("video_list", r -> videoList(r));
        handlers.put("video_info", r -> videoInfo(r));
        handlers.put("video_create", r -> videoCreate(r));
        handlers.put("del_video", r -> delVideo(r));
        handlers.put("video_comments", r -> videoComments(r));
        handlers.put("video_comment", r -> videoComment(r));
        handlers.put("video_comment_reply", r -> commentReply(r));
        handlers.put("comment_del_comment", r -> delComment(r));
        handlers.put("del_comment_reply", r -> delReply(r));
        // friend circle
        handlers.put("publish", r -> publish(r));
        handlers.put("sns_list", r -> snsList(r));
        handlers.put("sns_info", r -> postRow(row(st.posts, r.get("sns_id"), "动态"), r));
        handlers.put("hit_sns", r -> hitSns(r));
        handlers.put("sns_hits", r -> snsHits(r));
        handlers.put("del_sns", r -> delSns(r));
        handlers.put("sns_report", r -> report(r, "sns", row(st.posts, r.get("sns_id"), "动态")));
        // skate sessions
        handlers.put("shua_create", r -> shuaCreate(r));
        handlers.put("shua_lists", r -> shuaList(r));
        handlers.put("shua_ranks", r -> shuaRanks(r));
        handlers.put("shua_hit", r -> shuaHit(r));
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    static long num(Object o) {
        try {
            return Long.parseLong(s(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double dbl(Object o) {
        try {
            return Double.parseDouble(s(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean isNum(String v) {
        try {
            Double.parseDouble(v);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String require(Req r, String key, String msg) {
        String v = r.get(key);
        if (v.isEmpty()) {
            throw fail(msg);
        }
        return v;
    }

    private Map<String, Object> me(Req r) {
        if (r.uid == null) {
            throw fail("请先登录");
        }
        return st.users.get(String.valueOf(r.uid));
    }

    private String myId(Req r) {
        return r.uid == null ? "" : String.valueOf(r.uid);
    }

    private static Map<String, Object> row(Table t, String id, String what) {
        Map<String, Object> row = t.get(id);
        if (row == null) {
            throw fail(what + "不存在");
        }
        return row;
    }

    private Map<String, Object> own(Req r, Table t, String id, String what) {
        Map<String, Object> row = row(t, id, what);
        if (!s(row.get("uid")).equals(s(me(r).get("uid")))) {
            throw fail("无权操作");
        }
        return row;
    }

    /** {totalPage, key: rows of the page}; without a page param, everything on one page */
    private static Map<String, Object> page(Req r, List<Map<String, Object>> rows, String key) {
        if (r.get("page").isEmpty()) {
            return m("totalPage", 1, key, rows);
        }
        int page = (int) Math.max(1, num(r.get("page")));
        int total = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
        return m("totalPage", total, key, new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE))));
    }

    private static <T> List<T> newestFirst(java.util.Collection<T> rows) {
        List<T> l = new ArrayList<>(rows);
        Collections.reverse(l);
        return l;
    }

    /** 0 未开始, 1 进行中, 2 已结束 from open_time and end_time (Unix seconds) */
    static int status(Map<String, Object> row) {
        long now = System.currentTimeMillis() / 1000, open = num(row.get("open_time")), end = num(row.get("end_time"));
        return now < open ? 0 : end > 0 && now > end ? 2 : 1;
    }

    private void award(Object uid, int points) {
        Map<String, Object> u = st.users.get(s(uid));
        if (u != null) {
            u.put("integral", num(u.get("integral")) + points);
        }
    }

    private void notify(Object to, Object from, int type, int dataType, Object dataId, String title, String content) {
        if (s(to).equals(s(from)) || !st.users.containsKey(s(to))) {
            return;
        }
        Map<String, Object> u = st.users.get(s(from));
        String t = now();
        st.messages.add(m("to", s(to), "uid", u == null ? "0" : s(from), "uname", u == null ? "系统" : name(u),
                "uavatar", u == null ? "" : s(u.get("avatar_path")), "title", title, "content", content, "link_url", "",
                "type", type, "data_type", dataType, "data_id", s(dataId).isEmpty() ? "0" : s(dataId), "data", "", "created_at", t, "updated_at", t,
                "buid", s(to)));
    }

    private static String name(Map<String, Object> u) {
        String n = s(u.get("nickname"));
        return n.isEmpty() ? s(u.get("mobile")) : n;
    }

    private Map<String, Object> user(Object uid) {
        return st.users.get(s(uid));
    }

    /** {uid, uname, uavatar, ustate} of a user (empty values for a gone or seeded owner) */
    private Map<String, Object> brief(Object uid) {
        Map<String, Object> u = user(uid);
        return m("uid", s(uid), "uname", u == null ? "" : name(u), "uavatar", u == null ? "" : s(u.get("avatar_path")),
                "ustate", u == null ? "0" : s(u.get("rank_state")));
    }

    private Map<String, Object> withBrief(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>(row);
        out.putAll(brief(row.get("uid")));
        return out;
    }

    /** the user as embedded in fans, follows, near and search lists */
    private Map<String, Object> member(Map<String, Object> u, Req r) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[]{"uid", "mobile", "nickname", "avatar_path", "rank_state", "sign", "gender", "lat", "lng", "city_cn"}) {
            out.put(k, s(u.get(k)));
        }
        out.put("is_attention", st.has("follow", myId(r), u.get("uid")) ? 1 : 0);
        return out;
    }

    private List<Map<String, Object>> skateRecords(Object uid, long since) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rec : st.records.where("uid", uid)) {
            if (num(rec.get("created_at")) >= since) {
                out.add(rec);
            }
        }
        return out;
    }

    private static double distance(List<Map<String, Object>> recs) {
        double d = 0;
        for (Map<String, Object> rec : recs) {
            d += dbl(rec.get("distance"));
        }
        return d;
    }

    /** the whole profile with its counters computed */
    private Map<String, Object> profile(Map<String, Object> u) {
        Map<String, Object> out = new LinkedHashMap<>(u);
        out.remove("password");
        out.remove("last_login");
        out.remove("client_id");
        String uid = s(u.get("uid"));
        List<Map<String, Object>> recs = skateRecords(uid, 0);
        long seconds = 0;
        for (Map<String, Object> rec : recs) {
            seconds += num(rec.get("duration"));
        }
        out.put("attention_num", st.related("follow", uid, true).size());
        out.put("battention_num", st.related("follow", uid, false).size());
        out.put("sns_num", st.posts.where("uid", uid).size());
        out.put("distance_num", String.format("%.2f", distance(recs)));
        out.put("time_num", String.format("%.2f", seconds / 3600.0));
        out.put("times_num", recs.size());
        return out;
    }

    private Map<String, Object> withEquipments(Map<String, Object> profile, Map<String, Object> u, Req r) {
        List<Map<String, Object>> eq = new ArrayList<>();
        for (String id : st.related("equip", u.get("uid"), true)) {
            if (st.equipments.containsKey(id)) {
                eq.add(equipment(st.equipments.get(id), r));
            }
        }
        profile.put("equipments", eq);
        return profile;
    }

    private List<String> paths(String joined) {
        List<String> out = new ArrayList<>();
        for (String p : joined.split("#")) {
            if (!p.trim().isEmpty()) {
                out.add(p.trim());
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- account

    private Object sendmsg(Req r) {
        String mobile = r.get("mobile"), type = r.get("type").isEmpty() ? "1" : r.get("type");
        if (!mobile.matches("1\\d{10}")) {
            throw fail("手机号格式不正确");
        }
        boolean known = !st.users.where("mobile", mobile).isEmpty();
        if (type.equals("1") && known) {
            throw fail("该手机号已注册");
        }
        if (type.equals("2") && !known) {
            throw fail("该手机号未注册");
        }
        String code = String.format("%06d", RND.nextInt(1000000));
        st.codes.put(mobile + "|" + type, new String[]{code, String.valueOf(System.currentTimeMillis() + 10 * 60 * 1000)});
        System.out.println("SMS code for " + mobile + ": " + code + " (type " + type + ")");
        r.msg = "验证码发送成功";
        return null;
    }

    private void checkCode(Req r, String type) {
        String[] c = st.codes.get(r.get("mobile") + "|" + type);
        if (c == null || !c[0].equals(r.get("code"))) {
            throw fail("验证码错误");
        }
        if (System.currentTimeMillis() > Long.parseLong(c[1])) {
            throw fail("验证码已过期");
        }
        st.codes.remove(r.get("mobile") + "|" + type);
    }

    private Object register(Req r) {
        String mobile = r.get("mobile"), password = r.get("password");
        if (!st.users.where("mobile", mobile).isEmpty()) {
            throw fail("该手机号已注册");
        }
        if (password.length() < 6) {
            throw fail("密码至少6位");
        }
        checkCode(r, "1");
        Map<String, Object> u = st.users.add(m("mobile", mobile, "password", password, "nickname", "", "avatar_path", "",
                "gender", "1", "birthday", "", "sign", "", "hobby", "", "province", "", "city", "", "town", "", "city_cn", "",
                "rank_state", "0", "integral", 0, "lat", "", "lng", "", "client_id", "", "created_at", now(), "last_login", ""));
        award(u.get("uid"), 5);
        notify(u.get("uid"), "0", 1, 101, "", "欢迎加入", "欢迎加入刷街，开始记录你的每一次滑行吧！");
        // a system notice with a link: SystemNotificationActivity opens it in SystemActivityWebView
        st.messages.where("to", u.get("uid")).get(0).put("link_url", r.base + "/news1.html");
        r.msg = "注册成功";
        return null;
    }

    private Object login(Req r) {
        List<Map<String, Object>> found = st.users.where("mobile", r.get("mobile"));
        if (found.isEmpty()) {
            throw fail("该手机号未注册");
        }
        Map<String, Object> u = found.get(0);
        if (!s(u.get("password")).equals(r.get("password"))) {
            throw fail("密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        st.sessions.put(token, s(u.get("uid")));
        u.put("client_id", r.get("client_id"));
        String day = String.valueOf(System.currentTimeMillis() / 86400000L);
        if (!day.equals(u.get("last_login"))) {
            u.put("last_login", day);
            award(u.get("uid"), 20);
        }
        r.top.put("authToken", token);
        r.msg = "登录成功";
        return profile(u);
    }

    private Object forgetPassword(Req r) {
        List<Map<String, Object>> found = st.users.where("mobile", r.get("mobile"));
        if (found.isEmpty()) {
            throw fail("该手机号未注册");
        }
        if (r.get("password").length() < 6) {
            throw fail("密码至少6位");
        }
        checkCode(r, "2");
        found.get(0).put("password", r.get("password"));
        r.msg = "密码修改成功";
        return null;
    }

    private Object modifyPassword(Req r) {
        Map<String, Object> u = me(r);
        if (!s(u.get("password")).equals(r.get("old_password"))) {
            throw fail("原密码错误");
        }
        if (r.get("new_password").length() < 6) {
            throw fail("密码至少6位");
        }
        u.put("password", r.get("new_password"));
        r.msg = "密码重置成功";
        return null;
    }

    // ---------------------------------------------------------------- profile, follows, collections, messages

    private Object otherInfo(Req r) {
        Map<String, Object> u = user(r.get("uid"));
        if (u == null && r.get("uid").isEmpty() && !r.get("mobile").isEmpty()) {
            List<Map<String, Object>> found = st.users.where("mobile", r.get("mobile"));
            u = found.isEmpty() ? null : found.get(0);
        }
        if (u == null) {
            throw fail("用户不存在");
        }
        Map<String, Object> out = withEquipments(profile(u), u, r);
        out.put("is_attention", st.has("follow", myId(r), u.get("uid")) ? 1 : 0);
        return out;
    }

    private Object updateMember(Req r) {
        Map<String, Object> u = me(r);
        boolean changed = false;
        for (String k : new String[]{"avatar_path", "nickname", "hobby", "sign", "birthday", "province", "city", "town"}) {
            if (r.p.containsKey(k)) {
                u.put(k, r.get(k));
                changed = true;
            }
        }
        if (r.p.containsKey("gender")) {
            if (!r.get("gender").matches("[123]")) {
                throw fail("性别不正确");
            }
            u.put("gender", r.get("gender"));
            changed = true;
        }
        if (!changed) {
            throw fail("没有要修改的内容");
        }
        if (r.p.containsKey("province") || r.p.containsKey("city") || r.p.containsKey("town")) {
            u.put("city_cn", st.cityCn(u.get("province"), u.get("city"), u.get("town")));
        }
        r.msg = "修改成功";
        return profile(u);
    }

    private Object attention(Req r) {
        Map<String, Object> u = me(r);
        Map<String, Object> b = user(r.get("buid"));
        if (b == null) {
            throw fail("用户不存在");
        }
        if (b == u) {
            throw fail("不能关注自己");
        }
        boolean on = st.toggle("follow", u.get("uid"), b.get("uid"));
        if (on) {
            award(u.get("uid"), 5);
            notify(b.get("uid"), u.get("uid"), 2, 301, u.get("uid"), "新的粉丝", name(u) + " 关注了你");
        }
        r.msg = on ? "关注成功" : "取消关注";
        return m("is_attention", on ? 1 : 0);
    }

    private Object people(Req r, boolean follows) {
        String uid = r.get("uid").isEmpty() ? s(me(r).get("uid")) : r.get("uid");
        if (user(uid) == null) {
            throw fail("用户不存在");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String id : newestFirst(st.related("follow", uid, follows))) {
            if (user(id) != null) {
                rows.add(member(user(id), r));
            }
        }
        return page(r, rows, "members");
    }

    private Map<String, Object> newsRow(Map<String, Object> n, Req r) {
        Map<String, Object> out = new LinkedHashMap<>(n);
        out.remove("body");
        out.put("img_path_url", r.base);
        out.put("href", r.base + "/news" + n.get("new_id") + ".html");
        out.put("is_collect", st.has("cnews", myId(r), n.get("new_id")) ? 1 : 0);
        return out;
    }

    private Object myCollects(Req r) {
        Map<String, Object> u = me(r);
        boolean videos = r.get("type").equals("1");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String id : newestFirst(st.related(videos ? "cvideo" : "cnews", u.get("uid"), true))) {
            if (videos && st.videos.containsKey(id)) {
                rows.add(videoRow(st.videos.get(id), r));
            } else if (!videos && st.news.containsKey(id)) {
                rows.add(newsRow(st.news.get(id), r));
            }
        }
        return page(r, rows, "models");
    }

    /** collect / uncollect: type news|0 or video|1, id (or new_id / video_id) */
    private Object collect(Req r) {
        Map<String, Object> u = me(r);
        boolean video = r.get("type").equals("video") || r.get("type").equals("1");
        String id = !r.get("id").isEmpty() ? r.get("id") : video ? r.get("video_id") : r.get("new_id");
        row(video ? st.videos : st.news, id, video ? "视频" : "资讯");
        boolean on = st.toggle(video ? "cvideo" : "cnews", u.get("uid"), id);
        r.msg = on ? "收藏成功" : "取消收藏";
        return m("is_collect", on ? 1 : 0);
    }

    private Object syncMessage(Req r) {
        String uid = s(me(r).get("uid"));
        Set<String> known = new HashSet<>(Arrays.asList(r.get("message_ids").split(",")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> msg : st.messages.where("to", uid)) {
            if (!known.contains(s(msg.get("mid")))) {
                Map<String, Object> copy = new LinkedHashMap<>(msg);
                copy.remove("to");
                out.add(copy);
            }
        }
        return out;
    }

    private Object delMessage(Req r) {
        Map<String, Object> msg = st.messages.get(r.get("message_id"));
        if (msg != null && s(msg.get("to")).equals(s(me(r).get("uid")))) {
            st.messages.remove(r.get("message_id"));
        }
        r.msg = "删除成功";
        return null;
    }

    // ---------------------------------------------------------------- uploads

    private String keep(byte[] b) {
        String path;
        do {
            path = now() + String.format("%06d", RND.nextInt(1000000)) + ".jpg";
        } while (st.files.containsKey(path));
        st.files.put(path, b);
        return path;
    }

    private Object upload(Req r) {
        byte[] b = r.files.containsKey("img") ? r.files.get("img") : r.files.isEmpty() ? null : r.files.values().iterator().next();
        if (b == null) {
            throw fail("请选择图片");
        }
        r.msg = "上传成功";
        return m("path", keep(b));
    }

    private Object uploads(Req r) {
        List<String> out = new ArrayList<>();
        for (byte[] b : r.files.values()) {
            out.add(keep(b));
        }
        r.msg = "上传成功";
        return out;
    }

    // ---------------------------------------------------------------- home

    private void savePosition(Req r) {
        if (r.uid != null && isNum(r.get("lat")) && isNum(r.get("lng")) && dbl(r.get("lat")) != 0) {
            me(r).put("lat", r.get("lat"));
            me(r).put("lng", r.get("lng"));
        }
    }

    private static boolean inCity(Map<String, Object> row, String city) {
        return city.isEmpty() || city.equals(s(row.get("city")));
    }

    private Map<String, Object> activityRow(Map<String, Object> a, Req r) {
        Map<String, Object> out = withBrief(a);
        out.remove("imgs");
        out.put("img_path_url", r.base);
        out.put("status", status(a));
        out.put("join_num", st.actMembers.where("aid", a.get("aid")).size());
        return out;
    }

    private Map<String, Object> shopRow(Map<String, Object> row, Req r) {
        Map<String, Object> out = new LinkedHashMap<>(row);
        out.put("imgs", new ArrayList<>(listOrEmpty(row.get("imgs"))));
        out.put("img_path_url", r.base);
        out.put("uavatar", s(row.get("logo")));
        out.put("city_cn", st.cityCn(row.get("province"), row.get("city"), row.get("town")));
        return out;
    }

    private static List<Object> listOrEmpty(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private List<Map<String, Object>> approved(Table t, String city) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : newestFirst(t.values())) {
            if (s(row.get("state")).equals("1") && inCity(row, city)) {
                out.add(row);
            }
        }
        return out;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Object near(Req r) {
        savePosition(r);
        String city = isNum(r.get("city")) ? r.get("city") : "";
        List<Map<String, Object>> acts = new ArrayList<>(), members = new ArrayList<>(), stores = new ArrayList<>(), trains = new ArrayList<>();
        for (Map<String, Object> a : newestFirst(st.acts.values())) {
            if (inCity(a, city) && status(a) < 2 && acts.size() < PAGE_SIZE) {
                acts.add(activityRow(a, r));
            }
        }
        final double lat = dbl(r.get("lat")), lng = dbl(r.get("lng"));
        List<Map<String, Object>> located = new ArrayList<>();
        for (Map<String, Object> u : st.users.values()) {
            if (!s(u.get("uid")).equals(myId(r)) && isNum(s(u.get("lat"))) && isNum(s(u.get("lng")))) {
                located.add(u);
            }
        }
        located.sort(Comparator.comparingDouble(u -> km(lat, lng, dbl(u.get("lat")), dbl(u.get("lng")))));
        for (Map<String, Object> u : located.subList(0, Math.min(20, located.size()))) {
            members.add(member(u, r));
        }
        for (Map<String, Object> s : approved(st.stores, city)) {
            if (stores.size() < PAGE_SIZE) stores.add(shopRow(s, r));
        }
        for (Map<String, Object> t : approved(st.trains, city)) {
            if (trains.size() < PAGE_SIZE) trains.add(shopRow(t, r));
        }
        return m("activities", acts, "members", members, "stores", stores, "trains", trains);
    }

    private Object search(Req r) {
        String k = r.get("keywords");
        List<Map<String, Object>> matches = new ArrayList<>(), acts = new ArrayList<>(), newses = new ArrayList<>(),
                members = new ArrayList<>(), stores = new ArrayList<>(), trains = new ArrayList<>();
        for (Map<String, Object> x : st.matches.values()) {
            if (s(x.get("title")).contains(k)) {
                Map<String, Object> row = matchRow(x, r);
                row.put("status", status(x) + 2);
                matches.add(row);
            }
        }
        for (Map<String, Object> a : newestFirst(st.acts.values())) {
            if (s(a.get("title")).contains(k)) acts.add(activityRow(a, r));
        }
        for (Map<String, Object> n : newestFirst(st.news.values())) {
            if (s(n.get("title")).contains(k)) newses.add(newsRow(n, r));
        }
        for (Map<String, Object> u : st.users.values()) {
            if (!s(u.get("nickname")).isEmpty() && s(u.get("nickname")).contains(k)) members.add(member(u, r));
        }
        for (Map<String, Object> x : approved(st.stores, "")) {
            if (s(x.get("title")).contains(k)) stores.add(shopRow(x, r));
        }
        for (Map<String, Object> x : approved(st.trains, "")) {
            if (s(x.get("title")).contains(k)) trains.add(shopRow(x, r));
        }
        return m("matches", matches, "activities", acts, "newses", newses, "members", members, "stores", stores, "trains", trains);
    }

    private Object ads(Req r) {
        String type = r.get("type").equals("2") ? "2" : "1";
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> ad : st.ads) {
            if (s(ad.get("type")).equals(type)) {
                Map<String, Object> row = new LinkedHashMap<>(ad);
                if (s(ad.get("href")).startsWith("/")) {
                    row.put("href", r.root + ad.get("href"));
                }
                out.add(row);
            }
        }
        return out;
    }

    private Object version(Req r) {
        Map<String, Object> v = new LinkedHashMap<>(st.version);
        v.put("base_url", r.base);
        return v;
    }

    private Object suggestion(Req r) {
        st.feedback.add(m("uid", myId(r), "mobile", r.get("mobile"), "content", require(r, "content", "请输入反馈内容"),
                "created_at", now()));
        r.msg = "提交成功，感谢您的反馈";
        return null;
    }

    private Object checkApply(Req r) {
        Map<String, Object> u = me(r);
        String uid = s(u.get("uid"));
        int recommended = 0;
        for (Map<String, Object> p : st.posts.where("uid", uid)) {
            recommended += s(p.get("recommend")).equals("1") ? 1 : 0;
        }
        boolean avatar = !s(u.get("avatar_path")).isEmpty() && st.related("follow", uid, false).size() >= 166
                && st.related("follow", uid, true).size() >= 66;
        return m("avatar_state", avatar ? 1 : 0,
                "sns_state", st.posts.where("uid", uid).size() >= 16 ? 1 : 0,
                "activity_state", st.actMembers.where("uid", uid).size() >= 6 ? 1 : 0,
                "match_state", st.signs.where("uid", uid).size() >= 6 ? 1 : 0,
                "recommend_state", recommended >= 6 ? 1 : 0,
                "distance_state", distance(skateRecords(uid, 0)) >= 6 ? 1 : 0);
    }

    // ---------------------------------------------------------------- activities

    private Object activityList(Req r) {
        savePosition(r);
        String city = isNum(r.get("city")) ? r.get("city") : "";
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : newestFirst(st.acts.values())) {
            if (inCity(a, city)) rows.add(activityRow(a, r));
        }
        return page(r, rows, "models");
    }

    /** type 1 (default) created by uid, 2 joined, 3 followed; uid defaults to the caller */
    private Object myActivities(Req r) {
        String uid = r.get("uid").isEmpty() ? s(me(r).get("uid")) : r.get("uid");
        String type = r.get("type");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : newestFirst(st.acts.values())) {
            boolean in = type.equals("2") ? !signups(a, uid).isEmpty() : type.equals("3") ? st.has("afollow", uid, a.get("aid"))
                    : s(a.get("uid")).equals(uid);
            if (in) rows.add(activityRow(a, r));
        }
        return page(r, rows, "models");
    }

    private List<Map<String, Object>> signups(Map<String, Object> a, String uid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> mem : st.actMembers.where("aid", a.get("aid"))) {
            if (s(mem.get("uid")).equals(uid)) out.add(mem);
        }
        return out;
    }

    private Object activityInfo(Req r) {
        Map<String, Object> a = row(st.acts, r.get("aid"), "活动");
        Map<String, Object> out = activityRow(a, r);
        out.put("imgs", new ArrayList<>(listOrEmpty(a.get("imgs"))));
        out.put("city_cn", st.cityCn(a.get("province"), a.get("city"), a.get("town")));
        out.put("is_attention", st.has("afollow", myId(r), a.get("aid")) ? 1 : 0);
        out.put("is_member", signups(a, myId(r)).isEmpty() ? 0 : 1);
        out.put("members", activityMembers(a));
        return out;
    }

    private static final String[] ACTIVITY_FIELDS = {"title", "open_time", "end_time", "deadline", "address", "phone",
            "lng", "lat", "province", "city", "town", "content", "notice", "cover"};

    private Object activitySave(Req r, Map<String, Object> a) {
        Map<String, Object> u = me(r);
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String k : ACTIVITY_FIELDS) {
            if (a == null || r.p.containsKey(k)) fields.put(k, r.get(k));
        }
        if (a == null || r.p.containsKey("imgs")) fields.put("imgs", paths(r.get("imgs")));
        if (a == null) {
            require(r, "title", "请输入活动标题");
            require(r, "open_time", "请选择开始时间");
            fields.put("uid", s(u.get("uid")));
            fields.put("created_at", now());
            a = st.acts.add(fields);
            award(u.get("uid"), 20);
            r.msg = "创建成功";
        } else {
            a.putAll(fields);
            r.msg = "编辑成功";
        }
        a.put("city_cn", st.cityCn(a.get("province"), a.get("city"), a.get("town")));
        return m("aid", a.get("aid"));
    }

    private Object activitySign(Req r) {
        Map<String, Object> u = me(r);
        Map<String, Object> a = row(st.acts, r.get("aid"), "活动");
        if (!signups(a, s(u.get("uid"))).isEmpty()) {
            throw fail("您已报名该活动");
        }
        long deadline = num(a.get("deadline"));
        if (status(a) == 2 || deadline > 0 && System.currentTimeMillis() / 1000 > deadline) {
            throw fail("报名已截止");
        }
        st.actMembers.add(m("aid", a.get("aid"), "uid", s(u.get("uid")), "name", r.get("name"), "phone", r.get("phone"),
                "created_at", now()));
        award(u.get("uid"), 10);
        notify(a.get("uid"), u.get("uid"), 2, 401, a.get("aid"), "活动报名", name(u) + " 报名了活动 " + a.get("title"));
        r.msg = "报名成功";
        return null;
    }

    private List<Map<String, Object>> activityMembers(Map<String, Object> a) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> mem : st.actMembers.where("aid", a.get("aid"))) {
            Map<String, Object> u = user(mem.get("uid"));
            out.add(m("uid", mem.get("uid"), "name", mem.get("name"), "phone", mem.get("phone"),
                    "avatar_path", u == null ? "" : s(u.get("avatar_path")), "ustate", u == null ? "0" : s(u.get("rank_state")),
                    "created_at", mem.get("created_at")));
        }
        return out;
    }

    private Object activityAttention(Req r) {
        Map<String, Object> a = row(st.acts, r.get("aid"), "活动");
        boolean on = st.toggle("afollow", me(r).get("uid"), a.get("aid"));
        r.msg = on ? "关注成功" : "取消成功";
        return m("is_attention", on ? 1 : 0);
    }

    private Object report(Req r, String kind, Map<String, Object> target) {
        st.reports.add(m("kind", kind, "target", target.get(kind.equals("sns") ? "sns_id" : "aid"), "uid", s(me(r).get("uid")),
                "reason", require(r, "reason", "请选择举报原因"), "created_at", now()));
        r.msg = "举报成功";
        return null;
    }

    // ---------------------------------------------------------------- matches and news

    private Map<String, Object> signOf(String mid, String uid) {
        for (Map<String, Object> sg : st.signs.where("mid", mid)) {
            if (s(sg.get("uid")).equals(uid)) return sg;
        }
        return null;
    }

    /** is_member: the caller's sign-up state 0..3, -1 without a sign-up */
    private Map<String, Object> matchRow(Map<String, Object> x, Req r) {
        Map<String, Object> out = new LinkedHashMap<>(x);
        out.put("status", status(x));
        out.put("base_url", r.base);
        out.put("img_path_url", r.base);
        Map<String, Object> sg = signOf(s(x.get("mid")), myId(r));
        out.put("is_member", sg == null ? -1 : sg.get("state"));
        out.put("join_num", st.signs.where("mid", x.get("mid")).size());
        return out;
    }

    private Object matchList(Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> x : st.matches.values()) {
            if (s(x.get("title")).contains(r.get("keywords"))) rows.add(matchRow(x, r));
        }
        return page(r, rows, "models");
    }

    private Object matchInfo(Req r) {
        return matchRow(row(st.matches, r.get("mid"), "赛事"), r);
    }

    private Object matchSign(Req r, boolean edit) {
        Map<String, Object> u = me(r);
        Map<String, Object> x = row(st.matches, r.get("mid"), "赛事");
        Map<String, Object> sg = signOf(s(x.get("mid")), s(u.get("uid")));
        if (edit && sg == null) throw fail("您还未报名该赛事");
        if (!edit && sg != null) throw fail("您已报名该赛事");
        if (status(x) != 0) throw fail(edit ? "报名信息已过期" : "报名已截止");
        if (edit && num(sg.get("state")) > 1) throw fail("如需修改请联系客服");
        long deadline = num(x.get("deadline"));
        if (!edit && deadline > 0 && System.currentTimeMillis() / 1000 > deadline) throw fail("报名已截止");
        List<Object> projects;
        try {
            projects = (List<Object>) Store.conv(JsonParser.parseString(r.get("projects")));
        } catch (RuntimeException e) {
            throw fail("请选择报名项目");
        }
        if (projects.isEmpty()) throw fail("请选择报名项目");
        Map<String, Object> f = m("mid", s(x.get("mid")), "uid", s(u.get("uid")), "name", require(r, "name", "请输入姓名"),
                "sex", r.get("sex"), "birthday", r.get("birthday"), "card", r.get("card"), "phone", require(r, "phone", "请输入手机号"),
                "certificate", r.get("certificate"), "projects", projects, "price", r.get("price"), "is_safe", r.get("safe"),
                "team", r.get("team"), "note", r.get("note"));
        if (edit) {
            sg.putAll(f);
            r.msg = "修改成功";
        } else {
            f.put("state", dbl(r.get("price")) > 0 ? 1 : 2);
            f.put("created_at", now());
            st.signs.add(f);
            award(u.get("uid"), 30);
            notify(u.get("uid"), "0", 2, 201, x.get("mid"), "赛事报名", "您已报名 " + x.get("title")
                    + (dbl(r.get("price")) > 0 ? "，请尽快完成支付" : ""));
            r.msg = "报名成功";
        }
        return null;
    }

    private Object signInfo(Req r) {
        Map<String, Object> sg = signOf(r.get("mid"), s(me(r).get("uid")));
        if (sg == null) throw fail("您还未报名该赛事");
        return sg;
    }

    private Object cancelSign(Req r) {
        Map<String, Object> sg = signOf(r.get("mid"), s(me(r).get("uid")));
        if (sg == null) throw fail("您还未报名该赛事");
        st.signs.remove(s(sg.get("id")));
        r.msg = "取消成功";
        return null;
    }

    /** the caller's match sign-ups, as match rows with is_member = state and fee = the price to pay */
    private Object myMatches(Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> sg : newestFirst(st.signs.where("uid", me(r).get("uid")))) {
            Map<String, Object> x = st.matches.get(s(sg.get("mid")));
            if (x != null) {
                Map<String, Object> row = matchRow(x, r);
                row.put("fee", sg.get("price"));
                rows.add(row);
            }
        }
        return page(r, rows, "models");
    }

    private Object newsList(Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> n : st.news.values()) rows.add(newsRow(n, r));
        rows.sort((a, b) -> Long.compare(num(b.get("created_at")), num(a.get("created_at"))));
        return page(r, rows, "models");
    }

    // ---------------------------------------------------------------- training points and stores

    private Object shopCreate(Req r, Table t) {
        Map<String, Object> u = me(r);
        Map<String, Object> f = m("uid", s(u.get("uid")), "title", require(r, "title", "请输入名称"),
                "contact", require(r, "contact", "请输入联系人"), "phone", require(r, "phone", "请输入联系电话"),
                "address", require(r, "address", "请输入地址"));
        String[] keys = t == st.trains ? new String[]{"card", "author_contact", "authorization", "author_prove"}
                : new String[]{"card", "license"};
        for (String k : keys) f.put(k, r.get(k));
        for (String k : new String[]{"province", "city", "town", "lng", "lat"}) f.put(k, r.get(k));
        f.putAll(m("logo", "", "cover", "", "content", "", "notice", "", "imgs", new ArrayList<>(), "state", "0", "created_at", now()));
        Map<String, Object> row = t.add(f);
        notify(u.get("uid"), "0", 1, 101, row.get("sid"), "申请已提交", "您的" + (t == st.trains ? "培训点" : "店铺")
                + "申请「" + row.get("title") + "」已提交，等待审核。");
        r.msg = "申请成功，等待审核";
        return m("sid", row.get("sid"));
    }

    private Object shopList(Req r, Table t, boolean mine) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (mine) {
            for (Map<String, Object> x : newestFirst(t.where("uid", me(r).get("uid")))) rows.add(shopRow(x, r));
        } else {
            String city = isNum(r.get("city")) ? r.get("city") : "";
            for (Map<String, Object> x : approved(t, city)) rows.add(shopRow(x, r));
        }
        return page(r, rows, "models");
    }

    /** approved ones for everybody, the others for their owner */
    private Object shopInfo(Req r, Table t, String id) {
        Map<String, Object> x = row(t, id, t == st.trains ? "培训点" : "店铺");
        if (!s(x.get("state")).equals("1") && !s(x.get("uid")).equals(myId(r))) throw fail("无权查看");
        return shopRow(x, r);
    }

    private Object shopEdit(Req r, Table t, String id) {
        Map<String, Object> x = own(r, t, id, t == st.trains ? "培训点" : "店铺");
        for (String k : new String[]{"logo", "cover", "phone", "contact", "content", "notice"}) {
            if (r.p.containsKey(k)) x.put(k, r.get(k));
        }
        if (r.p.containsKey("imgs")) x.put("imgs", paths(r.get("imgs")));
        r.msg = "修改成功";
        return null;
    }

    // ---------------------------------------------------------------- equipment

    private Object brands(Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> b : st.brands.values()) {
            Map<String, Object> row = new LinkedHashMap<>(b);
            row.put("img_base_url", r.base);
            rows.add(row);
        }
        return page(r, rows, "models");
    }

    private Map<String, Object> equipment(Map<String, Object> e, Req r) {
        Map<String, Object> row = new LinkedHashMap<>(e);
        Map<String, Object> b = st.brands.get(s(e.get("brand_id")));
        row.put("brand", b == null ? "" : b.get("name"));
        row.put("img_base_url", r.base);
        return row;
    }

    private Object equipmentList(Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> e : st.equipments.where("brand_id", r.get("brand_id"))) rows.add(equipment(e, r));
        return page(r, rows, "models");
    }

    private Object editEquipment(Req r) {
        Object uid = me(r).get("uid");
        String id = r.get("equipment_id");
        row(st.equipments, id, "轮滑鞋");
        boolean owned = st.has("equip", uid, id);
        if (r.get("type").equals("2")) {
            if (!owned) throw fail("您没有这双轮滑鞋");
            st.toggle("equip", uid, id);
            r.msg = "删除成功";
        } else {
            if (owned) throw fail("您已添加过这双轮滑鞋");
            if (st.related("equip", uid, true).isEmpty()) award(uid, 20);
            st.toggle("equip", uid, id);
            r.msg = "添加成功";
        }
        return null;
    }

    // ---------------------------------------------------------------- videos

    private Map<String, Object> videoRow(Map<String, Object> v, Req r) {
        Map<String, Object> out = withBrief(v);
        out.put("comment_num", st.comments.where("sid", v.get("video_id")).size());
        out.put("cover", v.get("avatar"));
        out.put("img_path_url", r.base);
        out.put("view_num", v.get("play_num"));
        out.put("is_collect", st.has("cvideo", myId(r), v.get("video_id")) ? 1 : 0);
        return out;
    }

    private Object videoIndex(Req r) {
        List<Map<String, Object>> all = newestFirst(st.videos.values()), hot = new ArrayList<>(), rec = new ArrayList<>(), newest = new ArrayList<>();
        for (Map<String, Object> v : all) {
            if (s(v.get("recommend")).equals("1")) hot.add(v);
        }
        if (hot.isEmpty()) {
            hot.addAll(all);
            hot.sort((a, b) -> Long.compare(num(b.get("play_num")), num(a.get("play_num"))));
        }
        for (Map<String, Object> v : hot.subList(0, Math.min(4, hot.size()))) rec.add(videoRow(v, r));
        for (Map<String, Object> v : all) newest.add(videoRow(v, r));
        Map<String, Object> paged = page(r, newest, "newest");
        paged.put("recommend", rec);
        return paged;
    }

    /** type 0 all, 1..4 that category, 5 the videos of uid; sort 0 综合, 1 最热, 2 最新; keywords on the title */
    private Object videoList(Req r) {
        String type = r.get("type"), uid = r.get("uid").isEmpty() ? myId(r) : r.get("uid");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> v : newestFirst(st.videos.values())) {
            boolean in = type.equals("5") ? s(v.get("uid")).equals(uid) : type.isEmpty() || type.equals("0") || type.equals(s(v.get("type")));
            if (in && s(v.get("title")).contains(r.get("keywords"))) rows.add(videoRow(v, r));
        }
        if (r.get("sort").equals("1")) {
            rows.sort((a, b) -> Long.compare(num(b.get("play_num")), num(a.get("play_num"))));
        } else if (!r.get("sort").equals("2")) {
            rows.sort((a, b) -> Long.compare(num(b.get("play_num")) + 2 * num(b.get("comment_num")),
                    num(a.get("play_num")) + 2 * num(a.get("comment_num"))));
        }
        return page(r, rows, "models");
    }

    /** one video, counted as played */
    private Object videoInfo(Req r) {
        Map<String, Object> v = row(st.videos, r.get("video_id"), "视频");
        v.put("play_num", num(v.get("play_num")) + 1);
        return videoRow(v, r);
    }

    private Object videoCreate(Req r) {
        Map<String, Object> u = me(r);
        String type = r.get("type").matches("[1-4]") ? r.get("type") : "4";
        Map<String, Object> v = st.videos.add(m("uid", s(u.get("uid")), "title", require(r, "title", "请输入视频标题"),
                "content", r.get("content"), "url", require(r, "url", "请输入视频地址"), "avatar", r.get("avatar"), "type", type,
                "play_num", 0, "recommend", "0", "created_at", now()));
        r.msg = "发布成功";
        return m("video_id", v.get("video_id"));
    }

    private Object delVideo(Req r) {
        Map<String, Object> v = own(r, st.videos, r.get("video_id"), "视频");
        for (Map<String, Object> c : st.comments.where("sid", v.get("video_id"))) removeComment(c);
        st.unrelate("cvideo", v.get("video_id"));
        st.videos.remove(s(v.get("video_id")));
        r.msg = "删除成功";
        return null;
    }

    private Map<String, Object> commentRow(Map<String, Object> c) {
        Map<String, Object> out = withBrief(c);
        List<Map<String, Object>> reps = new ArrayList<>();
        for (Map<String, Object> rep : st.replies.where("comment_id", c.get("comment_id"))) reps.add(withBrief(rep));
        out.put("reply", reps);
        return out;
    }

    private Object videoComments(Req r) {
        Map<String, Object> v = row(st.videos, r.get("video_id"), "视频");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : newestFirst(st.comments.where("sid", v.get("video_id")))) out.add(commentRow(c));
        return out;
    }

    private Object videoComment(Req r) {
        Map<String, Object> u = me(r);
        Map<String, Object> v = row(st.videos, r.get("video_id"), "视频");
        Map<String, Object> c = st.comments.add(m("sid", s(v.get("video_id")), "uid", s(u.get("uid")),
                "content", require(r, "content", "请输入评论内容"), "created_at", now()));
        award(u.get("uid"), 10);
        r.msg = "评论成功";
        return commentRow(c);
    }

    private Object commentReply(Req r) {
        Map<String, Object> u = me(r);
        Map<String, Object> c = row(st.comments, r.get("comment_id"), "评论");
        Map<String, Object> rep = st.replies.add(m("comment_id", s(c.get("comment_id")), "uid", s(u.get("uid")),
                "content", require(r, "content", "请输入回复内容"), "bname", r.get("bname"),
                "buid", r.get("buid").isEmpty() ? s(c.get("uid")) : r.get("buid"), "type", r.get("type"), "created_at", now()));
        award(u.get("uid"), 10);
        r.msg = "回复成功";
        return withBrief(rep);
    }

    private void removeComment(Map<String, Object> c) {
        for (Map<String, Object> rep : st.replies.where("comment_id", c.get("comment_id"))) st.replies.remove(s(rep.get("rid")));
        st.comments.remove(s(c.get("comment_id")));
    }

    private Object delComment(Req r) {
        removeComment(own(r, st.comments, r.get("comment_id"), "评论"));
        r.msg = "删除成功";
        return null;
    }

    private Object delReply(Req r) {
        st.replies.remove(s(own(r, st.replies, r.get("rid"), "回复").get("rid")));
        r.msg = "删除成功";
        return null;
    }

    // ---------------------------------------------------------------- friend circle

    private Object publish(Req r) {
        Map<String, Object> u = me(r);
        List<String> imgs = paths(r.get("imgs"));
        if (r.get("content").isEmpty() && imgs.isEmpty()) throw fail("请输入内容或选择图片");
        Map<String, Object> p = st.posts.add(m("uid", s(u.get("uid")), "content", r.get("content"), "imgs", imgs,
                "lat", r.get("lat"), "lng", r.get("lng"), "location", r.get("location"), "recommend", "0", "created_at", now()));
        award(u.get("uid"), 20);
        r.msg = "发布成功";
        return m("sns_id", p.get("sns_id"));
    }

    private Map<String, Object> postRow(Map<String, Object> p, Req r) {
        Map<String, Object> out = withBrief(p);
        List<Map<String, Object>> imgs = new ArrayList<>();
        for (Object path : listOrEmpty(p.get("imgs"))) imgs.add(m("path", path));
        out.remove("imgs");
        out.put("imgs_base_url", r.base);
        out.put("sns_data", imgs.isEmpty() ? new ArrayList<>() : m("imgs", imgs));
        out.put("hit_num", st.related("snshit", p.get("sns_id"), false).size());
        out.put("is_hit", st.has("snshit", myId(r), p.get("sns_id")) ? 1 : 0);
        out.put("is_attention", st.has("follow", myId(r), p.get("uid")) ? 1 : 0);
        return out;
    }

    /** type 1 the square (posts with images), 2 the caller's follows and own posts, 3 the posts of uid, else all */
    private Object snsList(Req r) {
        String type = r.get("type"), me = myId(r);
        String uid = r.get("uid").isEmpty() ? me : r.get("uid");
        if (type.equals("2") || type.equals("3") && uid.isEmpty()) me(r);
        List<String> follows = st.related("follow", me, true);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> p : newestFirst(st.posts.values())) {
            String author = s(p.get("uid"));
            boolean in = type.equals("1") ? !listOrEmpty(p.get("imgs")).isEmpty() : type.equals("2") ? author.equals(me) || follows.contains(author)
                    : !type.equals("3") || author.equals(uid);
            if (in) rows.add(postRow(p, r));
        }
        return page(r, rows, "models");
    }

    private Object hitSns(Req r) {
        Map<String, Object> u = me(r);
        Map<String, Object> p = row(st.posts, r.get("sns_id"), "动态");
        boolean on = st.toggle("snshit", u.get("uid"), p.get("sns_id"));
        if (on) {
            award(u.get("uid"), 5);
            notify(p.get("uid"), u.get("uid"), 2, 302, p.get("sns_id"), "新的点赞", name(u) + " 赞了你的动态");
        }
        r.msg = on ? "点赞成功" : "取消点赞";
        return m("hit_num", st.related("snshit", p.get("sns_id"), false).size(), "is_hit", on ? 1 : 0);
    }

    private Object snsHits(Req r) {
        Map<String, Object> p = row(st.posts, r.get("sns_id"), "动态");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String uid : newestFirst(st.related("snshit", p.get("sns_id"), false))) rows.add(brief(uid));
        return page(r, rows, "models");
    }

    private Object delSns(Req r) {
        Map<String, Object> p = own(r, st.posts, r.get("sns_id"), "动态");
        st.unrelate("snshit", p.get("sns_id"));
        st.posts.remove(s(p.get("sns_id")));
        r.msg = "删除成功";
        return null;
    }

    // ---------------------------------------------------------------- skate sessions

    private Object shuaCreate(Req r) {
        Map<String, Object> u = me(r);
        if (!isNum(r.get("distance"))) throw fail("距离不正确");
        double km = dbl(r.get("distance"));
        st.records.add(m("uid", s(u.get("uid")), "distance", String.format("%.2f", km), "duration", num(r.get("duration")),
                "pace", num(r.get("pace")), "calorie", r.get("calorie"), "img", r.get("img"),
                "city", r.get("city").isEmpty() ? "38" : r.get("city"), "created_at", now()));
        award(u.get("uid"), (int) (km * 100));
        r.msg = "保存成功";
        return null;
    }

    private Object shuaList(Req r) {
        Map<String, Object> u = me(r);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> rec : newestFirst(st.records.where("uid", u.get("uid")))) {
            Map<String, Object> row = withBrief(rec);
            long d = num(rec.get("duration")), pace = num(rec.get("pace"));
            row.put("duration", String.format("%02d:%02d:%02d", d / 3600, d / 60 % 60, d % 60));
            row.put("pace", pace / 60 + "'" + String.format("%02d", pace % 60));
            rows.add(row);
        }
        return page(r, rows, "models");
    }

    /** the ranking entry of (uid, type), made on first use */
    private Map<String, Object> rankEntry(String uid, String type) {
        for (Map<String, Object> e : st.ranks.where("uid", uid)) {
            if (s(e.get("type")).equals(type)) return e;
        }
        return st.ranks.add(m("uid", uid, "type", type));
    }

    /** type 1: the last 7 days, type 2: all time; users ranked by distance */
    private Object shuaRanks(Req r) {
        String type = r.get("type").equals("2") ? "2" : "1";
        long since = type.equals("1") ? System.currentTimeMillis() / 1000 - 7 * 86400 : 0;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> u : st.users.values()) {
            double d = distance(skateRecords(u.get("uid"), since));
            if (d > 0) {
                Map<String, Object> e = rankEntry(s(u.get("uid")), type);
                Map<String, Object> row = brief(u.get("uid"));
                row.put("sid", e.get("sid"));
                row.put("distance", String.format("%.2f", d));
                row.put("hit_num", st.related("rankhit", e.get("sid"), false).size());
                row.put("is_hit", st.has("rankhit", myId(r), e.get("sid")) ? 1 : 0);
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Double.compare(dbl(b.get("distance")), dbl(a.get("distance"))));
        Map<String, Object> out = m("my_rank", "未上榜", "my_distance", "0.00", "my_hit_num", 0, "my_sid", "");
        if (r.uid != null) {
            Map<String, Object> mine = rankEntry(myId(r), type);
            out.put("my_sid", mine.get("sid"));
            out.put("my_hit_num", st.related("rankhit", mine.get("sid"), false).size());
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).get("uid").equals(myId(r))) {
                    out.put("my_rank", i + 1);
                    out.put("my_distance", rows.get(i).get("distance"));
                }
            }
        }
        out.put("ranks", rows.subList(0, Math.min(50, rows.size())));
        return out;
    }

    private Object shuaHit(Req r) {
        Map<String, Object> u = me(r);
        Map<String, Object> e = row(st.ranks, r.get("sid"), "排名");
        boolean on = st.toggle("rankhit", u.get("uid"), e.get("sid"));
        r.msg = on ? "点赞成功" : "取消点赞";
        return m("hit_num", st.related("rankhit", e.get("sid"), false).size());
    }
}
