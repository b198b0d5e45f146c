/*
 * Caches the app list a connected phone reports and relays launch and re-report commands back to
 * it, all behind one request path prefix. handle trims trailing slashes, returns null for any
 * other path, picks the action from the path suffix (overridden by a query or body act, defaulting
 * to list), then dispatches. A report is filtered and capped, then swapped into four static fields
 * under one lock; list and clear read or reset the same fields under that lock. launch and ask
 * send through MirrorRender.sendPhoneInput and judge success by whether its returned count is
 * above zero.
 */
package cc.mimetix.cast.feature;

import android.content.Context;

import cc.mimetix.cast.L;
import cc.mimetix.cast.MirrorRender;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机已装应用清单接口。
 *
 * <p>手机端上报已装应用清单，这里缓存；可读取清单、请手机重新上报，或直接给手机下发启动某个包名的指令。
 *
 * <p>路由（act 可放在路径后缀、查询串或 body JSON 里）：
 * <pre>
 *   /api/f/applist                 -> act=list：读取缓存清单（count=0 时带引导话术）
 *   /api/f/applist?act=report      -> 手机上报清单
 *   /api/f/applist?act=launch&pkg= -> 给手机下发启动指令
 *   /api/f/applist?act=ask         -> 请手机重新上报
 *   /api/f/applist?act=clear       -> 清空缓存
 * </pre>
 */
public final class AppListApi {

    /**
     * Only static members are used, so there are no instances.
     */
    private AppListApi() {
    }

    private static final String PREFIX = "/api/f/applist";
    private static final int MAX_ITEMS = 500;   // 上报条数上限
    private static final int MAX_NAME = 64;
    private static final int MAX_VER = 32;

    /**
     * Guards the four cache fields together so a reader never mixes values from two different
     * reports.
     */
    private static final Object LOCK = new Object();
    /**
     * Kept as a string and parsed again on each list call, so each response builds its own
     * JSONArray.
     */
    private static String cacheItems = "[]"; // 最近一次合法上报的清单 JSON 数组
    private static int cacheCount = 0;
    private static long cacheAt = 0L;        // 上次上报时间（ms），0=从未上报
    private static String cacheFrom = "";    // 上次上报来源描述

    /**
     * @param query     查询串（读取 act、ip 等参数）
     * @param rawPath   请求路径，尾部斜杠会被剥掉
     * @return 本模块接管的返回 JSON；返回 null 表示非本模块路由（path 不以本前缀开头）
     */
    public static String handle(Context app, String method, String rawPath, String query,
                                String postBody) {
        String p = rawPath;
        if (p == null) return null;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        // Requiring the slash after the prefix keeps a path such as "/api/f/applistx" from
        // matching.
        if (!(p.equals(PREFIX) || p.startsWith(PREFIX + "/"))) return null;

        // Everything after the prefix and its slash becomes the action: "/api/f/applist/report"
        // gives "report", while "/api/f/applist/a/b" gives "a/b" and reaches the unknown-action
        // error.
        String act = p.length() > PREFIX.length() ? p.substring(PREFIX.length() + 1) : "";
        JSONObject body = bodyJson(postBody);
        String actArg = arg(query, body, "act");
        // An act from the query string, or failing that from the body, wins over the path suffix.
        if (actArg.length() != 0) act = actArg;
        if (act.length() == 0) act = "list";

        // Any throwable from an action, including JSON errors, is logged and turned into an
        // ok=false reply instead of escaping.
        try {
            if (act.equals("list")) return list(query);
            if (act.equals("report")) {
                // body 的 JSON 里 device 当来源描述，没有就用查询串里的 ip
                String dev = body.optString("device", "").trim();
                // A device name is trimmed and cut to 24 characters; without one, the ip query
                // value (up to 40 characters) is used.
                String fromHint = dev.length() > 0 ? cut(dev, 24) : fromIpHint(query);
                return report(postBody, body, fromHint);
            }
            if (act.equals("launch")) return launch(query, body);
            if (act.equals("ask")) return ask();
            if (act.equals("clear")) return clear();
            return err("未知操作 act=" + act + "，可用 list / report / launch / ask / clear");
        } catch (Throwable t) {
            L.w("AppList", act + " 失败：" + t);
            return err("应用清单接口出错：" + brief(t));
        }
    }

