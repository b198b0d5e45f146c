/*
 * Serves a clipboard endpoint that reads and writes the device's plain-text clipboard and always
 * answers with a JSON object string carrying a top-level ok. handle filters the path, call picks
 * an action from the path tail, the query or the JSON body, and get/set pass through onMain, which
 * runs doGet or doSet on the main thread and returns their JSON to the waiting caller. Failures
 * are turned into err strings rather than thrown, and the 64KB limit is checked with byteLen
 * before a write and after a read.
 */
package cc.mimetix.cast.feature;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 剪贴板接口：用系统 ClipboardManager 读写设备剪贴板中的纯文本，接口路径为 /api/f/clipboard。
 *
 * <p>{@link #handle(Context, String, String, String, String)} 对非本接口路径返回 null，
 * 本接口路径返回 JSON 文本，所有响应顶层带 ok。
 *
 * <p>读写在主线程执行；系统拒绝访问（如要求应用处于前台）时捕获异常，返回 {ok:false,message}，不会崩溃。
 *
 * <p>三操作（act 取自路径末段、query 或 POST JSON）：
 * <ul><li>act=capabilities → 是否支持剪贴板读写、大小上限、说明；</li>
 *     <li>act=get → 读取当前系统剪贴板第一项的纯文本，超过 64KB 返回错误；无文本时返回空串；</li>
 *     <li>act=set&text=... → 把纯文本写入系统剪贴板，超过 64KB 不写入。</li></ul>
 */
public final class ClipboardApi {

    private static final String PREFIX = "/api/f/clipboard";
    private static final int MAX_TEXT_BYTES = 64 * 1024;              // 剪贴板文本上限
    /**
     * Because every char encodes to at least one UTF-8 byte, more than this many chars always
     * means more than MAX_TEXT_BYTES, so byteLen can skip encoding very large strings.
     */
    private static final int MAX_TEXT_CHARS = 64 * 1024;              // 字符数上限，超过直接视为超限
    private static final int OP_GET = 1;
    private static final int OP_SET = 2;
    /**
     * The posted task applies its own separate 2000ms staleness cutoff.
     */
    private static final long OP_TIMEOUT_MS = 1500;                    // 等待主线程完成剪贴板操作的超时

    private ClipboardApi() {}

    /** 判断并处理本接口；非本接口返回 null。 */
    public static String handle(Context ctx, String method, String path, String query, String bodyJson) {
        if (!handles(path)) return null;
        return call(ctx, method, path, query, bodyJson);
    }

    /** 判断本接口：path 为 /api/f/clipboard 或其子路径。 */
    public static boolean handles(String path) {
        if (path == null) return false;
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        // Requiring the "/" separator keeps a path like "/api/f/clipboardx" from matching.
        return path.equals(PREFIX) || path.startsWith(PREFIX + "/");
    }

    /** 按路径末段或 act 参数分派到 get / set / capabilities。 */
    public static String call(Context ctx, String method, String path, String query, String bodyJson) {
        if (path == null) path = PREFIX;
        // 防 IndexOutOfBounds：把尾斜杠剥掉再比较
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        try {
            String act = "";
            if (path.length() > PREFIX.length()) {
                // Takes everything after the prefix and its slash, so "/api/f/clipboard/get" gives
                // "get", while "/api/f/clipboard/a/b" gives "a/b" and ends in the unknown-action
                // error.
                act = path.substring(PREFIX.length() + 1);
            }
            JSONObject b = bodyJson(bodyJson);
            // A non-empty act from the query or body overrides the path tail, so
            // "/api/f/clipboard/get" with "act=set" in the query performs a write.
            String q = arg(query, b, "act"); if (q.length() > 0) act = q;
            // The bare prefix with no act anywhere falls back to the capabilities description.
            if (act.length() == 0) act = "capabilities";
            if (act.equals("get")) return get(ctx);
            if (act.equals("set")) return set(ctx, query, b);
            if (act.equals("capabilities")) return capabilities();
            return err("未知操作 act=" + act + "，可用 get / set / capabilities");
        } catch (Throwable e) {
            // 接口层任何异常都返回 {ok:false,message}
            return err("剪贴板接口出错：" + brief(e));
        }
    }

    // --- capabilities ---

    public static String capabilities() {
        try {
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("clipboard", true);
            r.put("get", true);
            r.put("set", true);
            r.put("max_text_bytes", MAX_TEXT_BYTES);
            r.put("timeout_ms", OP_TIMEOUT_MS);
            r.put("note", "读写都走系统 ClipboardManager，在主线程执行；电视要求前台才能访问系统剪贴板时，失败会返回 ok:false 和原因，不会崩溃。手机端可用 ?act=get 读、?act=set&text= 或 POST JSON {\"text\":\"...\"} 写。");
            return r.toString();
        } catch (Throwable e) {
            // Hand-built fallback used only if building the JSON throws; it leaves out the limits
            // and the note.
            return "{\"ok\":true,\"clipboard\":true,\"get\":true,\"set\":true}";
        }
    }

    // --- get ---

    private static String get(Context ctx) {
        return onMain(ctx, OP_GET, null);
    }

    private static String doGet(Context ctx) throws Exception {
        // Runs on the main thread through onMain, and ctx is always the application context.
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return err("系统剪贴板服务不可用");
        try {
            if (!cm.hasPrimaryClip()) {
                return textOf("");
            }
            ClipData clip = cm.getPrimaryClip();
            // An empty clip, a null clip, a non-text first item and a missing clip all answer
            // ok:true with an empty string rather than an error.
            if (clip == null || clip.getItemCount() <= 0) return textOf("");
            ClipData.Item item = clip.getItemAt(0);
            CharSequence cs = item == null ? null : item.getText();
            if (cs == null) return textOf("");
            String text = cs.toString();
            // Oversized content is refused as a whole instead of being truncated.
            if (byteLen(text) > MAX_TEXT_BYTES) return err("剪贴板内容超过 64KB 上限，读取已取消");
            return textOf(text);
        } catch (Throwable e) {
            // SecurityException 等前台/权限限制转成清楚提示
            String m = String.valueOf(e);
            // The classification matches substrings of the exception's toString, which holds both
            // the class name and the message, so either can mark the failure as a system refusal.
            boolean blocked = m.indexOf("SecurityException") >= 0 || m.indexOf("foreground") >= 0
                    || m.indexOf("permission") >= 0;
            return err(blocked ? "读取剪贴板被系统拒绝：电视要求应用处于前台，请先把「超级投屏助手」切到前台再试（" + brief(e) + "）"
                    : "读取剪贴板失败：" + brief(e));
        }
    }

    // --- set ---

    private static String set(Context ctx, String query, JSONObject b) {
        String text = arg(query, b, "text");
        // The size check runs before the main-thread hop, so oversized text never reaches
        // setPrimaryClip; a missing text argument comes back from arg as "" and is written as an
        // empty clip.
        if (byteLen(text) > MAX_TEXT_BYTES) {
            return err("text 超过 64KB 上限（当前 " + byteLen(text) + " 字节），未写入");
        }
        return onMain(ctx, OP_SET, text);
    }

    private static String doSet(Context ctx, String text) throws Exception {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return err("系统剪贴板服务不可用");
        try {
            cm.setPrimaryClip(ClipData.newPlainText("kongcast_clipboard", text == null ? "" : text));
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("set", true);
            // Reports UTF-8 bytes, not characters, so writing "你好" returns length 6.
            r.put("length", byteLen(text == null ? "" : text));
            return r.toString();
        } catch (Throwable e) {
            String m = String.valueOf(e);
            boolean blocked = m.indexOf("SecurityException") >= 0 || m.indexOf("foreground") >= 0
                    || m.indexOf("permission") >= 0;
            return err(blocked ? "写入剪贴板被系统拒绝：电视要求应用处于前台，请先把「超级投屏助手」切到前台再试（" + brief(e) + "）"
                    : "写入剪贴板失败：" + brief(e));
        }
    }

    // --- 主线程执行 ---

    /**
     * 把 ClipboardManager 读写切到主线程执行，调用方最多等待 OP_TIMEOUT_MS（1500ms），
     * 超时返回错误；异常捕获并转成 {ok:false,message}。op=1 读 / op=2 写，text 仅 set 用。
     */
    private static String onMain(Context ctx, final int op, final String text) {
        // doGet and doSet receive the application context on both the direct and the posted path.
        final Context app = ctx == null ? null : ctx.getApplicationContext();
        if (app == null) return err("剪贴板操作失败：上下文为空");
        // 已在主线程：直接执行，不多一道异步与超时
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return op == OP_GET ? doGet(app) : doSet(app, text);
            } catch (Throwable e) {
                return err("剪贴板操作失败：" + brief(e));
            }
        }
        // Single-element arrays let the anonymous Runnable hand its result and completion flag
        // back, since captured locals must be final; done is set and read under lock. done[1]
        // marks a caller that has given up, after which the operation no longer runs.
        final String[] out = new String[1];
        final boolean[] done = new boolean[2];
        final Object lock = new Object();
        final long postedAt = System.currentTimeMillis();
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The operation runs under lock, so the caller cannot time out halfway through.
                    synchronized (lock) {
                        // 排队等太久：调用方早已超时返回，丢弃这次操作
                        if (done[1] || System.currentTimeMillis() - postedAt > 2000L) return;
                        try {
                            out[0] = op == OP_GET ? doGet(app) : doSet(app, text);
                        } catch (Throwable e) {
                            out[0] = err("剪贴板操作失败：" + brief(e));
                        } finally {
                            // Set in finally so the waiting thread is woken even if building the
                            // error string throws; lock is already held here.
                            done[0] = true;
                            lock.notifyAll();
                        }
                    }
                }
            });
        } catch (Throwable e) {
            // 连 post 到主线程都失败
            return err("无法切到主线程执行剪贴板操作：" + brief(e));
        }
        synchronized (lock) {
            // 总预算 OP_TIMEOUT_MS 固定不因被虚假唤醒续期：每轮只等剩余预算，归零即跳出
            long remain = OP_TIMEOUT_MS;
            while (!done[0] && remain > 0) {
                long t0 = System.currentTimeMillis();
                // An interrupt restores the thread's flag and stops waiting; if the task has not
                // finished, the timeout error follows. A wake-up after 400ms leaves remain at
                // 1100.
                try { lock.wait(remain); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                remain -= System.currentTimeMillis() - t0;
                if (remain < 0) remain = 0;
            }
            done[1] = !done[0];
        }
        // After a timeout the Runnable may still be called later, but it then does nothing.
        if (!done[0]) {
            // 主线程 OP_TIMEOUT_MS 内未响应：不死等
            return err("剪贴板操作超时：主线程 " + OP_TIMEOUT_MS + "ms 内未响应，电视可能禁止后台访问系统剪贴板或主线程正忙");
        }
        String r = out[0];
        return r == null ? err("剪贴板操作返回空结果") : r;
    }

    // --- JSON / 参数 ---

    private static String textOf(String text) throws Exception {
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("text", text == null ? "" : text);
        return r.toString();
    }

    private static JSONObject bodyJson(String bodyJson) {
        // Anything that is not a JSON object, or fails to parse, becomes an empty object so arg
        // falls back to "".
        if (bodyJson != null && bodyJson.trim().startsWith("{")) {
            try { return new JSONObject(bodyJson); } catch (Throwable ignored) {}
        }
        return new JSONObject();
    }

    /** 取参数：query 优先，回落 JSON body。 */
    private static String arg(String query, JSONObject b, String key) {
        String v = qs(query, key);
        // An empty query value such as "text=" falls through to the body's value.
        if (v.length() > 0) return v;
        return b != null ? b.optString(key, "") : "";
    }

    private static String qs(String query, String key) {
        if (query == null || query.length() == 0) return "";
        String[] parts = query.split("&");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // Pieces with no '=' or an empty name are skipped; names match case-insensitively and
            // the first match wins.
            if (eq <= 0) continue;
            if (parts[i].substring(0, eq).equalsIgnoreCase(key)) return dec(parts[i].substring(eq + 1));
        }
        return "";
    }

    private static String dec(String v) {
        // URLDecoder turns '+' into a space; on a malformed escape the raw value is returned as
        // is.
        try { return URLDecoder.decode(v, "UTF-8"); } catch (Throwable e) { return v; }
    }

    /** 按 UTF-8 计字节数，用于 64KB 上限；字符数超过上限直接视为超限，编码失败回落字符数。 */
    private static int byteLen(String s) {
        if (s == null) return 0;
        // A 70000-char string returns 65537 without being encoded, which is enough to fail the
        // limit check.
        if (s.length() > MAX_TEXT_CHARS) return MAX_TEXT_CHARS + 1; // 直接超限
        try {
            return s.getBytes("UTF-8").length;
        } catch (Throwable e) {
            return s.length();
        }
    }

    private static String err(String message) {
        // Built by hand rather than with JSONObject so this path throws no checked exception; esc
        // escapes backslashes and quotes and turns CR, LF and other control characters into spaces.
        return "{\"ok\":false,\"message\":\"" + esc(message) + "\"}";
    }

    private static String esc(String s) {
        return (s == null ? "" : s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ").replaceAll("[\\u0000-\\u001f]", " ");
    }

    /** 异常摘要最多 120 字，消息为空时用异常本身的描述。 */
    private static String brief(Throwable e) {
        String m = e == null || e.getMessage() == null ? "" : e.getMessage();
        // A 200-char message is cut to its first 120 chars; an empty message is replaced by the
        // exception's own toString.
        return m.length() > 120 ? m.substring(0, 120) : (m.length() == 0 ? String.valueOf(e) : m);
    }
}
