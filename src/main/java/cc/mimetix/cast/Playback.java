/*
 * Process-wide static record of local playback: current address and derived title, transport
 * state, position, duration, speed and the last failure. begin clears it for a new item, the
 * player pushes updates through report and reportSpeed, and reset returns it to NO_MEDIA.
 * PlayerActivity registers through attach and detach so command can forward actions to it. stepUri
 * and nextUri walk a JSON playlist kept in Prefs, and fail records an error and may pass the
 * address to the Fallback set with setFallback.
 */
package cc.mimetix.cast;

import android.net.Uri;

/**
 * 本机在干什么——连播列表、当前这集、播到哪了。
 * 凡是要知道"现在放着哪集"的，从这里取。
 */
public final class Playback {
    private Playback() { }

    public static final String STOPPED = "STOPPED";
    /** 正在切换到新一集、还没开始放。 */
    public static final String TRANSITIONING = "TRANSITIONING";
    public static final String PLAYING = "PLAYING";
    public static final String PAUSED = "PAUSED_PLAYBACK";
    public static final String NO_MEDIA = "NO_MEDIA_PRESENT";

    /**
     * Each field is volatile and written on its own, so a reader on another thread may see some
     * fields from the old item and some from the new.
     */
    private static volatile String uri = "";
    private static volatile String title = "";
    private static volatile String state = NO_MEDIA;
    private static volatile int posMs = 0;
    private static volatile int durMs = 0;
    // 最近一次放不了的原因，带时间戳，读的一方自己判断新不新鲜。
    private static volatile String lastError = "";
    /**
     * Zero means no error; begin clears it, reset leaves it.
     */
    private static volatile long lastErrorAt = 0;

    /** 当前在的播放器；没有就是 null。 */
    private static volatile PlayerActivity live = null;

    /** @return 现在播放的地址。 */
    public static String uri() { return uri; }
    public static String title() { return title; }
    public static String state() { return state; }
    public static int posMs() { return posMs; }
    public static int durMs() { return durMs; }

    private static volatile float speed = 1.0f;

    public static float speed() { return speed; }
    /** 播放器报上实际生效的倍速；不大于 0 按 1 算。 */
    static void reportSpeed(float s) { Playback.speed = s <= 0f ? 1f : s; }
    /** 刚放不了的原因。lastErrorAt 为 0 表示没有。 */
    public static String lastError() { return lastError; }
    public static long lastErrorAt() { return lastErrorAt; }
    /** 播放器在不在。 */
    public static boolean alive() { return live != null; }
    /** 播放器在且真的在放/在暂停。 */
    public static boolean active() { return live != null && (PLAYING.equals(state) || PAUSED.equals(state)); }

    /** PlayerActivity 登记/注销自己。 */
    static void attach(PlayerActivity a) { live = a; }

    static void detach(PlayerActivity a) {
        // A late detach from an older player leaves a newer registration in place.
        if (live == a) live = null;
    }

    /** 新一集马上要开始放了，先把上一集的状态清掉。 */
    public static void begin(String u) {
        uri = u == null ? "" : u;
        title = nameOf(uri);
        state = TRANSITIONING;
        posMs = 0;
        durMs = 0;
        // 新的一集，旧的错不算数。
        lastError = "";
        lastErrorAt = 0;
    }

    /** 播放器的心跳和事件走这里。st 为空、pos 小于 0、dur 不大于 0 的字段不动。 */
    static void report(String st, int pos, int dur) {
        // Skipped fields keep their old values: report("PLAYING", 5000, 0) updates state and
        // position but keeps the previous duration.
        if (st != null && st.length() > 0) state = st;
        if (pos >= 0) posMs = pos;
        if (dur > 0) durMs = dur;
    }

    /** 全部清回无媒体。 */
    static void reset() {
        state = NO_MEDIA;
        posMs = 0;
        durMs = 0;
        uri = "";
        title = "";
    }

    /**
     * 在播放器上执行一个命令，返回播放器的结果。
     * 没开播直接返回 false。
     */
    public static boolean command(String action, int arg) {
        PlayerActivity a = live;
        if (a == null) return false;
        // Forwards to the registered player and returns its doCommand result unchanged.
        return a.doCommand(action, arg);
    }

