/*
 * Receives danmaku comments from a phone over a small HTTP-style route, keeps them in memory, and
 * hands them to a polling TV client. Every request enters through handle, which works out the
 * action and then, while holding one lock, loads the persisted sequence watermark once and
 * dispatches to send, list, state, on/off, pause/resume or clear. The lock-guarded statics (item
 * list, sequence counter, pause flag, last clear time) form the shared state. The sequence number
 * and clear time are written to SharedPreferences, and the display switch is read back from there
 * on every response.
 */
package cc.mimetix.cast.feature;

import android.content.Context;
import android.content.SharedPreferences;

import cc.mimetix.cast.License;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 电视弹幕接口：手机发弹幕进列表，电视端轮询拉取后自己渲染。这里只管收、存、发，
 * 不碰任何播放或渲染逻辑。
 *
 * 弹幕列表本体只在内存里，最多留最近 MAX_ITEMS 条，App 重启后清空。SP 里只存：
 *  - seq 水位（单调递增，id 不重复、跨重启不回退）；
 *  - 清空时刻（cleared_at）；
 *  - 显示开关（enabled，默认开）。
 * 暂停滚动（paused）只在内存，重启重置。
 *
 * 端点：/api/f/danmaku[/<act>]，操作键优先 query ?act=，其次 body 顶层 act，再次路径子段；
 * 缺省为 list。
 *   act=send    发一条：text（清洗后 ≤60 字，超出截断），color（#RRGGBB，缺省白），
 *               size small/normal/large，speed slow/normal/fast，position scroll/top/bottom；
 *               生成 id/seq/ts 入列表并返回。
 *   act=list    since=<seq> 只返回 seq>since 的条（单次至多 LIST_LIMIT 条），并带上当前
 *               seq、总数、显示开关、暂停状态与清空时刻。
 *   act=state   查显示开关 / 暂停 / 条数 / seq / 上限 / 清空时刻。
 *   act=on/off  显示开关，持久化。
 *   act=pause   暂停滚动（仅内存）；act=resume 继续滚动。
 *   act=clear   清空列表并记下清空时刻，seq 不回退。
 * 除 list / state 外都需要已激活。
 */
public final class DanmakuApi {

    /** 本接口的路径前缀。 */
    private static final String PREFIX = "/api/f/danmaku";

    /** 列表最多留多少条，超出后淘汰最早的。 */
    private static final int MAX_ITEMS = 300;
    /** 单次 list 最多回多少条，余下的下次续拉。 */
    private static final int LIST_LIMIT = 50;
    /** 单条弹幕文字上限：超出截断为前 60 字，不拒绝。 */
    private static final int MAX_TEXT = 60;

    // size / speed / position 合法取值，越界回退默认（normal / normal / scroll），不拒绝整条弹幕。
    private static final String[] SIZES = {"small", "normal", "large"};
    private static final String[] SPEEDS = {"slow", "normal", "fast"};
    private static final String[] POSITIONS = {"scroll", "top", "bottom"};
    private static final String DEFAULT_COLOR = "#FFFFFF";

    /**
     * Preferences file that holds the watermark, clear time and display switch; opened in private
     * mode on every access.
     */
    private static final String SP = "kongcast_danmaku";
    private static final String K_SEQ = "dm_seq";          // seq 水位（持久化，单调）
    /** 弹幕显示开关（true = 电视端显示、false = 只收不显），持久化，默认开。 */
    private static final String K_ENABLED = "dm_enabled";
    /** 清空时刻（cleared_at）：最近一次 clear 的 ms 时刻，持久化。 */
    private static final String K_CLEARED = "dm_cleared_at";
    /**
     * Appended as "note" to the send, list, on/off, pause/resume and clear responses.
     */
    private static final String NOTE =
            "弹幕只在本机电视上叠加显示，不上传云端、不进任何服务器、不落盘正文；"
            + "重启应用后列表清空。当前是实时滚动，不跟随视频时间轴，也不会同步到其他手机。";