    /** 读取缓存的清单；带 ask=1 时顺带叫一次手机重新上报。 */
    private static String list(String q) throws Exception {
        String items;
        int count;
        long at;
        String from;
        // Copies all four fields in one locked step, so the JSON is built outside the lock from a
        // consistent snapshot.
        synchronized (LOCK) {
            items = cacheItems;
            count = cacheCount;
            at = cacheAt;
            from = cacheFrom;
        }
        long now = System.currentTimeMillis();
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("items", new JSONArray(items));
        o.put("count", count);
        o.put("updated_ms", at);
        // -1 marks "never reported" because cacheAt is 0 only before the first report or after
        // clear.
        o.put("age_ms", at == 0 ? -1L : now - at);
        o.put("from", from);
        if (count == 0) {
            o.put("message", "还没收到手机上报的应用列表。确认手机上的「孔爱投屏」正开着，"
                    + "并且已经连上这台电视（连上后 60 秒内会自动上报）。");
        } else {
            o.put("message", "共 " + count + " 个应用"
                    + (at > 0 ? "，更新于 " + ((now - at) / 1000) + " 秒前" : ""));
        }
        // The ask flag is honoured only for "1" or a case-insensitive "true"; askCount never
        // throws, so listing still succeeds if sending fails.
        if ("1".equals(qs(q, "ask")) || "true".equalsIgnoreCase(qs(q, "ask"))) {
            o.put("asked", askCount());
        }
        return o.toString();
    }

    /** 手机上报清单：取 body 的 items 数组，或整个 body 就是数组。 */
    private static String report(String postBody, JSONObject body, String fromDesc) throws Exception {
        // A bare JSON array body is tried only when no items field was found, since bodyJson
        // yields an empty object for any body not starting with "{".
        JSONArray items = body != null ? body.optJSONArray("items") : null;
        if (items == null && postBody != null) {
            String pb = postBody.trim();
            if (pb.startsWith("[")) {
                try {
                    items = new JSONArray(pb);
                } catch (Throwable ignore) {
                }
            }
        }
        if (items == null) return err("上报内容里没有 items 数组");

        JSONArray clean = new JSONArray();
        int received = items.length();
        // Stops once 500 clean entries are kept, so later entries are never examined; entries that
        // are not JSON objects are skipped.
        for (int i = 0; i < received && clean.length() < MAX_ITEMS; i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            // "package" is preferred and "pkg" is the fallback key.
            String pkg = it.optString("package", it.optString("pkg", "")).trim();
            if (!pkgOk(pkg)) continue; // 非法包名直接丢弃
            JSONObject n = new JSONObject();
            n.put("name", cut(it.optString("name", pkg), MAX_NAME));
            n.put("package", pkg);
            n.put("versionName", cut(it.optString("versionName", ""), MAX_VER));
            clean.put(n);
        }
        // The cache is replaced wholesale, so a report with no valid entries leaves an empty list
        // with a fresh timestamp.
        synchronized (LOCK) {
            cacheItems = clean.toString();
            cacheCount = clean.length();
            cacheAt = System.currentTimeMillis();
            cacheFrom = fromDesc;
        }
        L.i("AppList", "收到应用清单 " + clean.length() + "/" + received + " 条，来自 " + fromDesc);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("count", clean.length());
        o.put("received", received);
        o.put("message", "已收到 " + clean.length() + " 个应用"
                + (clean.length() < received ? "（其余 " + (received - clean.length()) + " 条包名不合法或超出上限，已丢弃）" : ""));
        return o.toString();
    }

    /** 直接给手机发 applaunch 指令。 */
    private static String launch(String q, JSONObject body) throws Exception {
        // Each key is looked up in the query first, then the body; "pkg" is tried before
        // "package".
        String pkg = arg(q, body, "pkg");
        if (pkg.length() == 0) pkg = arg(q, body, "package");
        if (pkg.length() == 0) return err("没给要启动的包名（pkg）");
        if (!pkgOk(pkg)) return err("包名不合法：" + cut(pkg, 80));
        JSONObject cmd = new JSONObject();
        cmd.put("t", "applaunch");
        cmd.put("pkg", pkg);
        // Unlike askCount, a throwable here is not caught locally and becomes handle's error
        // reply.
        int sent = MirrorRender.sendPhoneInput("", cmd.toString());
        JSONObject o = new JSONObject();
        o.put("pkg", pkg);
        o.put("sent", sent);
        if (sent <= 0) {
            o.put("ok", false);
            o.put("message", "电视上没有正在连接的手机，指令发不出去。先让手机连上并开始投屏。");
        } else {
            o.put("ok", true);
            o.put("message", "已下发启动指令：" + pkg + "。手机端是否真的切到前台由系统决定，"
                    + "Android 10+ 在后台时可能被拦（日志里会写原因）。");
        }
        return o.toString();
    }