    /**
     * 连播开着时返回下一集的地址，否则返回空。
     */
    public static String nextUri() {
        if (!Prefs.ctlAutoNext()) return "";
        return stepUri(1);
    }

    /**
     * 在连播清单里走一格，返回那一集的地址（没有返回空）。
     *
     * 定位优先用当前正在放的地址反查，反查不着才退到记下的游标。
     */
    public static String stepUri(int dir) {
        String playlistJson = Prefs.ctlPlaylistJson();
        if (playlistJson == null || playlistJson.length() == 0) return "";
        org.json.JSONArray arr;
        try { arr = new org.json.JSONArray(playlistJson); }
        catch (Throwable t) { return ""; }
        int n = arr.length();
        if (n == 0) return "";
        int idx = -1;
        String currentUri = uri;
        // 清单里的 /media/ 相对地址按当前地址的 /media/ 前面那段补全（没有就用本机 8099）。
        int mediaAt = currentUri.indexOf("/media/");
        String base = mediaAt > 0 ? currentUri.substring(0, mediaAt) : "http://127.0.0.1:" + K.WEB_PORT;
        // The first playlist entry whose url equals the current address sets the position.
        if (currentUri.length() > 0) {
            for (int i = 0; i < n; i++) {
                org.json.JSONObject it = arr.optJSONObject(i);
                if (it != null && currentUri.equals(abs(base, it.optString("url", "")))) { idx = i; break; }
            }
        }
        if (idx < 0) idx = Prefs.ctlCur();
        // 没有位置：往后走从第一集开始，往前走就没有。
        if (idx < 0) idx = dir > 0 ? 0 : -1;
        else idx += dir;
        if (idx < 0 || idx >= n) return "";
        org.json.JSONObject it = arr.optJSONObject(idx);
        if (it == null) return "";
        String u = abs(base, it.optString("url", ""));
        // URLs shorter than five characters count as missing.
        if (u.length() < 5) return "";
        // 记住走到哪儿了。
        Prefs.setCtlCur(idx);
        L.i("Play", "\u961f\u5217\u5207\u96c6\uff1a\u7b2c " + (idx + 1) + " / " + n + " \u96c6 " + u);
        return u;
    }

    /** 以 / 开头的相对地址拼上 base，其余原样。 */
    private static String abs(String base, String u) { return u.startsWith("/") ? base + u : u; }

    /**
     * 本机放不了：记下原因和时间，并在允许时交给兜底。
     */
    static void fail(String msg) {
        // The address is captured first so the fallback receives the item that failed.
        final String u = uri;
        state = STOPPED;
        lastError = msg == null || msg.length() == 0 ? "\u8fd9\u4e2a\u7247\u6e90\u653e\u4e0d\u4e86" : msg;
        lastErrorAt = System.currentTimeMillis();
        // "只用本机"档位不转原生。
        if ("compat".equals(Prefs.ctlDecoder())) {
            L.w("Play", "\u89e3\u7801\u6863\u4f4d=\u53ea\u7528\u672c\u673a\uff0c\u672c\u6b21\u5931\u8d25\u4e0d\u8f6c\u539f\u751f\uff1a" + msg);
            return;
        }
        final Fallback fb = fallback;
        if (fb == null || u == null || u.length() == 0) return;
        L.w("Play", "\u672c\u673a\u64ad\u653e\u5931\u8d25\uff0c\u8f6c\u539f\u751f\u515c\u5e95\uff1a" + msg);
        fb.onUnplayable(u, msg);
    }

    /**
     * 从地址里割一行能看的名字：去掉查询串，取最后一段，解码，最长 60 字。
     */
    static String nameOf(String uri) {
        if (uri == null || uri.length() == 0) return "";
        String u = uri;
        int q = u.indexOf('?');
        if (q > 0) u = u.substring(0, q);
        int slash = u.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < u.length()) u = u.substring(slash + 1);
        try { u = Uri.decode(u); } catch (Throwable ignored) { }
        return u.length() > 60 ? u.substring(0, 60) : u;
    }

    /**
     * 本机放不了时的兜底。
     */
    public interface Fallback {
        void onUnplayable(String uri, String reason);
    }

    /**
     * Null means failures are only recorded.
     */
    private static volatile Fallback fallback = null;

    /** 不设就不兜底。 */
    public static void setFallback(Fallback fb) { fallback = fb; }
}