    /**
     * Every read and write of ITEMS, SEQ, LOADED, PAUSED and CLEARED_AT happens inside handle's
     * synchronized block, and the helpers below assume the caller already holds it.
     */
    private static final Object LOCK = new Object();                        // 列表+seq+水位+暂停
    private static final ArrayList<JSONObject> ITEMS = new ArrayList<JSONObject>();
    private static long SEQ = 0;             // 全局单调序号水位，清空时不回退
    /**
     * Set once per process, so the preferences are read on the first request only, using that
     * request's Context.
     */
    private static boolean LOADED = false;   // seq/cleared_at 是否已从 SP 读过（懒加载一次）
    private static boolean PAUSED = false;   // 暂停滚动：仅内存，重启重置
    /** 最近一次 clear 的 ms 时刻，0 表示从未清过。 */
    private static long CLEARED_AT = 0;

    /**
     * Only static entry points; never instantiated.
     */
    private DanmakuApi() {}

    /**
     * 入口。不属于本接口返回 null。操作键优先 query ?act=，其次 body 顶层 act，再次路径子段。
     */
    public static String handle(Context ctx, String host, String path, String query,
                                String body) {
        // A null path is treated like a foreign path, so the caller can try other handlers.
        if (path == null) return null;
        // 前缀匹配带定界：path 恰为前缀，或紧跟一个 '/' 之后才有子段，/api/f/danmakuX 不拦。
        if (!path.equals(PREFIX) && !path.startsWith(PREFIX + "/")) return null;
        // Takes the sub-segment after the prefix and drops trailing slashes, e.g.
        // "/api/f/danmaku/send//" gives "send" and the bare prefix gives "".
        String type = path.length() > PREFIX.length()
                ? path.substring(PREFIX.length() + 1) : "";   // 跳过前缀后的 '/'
        while (type.endsWith("/")) type = type.substring(0, type.length() - 1);

        // The body is parsed before taking the lock, so a slow or broken body never holds other
        // requests up; a bad body becomes an empty object.
        JSONObject b = bodyJson(body);
        synchronized (LOCK) {
            try {
                // Must run before any action reads SEQ or CLEARED_AT, otherwise the first send
                // after a restart would number from 0.
                ensureLoaded(ctx);
                String act = arg(query, b, "act");   // 操作键：优先 query ?act=，其次 body 顶层 act
                // A non-empty act overrides the path segment, e.g. "/api/f/danmaku/clear?act=list"
                // lists instead of clearing.
                if (act.length() != 0) type = act;
                if (type.length() == 0 || "list".equals(type)) return list(ctx, query, b);
                if ("state".equals(type))            return state(ctx, query, b);
                if ("send".equals(type)) {
                    // 未激活回 ok:false 的拒绝体。
                    if (!License.isActive()) return refuse();
                    return send(ctx, query, b);
                }
                if ("on".equals(type) || "off".equals(type)) {
                    if (!License.isActive()) return refuse();
                    return setEnabled(ctx, "on".equals(type));
                }
                if ("pause".equals(type) || "resume".equals(type)) {
                    if (!License.isActive()) return refuse();
                    return setPaused("pause".equals(type));
                }
                if ("clear".equals(type)) {
                    if (!License.isActive()) return refuse();
                    return clear(ctx);
                }
                return err("不认识的弹幕接口：" + type
                        + "（可用 send / list / state / on / off / pause / resume / clear）");
            } catch (Throwable t) {
                return err("弹幕接口出错：" + brief(t));
            }
        }
    }

    // ===== send：手机发一条弹幕进列表 =====