    private static String ask() throws Exception {
        int sent = askCount();
        JSONObject o = new JSONObject();
        o.put("sent", sent);
        if (sent <= 0) {
            o.put("ok", false);
            o.put("message", "没有正在连接的手机，催不了。先让手机连上并开始投屏。");
        } else {
            o.put("ok", true);
            o.put("message", "已请手机重新上报（走 HTTP 回来，通常 1 秒内到）");
        }
        return o.toString();
    }

    /**
     * Swallows any throwable and reports 0, which ask and list both treat as nothing sent.
     */
    private static int askCount() {
        try {
            return MirrorRender.sendPhoneInput("", "{\"t\":\"applist\"}");
        } catch (Throwable t) {
            L.w("AppList", "催报失败：" + t);
            return 0;
        }
    }

    private static String clear() throws Exception {
        synchronized (LOCK) {
            cacheItems = "[]";
            cacheCount = 0;
            cacheAt = 0;
            cacheFrom = "";
        }
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("message", "已清空缓存的手机应用列表");
        return o.toString();
    }

    /**
     * Examples: "com.example.app" and "a.b" pass; "abc" (no dot), ".a.b", "ab.", "a..b" and
     * "a-b.c" fail.
     */
    private static boolean pkgOk(String p) {
        if (p == null) return false;
        int n = p.length();
        if (n < 3 || n > 128) return false;
        if (p.indexOf("..") >= 0) return false;
        // 必须像个包名：含点且点不在首尾、字符只允许字母数字下划线点
        if (p.indexOf('.') <= 0 || p.lastIndexOf('.') == n - 1) return false;
        for (int i = 0; i < n; i++) {
            char c = p.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '.';
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Trims before measuring, so surrounding spaces do not count toward the limit; null yields an
     * empty string.
     */
    private static String cut(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static String fromIpHint(String q) {
        String ip = qs(q, "ip");
        return ip == null ? "" : cut(ip, 40);
    }

    /**
     * Returns the URL-decoded value of the first pair whose name matches case-insensitively; pairs
     * without "=" or with an empty name are skipped, and a missing name gives an empty string,
     * never null.
     */
    private static String qs(String q, String name) {
        if (q == null || q.length() == 0) return "";
        String[] parts = q.split("&");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0 && parts[i].substring(0, eq).equalsIgnoreCase(name)) {
                return dec(parts[i].substring(eq + 1));
            }
        }
        return "";
    }

    /**
     * Falls back to an empty object for null, non-object or unparsable bodies, so callers can read
     * from it without null checks.
     */
    private static JSONObject bodyJson(String postBody) {
        if (postBody != null && postBody.trim().startsWith("{")) {
            try {
                return new JSONObject(postBody);
            } catch (Throwable ignored) {
            }
        }
        return new JSONObject();
    }

    private static String arg(String q, JSONObject body, String name) {
        String v = qs(q, name);
        if (v.length() > 0) return v;
        return body != null ? body.optString(name, "") : "";
    }

    /**
     * The literal fallback keeps the reply valid JSON even if building the object fails.
     */
    private static String err(String m) {
        try {
            return new JSONObject().put("ok", false).put("message", m == null ? "" : m).toString();
        } catch (Throwable ignored) {
            return "{\"ok\":false,\"message\":\"应用清单接口出错\"}";
        }
    }

    private static String dec(String s) {
        try {
            // Form decoding also turns "+" into a space; on failure the raw text is returned.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Throwable e) {
            return s;
        }
    }

    private static String brief(Throwable t) {
        if (t == null) return "";
        String m = t.getMessage() == null ? "" : t.getMessage();
        // Long messages are cut to 120 characters; an empty or null message falls back to the
        // throwable's own string form.
        if (m.length() > 120) m = m.substring(0, 120);
        return m.length() == 0 ? String.valueOf(t) : m;
    }
}
