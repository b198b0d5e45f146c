/*
 * Serves the batch endpoint, which acts on many mirror sessions at once and always replies with a
 * JSON string. `call` picks an action from the path suffix or an "act" argument, reading the query
 * string first and then the JSON body. "list" reads the live session table from `MirrorRender` and
 * adds per-session detail from `queueInfo`. apps/install/push/run resolve target sessions and run
 * one task per session on a small per-request thread pool, but every task reports unsupported.
 * install also adds a check of the TV inbox APKs through `AppInstallApi`. Errors are caught and
 * returned as ok:false JSON rather than thrown.
 */
package cc.mimetix.cast.feature;

import android.content.Context;

import cc.mimetix.cast.MirrorRender;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor blocks instances, and no mutable state is kept
 * between requests.
 */
public final class BatchApi {
    private BatchApi() {}

    private static final String PREFIX = "/api/f/batch";
    /**
     * Upper bound on worker threads per dispatch; the pool actually gets min(4, number of
     * targets).
     */
    private static final int MAX_PARALLEL = 4;
    /**
     * Caps both the sessions reported by list and the targets collected from arguments or the
     * active table.
     */
    private static final int MAX_SESSIONS = 32;
    /**
     * Reported in the capabilities output and quoted in the per-session timeout message.
     */
    private static final long TASK_TIMEOUT_MS = 3000L;
    /**
     * One deadline shared by all futures of a dispatch, starting once every task has been
     * submitted.
     */
    private static final long TOTAL_TIMEOUT_MS = 12000L;

    /**
     * Returns null rather than JSON for paths outside the prefix; matching paths are passed to
     * call unchanged.
     */
    public static String handle(Context ctx, String method, String path, String qs, String body) {
        if (!handles(path)) return null;
        return call(ctx, method, path, qs, body);
    }

    public static boolean handles(String path) {
        if (path == null) return false;
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path.equals(PREFIX) || path.startsWith(PREFIX + "/");
    }

    public static String call(Context ctx, String method, String path, String qs, String body) {
        try {
            String p = path == null ? PREFIX : path;
            while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
            String act = "";
            // The text after "prefix/" becomes the default action. "/api/f/batch/list" gives
            // "list", while "/api/f/batch/a/b" gives "a/b", which matches nothing and falls to the
            // error reply.
            if (p.length() > PREFIX.length()) act = p.substring(PREFIX.length() + 1);
            // The body is parsed once here and handed to every action, so all argument lookups see
            // the same object.
            JSONObject b = bodyJson(body);
            String a = arg(qs, b, "act");
            // An explicit act argument overrides the path suffix, so "/api/f/batch/push?act=list"
            // runs list.
            if (a.length() > 0) act = a;
            if (act.length() == 0) act = "capabilities";

            if (act.equals("list")) return list(ctx);
            if (act.equals("apps")) return apps(ctx, qs, b);
            if (act.equals("install")) return install(ctx, qs, b);
            if (act.equals("push")) return push(ctx, qs, b);
            if (act.equals("run")) return run(ctx, qs, b);
            if (act.equals("capabilities")) return capabilities();
            // Unknown actions get ok:false with a message naming the accepted acts.
            return err("未知操作 act=" + act + "，可用 list / apps / install / push / run / capabilities");
        } catch (Throwable t) {
            return err("批量接口出错：" + brief(t));
        }
    }