    private static String send(Context ctx, String query, JSONObject b) throws Exception {
        // Cleaning runs before the empty check, so text made only of spaces or control characters
        // is rejected; truncation runs after cleaning.
        String text = cleanText(arg(query, b, "text"));
        if (text.length() == 0) return err("弹幕内容不能为空");
        // 超长截断不拒绝：前 MAX_TEXT 字发出，告知截断。
        boolean truncated = false;
        if (text.length() > MAX_TEXT) {
            text = text.substring(0, MAX_TEXT);
            truncated = true;
        }

        String color = normColor(arg(query, b, "color"));
        String size = pick(arg(query, b, "size"), SIZES, "normal");
        String speed = pick(arg(query, b, "speed"), SPEEDS, "normal");
        String position = pick(arg(query, b, "position"), POSITIONS, "scroll");

        // The counter is bumped before the item is built, so if the watermark was 41 the new item
        // gets seq 42 and id "dm42".
        SEQ += 1;
        long ts = System.currentTimeMillis();
        JSONObject item = new JSONObject();
        item.put("id", "dm" + SEQ);
        item.put("seq", SEQ);
        item.put("text", text);
        item.put("color", color);
        item.put("size", size);
        item.put("speed", speed);
        item.put("position", position);
        item.put("ts", ts);
        ITEMS.add(item);
        // 最多留 MAX_ITEMS 条，超出淘汰最早的。
        while (ITEMS.size() > MAX_ITEMS) ITEMS.remove(0);
        // Written with commit on every send while the lock is held, so the stored watermark is
        // never behind an id already handed out.
        saveSeq(ctx);   // 落盘水位：重启不回退

        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("item", item);
        r.put("seq", SEQ);
        r.put("message", truncated
                ? "内容超过 " + MAX_TEXT + " 字，已截断为前 " + MAX_TEXT + " 字发出；电视端会实时滚动显示"
                : "弹幕已发到电视端列表，电视端会实时滚动显示");
        r.put("note", NOTE);
        return r.toString();
    }

    // ===== list：拉取 seq > since 的条 =====

    private static String list(Context ctx, String query, JSONObject b) throws Exception {
        // Since items are in ascending seq order, since=40 over stored seqs 38..45 returns 41..45.
        // When the 50-item cap cuts a batch short, the top-level seq can be past the last returned
        // item, so the next since should be that item's seq.
        long since = longArg(query, b, "since", 0);
        if (since < 0) since = 0;
        JSONArray arr = new JSONArray();
        for (int i = 0; i < ITEMS.size(); i++) {
            JSONObject it = ITEMS.get(i);
            if (it == null || it.optLong("seq", 0) <= since) continue;
            arr.put(it);
            if (arr.length() >= LIST_LIMIT) break;   // 单次上限，余条下次续拉
        }
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("items", arr);
        r.put("seq", SEQ);            // 当前最新序号
        r.put("total", ITEMS.size());
        // The display switch is read from preferences on each call rather than cached, so on/off
        // takes effect on the next poll.
        r.put("enabled", enabled(ctx));
        r.put("paused", PAUSED);
        r.put("cleared_at", CLEARED_AT);   // 最近一次清空时刻
        r.put("note", NOTE);
        return r.toString();
    }

    // ===== state：诊断 =====

    private static String state(Context ctx, String query, JSONObject b) throws Exception {
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("enabled", enabled(ctx));
        r.put("paused", PAUSED);
        r.put("count", ITEMS.size());
        r.put("seq", SEQ);
        r.put("max", MAX_ITEMS);
        r.put("cleared_at", CLEARED_AT);   // 最近一次清空时刻
        r.put("message", "弹幕只在本机电视上叠加显示，不上传云端、不进任何服务器、不落盘正文；"
                + "重启应用后列表清空。当前是实时滚动，不跟随视频时间轴，也不会同步到其他手机。"
                + "渲染由电视端播放器负责，本接口只负责收、存、发；列表最多保留 "
                + MAX_ITEMS + " 条，超出后丢掉最早的。");
        return r.toString();
    }

    // ===== on/off：显示开关 =====

    private static String setEnabled(Context ctx, boolean on) throws Exception {
        // Stored with apply (asynchronous) unlike the seq and clear time, which use commit; reads
        // within the process see the new value at once.
        sp(ctx).edit().putBoolean(K_ENABLED, on).apply();   // 记住，重启仍按此（默认开）
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("enabled", on);
        r.put("message", on
                ? "弹幕已打开：电视端会把新收到的弹幕叠在画面上（这个开关会记住，重启后仍是打开）"
                : "弹幕已关闭：新弹幕仍会收进列表，但电视端不显示（这个开关会记住）");
        r.put("note", NOTE);
        return r.toString();
    }

    // ===== pause/resume：暂停滚动 =====

