package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the forum server the app talks to through AppApi (the calls AppApi makes,
 * as its callers read the answers). It keeps its state in memory: loaded from seed.json at every start, then
 * changed by the calls. Times in seed.json are seconds relative to the start (negative = past).
 * Seed rows: thread posts [uid, time, html, price], auction bids [uid, price, time], auto-bids
 * [uid, max, step], slides [type, id, picture], system messages [uid, time, title, html].
 * Pictures live in pics/ beside this file (or -Dforumserver.home=DIR), uploads in memory.
 */
public class ForumServer {

    private static final String HOME = System.getProperty("forumserver.home", "stubs/forumserver");

    private HttpServer http;
    private JSONObject seed;
    private int pageSize, postPageSize;
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>(), forums = new LinkedHashMap<>(),
            threads = new LinkedHashMap<>(), posts = new LinkedHashMap<>(), auctions = new LinkedHashMap<>(),
            specials = new LinkedHashMap<>(), mcs = new LinkedHashMap<>(), sysMsgs = new LinkedHashMap<>(),
            orders = new LinkedHashMap<>(), atts = new LinkedHashMap<>();
    private final Map<Integer, byte[]> attBytes = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>(), ids = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** A refused call: answered with retcode and the error text. */
    static class Refuse extends Exception {
        final int code;
        Refuse(int code, String error) { super(error); this.code = code; }
    }

    record Part(String name, byte[] data, String type) {}

    /** One request: path segments, text fields (query and body), uploaded files, the user. */
    class Req {
        String[] seg;
        Map<String, List<String>> fields = new HashMap<>();
        List<Part> files = new ArrayList<>();
        String base;
        boolean post;
        JSONObject user;

        void add(String k, String v) { fields.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }
        String s(String k) { List<String> v = fields.get(k); return v == null ? "" : v.get(0).trim(); }
        int i(String k) { return toInt(s(k)); }
        int seg(int n) { return seg.length > n ? toInt(seg[n]) : 0; }
        List<String> all(String k) { return fields.getOrDefault(k, new ArrayList<>()); }
    }

    public static ForumServer start() throws IOException {
        return start(0);
    }

    public static ForumServer start(int port) throws IOException {
        return new ForumServer(port);
    }