    /**
     * Builds a fixed self-description in which only list is flagged as usable. The limit strings
     * and the timeout and parallelism numbers are echoed from the constants.
     */
    public static String capabilities() {
        try {
            JSONObject acts = new JSONObject();
            acts.put("list", true);
            acts.put("apps", false);
            acts.put("install", false);
            acts.put("push", false);
            acts.put("run", false);
            JSONArray limits = new JSONArray();
            limits.put("会话是手机→电视的单向推流通道；电视不能主动连回手机，没有跨会话下发指令的链路");
            limits.put("MirrorApi 反控队列只承载 down/move/up 触摸帧，手机端轮询后只做输入注入，不解析安装/推送/启动指令");
            limits.put("AppInstallApi 只在电视本机拉起系统安装器，无 session 入参，且必须由人在电视上点「安装」");
            limits.put("UploadApi 只做手机→电视上传；电视端没有向手机发文件的通道");
            limits.put("因此 apps/install/push/run 对该手机会话一律返回 unsupported，不会静默假装成功");
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("batch", true);
            r.put("acts", acts);
            r.put("session_source", "MirrorRender.activeSessionIds()");
            r.put("cross_session_dispatch", false);
            r.put("parallel_limit", MAX_PARALLEL);
            r.put("task_timeout_ms", TASK_TIMEOUT_MS);
            r.put("total_timeout_ms", TOTAL_TIMEOUT_MS);
            r.put("reuse", "install 复用 AppInstallApi 的只读 list 逻辑核对电视 inbox 内 APK 是否可用");
            r.put("limits", limits);
            r.put("note", "list 是真实的多会话查询；其余动作受协议限制不能下发到手机会话，只在电视本机提供了等价入口：/api/f/appinstall?act=install&name=... 和 /api/f/launcher?act=open&pkg=...。");
            return r.toString();
        } catch (Throwable t) {
            // Hand-written minimal fallback used only if building the JSON above throws; it still
            // reports ok:true.
            return "{\"ok\":true,\"batch\":true,\"cross_session_dispatch\":false,\"session_source\":\"MirrorRender.activeSessionIds()\"}";
        }
    }

    /**
     * Walks `activeSessionIds` in order, up to `MAX_SESSIONS`. Each id is matched to its entry in
     * queueInfo's "list" array by the "session" field. A session with no entry is still returned,
     * with online false and a note.
     */
    private static String list(Context ctx) throws Exception {
        String[] sids = MirrorRender.activeSessionIds();
        JSONObject qi = MirrorRender.queueInfo();
        // A null queueInfo becomes an empty array. `optJSONArray` can still yield null when "list"
        // is absent, which `findSession` accepts.
        JSONArray arr = qi == null ? new JSONArray() : qi.optJSONArray("list");
        JSONArray results = new JSONArray();
        int n = 0;
        // n counts emitted entries. With 40 active ids, 32 results are returned and the note below
        // says only the first 32 were included.
        for (int i = 0; i < sids.length && n < MAX_SESSIONS; i++) {
            String sid = sids[i];
            JSONObject it = new JSONObject();
            it.put("session", sid);
            it.put("ok", true);
            it.put("message", "镜像渲染层当前会话（来源 MirrorRender.activeSessionIds()）");
            JSONObject e = findSession(arr, sid);
            if (e != null) {
                it.put("online", e.optBoolean("online", false));
                it.put("slot", e.optInt("slot", -1));
                it.put("width", e.optInt("width", 0));
                it.put("height", e.optInt("height", 0));
                it.put("fps", e.optInt("fps", 0));
                // -1 marks an `idle_ms` missing from the entry; the other numeric fields default
                // to 0 and slot to -1.
                it.put("idle_ms", e.optLong("idle_ms", -1L));
                it.put("pinned", e.optBoolean("pinned", false));
            } else {
                it.put("online", false);
                it.put("note", "渲染层明细暂缺（会话可能在查询瞬间结束）");
            }
            results.put(it);
            n++;
        }
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("results", results);
        out.put("count", results.length());
        out.put("max_parallel", MAX_PARALLEL);
        out.put("note", "会话来自渲染层实时表，按置顶 / 接入顺序排列；online 为 false 表示超过心跳超时被标记离线，会话本身仍在表里。" + (sids.length > n ? "会话数超过 " + MAX_SESSIONS + "，只回前 " + n + " 个。" : ""));
        return out.toString();
    }

    private static String apps(Context ctx, String qs, JSONObject b) throws Exception {
        List<String> targets = targets(qs, b);
        // dispatch already puts the note into its reply; `withUnsupported` writes the same text
        // again and forces unsupported:true.
        return withUnsupported(dispatch(ctx, "apps", targets, "不支持：本工程的镜像协议没有「查询手机已安装应用列表」的字段。手机推上来的只有音视频帧与 META，反控队列只承载 down/move/up 触摸帧；电视也无法主动连回手机去读它的 PackageManager。电视本机应用可用 /api/f/launcher?act=list 查询，但它只代表电视，不代表任何手机会话。"), "不支持：本工程的镜像协议没有「查询手机已安装应用列表」的字段。手机推上来的只有音视频帧与 META，反控队列只承载 down/move/up 触摸帧；电视也无法主动连回手机去读它的 PackageManager。电视本机应用可用 /api/f/launcher?act=list 查询，但它只代表电视，不代表任何手机会话。");
    }