    private static String setPaused(boolean paused) throws Exception {
        // Only recorded and echoed back to the TV through list and state; no item is changed.
        PAUSED = paused;   // 仅内存，重启重置
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("paused", paused);
        r.put("message", paused
                ? "已暂停滚动：画面上已有的弹幕会停住，新发的仍然收进列表（暂停不持久化，重启后恢复滚动）"
                : "已继续滚动");
        r.put("note", NOTE);
        return r.toString();
    }

    // ===== clear：清空列表，seq 水位不回退 =====

    private static String clear(Context ctx) throws Exception {
        // Counted before clearing so the message can report how many were dropped.
        int n = ITEMS.size();
        ITEMS.clear();
        CLEARED_AT = System.currentTimeMillis();   // 记下清空时刻
        sp(ctx).edit().putLong(K_CLEARED, CLEARED_AT).commit();   // 清空时刻落盘
        // SEQ 不动：下一条照常递增，id 跨清空不重复。
        JSONObject r = new JSONObject();
        r.put("ok", true);
        r.put("count", 0);
        r.put("seq", SEQ);
        r.put("cleared_at", CLEARED_AT);
        r.put("message", "已清空 " + n + " 条弹幕；seq 水位仍停在 " + SEQ + "，不会回退");
        r.put("note", NOTE);
        return r.toString();
    }

    // ===== 持久化：seq 水位、清空时刻、显示开关 =====

    private static void ensureLoaded(Context ctx) {
        // Missing keys default to 0, meaning no item sent yet and never cleared.
        if (LOADED) return;
        SharedPreferences sp = sp(ctx);
        SEQ = sp.getLong(K_SEQ, 0);
        CLEARED_AT = sp.getLong(K_CLEARED, 0);   // 上次清空时刻，重启后延续
        // 显示开关不缓存，由 enabled(ctx) 即时读。
        LOADED = true;
    }

    /**
     * Called only from send, after the counter has been increased.
     */
    private static void saveSeq(Context ctx) {
        sp(ctx).edit().putLong(K_SEQ, SEQ).commit();
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to true, so the switch is on until an explicit off is stored.
     */
    private static boolean enabled(Context ctx) {
        return sp(ctx).getBoolean(K_ENABLED, true);
    }

    // ===== 工具 =====

    /** 弹幕文字清洗：去掉控制字符（含换行、制表）和 DEL，再 trim 两端空白。截断由调用方做。 */
    private static String cleanText(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Everything below U+0020 and DEL is removed, so "a\nb" becomes "ab" rather than "a
            // b".
            if (c < 0x20 || c == 0x7F) continue;   // 剔控制字含 \n\r\t
            sb.append(c);
        }
        return sb.toString().trim();
    }

    /** 颜色规范化：收 #RGB / #RRGGBB（可不带 #，大小写皆可），规范成 #RRGGBB 大写；解析不了回默认白。 */
    private static String normColor(String raw) {
        // Accepts forms like "f0a", "#F0A" or "ff00aa", all giving "#FF00AA"; anything else, such
        // as "#12345G" or a 4-digit value, falls back to white.
        if (raw == null) return DEFAULT_COLOR;
        String s = raw.trim();
        if (s.length() == 0) return DEFAULT_COLOR;
        // Adding the hash first lets one substring(1) handle both forms.
        if (s.charAt(0) != '#') s = "#" + s;
        String hex = s.substring(1);
        if (hex.length() == 3) {                       // #RGB → #RRGGBB
            StringBuilder sb = new StringBuilder();
            sb.append(hex.charAt(0)).append(hex.charAt(0))
              .append(hex.charAt(1)).append(hex.charAt(1))
              .append(hex.charAt(2)).append(hex.charAt(2));
            hex = sb.toString();
        }
        if (hex.length() != 6) return DEFAULT_COLOR;
        for (int i = 0; i < 6; i++) {
            char c = Character.toUpperCase(hex.charAt(i));
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'))) return DEFAULT_COLOR;
        }
        return "#" + hex.toUpperCase(Locale.US);
    }