    private ForumServer(int port) throws IOException {
        try {
            load();
        } catch (Exception e) {
            throw new IOException("seed.json: " + e, e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ForumServer server = new ForumServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.url());
    }

    // ---- state ----

    private static int now() { return (int) (System.currentTimeMillis() / 1000); }

    private static int toInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    /** A new id of that kind, or records a seed id (seen > 0) so later ids come after it. */
    private int next(String kind, int seen) {
        int id = seen > 0 ? seen : ids.getOrDefault(kind, 0) + 1;
        ids.put(kind, Math.max(id, ids.getOrDefault(kind, 0)));
        return id;
    }

    private static boolean has(JSONArray a, int value) {
        for (int i = 0; i < a.length(); i++) if (a.optInt(i) == value) return true;
        return false;
    }

    private static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject copy(JSONObject from, String... keys) throws Exception {
        return new JSONObject(from, keys);
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    private void load() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(new File(HOME, "seed.json").toPath()), StandardCharsets.UTF_8));
        int t0 = now();
        pageSize = seed.getInt("pagesize");
        postPageSize = seed.getInt("postpagesize");
        for (JSONObject u : list(seed.getJSONArray("users"))) {
            u.put("regtime", t0 + u.optInt("regtime"));
            u.put("last_timestamp", t0);
            u.put("avatar", "/pics/" + u.optString("avatar", "avatar.png"));
            for (String k : new String[] {"favs", "follows"}) if (!u.has(k)) u.put(k, new JSONArray());
            users.put(next("uid", u.getInt("uid")), u);
        }
        for (JSONObject c : list(seed.getJSONArray("conversations"))) {
            JSONObject mc = newMc(c.getJSONArray("users").getInt(0), c.getJSONArray("users").getInt(1));
            JSONArray ms = c.getJSONArray("msgs");
            for (int i = 0; i < ms.length(); i++) addMsg(mc, users.get(ms.getJSONArray(i).getInt(0)), ms.getJSONArray(i).getString(2), t0 + ms.getJSONArray(i).getInt(1));
        }
        JSONArray sys = seed.getJSONArray("sysmsgs");
        for (int i = 0; i < sys.length(); i++)
            addSys(sys.getJSONArray(i).getInt(0), sys.getJSONArray(i).getString(2), sys.getJSONArray(i).getString(3), t0 + sys.getJSONArray(i).getInt(1));
        for (JSONObject r : list(seed.getJSONArray("orders"))) {
            r.put("create_timestamp", t0 + r.getInt("t"));
            orders.put(next("orderid", r.getInt("orderid")), r);
        }
        for (JSONObject f : list(seed.getJSONArray("forums"))) forums.put(f.getInt("fid"), f);
        for (JSONObject s : list(seed.getJSONArray("specials"))) {
            s.put("start", t0 + s.getInt("start")).put("end", t0 + s.getInt("end"));
            specials.put(s.getInt("spid"), s);
        }
        for (JSONObject t : list(seed.getJSONArray("threads"))) {
            JSONArray ps = t.getJSONArray("posts");
            JSONObject u = users.get(ps.getJSONArray(0).getInt(0));
            t.put("special", t.optInt("special", 1));
            JSONObject a = t.optJSONObject("auction");
            if (a != null) initAuction(a, u, t.getString("title"), t0 + a.getInt("start"), t0 + a.getInt("end"));
            JSONObject info = t.optJSONObject("info");
            if (info != null) initInfo(info, t.getInt("tid"), u, info.getInt("price"), info.optInt("post_fee"));
            int views = t.optInt("views");
            newThread(t, u, t0 + ps.getJSONArray(0).getInt(1));
            threads.put(next("tid", t.getInt("tid")), t);
            for (int i = 0; i < ps.length(); i++) {
                JSONArray p = ps.getJSONArray(i);
                JSONObject post = addPost(t, users.get(p.getInt(0)), p.getString(2), t0 + p.getInt(1), p.optInt(3));
                if (a != null && p.optInt(3) > 0) place(a, users.get(p.getInt(0)), p.getInt(3), t0 + p.getInt(1));
                if (info != null && i > 0 && i == info.optInt("deal")) deal(t, users.get(p.getInt(0)), p.getInt(3), t0 + p.getInt(1));
                if (info != null && i > 0 && p.getInt(0) == u.getInt("uid") && p.optInt(3) > 0) info.put("price", p.getInt(3));
            }
            t.put("views", views);
        }
        for (JSONObject a : list(seed.getJSONArray("auctions"))) {
            JSONObject s = specials.get(a.optInt("spid"));
            JSONArray bids = a.optJSONArray("bids"), auto = a.optJSONArray("auto");
            initAuction(a, users.get(a.getInt("uid")), a.getString("title"),
                    s != null ? s.getInt("start") : t0 + a.getInt("start"), s != null ? s.getInt("end") : t0 + a.getInt("end"));
            JSONArray pics = new JSONArray();
            for (int i = 0; i < a.getJSONArray("pics").length(); i++) pics.put("/pics/" + a.getJSONArray("pics").getString(i));
            a.put("pics", pics).put("content", a.optString("content", a.getString("title") + "，包老包真，欢迎出价。"));
            a.put("sptype", a.optInt("sptype")).put("spid", a.optInt("spid"));
            for (int i = 0; bids != null && i < bids.length(); i++)
                place(a, users.get(bids.getJSONArray(i).getInt(0)), bids.getJSONArray(i).getInt(1), t0 + bids.getJSONArray(i).getInt(2));
            for (int i = 0; auto != null && i < auto.length(); i++)
                a.getJSONArray("autobids").put(o("uid", auto.getJSONArray(i).getInt(0), "max", auto.getJSONArray(i).getInt(1), "step", auto.getJSONArray(i).getInt(2)));
            auctions.put(next("actid", a.getInt("actid")), a);
        }
    }

    private void initAuction(JSONObject a, JSONObject seller, String title, int start, int end) throws Exception {
        a.put("uid", seller.getInt("uid")).put("username", seller.getString("username")).put("title", title);
        a.put("create_timestamp", start).put("start_timestamp", start).put("end_timestamp", end).put("auction_price", a.getInt("price_start"));
        a.put("auction_uid", 0).put("auction_username", "").put("bids", new JSONArray()).put("autobids", new JSONArray());
        for (String k : new String[] {"price_reserve", "price_buyout", "post_fee"}) a.put(k, a.optInt(k));
        a.put("time_limited", a.optString("time_limited", "0H"));
    }

    private JSONObject initInfo(JSONObject info, int tid, JSONObject seller, int price, int postFee) throws Exception {
        info.put("tid", tid).put("uid", seller.getInt("uid")).put("price_start", price).put("price", price).put("post_fee", postFee);
        info.put("trx_price", 0).put("trx_uid", 0).put("trx_username", "").put("trx_timestamp", 0).put("orderid", 0);
        return info;
    }

    private void newThread(JSONObject t, JSONObject u, int time) throws Exception {
        t.put("authorid", u.getInt("uid")).put("author", u.getString("username")).put("create_timestamp", time);
        t.put("lastpost", time).put("views", 0).put("replies", -1).put("showtype", 0).put("mtype", t.optInt("mtype"));
        t.put("pids", new JSONArray());
    }

    private JSONObject addPost(JSONObject t, JSONObject u, String html, int time, int price) throws Exception {
        JSONArray pids = t.getJSONArray("pids");
        JSONObject p = o("pid", next("pid", 0), "tid", t.getInt("tid"), "fid", t.getInt("fid"), "isfirst", pids.length() == 0 ? 1 : 0,
                "title", pids.length() == 0 ? t.getString("title") : "", "authorid", u.getInt("uid"), "author", u.getString("username"),
                "create_timestamp", time, "content", html, "__floor__", pids.length(), "info_price", price);
        posts.put(p.getInt("pid"), p);
        pids.put(p.getInt("pid"));
        t.put("replies", t.getInt("replies") + 1).put("lastpost", time);
        return p;
    }

    private JSONObject newMc(int uid1, int uid2) throws Exception {
        JSONObject mc = o("mcid", next("mcid", 0), "users", new JSONArray().put(uid1).put(uid2), "msgs", new JSONArray(), "last_timestamp", 0);
        mcs.put(mc.getInt("mcid"), mc);
        return mc;
    }

    private void addMsg(JSONObject mc, JSONObject u, String text, int time) throws Exception {
        mc.getJSONArray("msgs").put(o("id", next("msgid", 0), "mcid", mc.getInt("mcid"), "content", text,
                "sender_username", u.getString("username"), "create_timestamp", time));
        mc.put("last_timestamp", time).put("last_title", text.length() > 20 ? text.substring(0, 20) + "…" : text);
    }

    private void addSys(int uid, String title, String html, int time) throws Exception {
        int id = next("sysid", 0);
        sysMsgs.put(id, o("id", id, "uid", uid, "title", title, "content", html, "create_timestamp", time));
    }

    // ---- rules ----

    private static void check(boolean ok, String error) throws Refuse {
        if (!ok) throw new Refuse(1, error);
    }

    private JSONObject me(Req r) throws Refuse {
        if (r.user == null) throw new Refuse(2, "请先登录");
        return r.user;
    }

    /** Yuan text ("12.50") to fen; -1 when it is not a price. */
    private static int fen(String yuan) {
        if (yuan.isEmpty() || yuan.equals("null")) return 0;
        try { return new BigDecimal(yuan).movePointRight(2).intValueExact(); } catch (Exception e) { return -1; }
    }

    private static String rmb(int fen) {
        return BigDecimal.valueOf(fen).movePointLeft(2).setScale(2).toPlainString();
    }

    private static int price(Req r, String key, String name) throws Refuse {
        int p = fen(r.s(key));
        check(p >= 0, name + "格式不正确");
        return p;
    }

    /** Plain text posted by the app as HTML. */
    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br>");
    }

    private String status(JSONObject a) {
        return status(a.optInt("start_timestamp"), a.optInt("end_timestamp"));
    }

    private static String status(int start, int end) {
        int t = now();
        return t < start ? "pre" : t < end ? "ing" : "end";
    }

    private String countdown(JSONObject a) {
        String st = status(a);
        if (st.equals("end")) return "已结束";
        int left = (st.equals("pre") ? a.optInt("start_timestamp") : a.optInt("end_timestamp")) - now();
        return (st.equals("pre") ? "距开拍" : "剩余") + left / 86400 + "天" + left % 86400 / 3600 + "小时" + left % 3600 / 60 + "分";
    }

    /** A bid of u on auction a (a thread auction or a listed one); refused by the rules. */
    private void bid(JSONObject a, JSONObject u, int price) throws Exception {
        check(!status(a).equals("end"), "拍卖已结束");
        check(a.getInt("uid") != u.getInt("uid"), "不能对自己的拍品出价");
        int min = a.getInt("auction_price") + a.getInt("price_step");
        check(price >= min, "出价不能低于 " + rmb(min));
        place(a, u, price, now());
        autoBids(a);
    }

    private void place(JSONObject a, JSONObject u, int price, int time) throws Exception {
        int before = a.getInt("auction_uid");
        if (before > 0 && before != u.getInt("uid"))
            addSys(before, "出价被超过", "<p>您在《" + html(a.getString("title")) + "》的出价已被超过，当前价 " + rmb(price) + " 元。</p>", time);
        a.getJSONArray("bids").put(o("id", next("bidid", 0), "username", u.getString("username"), "price", price, "create_timestamp", time));
        a.put("auction_price", price).put("auction_uid", u.getInt("uid")).put("auction_username", u.getString("username"));
        if (a.getInt("price_buyout") > 0 && price >= a.getInt("price_buyout")) a.put("end_timestamp", time);
    }

    /** Each auto-bidder who is not on top rebids current + his step while that stays within his max. */
    private void autoBids(JSONObject a) throws Exception {
        for (boolean again = true; again && !status(a).equals("end"); ) {
            again = false;
            for (JSONObject ab : list(a.getJSONArray("autobids"))) {
                int p = a.getInt("auction_price") + ab.getInt("step");
                if (ab.getInt("uid") != a.getInt("auction_uid") && p <= ab.getInt("max") && !status(a).equals("end")) {
                    place(a, users.get(ab.getInt("uid")), p, now());
                    again = true;
                }
            }
        }
    }

    /** The deal of an info thread: fills the info's trx fields and makes the order. */
    private void deal(JSONObject t, JSONObject buyer, int price, int time) throws Exception {
        JSONObject info = t.getJSONObject("info");
        int orderid = next("orderid", 0);
        orders.put(orderid, o("orderid", orderid, "buyer", buyer.getInt("uid"), "seller", info.getInt("uid"), "items", t.getString("title"),
                "status", 0, "amount", price + info.optInt("post_fee"), "create_timestamp", time));
        info.put("trx_price", price).put("trx_uid", buyer.getInt("uid")).put("trx_username", buyer.getString("username"))
                .put("trx_timestamp", time).put("orderid", orderid);
        String text = "<p>《" + html(t.getString("title")) + "》以 " + rmb(price) + " 元成交，订单号 " + orderid + "。</p>";
        addSys(buyer.getInt("uid"), "交易成交", text, time);
        addSys(info.getInt("uid"), "交易成交", text, time);
    }

    /** Pictures of a post: the aids[] of earlier uploads plus pictures sent with it, as paths. */
    private List<String> pictures(Req r, JSONObject u) throws Exception {
        List<String> pics = new ArrayList<>();
        for (String s : r.all("aids[]")) {
            int aid = toInt(s);
            if (aid == 0) continue;
            check(atts.containsKey(aid) && atts.get(aid).getInt("uid") == u.getInt("uid"), "附件不存在");
            pics.add("/att/" + aid);
        }
        for (int aid : store(r, u)) pics.add("/att/" + aid);
        return pics;
    }

    /** Posted text as HTML with its pictures as img tags. */
    private String content(Req r, JSONObject u) throws Exception {
        StringBuilder sb = new StringBuilder(html(r.s("content")));
        for (String pic : pictures(r, u)) sb.append("<p><img src=\"").append(pic).append("\"></p>");
        return sb.toString();
    }

    private List<Integer> store(Req r, JSONObject u) throws Exception {
        List<Integer> aids = new ArrayList<>();
        for (Part p : r.files) {
            if (p.data().length == 0) continue;
            int aid = next("aid", 0);
            atts.put(aid, o("uid", u.getInt("uid"), "type", p.type()));
            attBytes.put(aid, p.data());
            aids.add(aid);
        }
        return aids;
    }

    /** A forum that asks a posting fee takes it from the user's money after checking his password. */
    private void pay(JSONObject f, JSONObject u, Req r) throws Exception {
        if (f.optString("pay_fee").isEmpty()) return;
        check(r.s("mypassword").equals(u.getString("password")), "请输入正确的登录密码以支付发帖费用");
        JSONObject ext = u.getJSONObject("ext");
        int fee = (fen(f.getString("pay_fee")) + 99) / 100;
        check(ext.optInt("金钱") >= fee, "金钱不足，无法支付发帖费用");
        ext.put("金钱", ext.optInt("金钱") - fee);
    }

    // ---- views ----

    /** Post HTML for the app: paths made absolute, a tap on a picture opens it (jsClick.showImg). */
    private static String abs(String base, String html) {
        return html.replace("<img src=\"/", "<img onclick=\"window.jsClick.showImg(this.src)\" src=\"/").replace("src=\"/", "src=\"" + base + "/");
    }

    private JSONObject forumView(JSONObject f) throws Exception {
        int ts = 0, ps = 0;
        for (JSONObject t : threads.values()) if (t.getInt("fid") == f.getInt("fid")) { ts++; ps += t.getInt("replies") + 1; }
        return copy(f, "fid", "name", "viewset", "special", "enable_type").put("threads", ts).put("posts", ps);
    }

    private JSONObject threadView(JSONObject t) throws Exception {
        return copy(t, "fid", "tid", "title", "authorid", "author", "special", "views", "replies", "create_timestamp", "showtype", "mtype");
    }

    private JSONObject auctionView(JSONObject a, Req r) throws Exception {
        JSONObject v = copy(a, "actid", "tid", "cateid", "spid", "title", "content", "time_limited", "price_start", "auction_price", "price_step",
                "price_buyout", "price_reserve", "post_fee", "username", "auction_username", "create_timestamp", "start_timestamp", "end_timestamp");
        String st = status(a);
        boolean dealt = st.equals("end") && a.getInt("auction_uid") > 0 && a.getInt("auction_price") >= a.getInt("price_reserve");
        v.put("__status__", st).put("countdown", countdown(a)).put("auction_status", dealt ? "D" : "");
        JSONArray pics = new JSONArray();
        for (int i = 0; a.has("pics") && i < a.getJSONArray("pics").length(); i++) pics.put(r.base + a.getJSONArray("pics").getString(i));
        return v.put("piclist", pics);
    }

    private JSONObject userView(JSONObject u, Req r) throws Exception {
        return o("uid", u.getInt("uid"), "username", u.getString("username"), "avatar", r.base + u.getString("avatar"));
    }

    private JSONObject payInfo(String fee) throws Exception {
        return o("is_need_pay", fee.isEmpty() ? 0 : 1, "need_pay_fee", fee.isEmpty() ? "0.00" : fee);
    }

    /** Serves one page of rows into out[key] with pageinfo; page -1 or past the end is the last page. */
    private JSONObject page(JSONObject out, String key, List<JSONObject> rows, int page, int size) throws Exception {
        int total = rows.size(), totalpage = Math.max(1, (total + size - 1) / size);
        page = page == -1 || page > totalpage ? totalpage : Math.max(page, 1);
        int start = (page - 1) * size, end = Math.min(start + size, total);
        out.put(key, new JSONArray(rows.subList(Math.min(start, total), end)));
        return out.put("pageinfo", o("pagesize", size, "total", total, "totalpage", totalpage, "page", page,
                "start", total == 0 ? 0 : start + 1, "end", end));
    }

    private JSONObject forum(int fid) throws Refuse {
        check(forums.containsKey(fid), "版块不存在");
        return forums.get(fid);
    }

    private JSONObject thread(int tid) throws Refuse {
        check(threads.containsKey(tid), "帖子不存在");
        return threads.get(tid);
    }

    private JSONObject user(int uid) throws Refuse {
        check(users.containsKey(uid), "用户不存在");
        return users.get(uid);
    }

    private List<JSONObject> threadRows(java.util.function.Predicate<JSONObject> keep, Comparator<JSONObject> order) throws Exception {
        List<JSONObject> ts = new ArrayList<>(), rows = new ArrayList<>();
        for (JSONObject t : threads.values()) if (keep.test(t)) ts.add(t);
        ts.sort(order);
        for (JSONObject t : ts) rows.add(threadView(t));
        return rows;
    }

    private static Comparator<JSONObject> desc(String key) {
        return Comparator.comparingInt((JSONObject x) -> -x.optInt(key)).thenComparingInt(x -> -x.optInt("tid") - x.optInt("actid"));
    }

    private List<JSONObject> auctionRows(java.util.function.Predicate<JSONObject> keep, Comparator<JSONObject> order, Req r) throws Exception {
        List<JSONObject> as = new ArrayList<>(), rows = new ArrayList<>();
        for (JSONObject a : auctions.values()) if (keep.test(a)) as.add(a);
        as.sort(order);
        for (JSONObject a : as) rows.add(auctionView(a, r));
        return rows;
    }

    private JSONArray categories() throws Exception {
        JSONArray cs = new JSONArray(), seedCs = seed.getJSONArray("categories");
        for (int i = 0; i < seedCs.length(); i++) cs.put(o("cateid", seedCs.getJSONArray(i).getInt(0), "catename", seedCs.getJSONArray(i).getString(1)));
        return cs;
    }

    // ---- calls ----

    private JSONObject api(String path, Req r) throws Exception {
        JSONObject out = new JSONObject().put("retcode", 0);
        JSONObject u = r.user;
        int t0 = now();
        switch (path) {
            case "checkVersion": {
                JSONObject v = seed.getJSONObject("version");
                return out.put("versionInfo", copy(v, "verCode", "version", "dscr").put("url", r.base + "/download/" + v.getString("file")));
            }
            case "getAbout":
                return out.put("content", seed.getString("about"));
            case "getSlides": {
                JSONArray rows = new JSONArray(), ss = seed.getJSONArray("slides");
                for (int i = 0; i < ss.length(); i++)
                    rows.put(o("type", ss.getJSONArray(i).getInt(0), "id", ss.getJSONArray(i).getInt(1), "picurl", r.base + "/pics/" + ss.getJSONArray(i).getString(2), "weburl", ""));
                return out.put("rows", rows);
            }
            case "forumList": {
                JSONArray rows = new JSONArray();
                for (JSONObject f : forums.values()) if (f.optInt("up") == r.seg(1)) rows.put(forumView(f));
                return out.put("forums", rows);
            }
            case "threadList": {
                JSONObject f = forum(r.seg(1));
                JSONArray subs = new JSONArray();
                for (JSONObject s : forums.values()) if (s.optInt("up") == f.getInt("fid")) subs.put(forumView(s));
                String filter = r.s("filter");
                Comparator<JSONObject> order = filter.equals("newtpc") ? desc("create_timestamp") : filter.equals("lastpost") ? desc("lastpost")
                        : Comparator.comparingInt((JSONObject x) -> -x.optInt("displayorder")).thenComparing(desc("lastpost"));
                List<JSONObject> rows = (f.getInt("viewset") & 2) == 0 ? new ArrayList<>() : threadRows(t -> t.optInt("fid") == f.optInt("fid"), order);
                return page(out.put("forum", forumView(f)).put("subforums", subs), "threads", rows, r.seg(2), pageSize);
            }
            case "postList": {
                JSONObject t = thread(r.seg(1));
                t.put("views", t.getInt("views") + 1);
                List<JSONObject> rows = new ArrayList<>();
                for (int i = 0; i < t.getJSONArray("pids").length(); i++) {
                    JSONObject p = posts.get(t.getJSONArray("pids").getInt(i));
                    rows.add(new JSONObject(p.toString()).put("content", abs(r.base, p.getString("content")))
                            .put("signature", users.get(p.getInt("authorid")).getString("signature")));
                }
                page(out.put("forum", forumView(forums.get(t.getInt("fid")))).put("thread", threadView(t)), "posts", rows, r.seg(2), postPageSize);
                if (t.has("auction")) out.put("auction", auctionView(t.getJSONObject("auction"), r).put("tid", t.getInt("tid")));
                if (t.has("info")) out.put("info", t.getJSONObject("info"));
                return out;
            }
            case "addFav": {
                me(r);
                boolean isForum = r.s("type").equals("forum");
                int id = isForum ? forum(r.i("fid")).getInt("fid") : thread(r.i("tid")).getInt("tid");
                JSONArray favs = u.getJSONArray("favs");
                for (int i = 0; i < favs.length(); i++)
                    check(favs.getJSONArray(i).getInt(0) != (isForum ? 2 : 1) || favs.getJSONArray(i).getInt(1) != id, isForum ? "本版块已收藏" : "本帖已收藏");
                favs.put(new JSONArray().put(isForum ? 2 : 1).put(id));
                return out;
            }
            case "auctionList": {
                int cateid = r.seg(1);
                String f = r.s("f");
                boolean running = f.equals("0-0-12") || f.equals("000-000-000"), ended = f.equals("0-0-13");
                List<JSONObject> rows = auctionRows(a -> (cateid == 0 || a.optInt("cateid") == cateid)
                        && (!running || status(a).equals("ing")) && (!ended || status(a).equals("end")),
                        f.equals("000-000-000") ? Comparator.comparingInt((JSONObject a) -> a.optInt("end_timestamp")) : desc("start_timestamp"), r);
                return page(out.put("categories", categories()), "rows", rows, r.seg(2), pageSize);
            }
            case "auctionShow":
                if (auctions.containsKey(r.seg(1))) out.put("auction", auctionView(auctions.get(r.seg(1)), r));
                return out;
            case "auctionLog": {
                check(auctions.containsKey(r.i("actid")), "拍品不存在");
                List<JSONObject> rows = list(auctions.get(r.i("actid")).getJSONArray("bids"));
                java.util.Collections.reverse(rows);
                return page(out, "rows", rows, r.i("page"), pageSize);
            }
            case "auctionBid": {
                me(r);
                check(auctions.containsKey(r.i("actid")), "拍品不存在");
                bid(auctions.get(r.i("actid")), u, price(r, "auction_price", "出价"));
                return out;
            }
            case "auctionAutoBid": {
                me(r);
                check(auctions.containsKey(r.i("actid")), "拍品不存在");
                JSONObject a = auctions.get(r.i("actid"));
                int max = price(r, "price_max", "最高价"), step = price(r, "price_step", "加价幅度");
                check(!status(a).equals("end"), "拍卖已结束");
                check(a.getInt("uid") != u.getInt("uid"), "不能对自己的拍品出价");
                check(step >= a.getInt("price_step"), "加价幅度不能低于 " + rmb(a.getInt("price_step")));
                int min = a.getInt("auction_price") + a.getInt("price_step");
                check(max >= min, "最高价不能低于 " + rmb(min));
                JSONArray autobids = new JSONArray();
                for (JSONObject ab : list(a.getJSONArray("autobids"))) if (ab.getInt("uid") != u.getInt("uid")) autobids.put(ab);
                a.put("autobids", autobids.put(o("uid", u.getInt("uid"), "max", max, "step", step)));
                if (a.getInt("auction_uid") != u.getInt("uid")) place(a, u, Math.min(a.getInt("auction_price") + step, max), t0);
                autoBids(a);
                return out;
            }
            case "postThread": case "postAuction": case "postInfo": {
                me(r);
                JSONObject f = forum(r.i("fid"));
                int special = path.equals("postThread") ? 1 : path.equals("postAuction") ? 4 : 8;
                check((f.optInt("special") & special) != 0, "此版块不允许发布此类帖子");
                if (!r.post) {
                    JSONArray types = new JSONArray(), ft = f.optJSONArray("types");
                    for (int i = 0; ft != null && i < ft.length(); i++) types.put(o("typeid", ft.getJSONArray(i).getInt(0), "typename", ft.getJSONArray(i).getString(1)));
                    return out.put("forum", forumView(f)).put("forumtypes", types).put("pay_info", payInfo(f.optString("pay_fee")));
                }
                return postThread(r, f, special, out);
            }
            case "postReply":
                me(r);
                if (!r.post) return out.put("forum", forumView(forum(r.i("fid")))).put("thread", threadView(thread(r.i("tid"))));
                return postReply(r, out);
            case "specialList": {
                JSONArray rows = new JSONArray();
                for (JSONObject s : specials.values()) rows.put(o("spid", s.getInt("spid"), "spname", s.getString("spname"), "__status__", status(s.getInt("start"), s.getInt("end"))));
                return out.put("rows", rows);
            }
            case "specialShow": {
                JSONObject s = specials.get(r.seg(1));
                check(s != null, "专场不存在");
                JSONArray types = new JSONArray();
                for (int i = 0; i < s.getJSONArray("types").length(); i++) types.put(o("typename", s.getJSONArray("types").getString(i)));
                int typeid = r.i("typeid");
                List<JSONObject> rows = auctionRows(a -> a.optInt("spid") == s.optInt("spid") && a.optInt("sptype") == typeid,
                        Comparator.comparingInt((JSONObject a) -> a.optInt("actid")), r);
                return page(out.put("types", types), "rows", rows, r.i("page"), pageSize);
            }
            case "auctionCreate": {
                me(r);
                if (!r.post) return out.put("categories", categories()).put("pay_info", payInfo(seed.optString("pai_pay_fee")));
                return auctionCreate(r, out);
            }
            case "login": {
                check(!r.s("username").isEmpty() && !r.s("password").isEmpty(), "请输入用户名和密码");
                JSONObject found = null;
                for (JSONObject x : users.values()) if (x.getString("username").equals(r.s("username")) && x.getString("password").equals(r.s("password"))) found = x;
                check(found != null, "用户名或密码错误");
                byte[] b = new byte[12];
                random.nextBytes(b);
                String token = found.getInt("uid") + "+" + Base64.getEncoder().encodeToString(b);
                tokens.put(token, found.getInt("uid"));
                found.put("last_timestamp", t0);
                return out.put("userinfo", userView(found, r)).put("fentanix_auth", token);
            }
            case "upload": {
                me(r);
                boolean avatar = r.seg.length > 1 && r.seg[1].equals("avatar");
                for (Part p : r.files) check(p.name().equals(avatar ? "upfile" : "upfiles[]"), "上传字段不正确");
                List<Integer> aids = store(r, u);
                check(!aids.isEmpty(), "请选择要上传的图片");
                if (avatar) u.put("avatar", "/att/" + aids.get(0));
                return out.put("aids", new JSONArray(aids));
            }
            case "search": {
                String kw = r.s("kw");
                check(!kw.isEmpty(), "请输入搜索关键字");
                if (r.seg.length > 1 && r.seg[1].equals("pai"))
                    return page(out, "rows", auctionRows(a -> a.optString("title").contains(kw), desc("start_timestamp"), r), r.i("page"), pageSize);
                return page(out, "rows", threadRows(t -> t.optString("title").contains(kw), desc("create_timestamp")), r.i("page"), pageSize);
            }
            case "orderBuy": case "orderSell": {
                me(r);
                String side = path.equals("orderBuy") ? "buyer" : "seller";
                JSONArray cs = new JSONArray(), st = seed.getJSONArray("order_status");
                Map<Integer, String> names = new HashMap<>();
                for (int i = 0; i < st.length(); i++) {
                    cs.put(o("id", st.getJSONArray(i).getInt(0), "name", st.getJSONArray(i).getString(1)));
                    names.put(st.getJSONArray(i).getInt(0), st.getJSONArray(i).getString(1));
                }
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject x : orders.values())
                    if (x.getInt(side) == u.getInt("uid") && (r.i("status") == -1 || x.getInt("status") == r.i("status")))
                        rows.add(copy(x, "orderid", "items", "amount", "create_timestamp").put("status", names.get(x.getInt("status"))));
                rows.sort(desc("create_timestamp"));
                return page(out.put("categories", cs), "rows", rows, r.i("page"), pageSize);
            }
            case "msgList": {
                me(r);
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject mc : mcs.values()) {
                    JSONArray us = mc.getJSONArray("users");
                    int other = us.getInt(0) == u.getInt("uid") ? us.getInt(1) : us.getInt(1) == u.getInt("uid") ? us.getInt(0) : 0;
                    if (other > 0) rows.add(copy(mc, "mcid", "last_title", "last_timestamp").put("rusername", users.get(other).getString("username")));
                }
                rows.sort(desc("last_timestamp"));
                return page(out, "rows", rows, r.i("page"), pageSize);
            }
            case "msgShow":
                return out.put("rows", mc(r).getJSONArray("msgs"));
            case "msgReply": {
                JSONObject mc = mc(r);
                check(!r.s("content").isEmpty(), "内容不能为空");
                addMsg(mc, u, html(r.s("content")), t0);
                return out;
            }
            case "msgSend": {
                me(r);
                if (!r.post) return out;
                List<JSONObject> to = new ArrayList<>();
                for (String name : r.s("usernames").split("[,，;；\\s]+")) {
                    if (name.isEmpty()) continue;
                    JSONObject found = null;
                    for (JSONObject x : users.values()) if (x.getString("username").equals(name)) found = x;
                    check(found != null, "用户 " + name + " 不存在");
                    check(found != u, "不能给自己发消息");
                    to.add(found);
                }
                check(!to.isEmpty(), "请填写收信人");
                check(!r.s("content").isEmpty(), "内容不能为空");
                JSONArray mcids = new JSONArray();
                for (JSONObject x : to) {
                    JSONObject mc = null;
                    for (JSONObject c : mcs.values()) {
                        JSONArray us = c.getJSONArray("users");
                        if ((us.getInt(0) == u.getInt("uid") && us.getInt(1) == x.getInt("uid")) || (us.getInt(1) == u.getInt("uid") && us.getInt(0) == x.getInt("uid"))) mc = c;
                    }
                    if (mc == null) mc = newMc(u.getInt("uid"), x.getInt("uid"));
                    addMsg(mc, u, html(r.s("content")), t0);
                    mcids.put(mc.getInt("mcid"));
                }
                return out.put("mcids", mcids);
            }
            case "msgSysList": {
                me(r);
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject m : sysMsgs.values()) if (m.getInt("uid") == u.getInt("uid")) rows.add(m);
                rows.sort(desc("create_timestamp").thenComparingInt(m -> -m.optInt("id")));
                return page(out, "rows", rows, r.i("page"), pageSize);
            }
            case "msgSysShow": {
                me(r);
                JSONObject m = sysMsgs.get(r.i("id"));
                check(m != null && m.getInt("uid") == u.getInt("uid"), "消息不存在");
                return out.put("row", m);
            }
            case "userHome": {
                JSONObject x = user(r.seg(1));
                int ts = 0, ps = 0, ds = 0;
                for (JSONObject t : threads.values()) if (t.getInt("authorid") == x.getInt("uid")) { ts++; if (t.optInt("digest") > 0) ds++; }
                for (JSONObject p : posts.values()) if (p.getInt("authorid") == x.getInt("uid")) ps++;
                JSONObject ext = x.getJSONObject("ext");
                int credits = 0;
                for (java.util.Iterator<String> k = ext.keys(); k.hasNext(); ) credits += ext.getInt(k.next());
                return out.put("userExt", userView(x, r).put("threads", ts).put("posts", ps).put("credits", credits).put("gname", x.getString("gname"))
                        .put("digests", ds).put("regtime", x.getInt("regtime")).put("last_timestamp", x.getInt("last_timestamp"))
                        .put("signature", x.getString("signature")).put("__extcredits__", ext));
            }
            case "myThreads": case "myPosts": case "myFollows": {
                int uid = user(r.seg(1)).getInt("uid");
                JSONArray follows = users.get(uid).getJSONArray("follows");
                List<JSONObject> rows;
                if (path.equals("myThreads")) rows = threadRows(t -> t.optInt("authorid") == uid, desc("create_timestamp"));
                else if (path.equals("myFollows")) rows = threadRows(t -> has(follows, t.optInt("authorid")), desc("create_timestamp"));
                else {
                    Map<Integer, Integer> last = new HashMap<>();
                    for (JSONObject p : posts.values()) if (p.optInt("authorid") == uid && p.optInt("isfirst") == 0) last.put(p.optInt("tid"), p.optInt("create_timestamp"));
                    rows = threadRows(t -> last.containsKey(t.optInt("tid")), Comparator.comparingInt((JSONObject t) -> -last.get(t.optInt("tid"))));
                }
                return page(out, "rows", rows, r.i("page"), pageSize);
            }
            case "myFavs": {
                JSONArray favs = user(r.seg(1)).getJSONArray("favs");
                List<JSONObject> rows = new ArrayList<>();
                for (int i = favs.length() - 1; i >= 0; i--) {
                    int type = favs.getJSONArray(i).getInt(0), id = favs.getJSONArray(i).getInt(1);
                    rows.add(o("type", type, "id", id, "title", type == 1 ? threads.get(id).getString("title") : forums.get(id).getString("name")));
                }
                return page(out, "rows", rows, r.i("page"), pageSize);
            }
            default:
                return null;
        }
    }

    private JSONObject mc(Req r) throws Exception {
        me(r);
        JSONObject mc = mcs.get(r.i("mcid"));
        check(mc != null && has(mc.getJSONArray("users"), r.user.getInt("uid")), "会话不存在");
        return mc;
    }

    private JSONObject postThread(Req r, JSONObject f, int special, JSONObject out) throws Exception {
        JSONObject u = r.user;
        String title = r.s("title"), content = r.s("content");
        check(!title.isEmpty(), "标题不能为空");
        check(!content.isEmpty(), "内容不能为空");
        int t0 = now();
        JSONObject t = o("tid", 0, "fid", f.getInt("fid"), "typeid", r.i("typeid"), "title", title, "special", special);
        if (special == 4) {
            JSONObject a = o("price_start", price(r, "price_start", "起拍价"), "price_step", price(r, "price_step", "加价幅度"),
                    "price_reserve", price(r, "price_reserve", "保留价"), "price_buyout", price(r, "price_buyout", "一口价"),
                    "post_fee", price(r, "post_fee", "邮费"), "time_limited", r.s("time_limited"));
            check(a.getInt("price_start") > 0, "起拍价必须大于0");
            check(a.getInt("price_step") > 0, "加价幅度必须大于0");
            initAuction(a, u, title, t0, t0 + hours(r.s("time_limited")) * 3600);
            t.put("auction", a);
        } else if (special == 8) {
            int p = price(r, "price", "价格");
            check(p > 0, "价格必须大于0");
            t.put("info", initInfo(new JSONObject(), 0, u, p, price(r, "post_fee", "邮费")));
        }
        String html = content(r, u);
        pay(f, u, r);
        t.put("tid", next("tid", 0));
        if (t.has("info")) t.getJSONObject("info").put("tid", t.getInt("tid"));
        newThread(t, u, t0);
        threads.put(t.getInt("tid"), t);
        return out.put("tid", t.getInt("tid")).put("pid", addPost(t, u, html, t0, 0).getInt("pid"));
    }

    private static int hours(String timeLimited) throws Refuse {
        check(timeLimited.matches("0H|12H|24H|48H"), "拍卖时限不正确");
        return timeLimited.equals("0H") ? 7 * 24 : toInt(timeLimited.replace("H", ""));
    }

    private JSONObject postReply(Req r, JSONObject out) throws Exception {
        JSONObject u = r.user, t = thread(r.i("tid"));
        int bidtype = r.i("bidtype"), price = 0, t0 = now();
        String content = r.s("content");
        JSONObject a = t.optJSONObject("auction"), info = t.optJSONObject("info");
        boolean seller = t.getInt("authorid") == u.getInt("uid");
        if (a != null && bidtype == 0 && (price = price(r, "auction_price", "出价")) > 0) {
            bid(a, u, price);
        } else if (info != null && bidtype > 0) {
            check(info.optInt("orderid") == 0, "本帖已成交");
            check(bidtype <= 4, "操作类型不正确");
            check(seller == (bidtype >= 3), bidtype >= 3 ? "只有卖家可以操作" : "不能购买自己的物品");
            if (bidtype == 1) price = info.getInt("price");
            else if (bidtype == 4) {
                JSONObject p = posts.get(r.i("dealpid"));
                check(p != null && p.getInt("tid") == t.getInt("tid") && p.getInt("info_price") > 0 && p.getInt("authorid") != u.getInt("uid"), "出价记录不存在");
                // the seller's acceptance is a post of its own, as every other trade step is
                deal(t, users.get(p.getInt("authorid")), p.getInt("info_price"), t0);
            } else {
                price = price(r, "bargain_price", "价格");
                check(price > 0, "价格必须大于0");
                if (bidtype == 3) info.put("price", price);
            }
        } else {
            check(bidtype == 0, "操作类型不正确");
            check(!content.isEmpty() || !r.files.isEmpty() || !r.all("aids[]").isEmpty(), "回复内容不能为空");
        }
        JSONObject p = addPost(t, u, content(r, u), t0, price);
        if (bidtype == 1) deal(t, u, price, t0);
        return out.put("pid", p.getInt("pid"));
    }

    private JSONObject auctionCreate(Req r, JSONObject out) throws Exception {
        JSONObject u = r.user;
        boolean known = false;
        for (int i = 0; i < seed.getJSONArray("categories").length(); i++) known |= seed.getJSONArray("categories").getJSONArray(i).getInt(0) == r.i("cateid");
        check(known, "请选择拍品分类");
        check(!r.s("title").isEmpty(), "标题不能为空");
        JSONObject a = o("actid", 0, "cateid", r.i("cateid"), "spid", 0, "sptype", 0, "content", r.s("content"),
                "price_start", price(r, "price_start", "起拍价"), "price_step", price(r, "price_step", "加价幅度"),
                "price_reserve", price(r, "price_reserve", "保留价"), "price_buyout", price(r, "price_buyout", "一口价"),
                "post_fee", price(r, "post_fee", "邮费"), "time_limited", r.s("time_limited"));
        check(a.getInt("price_start") > 0, "起拍价必须大于0");
        check(a.getInt("price_step") > 0, "加价幅度必须大于0");
        int t0 = now();
        initAuction(a, u, r.s("title"), t0, t0 + hours(r.s("time_limited")) * 3600);
        JSONArray pics = new JSONArray(pictures(r, u));
        String fee = seed.optString("pai_pay_fee");
        if (!fee.isEmpty()) pay(o("pay_fee", fee), u, r);
        a.put("pics", pics).put("actid", next("actid", 0));
        auctions.put(a.getInt("actid"), a);
        return out.put("actid", a.getInt("actid"));
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.matches("/(pics|download)/[\\w.-]+")) {
                File file = new File(new File(HOME, "pics"), path.substring(path.lastIndexOf('/') + 1));
                if (file.isFile()) {
                    send(ex, 200, path.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
                    return;
                }
            } else if (path.matches("/att/\\d+")) {
                synchronized (this) {
                    int aid = toInt(path.substring(5));
                    if (attBytes.containsKey(aid)) {
                        send(ex, 200, atts.get(aid).optString("type", "image/jpeg"), attBytes.get(aid));
                        return;
                    }
                }
            } else {
                Req r = new Req();
                r.seg = path.replaceAll("^/+", "").split("/");
                String host = ex.getRequestHeaders().getFirst("Host");
                r.base = host != null ? "http://" + host : url();
                r.post = ex.getRequestMethod().equals("POST");
                parseQuery(r, ex.getRequestURI().getRawQuery());
                byte[] body = ex.getRequestBody().readAllBytes();
                String ctype = ex.getRequestHeaders().getFirst("Content-Type");
                if (ctype != null && ctype.startsWith("multipart/")) parseMultipart(r, body, ctype);
                else if (body.length > 0) parseQuery(r, new String(body, StandardCharsets.ISO_8859_1));
                JSONObject out;
                synchronized (this) {
                    r.user = users.get(tokens.get(cookie(ex.getRequestHeaders().getFirst("Cookie"))));
                    try {
                        out = api(r.seg[0], r);
                    } catch (Refuse e) {
                        out = new JSONObject().put("retcode", e.code).put("error", e.getMessage());
                    }
                }
                if (out != null) {
                    send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** The session token from "fentanix_auth=<token>", %2B decoded to +. */
    private static String cookie(String header) {
        if (header == null) return "";
        for (String c : header.split(";")) {
            c = c.trim();
            if (c.startsWith("fentanix_auth=")) return URLDecoder.decode(c.substring(14).replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        return "";
    }

    /** Query or urlencoded body; raw UTF-8 bytes in the request line are taken as UTF-8. */
    private static void parseQuery(Req r, String raw) {
        if (raw == null) return;
        if (raw.chars().allMatch(c -> c < 256)) raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            r.add(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts become fields, parts with a filename become files. */
    private static void parseMultipart(Req r, byte[] body, String ctype) {
        byte[] boundary = ("--" + ctype.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = head.replaceAll("(?s).*[;\\s]name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                String type = head.matches("(?si).*content-type:\\s*([^\\r\\n;]+).*") ? head.replaceAll("(?si).*content-type:\\s*([^\\r\\n;]+).*", "$1").trim() : "image/jpeg";
                r.files.add(new Part(name, data, type));
            } else {
                r.add(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