    private static String install(Context ctx, String qs, JSONObject b) throws Exception {
        String name = arg(qs, b, "name");
        // The inventory runs before dispatch, so the local APK check is present even when no
        // session is targeted.
        JSONObject inv = inventory(ctx, name);
        // The name is URL-encoded into the suggested endpoint; with no name, the list endpoint is
        // suggested instead.
        String note = "不支持跨会话下发安装：AppInstallApi 只在电视本机拉起系统安装器，没有 session 入参，反控队列也不解析安装指令；手机上必须自行安装。" + (name.length() > 0 ? "电视本机可用 /api/f/appinstall?act=install&name=" + enc(name) + " 安装同名 APK（仍需人在电视上点确认）。" : "电视本机可用 /api/f/appinstall?act=list 查看可安装的 APK。");
        String s = dispatch(ctx, "install", targets(qs, b), note);
        // The dispatch reply is re-parsed so "local" can be attached. If dispatch returned an
        // error object, that object gains unsupported, note and local as well.
        JSONObject out = new JSONObject(withUnsupported(s, note));
        out.put("local", inv);
        return out.toString();
    }

    private static String push(Context ctx, String qs, JSONObject b) throws Exception {
        String name = arg(qs, b, "name");
        // "path" is accepted as a fallback when no "name" is given; the value is only echoed in
        // the note.
        if (name.length() == 0) name = arg(qs, b, "path");
        String note = "不支持跨会话发文件：UploadApi 只接收手机→电视的上传（落电视 inbox），电视端没有向手机会话推送文件的通道；反控队列同样只传触摸帧。如需把文件送到电视，请从手机调 /api/upload；反向发送当前协议做不到。" + (name.length() > 0 ? "收到的文件名是：" + name + "。" : "");
        return withUnsupported(dispatch(ctx, "push", targets(qs, b), note), note);
    }

    private static String run(Context ctx, String qs, JSONObject b) throws Exception {
        String pkg = arg(qs, b, "pkg");
        // "package" is the fallback key when "pkg" is absent or empty.
        if (pkg.length() == 0) pkg = arg(qs, b, "package");
        String note = "不支持跨会话启动手机上的 App：反控队列只承载 down/move/up 触摸帧，手机端 pollControl 后只做输入注入，不解析启动指令，电视也无法直接调用手机的 Activity。电视本机可用 /api/f/launcher?act=open&pkg=包名 启动应用；手机端请自行打开。" + (pkg.length() > 0 ? "收到的包名是：" + pkg + "。" : "");
        return withUnsupported(dispatch(ctx, "run", targets(qs, b), note), note);
    }