    /** size/speed/position 取值：在合法集内（忽略大小写）取之，否则回默认 fallback。 */
    private static String pick(String raw, String[] allowed, String fallback) {
        // Trims and matches without case but returns the canonical entry, so " LARGE " becomes
        // "large"; an empty or unknown value gives the fallback.
        if (raw == null) return fallback;
        String s = raw.trim();
        for (int i = 0; i < allowed.length; i++) {
            if (allowed[i].equalsIgnoreCase(s)) return allowed[i];
        }
        return fallback;
    }

    /**
     * Only a body starting with "{" is parsed; arrays, plain text and malformed JSON all yield an
     * empty object so arg can fall back to "".
     */
    private static JSONObject bodyJson(String body) {
        if (body != null && body.trim().startsWith("{")) {
            try { return new JSONObject(body); } catch (Throwable ignore) {}
        }
        return new JSONObject();
    }

    /**
     * An empty query value such as "text=" counts as absent and lets the body value through; a
     * missing key in both gives "".
     */
    private static String arg(String query, JSONObject b, String name) {
        String q = qs(query, name);
        if (q.length() > 0) return q;
        return b != null ? b.optString(name, "") : "";
    }

    /** 整型取值：query 优先、body 兜底；都取不到或解析失败时返回 def。 */
    private static long longArg(String query, JSONObject b, String name, long def) {
        // Parsing through double accepts forms like "12.9" (becomes 12) and "1e3" (becomes 1000);
        // an unparsable query value falls through to the body.
        String q = qs(query, name);
        if (q.length() > 0) {
            try { return (long) Double.parseDouble(q.trim()); } catch (Throwable ignore) {}
        }
        if (b != null && b.has(name)) {
            // getLong fails on non-numeric strings, so the value is then parsed as text, and def
            // is returned if that fails too.
            try { return b.getLong(name); } catch (Throwable e) {
                try { return (long) Double.parseDouble(b.optString(name, "").trim()); }
                catch (Throwable ignore) { return def; }
            }
        }
        return def;
    }

    /** query 解析：键名忽略大小写、取首个匹配、跳过无 '=' 或空键的段，值按 UTF-8 解码。 */
    private static String qs(String query, String name) {
        // The first matching pair wins, so "act=send&act=list" gives "send".
        if (query == null || query.length() == 0) return "";
        String[] parts = query.split("&");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            int eq = p.indexOf('=');
            // Skips segments with no key ("=x") or no "=" at all ("flag").
            if (eq <= 0) continue;
            String k = p.substring(0, eq);
            if (!k.equalsIgnoreCase(name)) continue;
            return dec(p.substring(eq + 1));
        }
        return "";
    }

    /**
     * URLDecoder turns "+" into a space and decodes %XX as UTF-8; if decoding throws, the raw text
     * is returned unchanged.
     */
    private static String dec(String v) {
        try { return URLDecoder.decode(v, "UTF-8"); }
        catch (Throwable t) { return v; }
    }

    /**
     * Built by hand so it cannot throw; esc keeps the message inside the JSON string.
     */
    private static String err(String msg) {
        return "{\"ok\":false,\"message\":\"" + esc(msg) + "\"}";
    }

    /** 未激活时 send/on/off/pause/resume/clear 的统一拒绝体：ok:false +
     *  activated:false + message。 */
    private static String refuse() {
        // The fallback literal is used only if building the JSON object throws.
        try {
            return new JSONObject().put("ok", false).put("activated", false)
                    .put("message", "这台电视还没激活，请先在电视上输入卡密").toString();
        } catch (Throwable t) {
            return "{\"ok\":false,\"activated\":false,\"message\":\"这台电视还没激活\"}";
        }
    }

    /**
     * Backslash is replaced first so the backslashes added for quotes and newlines are not doubled
     * again.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * A null or empty message falls back to the throwable's toString; longer messages are cut to
     * 120 chars.
     */
    private static String brief(Throwable t) {
        String m = t == null || t.getMessage() == null ? "" : t.getMessage();
        if (m.length() > 120) m = m.substring(0, 120);
        return m.length() == 0 ? String.valueOf(t) : m;
    }
}