    /**
     * Calls `AppInstallApi.handle` in-process with act=list and looks for an item whose "name"
     * equals the given name exactly. The first match returns early with its valid flag, its reason
     * and a local install endpoint. Any failure is recorded as `inventory_error` instead of
     * propagating.
     */
    private static JSONObject inventory(Context ctx, String name) throws Exception {
        JSONObject r = new JSONObject();
        r.put("apk_name", name);
        try {
            String s = AppInstallApi.handle(ctx, "GET", "/api/f/appinstall", "act=list", "");
            // A null reply is treated as an empty object, so `tv_inbox` becomes "" and items is
            // null.
            JSONObject lj = s == null ? new JSONObject() : new JSONObject(s);
            r.put("tv_inbox", lj.optString("dir", ""));
            JSONArray items = lj.optJSONArray("items");
            // An empty name skips the scan and falls through to `apk_present` false with the "no
            // name" reason.
            if (name.length() > 0 && items != null) for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it != null && name.equals(it.optString("name", ""))) {
                    r.put("apk_present", true);
                    r.put("apk_valid", it.optBoolean("valid", false));
                    r.put("reason", it.optString("reason", ""));
                    r.put("local_install_endpoint", "/api/f/appinstall?act=install&name=" + enc(name));
                    return r;
                }
            }
            r.put("apk_present", false);
            r.put("reason", name.length() == 0 ? "未提供 name，仅查询了电视 inbox 概况" : "电视 inbox 里没有这个 APK：" + name);
        } catch (Throwable t) {
            r.put("inventory_error", brief(t));
            r.put("reason", "调用 AppInstallApi.list 失败，未能核对电视本机 APK");
        }
        return r;
    }

    /**
     * "sessions" is tried first, then "session", as a comma list. Ids are trimmed, empties and
     * duplicates are dropped, and the list is capped at 32. For example, "a, b,,a" gives [a, b].
     * If nothing usable remains, including input like ",", all active sessions are used instead.
     */
    private static List<String> targets(String qs, JSONObject b) {
        List<String> out = new ArrayList<String>();
        String ss = arg(qs, b, "sessions");
        if (ss.length() == 0) ss = arg(qs, b, "session");
        if (ss.length() > 0) {
            String[] arr = ss.split(",");
            for (int i = 0; i < arr.length && out.size() < MAX_SESSIONS; i++) {
                String s = arr[i].trim();
                if (s.length() != 0 && !out.contains(s)) out.add(s);
            }
        }
        if (out.size() == 0) {
            String[] sids = MirrorRender.activeSessionIds();
            for (int i = 0; i < sids.length && out.size() < MAX_SESSIONS; i++) if (sids[i] != null && sids[i].length() > 0 && !out.contains(sids[i])) out.add(sids[i]);
        }
        return out;
    }

    /**
     * Runs `one()` for every target in parallel. Results are collected in submission order, so
     * results[i] always belongs to targets[i] whatever the completion order.
     */
    private static String dispatch(final Context ctx, final String act, final List<String> targets, final String note) {
        JSONArray results = new JSONArray();
        try {
            // Returns early when there are no targets, which also keeps the pool size below from
            // being zero; `newFixedThreadPool` rejects zero.
            if (targets.size() == 0) {
                JSONObject r = new JSONObject();
                r.put("ok", true);
                r.put("results", results);
                r.put("count", 0);
                r.put("unsupported", true);
                r.put("note", note + " 当前没有镜像会话，也没有指定 session 参数。");
                return r.toString();
            }
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(MAX_PARALLEL, targets.size()));
            List<Future<JSONObject>> futures = new ArrayList<Future<JSONObject>>();
            for (int i = 0; i < targets.size(); i++) {
                final String sid = targets.get(i);
                futures.add(pool.submit(new Callable<JSONObject>() {
                    @Override
                    public JSONObject call() throws Exception {
                        return one(ctx, act, sid, note);
                    }
                }));
            }

            long deadline = System.currentTimeMillis() + TOTAL_TIMEOUT_MS;
            for (int i = 0; i < futures.size(); i++) {
                String sid = targets.get(i);
                JSONObject r;
                // Each wait uses the time left on the shared deadline. Once it has passed, waiting
                // 1ms still picks up tasks that already finished instead of failing them outright.
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) wait = 1L;
                try {
                    r = futures.get(i).get(wait, TimeUnit.MILLISECONDS);
                } catch (TimeoutException te) {
                    // `cancel(true)` interrupts the task if it is still running, and the entry is
                    // reported as failed.
                    futures.get(i).cancel(true);
                    r = result(sid, false, "超时：单会话处理超过 " + TASK_TIMEOUT_MS + "ms，已跳过");
                } catch (Throwable t) {
                    // Covers `ExecutionException` from a throwing task and interruption of this
                    // thread; either way the session gets a failure entry and the loop continues.
                    r = result(sid, false, "处理失败：" + brief(t));
                }
                if (r == null) r = result(sid, false, "返回空结果");
                results.put(r);
            }
            // The pool is created per request; `shutdownNow` interrupts leftover tasks and lets
            // its threads end instead of lingering.
            pool.shutdownNow();

            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("results", results);
            out.put("count", results.length());
            out.put("unsupported", true);
            out.put("parallel_limit", MAX_PARALLEL);
            out.put("note", note);
            return out.toString();
        } catch (Throwable t) {
            return err("批量派发失败：" + brief(t));
        }
    }

    /**
     * Never reports ok:true. A missing session is reported as ended; otherwise a label chosen by
     * act is prefixed to the note, with the launch label used for any act other than
     * apps/install/push.
     */
    private static JSONObject one(Context ctx, String act, String sid, String note) throws Exception {
        if (!MirrorRender.hasSession(sid)) return result(sid, false, "会话不存在或已结束：" + sid);
        JSONObject r = result(sid, false, "unsupported：" + ("apps".equals(act) ? "查询手机应用列表" : "install".equals(act) ? "安装 APK" : "push".equals(act) ? "发送文件" : "启动应用") + "无法下发到手机会话 " + sid + "。" + note);
        r.put("unsupported", true);
        r.put("op", act);
        return r;
    }

    /**
     * Linear scan in which the first entry whose "session" string equals sid wins; a null array or
     * no match yields null.
     */
    private static JSONObject findSession(JSONArray arr, String sid) {
        if (arr == null) return null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it != null && sid.equals(it.optString("session", ""))) return it;
        }
        return null;
    }

    /**
     * Re-parses a reply, forces unsupported:true and replaces note. A null reply starts from an
     * empty object, and unparsable text becomes an error reply.
     */
    private static String withUnsupported(String s, String note) {
        try {
            JSONObject j = s == null ? new JSONObject() : new JSONObject(s);
            j.put("unsupported", true);
            j.put("note", note);
            return j.toString();
        } catch (Throwable t) {
            return err("批量接口返回组装失败：" + brief(t));
        }
    }

    private static JSONObject result(String sid, boolean ok, String msg) throws Exception {
        JSONObject o = new JSONObject();
        // Null session ids and messages are stored as "" so every entry has both keys as strings.
        o.put("session", sid == null ? "" : sid);
        o.put("ok", ok);
        o.put("message", msg == null ? "" : msg);
        return o;
    }

    private static JSONObject bodyJson(String body) {
        try {
            // Only bodies that start with "{" after trimming are parsed. Arrays, form data, empty
            // or invalid input all give an empty object, never null.
            if (body != null && body.trim().startsWith("{")) return new JSONObject(body);
        } catch (Throwable t) {}
        return new JSONObject();
    }

    /**
     * The query string wins over the body, and an empty query value falls through to the body.
     * `optString` turns non-string body values into text, so a number 5 becomes "5".
     */
    private static String arg(String qs, JSONObject b, String key) {
        String v = qs(qs, key);
        if (v.length() > 0) return v;
        return b == null ? "" : b.optString(key, "");
    }

    private static String qs(String qs, String key) {
        if (qs == null || qs.length() == 0) return "";
        String[] p = qs.split("&");
        for (int i = 0; i < p.length; i++) {
            int eq = p[i].indexOf('=');
            // Keys match case-insensitively and the first match wins, so "Act=list&act=run" yields
            // "list". Pairs without "=" or with an empty key are skipped, and the value is
            // URL-decoded.
            if (eq > 0 && p[i].substring(0, eq).equalsIgnoreCase(key)) return dec(p[i].substring(eq + 1));
        }
        return "";
    }

    /**
     * Returns the raw text when decoding throws, for example on a malformed percent sequence.
     */
    private static String dec(String s) { try { return URLDecoder.decode(s, "UTF-8"); } catch (Throwable t) { return s; } }
    /**
     * Replaces "+" with "%20" so spaces become "%20" in the generated endpoint URLs.
     */
    private static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (Throwable t) { return s; } }
    /**
     * Builds the error JSON by hand so it cannot itself fail; `esc` escapes backslashes and quotes
     * and turns CR/LF into spaces.
     */
    private static String err(String msg) { return "{\"ok\":false,\"message\":\"" + esc(msg) + "\"}"; }

    private static String esc(String s) {
        return (s == null ? "" : s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ").replaceAll("[\\u0000-\\u001f]", " ");
    }

    /**
     * Keeps at most 120 characters of the message; an empty message falls back to the throwable's
     * `toString`.
     */
    private static String brief(Throwable t) {
        String m = t == null || t.getMessage() == null ? "" : t.getMessage();
        if (m.length() > 120) m = m.substring(0, 120);
        return m.length() == 0 ? String.valueOf(t) : m;
    }
}
