/*
 * The mirror render layer. One static table holds the sessions by id; MirrorApi registers them
 * through start, and a phone that connects straight to a listening port adds its own. A session is
 * fed by a phone's TCP connection on the start port or by a browser/PC pusher through MirrorWs.
 * Every H.264 access unit is parsed (SPS size; Annex-B or 4-byte length prefixes), counted,
 * recorded (raw Annex-B plus MP4 through Mp4Writer), fanned out to MirrorWs subscribers and fed to
 * a MediaCodec decoder that renders into the Surface MirrorActivity binds to the session's slot.
 * Audio goes to MirrorAudio. Reverse-control JSON goes down the phone's connection as type-5
 * frames, or over HTTP to the PC agent when one is set; socket and HTTP writes run on one worker
 * thread, never on the caller's. Every reply is compact org.json text.
 *
 * Phone TCP wire format, the same both ways, frames back to back:
 *   [1 byte type][4 byte big-endian length][length bytes of payload]
 *   1 H.264 video: one access unit, Annex-B start codes or 4-byte length prefixes
 *   2 audio: PCM 16-bit little-endian, 48000 Hz, stereo
 *   3 META: UTF-8 JSON; "session" binds the connection to the id start returned; optional
 *     "width"/"height" and "sps"/"pps" (base64)
 *   4 heartbeat: empty payload, keeps the session online
 *   5 reverse control, TV to phone: UTF-8 JSON such as {"t":"tap","x":0.5,"y":0.5}
 * A length over 8 MB, or 30 s without any frame, closes the connection. The first frame that is
 * not a heartbeat binds the connection: to META's session when it names one, else to the oldest
 * session on that port that never had a phone, else to a new session. WebSocket pushers send the
 * same META JSON as text and access units as binary messages.
 * PC agent: GET <url> probes it; POST <url>/input carries the JSON a type-5 frame would carry.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Base64;
import android.view.Surface;

import cc.mimetix.cast.feature.SecurityApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机镜像渲染层：会话表、手机 TCP 收流、浏览器推流注入、H.264 解析与解码上屏、
 * 转发给浏览器订阅者、录制、延迟取样、反控下发（手机 type5 帧或电脑代理 HTTP）。
 */
public final class MirrorRender {

    private MirrorRender() {}

    /**
     * Frame type codes carried in the first byte of each phone TCP frame.
     */
    private static final int T_VIDEO = 1, T_AUDIO = 2, T_META = 3, T_BEAT = 4, T_CTRL = 5;
    private static final int MAX_FRAME = 8 * 1024 * 1024;
    /** 超过这么久没收到任何帧（含心跳）→ online=false，会话仍留在表里 */
    private static final long OFFLINE_MS = 10_000L;
    /**
     * Used as the socket read timeout. A read blocked longer than this throws, ending readLoop and
     * closing the connection.
     */
    private static final int READ_TIMEOUT = 30_000;
    /** 单次录制裸流超过 500MB 自动停止 */
    private static final long REC_LIMIT = 500L * 1024 * 1024;
    /**
     * Caps both the session table and the number of open phone connections.
     */
    private static final int MAX_SESSIONS = 64;
    /** 自检最多读文件前 16MB、试解 60 个访问单元 */
    private static final int TEST_BYTES = 16 * 1024 * 1024, TEST_AUS = 60;

    /**
     * Guards SESS, LISTEN, seq and the rotation fields, plus each session's port, order, pinned
     * flag and conn assignment. Methods here release LOCK before taking a session's own monitor.
     */
    private static final Object LOCK = new Object();
    private static final Map<String, Session> SESS = new HashMap<>();
    private static final Map<Integer, ServerSocket> LISTEN = new HashMap<>();
    /**
     * Holds every accepted phone socket, bound to a session or not, so closeIdleListeners can
     * close them by port.
     */
    private static final Set<Conn> CONNS = Collections.newSetFromMap(new ConcurrentHashMap<Conn, Boolean>());
    /** 反控写出（socket 与 HTTP）都排到这条线程，调用方（含主线程）从不阻塞 */
    private static final ExecutorService OUT = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mirror-ctl");
        t.setDaemon(true);
        return t;
    });
    private static volatile Context sCtx;
    /** null：还没定，先取 MirrorApi 落盘的布局 */
    private static volatile String layout;
    /**
     * A monotonic counter that hands out Session.order values. A higher value sorts later in
     * display order.
     */
    private static long seq;
    /**
     * Zero means rotation is off. Otherwise rotation runs every rotateSec seconds, measured from
     * rotatedAt.
     */
    private static int rotateSec;
    private static long rotatedAt;
    /** null：还没从 Prefs 读 */
    private static volatile String agent;
    /**
     * Result of the last agent probe or POST. noteAgent sets it true only for a response below
     * HTTP 400.
     */
    private static volatile boolean agentOk;
    private static volatile String agentMsg = "未探测";

    /** 一路会话。计数与解码器字段在 synchronized(this) 下读写；port/order/pinned 归 LOCK。 */
    private static final class Session {
        final String id;
        /**
         * Used by idle() until the first frame arrives.
         */
        final long created = System.currentTimeMillis();
        int port;
        long order;
        boolean pinned;
        /**
         * The phone connection currently feeding this session. A newer phone on the same session
         * replaces it.
         */
        volatile Conn conn;
        String via = "";
        /**
         * winAt, winFrames and winBytes form a rolling window of about one second. fps and kbps
         * are recomputed each time the window closes.
         */
        long frames, bytes, lost, audio, firstAt, lastRx, winAt, winFrames, winBytes;
        int fps, kbps, w, h;
        /**
         * Stored as NAL bodies without start codes. withStart adds them back for the decoder and
         * the recorder.
         */
        byte[] sps, pps;
        MediaCodec dec;
        String decName = "", decErr = "";
        Surface surface;
        /**
         * -1 means not bound to any display slot.
         */
        int slot = -1;
        /**
         * While set, feed drops every access unit until an IDR arrives, so the decoder never
         * starts on a frame that references missing data.
         */
        boolean needKey = true;
        /**
         * lastPts keeps queued presentation times strictly increasing.
         */
        long fed, out, lastPts;
        boolean latOn;
        /**
         * -1 marks "no sample yet"; status and latency report it as -1.
         */
        long latN, latSumUs, latMaxUs = -1, latLastUs = -1;
        /**
         * lastRec keeps the finished recording so status can still describe it after stop.
         */
        Rec rec, lastRec;

        Session(String id, int port) { this.id = id; this.port = port; }
    }

    private static final class Conn {
        final Socket sock;
        final int port;
        /**
         * Set once by bind. It stays null for a connection that has not sent a non-heartbeat
         * frame.
         */
        volatile Session s;

        Conn(Socket sock, int port) { this.sock = sock; this.port = port; }

        /**
         * Closing the socket makes any read blocked in readLoop throw, which ends that thread.
         */
        void close() {
            try { sock.close(); } catch (Throwable ignore) {}
            CONNS.remove(this);
        }
    }

    private static final class Rec {
        File raw, mp4f;
        OutputStream rawOut;
        Mp4Writer mp4;
        /**
         * keySeen gates raw writing until the first IDR. mp4Ready means the MP4 writer has its
         * parameters. mp4Dead stops further MP4 frames. mp4Ok is set only when finish succeeds.
         */
        boolean keySeen, mp4Ready, mp4Dead, mp4Ok, auto;
        long rawBytes, written;
        /**
         * Time base in microseconds for MP4 frame timestamps.
         */
        final long t0 = System.nanoTime() / 1000;
        String err = "", reason = "";
    }

    // ======================== 会话 ========================

    public static void setContext(Context appCtx) {
        // Keeps the application context, not the caller's, so a long-lived static does not hold an
        // Activity.
        if (appCtx != null) sCtx = appCtx.getApplicationContext();
    }

    /** 登记（或刷新）会话并确保在 port 上监听手机。同 sid 重复调用只刷新端口。 */
    public static String start(String sid, int port) {
        if (sid == null || sid.length() == 0) return err("缺少会话 id");
        if (port < 1024 || port > 65535) return err("端口要在 1024 到 65535 之间");
        if (port == MirrorWs.PORT) return err("端口 " + port + " 是浏览器镜像通道，镜像接收请换一个");
        synchronized (LOCK) {
            Session s = SESS.get(sid);
            // The cap applies only to new ids. Refreshing an existing session is allowed even at
            // the limit.
            if (s == null && SESS.size() >= MAX_SESSIONS) return err("会话数已达上限 " + MAX_SESSIONS);
            // The listener is opened before the table is touched, so a bind failure leaves
            // sessions unchanged.
            String bad = listen(port);
            if (bad.length() > 0) return err("端口 " + port + " 监听失败：" + bad);
            boolean fresh = s == null;
            // 第一路开播时重新取 MirrorApi 落盘的布局（它在没有会话时只落盘、说下次开播生效）
            if (SESS.isEmpty()) layout = null;
            // Re-registering an id only moves its port. Counters, decoder and connection are kept.
            if (fresh) add(sid, port); else s.port = port;
            // Runs after the port change, so a port this session just left stops listening if
            // nothing else uses it.
            closeIdleListeners();
            return obj("ok", true, "session", sid, "port", port, "fresh", fresh, "listening", true).toString();
        }
    }

    /** 停掉并移除一路：断连接、关解码器、解绑 Surface、收尾录制。不认识的 sid 什么也不做。 */
    public static String stop(String sid) {
        Session s;
        synchronized (LOCK) {
            // The session leaves the table under LOCK. Teardown below happens outside LOCK and
            // under the session's own monitor.
            s = sid == null ? null : SESS.remove(sid);
            if (s != null) closeIdleListeners();
        }
        if (s == null) return obj("ok", true, "stopped", false, "message", "渲染层没有这路会话：" + sid).toString();
        Conn c = s.conn;
        if (c != null) c.close();
        synchronized (s) {
            closeDec(s);
            s.surface = null;
            s.slot = -1;
            if (s.rec != null) finishRec(s, "会话已停止");
        }
        // Drops any audio this session still had queued in the mixer.
        MirrorAudio.forget(s.id);
        L.i("Mirror", "渲染层已停止会话 " + s.id);
        return obj("ok", true, "stopped", true, "session", s.id, "frames", s.frames).toString();
    }

    public static String status(String sid) {
        Session s = get(sid);
        if (s == null) return err("渲染层没有这路会话：" + sid);
        long now = System.currentTimeMillis();
        synchronized (s) {
            // Seconds between the first video frame and the last received frame of any type. For
            // example, 301 frames over 10.0 s give avg_fps (301 − 1) / 10 = 30.0.
            double span = (s.lastRx - s.firstAt) / 1000.0;
            // "surface" means a decoder is running. "wait_idr" means a Surface is bound but no
            // decoder exists yet. "unbound" means neither.
            return obj("ok", true, "session", s.id, "online", online(s, now), "via", s.via, "port", s.port,
                    "frames", s.frames, "bytes", s.bytes, "lost", s.lost,
                    "avg_fps", s.frames > 1 && span > 0 ? Math.round((s.frames - 1) / span * 10) / 10.0 : 0.0,
                    "fps", fps(s, now), "bitrate_kbps", fps(s, now) > 0 ? s.kbps : 0, "width", s.w, "height", s.h,
                    "dec_fed", s.fed, "dec_out", s.out,
                    "dec_mode", s.dec != null ? "surface" : (s.surface != null ? "wait_idr" : "unbound"),
                    "decoder", s.decName, "dec_error", s.decErr,
                    "local_lat_samples", s.latN,
                    "local_lat_avg_ms", s.latN > 0 ? s.latSumUs / s.latN / 1000.0 : -1.0,
                    "local_lat_max_ms", s.latMaxUs < 0 ? -1.0 : s.latMaxUs / 1000.0,
                    "local_lat_last_ms", s.latLastUs < 0 ? -1.0 : s.latLastUs / 1000.0,
                    "audio_packets", s.audio, "audio_received", s.audio > 0,
                    "slot", s.slot, "pinned", s.pinned, "recording", s.rec != null,
                    "idle_ms", idle(s, now)).toString();
        }
    }

    /** 显示顺序：置顶的在前，其余按接入顺序；轮播开着时到点先轮一次。从不返回 null。 */
    public static String[] activeSessionIds() {
        synchronized (LOCK) {
            List<Session> l = ordered();
            String[] r = new String[l.size()];
            for (int i = 0; i < r.length; i++) r[i] = l.get(i).id;
            return r;
        }
    }

    public static boolean hasSession(String sid) {
        synchronized (LOCK) { return sid != null && SESS.containsKey(sid); }
    }

    public static JSONObject queueInfo() {
        List<Session> l;
        // The ordered list is taken under LOCK, and each session is then read under its own
        // monitor, never while LOCK is held.
        synchronized (LOCK) { l = ordered(); }
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (Session s : l) {
            synchronized (s) {
                list.put(obj("session", s.id, "online", online(s, now), "slot", s.slot, "width", s.w, "height", s.h,
                        "fps", fps(s, now), "idle_ms", idle(s, now), "pinned", s.pinned));
            }
        }
        return obj("ok", true, "layout", currentLayout(), "visible", surfaceCount(), "count", l.size(),
                "rotating", rotateSec > 0, "rotate_seconds", rotateSec, "list", list);
    }

    /** 把一路置顶到 slot 0；空 session 取消置顶。 */
    public static String pin(String session) {
        synchronized (LOCK) {
            // An empty or null name yields null, and the loop below then clears every pin.
            Session s = session == null || session.length() == 0 ? null : SESS.get(session);
            if (s == null && session != null && session.length() > 0) return err("没有这路会话：" + session);
            // At most one session is pinned at a time; pinning one unpins all others.
            for (Session x : SESS.values()) x.pinned = x == s;
            return obj("ok", true, "pinned", s == null ? "" : s.id, "order", order()).toString();
        }
    }

    /** 排队会话轮流上屏：on/start 开（每 seconds 秒把最前面未置顶的一路挪到队尾），off/stop 关，空或 status 查询。 */
    public static String rotate(String act, int seconds) {
        synchronized (LOCK) {
            String a = act == null ? "" : act;
            if (a.equals("on") || a.equals("start")) {
                if (seconds < 1) return err("seconds 至少为 1");
                // Restarting the timer means the first rotation happens a full interval after it
                // is switched on.
                rotateSec = seconds;
                rotatedAt = System.currentTimeMillis();
            } else if (a.equals("off") || a.equals("stop")) {
                rotateSec = 0;
            } else if (a.length() > 0 && !a.equals("status")) {
                return err("rotate 的 act 只能是 on、off 或 status");
            }
            return obj("ok", true, "rotating", rotateSec > 0, "seconds", rotateSec, "order", order()).toString();
        }
    }

    /** 调用方持 LOCK */
    private static List<Session> ordered() {
        long now = System.currentTimeMillis();
        // Rotation is lazy: it happens only when some caller asks for the order after the interval
        // has passed.
        if (rotateSec > 0 && now - rotatedAt >= rotateSec * 1000L) {
            rotatedAt = now;
            // Rotating only makes sense when more sessions exist than the layout can show.
            if (SESS.size() > surfaceCount()) {
                Session head = null;
                for (Session s : SESS.values()) if (!s.pinned && (head == null || s.order < head.order)) head = s;
                // The unpinned session with the lowest order gets a fresh highest order, moving it
                // to the back. For example, orders A=1, B=2, C=3 become B, C, A after one step.
                if (head != null) head.order = ++seq;
            }
        }
        List<Session> l = new ArrayList<>(SESS.values());
        // Pinned sessions come first; the rest follow in ascending order value.
        Collections.sort(l, (a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : Long.compare(a.order, b.order));
        return l;
    }

    private static JSONArray order() {
        JSONArray a = new JSONArray();
        for (Session s : ordered()) a.put(s.id);
        return a;
    }

    private static Session get(String sid) {
        synchronized (LOCK) { return sid == null ? null : SESS.get(sid); }
    }

    /**
     * Performs no cap check; start and bind check MAX_SESSIONS before calling.
     */
    private static Session add(String sid, int port) {
        Session s = new Session(sid, port);
        s.order = ++seq;
        SESS.put(sid, s);
        return s;
    }

    /**
     * lastRx == 0 means nothing has been received yet, which counts as offline.
     */
    private static boolean online(Session s, long now) { return s.lastRx > 0 && now - s.lastRx < OFFLINE_MS; }

    private static long idle(Session s, long now) { return now - (s.lastRx > 0 ? s.lastRx : s.created); }

    /** 最近一秒窗口的帧率；超过 2 秒没来视频就算 0 */
    private static int fps(Session s, long now) { return now - s.winAt > 2000 ? 0 : s.fps; }

    // ======================== 布局与 Surface ========================

    /** 还没定时取 MirrorApi 落盘的布局（kongcast_mirror / mirror_layout），免得 status.layout 与画面不一致 */
    public static String currentLayout() {
        // Loads the saved layout into the cache only while it is unset and a context is available.
        // Without a context it answers "single" and tries again next time.
        String l = layout;
        Context c = l == null ? ctx() : null;
        if (c != null) {
            try { l = layout = c.getSharedPreferences("kongcast_mirror", Context.MODE_PRIVATE).getString("mirror_layout", "single"); } catch (Throwable ignore) {}
        }
        return l == null ? "single" : l;
    }

    public static String setLayout(String sid, String mode) {
        if (!"single".equals(mode) && !"grid".equals(mode) && !"pip".equals(mode)) return err("布局只能是 single、grid 或 pip");
        // Changes only the in-memory choice; nothing is written to SharedPreferences.
        layout = mode;
        return obj("ok", true, "mode", mode, "session", sid, "surfaces", surfaceCount()).toString();
    }

    /** single 1 路；pip 主画面加一个小窗；grid 2x2 最多 4 路。 */
    public static int surfaceCount() {
        // For example, 3 sessions in pip give 2 surfaces and 3 in grid give 3. With no sessions
        // every layout gives 1.
        int n;
        synchronized (LOCK) { n = SESS.size(); }
        String l = currentLayout();
        if ("pip".equals(l)) return Math.max(1, Math.min(n, 2));
        if ("grid".equals(l)) return Math.max(1, Math.min(n, 4));
        return 1;
    }

    /**
     * 把会话的解码输出接到 slot 的 Surface；surf 为 null 时解绑，但只解这一路仍挂在这个 slot 上的绑定
     * （换位时界面先把 B 绑到新 slot，再解 B 的旧 slot）。同一 slot 或同一 Surface 上别路的绑定先让出。
     */
    public static String bindSurface(String sid, int slot, Surface surf) {
        Session s = get(sid);
        if (surf == null) {
            if (s != null) synchronized (s) { if (s.slot == slot) unbind(s); }
            return obj("ok", true, "session", sid, "slot", slot, "bound", false).toString();
        }
        if (s == null) return err("没有这路会话：" + sid);
        List<Session> all;
        // Other sessions are visited from a snapshot, outside LOCK.
        synchronized (LOCK) { all = new ArrayList<>(SESS.values()); }
        // Any other session on this slot, or rendering into this same Surface, is unbound and
        // loses its decoder, so each Surface has at most one session feeding it.
        for (Session o : all) if (o != s) synchronized (o) { if (o.slot == slot || o.surface == surf) unbind(o); }
        synchronized (s) {
            s.slot = slot;
            if (s.surface != surf) {
                s.surface = surf;
                if (s.dec != null) {
                    // A running decoder is moved onto the new Surface. If that fails, it is
                    // closed, and feed opens a new one on the next IDR.
                    try { s.dec.setOutputSurface(surf); } catch (Throwable t) { closeDec(s); }
                }
            }
        }
        return obj("ok", true, "session", sid, "slot", slot, "bound", true).toString();
    }

    public static boolean hasSlot(String sid) {
        Session s = get(sid);
        if (s == null) return false;
        synchronized (s) { return s.surface != null; }
    }

    public static int[] sizeOf(String sid) {
        Session s = get(sid);
        if (s == null) return null;
        // Gives {0, 0} until an SPS or META has supplied a size.
        synchronized (s) { return new int[]{s.w, s.h}; }
    }

    /** 调用方持 s */
    private static void unbind(Session s) {
        // The decoder renders into the Surface being released, so it has to go too.
        closeDec(s);
        s.surface = null;
        s.slot = -1;
    }

    // ======================== 手机 TCP ========================

    /** 调用方持 LOCK；返回空串表示在听 */
    private static String listen(final int port) {
        // Opening a port is idempotent: a port already in LISTEN reports success.
        if (LISTEN.containsKey(port)) return "";
        try {
            final ServerSocket ss = new ServerSocket();
            // Address reuse lets a port that was just closed be bound again at once.
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(port));
            LISTEN.put(port, ss);
            spawn("mirror-accept-" + port, () -> acceptLoop(ss, port));
            L.i("Mirror", "手机镜像接收已监听 " + port);
            return "";
        } catch (Throwable t) {
            return brief(t);
        }
    }

    /** 调用方持 LOCK：没有会话再用的端口就关掉监听，连同还没归属的连接 */
    private static void closeIdleListeners() {
        // Closing a ServerSocket here makes its acceptLoop's accept throw and exit, because
        // isClosed is then true.
        for (Iterator<Map.Entry<Integer, ServerSocket>> it = LISTEN.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, ServerSocket> e = it.next();
            int port = e.getKey();
            boolean used = false;
            for (Session s : SESS.values()) if (s.port == port) used = true;
            if (used) continue;
            it.remove();
            try { e.getValue().close(); } catch (Throwable ignore) {}
            // Every connection accepted on that port is closed, which ends its readLoop.
            for (Conn c : CONNS) if (c.port == port) c.close();
            L.i("Mirror", "端口 " + port + " 已无会话，停止监听");
        }
    }

    private static void acceptLoop(ServerSocket ss, int port) {
        while (!ss.isClosed()) {
            try {
                Socket so = ss.accept();
                // Refused sockets are closed at once and never added to CONNS.
                if (!allowPeer(so) || CONNS.size() >= MAX_SESSIONS) {
                    L.w("Mirror", "拒绝手机连接（安全规则拦下或连接数已满）：" + so.getInetAddress());
                    so.close();
                    continue;
                }
                so.setTcpNoDelay(true);
                so.setSoTimeout(READ_TIMEOUT);
                final Conn c = new Conn(so, port);
                CONNS.add(c);
                spawn("mirror-rx", () -> readLoop(c));
            } catch (Throwable t) {
                // A closed socket means closeIdleListeners or the branch below shut it, so the
                // loop ends quietly.
                if (ss.isClosed()) break;
                L.w("Mirror", "accept 异常，停止监听 " + port + "：" + brief(t));
                // On any other accept error listening stops. LISTEN is cleared only if it still
                // maps to this socket, so a later start on the port can reopen it.
                synchronized (LOCK) { if (LISTEN.get(port) == ss) LISTEN.remove(port); }
                try { ss.close(); } catch (Throwable ignore) {}
            }
        }
    }

    private static boolean allowPeer(Socket so) {
        try {
            // Loopback peers are accepted without consulting SecurityApi; others are judged by
            // their address string.
            if (so.getInetAddress().isLoopbackAddress()) return true;
            return SecurityApi.allowed(ctx(), so.getInetAddress().getHostAddress());
        } catch (Throwable ignore) { return true; }
    }

    private static void readLoop(Conn c) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.sock.getInputStream(), 64 * 1024));
            while (true) {
                // -1 means the phone closed the stream cleanly between frames.
                int type = in.read();
                if (type < 0) break;
                // DataInputStream reads the length big-endian, matching the wire format.
                int len = in.readInt();
                // The length is checked before allocating, so a bad header cannot request a huge
                // array.
                if (len < 0 || len > MAX_FRAME) { L.w("Mirror", "帧长度不合法：" + len + "，断开这条连接"); break; }
                byte[] p = new byte[len];
                in.readFully(p);
                onFrame(c, type, p);
            }
        } catch (Throwable ignore) {
            // 断线、超时或被 stop 关掉
        }
        // Reached on EOF, timeout, bad length or external close. The session stays in the table
        // and only loses its connection.
        c.close();
        Session s = c.s;
        // Detaches only if the session still points at this connection, so a phone that has
        // already taken over stays attached.
        if (s != null && s.conn == c) { s.conn = null; L.i("Mirror", "手机已断开，会话 " + s.id + " 保留"); }
    }

    private static void onFrame(Conn c, int type, byte[] p) {
        Session s = c.s;
        if (s == null) {
            // Heartbeats before binding are ignored entirely, so a silent connection never creates
            // a session.
            if (type == T_BEAT) return;
            JSONObject m = type == T_META ? json(p) : null;
            // Only a META frame can name a session. A first video or audio frame binds with an
            // empty name, which falls back to the port-based choice.
            s = bind(c, m == null ? "" : m.optString("session", ""));
            if (s == null) { L.w("Mirror", "会话数已达上限，拒绝新手机"); c.close(); return; }
        }
        // Every frame, heartbeats included, refreshes lastRx and so keeps the session online.
        // Frame types other than 1 to 3 do nothing else.
        synchronized (s) { s.lastRx = System.currentTimeMillis(); }
        if (type == T_VIDEO) video(s, p);
        else if (type == T_AUDIO) { synchronized (s) { s.audio++; } MirrorAudio.push(s.id, p); }
        else if (type == T_META) meta(s, json(p));
    }

    /** 连接归属：META 点名的会话 → 该端口上最早一路还没接过手机的会话 → 新会话 */
    private static Session bind(Conn c, String want) {
        Session s = null;
        Conn old;
        synchronized (LOCK) {
            // A named session that does not exist is created below under that exact name.
            if (want.length() > 0) s = SESS.get(want);
            else for (Session x : SESS.values()) if (x.port == c.port && x.lastRx == 0 && x.conn == null && (s == null || x.order < s.order)) s = x;
            if (s == null) {
                if (SESS.size() >= MAX_SESSIONS) return null;
                // Generated ids look like "p" + current millis in base 36 + "-" + the order value
                // that add is about to assign.
                s = add(want.length() > 0 ? want : "p" + Long.toString(System.currentTimeMillis(), 36) + "-" + (seq + 1), c.port);
            }
            old = s.conn;
            s.conn = c;
            c.s = s;
        }
        // needKey makes the running decoder wait for an IDR from the new phone before it accepts
        // frames.
        synchronized (s) { s.via = "tcp"; s.needKey = true; }
        // The replaced connection is closed outside LOCK. Its readLoop then sees its session no
        // longer points at it.
        if (old != null && old != c) old.close();
        L.i("Mirror", "手机已接入会话 " + s.id + "（端口 " + c.port + "）");
        return s;
    }

    // ======================== 视频与元信息 ========================

    public static String injectMeta(String sid, String text) {
        Session s = get(sid);
        // Browser pushers cannot create sessions; the id must already have come through start.
        if (s == null) return err("会话未开播：" + sid + "（先调 /api/start）");
        JSONObject m = json(text == null ? new byte[0] : text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (m == null) return err("元信息不是 JSON 对象");
        // META over the WebSocket counts as traffic for online status, just as a TCP frame does.
        synchronized (s) { s.via = "ws"; s.lastRx = System.currentTimeMillis(); }
        meta(s, m);
        return obj("ok", true, "session", s.id).toString();
    }

    public static String injectVideo(String sid, byte[] payload) {
        Session s = get(sid);
        if (s == null) return err("会话未开播：" + sid + "（先调 /api/start）");
        synchronized (s) { s.via = "ws"; }
        return video(s, payload);
    }

    public static String config(String sid) {
        Session s = get(sid);
        if (s == null) return err("没有这路会话：" + sid);
        synchronized (s) {
            return obj("ok", s.sps != null && s.pps != null, "session", s.id, "width", s.w, "height", s.h,
                    "sps", b64(s.sps), "pps", b64(s.pps)).toString();
        }
    }

    private static void meta(Session s, JSONObject m) {
        if (m == null) return;
        // Base64 values may carry start codes or be bare NAL bodies. body reduces both to the bare
        // form, and missing or undecodable fields give null.
        byte[] sp = body(unb64(m.optString("sps", ""))), pp = body(unb64(m.optString("pps", "")));
        boolean cfg = false;
        byte[] cs, cp;
        int w, h;
        synchronized (s) {
            // A new SPS also resets the size from its parsed dimensions.
            if (sp != null && !Arrays.equals(sp, s.sps)) { s.sps = sp; cfg = true; setSize(s, sp); }
            if (pp != null && !Arrays.equals(pp, s.pps)) { s.pps = pp; cfg = true; }
            // The width and height fields are used only while no size is known, so a size parsed
            // from the SPS takes precedence.
            if (s.w == 0 && m.optInt("width", 0) > 0 && m.optInt("height", 0) > 0) { s.w = m.optInt("width"); s.h = m.optInt("height"); }
            // Changed parameters retire the decoder. feed builds a new one with the new csd on the
            // next IDR.
            if (cfg) closeDec(s);
            // Values are copied under the monitor so pushConfig can run without holding it.
            cs = s.sps; cp = s.pps; w = s.w; h = s.h;
        }
        if (cfg && cs != null && cp != null) MirrorWs.pushConfig(s.id, cs, cp, w, h);
    }

    /** 一个访问单元进管线：计数 → 录制 → 解码上屏 → 转发订阅者 */
    private static String video(Session s, byte[] payload) {
        // The arrival time in microseconds becomes the decoder pts. drain subtracts it from the
        // render time to get local latency.
        long arrUs = System.nanoTime() / 1000;
        byte[] au = annexB(payload);
        if (au == null) {
            // A payload that is not H.264 is counted as lost and reported back to the caller.
            synchronized (s) { s.lost++; }
            return err("不是 H.264 数据（既没有起始码也不是长度前缀）");
        }
        boolean key = false, cfg = false;
        byte[] cs, cp;
        int w, h;
        long frames;
        synchronized (s) {
            for (int[] r : nals(au, au.length)) {
                // The low five bits of the NAL header give the type: 5 is an IDR slice, 7 is an
                // SPS, 8 is a PPS.
                int t = au[r[0]] & 0x1F;
                if (t == 5) key = true;
                if (t != 7 && t != 8) continue;
                byte[] v = Arrays.copyOfRange(au, r[0], r[1]);
                // In-band parameter sets equal to the stored ones are not treated as a change.
                if (Arrays.equals(v, t == 7 ? s.sps : s.pps)) continue;
                cfg = true;
                if (t == 7) { s.sps = v; setSize(s, v); } else s.pps = v;
            }
            long now = System.currentTimeMillis();
            if (s.frames == 0) s.firstAt = now;
            frames = ++s.frames;
            s.bytes += au.length;
            s.lastRx = now;
            s.winFrames++;
            s.winBytes += au.length;
            if (now - s.winAt >= 1000) {
                long d = now - s.winAt;
                // The first window only starts timing. After that, rates use the real elapsed
                // milliseconds. For example, 31 frames and 62500 bytes in 1033 ms give fps 30 and
                // kbps 62500 × 8 / 1033 = 484.
                if (s.winAt > 0) { s.fps = (int) (s.winFrames * 1000 / d); s.kbps = (int) (s.winBytes * 8 / d); }
                s.winAt = now; s.winFrames = 0; s.winBytes = 0;
            }
            // Recording sees the access unit before decoding and is told whether parameters
            // changed in it.
            if (s.rec != null) writeRec(s, au, key, cfg);
            // A parameter change closes the decoder. If this unit is an IDR and a Surface is
            // bound, feed reopens it immediately.
            if (cfg) closeDec(s);
            feed(s, au, key, arrUs);
            cs = s.sps; cp = s.pps; w = s.w; h = s.h;
        }
        if (cfg && cs != null && cp != null) MirrorWs.pushConfig(s.id, cs, cp, w, h);
        // Subscribers receive every normalized unit, whether or not a decoder is running.
        MirrorWs.pushVideo(s.id, au);
        return obj("ok", true, "frames", frames, "key", key).toString();
    }

    private static void setSize(Session s, byte[] sps) {
        int[] wh = spsSize(sps);
        // If the SPS cannot be parsed, the previous size is kept.
        if (wh != null) { s.w = wh[0]; s.h = wh[1]; }
    }

    // ======================== 解码 ========================

    /** 调用方持 s。没有解码器时等有 Surface、SPS/PPS 和一个 IDR 再建。 */
    private static void feed(Session s, byte[] au, boolean key, long ptsUs) {
        // A decoder is created only when a Surface, both parameter sets and a key frame are all at
        // hand.
        if (s.dec == null && (s.surface == null || s.sps == null || s.pps == null || !key)) return;
        if (s.dec == null) openDec(s);
        // A freshly opened decoder has needKey set, and the IDR that opened it clears it below.
        if (s.dec == null || (s.needKey && !key)) return;
        try {
            int ix = s.dec.dequeueInputBuffer(10_000);
            // No free input buffer within 10 ms drops this unit and waits for the next IDR, since
            // later frames would reference the lost one.
            if (ix < 0) { s.lost++; s.needKey = true; return; }
            ByteBuffer b = s.dec.getInputBuffer(ix);
            if (b == null || b.capacity() < au.length) {
                // An input buffer that is too small is handed back empty so it is not held.
                s.dec.queueInputBuffer(ix, 0, 0, 0, 0);
                s.lost++;
                s.needKey = true;
                return;
            }
            b.clear();
            b.put(au);
            // pts 用收到的时刻（微秒），输出回来时一减就是本地延迟
            long pts = Math.max(ptsUs, s.lastPts + 1);
            s.lastPts = pts;
            s.dec.queueInputBuffer(ix, 0, au.length, pts, 0);
            s.needKey = false;
            s.fed++;
        } catch (Throwable t) {
            s.decErr = brief(t);
            L.w("Mirror", "送解码失败，重建解码器：" + s.decErr);
            closeDec(s);
        }
    }

    /** 调用方持 s */
    private static void openDec(final Session s) {
        MediaCodec d = null;
        try {
            d = MediaCodec.createDecoderByType("video/avc");
            // The decoder renders straight into the bound Surface, sized from the current session
            // size.
            d.configure(avcFormat(s.sps, s.pps, s.w, s.h), s.surface, null, 0);
            d.start();
            s.dec = d;
            s.needKey = true;
            s.decErr = "";
            try { s.decName = java.util.Objects.toString(d.getName(), ""); } catch (Throwable ignore) {}
            final MediaCodec fd = d;
            // Each decoder gets its own drain thread, which exits once the session no longer holds
            // this codec.
            spawn("mirror-dec", () -> drain(s, fd));
        } catch (Throwable t) {
            s.decErr = brief(t);
            L.w("Mirror", "解码器创建失败：" + s.decErr);
            // On failure s.dec stays null, so feed tries again at the next IDR.
            if (d != null) try { d.release(); } catch (Throwable ignore) {}
        }
    }

    /** 输出线程：解出一帧就交给 Surface 上屏，取样开着时记下收帧到上屏的耗时 */
    private static void drain(Session s, MediaCodec d) {
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        while (true) {
            // Checked every iteration, so closing or replacing the decoder ends this thread within
            // one dequeue timeout.
            synchronized (s) { if (s.dec != d) return; }
            try {
                // The 20 ms timeout keeps the exit check above running even when no frames arrive.
                int ox = d.dequeueOutputBuffer(bi, 20_000);
                // Negative results are "try again" or format and buffer change notices, and none
                // of them carries a frame.
                if (ox < 0) continue;
                // Passing true renders the buffer to the Surface rather than just dropping it.
                d.releaseOutputBuffer(ox, true);
                long us = System.nanoTime() / 1000 - bi.presentationTimeUs;
                synchronized (s) {
                    s.out++;
                    if (s.latOn && us >= 0) {
                        s.latN++;
                        s.latSumUs += us;
                        s.latLastUs = us;
                        if (us > s.latMaxUs) s.latMaxUs = us;
                    }
                }
            } catch (Throwable t) {
                // Dequeue throws once closeDec has stopped or released this codec, which also ends
                // the thread.
                return;
            }
        }
    }

    /** 调用方持 s */
    private static void closeDec(Session s) {
        MediaCodec d = s.dec;
        // The field is cleared before stopping, so drain's identity check fails and that thread
        // leaves.
        s.dec = null;
        if (d == null) return;
        try { d.stop(); } catch (Throwable ignore) {}
        try { d.release(); } catch (Throwable ignore) {}
    }

    private static MediaFormat avcFormat(byte[] sps, byte[] pps, int w, int h) {
        // A minimum of 16 keeps the format valid while the size is still unknown (0).
        MediaFormat f = MediaFormat.createVideoFormat("video/avc", Math.max(w, 16), Math.max(h, 16));
        f.setByteBuffer("csd-0", ByteBuffer.wrap(withStart(sps)));
        f.setByteBuffer("csd-1", ByteBuffer.wrap(withStart(pps)));
        // The input size is at least 1 MiB, or w × h when larger; for example, 1920 × 1080 gives
        // 2073600.
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(w * h, 1 << 20));
        return f;
    }

    // ======================== 延迟 ========================

    public static boolean latencyStart(String sid) {
        Session s = get(sid);
        if (s == null) return false;
        synchronized (s) {
            s.latOn = true;
            // Each start begins a fresh sample set.
            s.latN = 0; s.latSumUs = 0; s.latMaxUs = -1; s.latLastUs = -1;
        }
        return true;
    }

    public static boolean latencyStop(String sid) {
        Session s = get(sid);
        if (s == null) return false;
        synchronized (s) { s.latOn = false; }
        return true;
    }

    /** 本地延迟读数；ts8 恒为 false：线格式不带发送端时间戳，测不了端到端 */
    public static String latency(String sid) {
        Session s = get(sid);
        if (s == null) return err("没有这路会话：" + sid);
        synchronized (s) {
            // These are whole milliseconds from long division. For example, 4 samples totalling
            // 150000 µs give 37. status reports fractional values instead.
            return obj("ok", true, "session", s.id, "local_on", s.latOn, "local_samples", s.latN,
                    "local_avg_ms", s.latN > 0 ? s.latSumUs / s.latN / 1000 : 0,
                    "local_max_ms", s.latMaxUs < 0 ? -1 : s.latMaxUs / 1000,
                    "local_last_ms", s.latLastUs < 0 ? -1 : s.latLastUs / 1000,
                    "ts8", false, "video_samples", 0, "video_ms", -1).toString();
        }
    }

    // ======================== 录制 ========================

    public static String record(String sid, String act) {
        Session s = get(sid);
        if (s == null) return obj("ok", false, "recording", false, "message", "没有这路会话：" + sid).toString();
        boolean other = false;
        // Whether another session is recording decides the raw file name in startRec.
        synchronized (LOCK) { for (Session o : SESS.values()) if (o != s && o.rec != null) other = true; }
        synchronized (s) {
            if ("start".equals(act)) {
                // Starting twice is not an error; the running recording is reported.
                if (s.rec != null) return recJson(s.rec, true, "已经在录制").toString();
                String e = startRec(s, other);
                return e != null ? err(e) : recJson(s.rec, true, "").toString();
            }
            if ("stop".equals(act)) {
                if (s.rec == null) return obj("ok", true, "recording", false, "message", "当前没有在录制").toString();
                finishRec(s, "手动停止");
                return recJson(s.lastRec, false, "").toString();
            }
            if ("status".equals(act)) {
                if (s.rec != null) return recJson(s.rec, true, "").toString();
                return s.lastRec != null ? recJson(s.lastRec, false, "").toString()
                        : obj("ok", true, "recording", false, "format", "h264").toString();
            }
        }
        return err("record 的 act 只能是 start、stop 或 status");
    }

    /** 调用方持 s。裸流从第一个 IDR 起写，手上已有 SPS/PPS 时先写在最前面。 */
    private static String startRec(Session s, boolean other) {
        File dir = recordDir();
        if (dir == null) return "外部存储不可用，拿不到录制目录";
        if (!dir.exists() && !dir.mkdirs()) return "录制目录创建失败：" + dir.getAbsolutePath();
        Rec r = new Rec();
        // Characters outside [A-Za-z0-9_-] become underscores; for example, "a.b" becomes "a_b".
        String safe = s.id.replaceAll("[^A-Za-z0-9_-]", "_");
        // 默认自检读 stream.h264；同时录多路时后开的各写各的
        r.raw = new File(dir, other ? "stream-" + safe + ".h264" : "stream.h264");
        try {
            r.rawOut = new BufferedOutputStream(new FileOutputStream(r.raw), 64 * 1024);
        } catch (Throwable t) {
            return "裸流文件打不开：" + brief(t);
        }
        // Each MP4 gets a timestamp in its name, while the default raw file is overwritten by each
        // new recording.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        r.mp4f = new File(dir, "mirror-" + stamp + "-" + safe + ".mp4");
        // If the MP4 writer cannot be created, recording continues as raw .h264 only, and the
        // reason is kept in err.
        try { r.mp4 = new Mp4Writer(r.mp4f.getAbsolutePath()); } catch (Throwable t) { r.mp4 = null; r.err = brief(t); }
        s.rec = r;
        L.i("Mirror", "开始录制会话 " + s.id + " → " + r.raw.getName());
        return null;
    }

    /** 调用方持 s */
    private static void writeRec(Session s, byte[] au, boolean key, boolean cfg) {
        Rec r = s.rec;
        // Nothing is written until the first IDR, so the raw file always starts decodable.
        if (!r.keySeen && !key) return;
        try {
            // Stored SPS/PPS go in front unless this unit brought new parameters, which it then
            // carries itself.
            if (!r.keySeen && !cfg && s.sps != null && s.pps != null) {
                byte[] head = concat(withStart(s.sps), withStart(s.pps));
                r.rawOut.write(head);
                r.rawBytes += head.length;
            }
            r.keySeen = true;
            r.rawOut.write(au);
            r.rawBytes += au.length;
        } catch (Throwable t) {
            r.err = "写裸流失败：" + brief(t);
            // A raw write failure ends the whole recording.
            finishRec(s, r.err);
            return;
        }
        // After a parameter change the MP4 stops taking frames and the raw stream continues.
        if (r.mp4 != null && cfg && r.mp4Ready && !r.mp4Dead) {
            r.mp4Dead = true;
            r.err = "录制中码流参数变了，mp4 只封装到变化之前";
        }
        // The MP4 track is set up once, as soon as both parameter sets are known.
        if (r.mp4 != null && !r.mp4Ready && !r.mp4Dead && s.sps != null && s.pps != null) {
            try { r.mp4.setVideoParams(s.w, s.h, s.sps, s.pps); r.mp4Ready = true; } catch (Throwable t) { r.mp4Dead = true; r.err = brief(t); }
        }
        if (r.mp4Ready && !r.mp4Dead) {
            // MP4 timestamps are microseconds since this recording began.
            try { r.mp4.writeFrame(au, System.nanoTime() / 1000 - r.t0, key); } catch (Throwable t) { r.mp4Dead = true; r.err = brief(t); }
        }
        r.written++;
        // The limit is checked after writing, so the file may exceed 500 MB by up to one access
        // unit.
        if (r.rawBytes > REC_LIMIT) {
            r.auto = true;
            finishRec(s, "单次录制超过 500MB，已自动停止");
        }
    }

    /** 调用方持 s */
    private static void finishRec(Session s, String reason) {
        Rec r = s.rec;
        s.rec = null;
        // Kept as lastRec so stop and status can still report the files.
        s.lastRec = r;
        r.reason = reason;
        try { r.rawOut.close(); } catch (Throwable t) { r.err = brief(t); }
        if (r.mp4 != null) {
            // mp4Ok is set only when finish completes; otherwise only the raw stream is reported.
            try { r.mp4.finish(); r.mp4Ok = true; } catch (Throwable t) { r.err = "mp4 封装失败，只留下 .h264 裸流：" + brief(t); }
        }
        L.i("Mirror", "录制结束（" + reason + "）：" + r.raw.getName() + (r.mp4Ok ? " + " + r.mp4f.getName() : ""));
    }

    private static JSONObject recJson(Rec r, boolean on, String msg) {
        // While recording, MP4 is reported unless it failed before it was ever set up. After
        // stopping, it is reported only if finish succeeded.
        boolean mp4 = r.mp4 != null && (on ? !(r.mp4Dead && !r.mp4Ready) : r.mp4Ok);
        File main = mp4 ? r.mp4f : r.raw;
        return obj("ok", true, "recording", on, "format", mp4 ? "mp4" : "h264", "file", main.getAbsolutePath(),
                "mp4_file", mp4 ? r.mp4f.getAbsolutePath() : "", "raw_file", r.raw.getAbsolutePath(),
                "bytes", mp4 ? r.mp4f.length() : r.rawBytes, "raw_bytes", r.rawBytes, "written", r.written,
                "message", msg.length() > 0 ? msg : (on ? "录制中：" + main.getName() : "已停止录制：" + main.getName()),
                "last_error", r.err, "auto_stopped", r.auto, "stop_reason", r.reason);
    }

    private static File recordDir() {
        Context c = ctx();
        try {
            File base = c == null ? null : c.getExternalFilesDir(null);
            // Files go under the app's external files directory in "mirror". The result is null
            // when there is no context or no external storage.
            return base == null ? null : new File(base, "mirror");
        } catch (Throwable t) {
            return null;
        }
    }

    /** 读一个 Annex-B .h264：数 SPS/PPS/IDR、解析尺寸，再用解码器试解前几十帧 */
    public static String selfTest(String absPath) {
        File f = new File(absPath == null ? "" : absPath);
        if (!f.isFile()) return err("文件不存在：" + f.getName());
        // Only the first 16 MB is scanned, so a longer file's tail is ignored.
        byte[] b = new byte[(int) Math.min(f.length(), TEST_BYTES)];
        int n = 0;
        try (InputStream in = new FileInputStream(f)) {
            // Reads until the buffer is full or the stream ends, since one read may return fewer
            // bytes.
            for (int k; n < b.length && (k = in.read(b, n, b.length - n)) > 0; ) n += k;
        } catch (Throwable t) {
            return err("读文件失败：" + brief(t));
        }
        int sps = 0, pps = 0, idr = 0, slices = 0;
        byte[] sp = null, pp = null;
        List<byte[]> aus = new ArrayList<>();
        ByteArrayOutputStream cur = new ByteArrayOutputStream();
        boolean curSlice = false;
        List<int[]> ns = nals(b, n);
        for (int[] r : ns) {
            int t = b[r[0]] & 0x1F;
            boolean slice = t == 1 || t == 5;
            // 新访问单元：AUD/SPS/PPS/SEI，或 first_mb_in_slice==0 的片，且当前单元已有片
            boolean first = slice && r[1] - r[0] > 1 && (b[r[0] + 1] & 0x80) != 0;
            if (curSlice && (t == 9 || t == 7 || t == 8 || t == 6 || first)) { aus.add(cur.toByteArray()); cur.reset(); curSlice = false; }
            if (t == 7) { sps++; if (sp == null) sp = Arrays.copyOfRange(b, r[0], r[1]); }
            if (t == 8) { pps++; if (pp == null) pp = Arrays.copyOfRange(b, r[0], r[1]); }
            if (t == 5) idr++;
            if (slice) { slices++; curSlice = true; }
            // Every NAL is rewritten with a 4-byte start code, whatever the file used.
            cur.write(0); cur.write(0); cur.write(0); cur.write(1);
            cur.write(b, r[0], r[1] - r[0]);
        }
        // The last unit is kept only if it holds at least one slice.
        if (curSlice) aus.add(cur.toByteArray());
        int[] wh = sp == null ? null : spsSize(sp);
        boolean valid = sp != null && pp != null && idr > 0;
        int fed = 0, out = 0;
        String dn = "", derr = "";
        if (valid) {
            MediaCodec d = null;
            try {
                d = MediaCodec.createDecoderByType("video/avc");
                // Passing no Surface makes the decoder output to buffers, which drainAll releases
                // without rendering.
                d.configure(avcFormat(sp, pp, wh == null ? 0 : wh[0], wh == null ? 0 : wh[1]), null, null, 0);
                d.start();
                try { dn = java.util.Objects.toString(d.getName(), ""); } catch (Throwable ignore) {}
                MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
                // The feeding phase is capped at 3 s as well as at TEST_AUS units.
                long end = System.currentTimeMillis() + 3000;
                for (int i = 0; i < aus.size() && i < TEST_AUS && System.currentTimeMillis() < end; i++) {
                    byte[] au = aus.get(i);
                    int ix = d.dequeueInputBuffer(50_000);
                    // A unit that gets no input buffer within 50 ms is skipped and not counted as
                    // fed.
                    if (ix < 0) continue;
                    ByteBuffer ib = d.getInputBuffer(ix);
                    if (ib == null || ib.capacity() < au.length) { d.queueInputBuffer(ix, 0, 0, 0, 0); continue; }
                    ib.clear();
                    ib.put(au);
                    // Timestamps step by 33333 µs, a nominal 30 fps.
                    d.queueInputBuffer(ix, 0, au.length, fed * 33_333L, 0);
                    fed++;
                    out += drainAll(d, bi, 0);
                }
                // A 300 ms grace period collects frames still inside the decoder.
                end = System.currentTimeMillis() + 300;
                while (out < fed && System.currentTimeMillis() < end) out += drainAll(d, bi, 10_000);
            } catch (Throwable t) {
                derr = brief(t);
            } finally {
                if (d != null) { try { d.stop(); } catch (Throwable ignore) {} try { d.release(); } catch (Throwable ignore) {} }
            }
        }
        String msg = sp == null || pp == null ? "码流里没有 SPS/PPS，解码器无法初始化"
                : idr == 0 ? "码流里没有 IDR 关键帧，画面出不来"
                : out > 0 ? "解析与试解码都通过" : "解析通过，但试解码没有输出" + (derr.length() > 0 ? "：" + derr : "");
        // After the NAL header, SPS byte 1 is profile_idc and byte 3 is level_idc.
        return obj("ok", valid, "file", f.getName(), "bytes", f.length(), "scanned", n, "nal_count", ns.size(),
                "sps", sps, "pps", pps, "idr", idr, "slices", slices, "access_units", aus.size(),
                "width", wh == null ? 0 : wh[0], "height", wh == null ? 0 : wh[1],
                "profile", sp == null || sp.length < 4 ? 0 : sp[1] & 0xFF, "level", sp == null || sp.length < 4 ? 0 : sp[3] & 0xFF,
                "decoder", dn, "decode_fed", fed, "decode_out", out, "decode_error", derr, "message", msg).toString();
    }

    private static int drainAll(MediaCodec d, MediaCodec.BufferInfo bi, long timeoutUs) {
        int n = 0;
        // Pulls outputs until the decoder says "try again". Format and buffer change codes are
        // skipped without counting.
        for (int ox; (ox = d.dequeueOutputBuffer(bi, timeoutUs)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
            if (ox >= 0) { d.releaseOutputBuffer(ox, false); n++; }
        }
        return n;
    }

    // ======================== 反控 ========================

    /** 反控：设了电脑代理就发电脑，否则发手机。sid 为空 = 当前上屏（显示顺序里第一路连着的手机）。 */
    public static int sendInput(String sid, String json) {
        String a = agent();
        // An agent address that is set routes all input over HTTP, regardless of sid.
        return a.length() > 0 ? toAgent(a, json) : toPhone(sid, json);
    }

    /** 只发手机，不管电脑代理 */
    public static int sendPhoneInput(String sid, String json) {
        return toPhone(sid, json);
    }

    /** 多点触控：{"t":"multi","points":[{"id","x","y","action"}]}，x/y 夹到 0..1 */
    public static int sendMultiTouch(String sid, int[] ids, float[] xs, float[] ys, String[] acts) {
        JSONArray pts = new JSONArray();
        // Only points present in all three arrays are sent. A missing or null action becomes
        // "down".
        int n = ids == null || xs == null || ys == null ? 0 : Math.min(ids.length, Math.min(xs.length, ys.length));
        for (int i = 0; i < n; i++) {
            String a = acts != null && i < acts.length && acts[i] != null ? acts[i] : "down";
            // Any action other than "move" or "up" is sent as "down".
            if (!a.equals("move") && !a.equals("up")) a = "down";
            pts.put(obj("id", ids[i], "x", (double) Math.max(0f, Math.min(1f, xs[i])), "y", (double) Math.max(0f, Math.min(1f, ys[i])), "action", a));
        }
        // With no valid points nothing is sent and 0 is returned.
        if (pts.length() == 0) return 0;
        return sendInput(sid, obj("t", "multi", "points", pts).toString());
    }

    private static int toPhone(String sid, String json) {
        List<Conn> to = new ArrayList<>();
        synchronized (LOCK) {
            if (sid != null && sid.length() > 0) {
                Session s = SESS.get(sid);
                if (s != null && s.conn != null) to.add(s.conn);
            } else {
                // With no sid, the target is the first session in display order that has a phone
                // attached.
                for (Session s : ordered()) if (s.conn != null) { to.add(s.conn); break; }
            }
        }
        byte[] p = (json == null ? "" : json).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // A ByteBuffer writes the length big-endian. For example, "{}" becomes bytes 05 00 00 00
        // 02 7B 7D.
        final byte[] f = ByteBuffer.allocate(5 + p.length).put((byte) T_CTRL).putInt(p.length).put(p).array();
        for (final Conn c : to) {
            OUT.execute(() -> {
                try {
                    // Locking on the connection keeps whole frames from interleaving on its
                    // socket.
                    synchronized (c) { OutputStream o = c.sock.getOutputStream(); o.write(f); o.flush(); }
                } catch (Throwable t) {
                    L.w("Mirror", "反控帧写出失败，断开：" + brief(t));
                    // A failed write closes the socket, which ends that phone's readLoop.
                    c.close();
                }
            });
        }
        // This counts the connections a frame was queued for, not writes that succeeded.
        return to.size();
    }

    private static int toAgent(final String base, final String json) {
        OUT.execute(() -> {
            HttpURLConnection h = null;
            try {
                h = http(base.replaceAll("/+$", "") + "/input");
                h.setRequestMethod("POST");
                h.setDoOutput(true);
                h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                h.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // Reading the response code sends the request and waits up to the 1.5 s timeouts.
                noteAgent(h.getResponseCode(), null);
            } catch (Throwable t) {
                noteAgent(0, t);
            } finally {
                if (h != null) h.disconnect();
            }
        });
        // Always 1, because the POST runs later on the worker. Its outcome shows only through
        // pcAgentOk and pcAgentMsg.
        return 1;
    }

    /** 记下电脑代理这次的应答（HTTP 码）或连不上的原因。 */
    private static void noteAgent(int code, Throwable t) {
        agentOk = t == null && code < 400;
        agentMsg = t != null ? "连不上电脑代理：" + brief(t)
                : agentOk ? "电脑代理在线（HTTP " + code + "）" : "电脑代理回了 HTTP " + code;
    }

    /** 只改内存里的代理地址，不碰网络（主线程会调） */
    public static void setPcAgent(String url) {
        String u = url == null ? "" : url.trim();
        // Setting the same address again keeps the last probe result.
        if (u.equals(agent)) return;
        agent = u;
        agentOk = false;
        agentMsg = u.length() == 0 ? "反控目标为手机" : "已设置，尚未探测";
    }

    public static String pcAgent() { return agent(); }

    /**
     * Runs on the caller's thread and does not change the stored agent address. HttpURLConnection
     * defaults to GET.
     */
    public static String probePcAgent(String url) {
        String u = url == null ? "" : url.trim();
        if (u.length() == 0) {
            agentOk = false;
            agentMsg = "没有设置电脑代理地址，反控走手机";
            return agentMsg;
        }
        HttpURLConnection h = null;
        try {
            h = http(u);
            noteAgent(h.getResponseCode(), null);
        } catch (Throwable t) {
            noteAgent(0, t);
        } finally {
            if (h != null) h.disconnect();
        }
        return agentMsg;
    }

    public static boolean pcAgentOk() { return agentOk; }

    public static String pcAgentMsg() { return agentMsg; }

    public static String targetLabel() {
        String a = agent();
        return a.length() == 0 ? "手机（type5 反控帧）" : "电脑代理 " + a;
    }

    /** 首次用到时从 Prefs 取，重启后与 MirrorApi/FileRelayApi 看到的一致 */
    private static String agent() {
        String a = agent;
        if (a != null) return a;
        // Loaded once from Prefs and cached. If Prefs cannot be read, "" is returned without
        // caching, so a later call tries again.
        try { return agent = Prefs.pcAgent().trim(); } catch (Throwable t) { return ""; }
    }

    private static HttpURLConnection http(String u) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(u).openConnection();
        h.setConnectTimeout(1500);
        h.setReadTimeout(1500);
        h.setUseCaches(false);
        return h;
    }

    // ======================== H.264 与工具 ========================

    /** 统一成 Annex-B：先严格按 4 字节长度前缀走（恰好走完才算），再认起始码，最后当单个裸 NAL。 */
    private static byte[] annexB(byte[] p) {
        if (p == null || p.length == 0) return null;
        int i = 0, n = 0;
        while (i + 4 < p.length) {
            int l = ByteBuffer.wrap(p, i, 4).getInt();
            // The walk stops at a zero length, a length past the end, or a next byte with its top
            // (forbidden) bit set.
            if (l <= 0 || l > p.length - i - 4 || (p[i + 4] & 0x80) != 0) break;
            i += 4 + l;
            n++;
        }
        // The data counts as length-prefixed only if the prefixes land exactly on the end. For
        // example, 00 00 00 03 65 88 84 is rewritten to 00 00 00 01 65 88 84.
        if (i == p.length && n > 0) {
            byte[] r = p.clone();
            // Lengths are read from the untouched input while the copy's prefixes are overwritten
            // with start codes.
            for (int k = 0; k < r.length; k += 4 + ByteBuffer.wrap(p, k, 4).getInt()) { r[k] = 0; r[k + 1] = 0; r[k + 2] = 0; r[k + 3] = 1; }
            return r;
        }
        int k = startCode(p, 0, Math.min(p.length, 4));
        // k == 0 means a leading 00 00 01. k == 1 with a zero first byte means 00 00 00 01. Both
        // are already Annex-B.
        if (k == 0 || (k == 1 && p[0] == 0)) return p;
        // A bare NAL has its top bit clear and a nonzero type, and gets a start code put in front.
        if ((p[0] & 0x80) == 0 && (p[0] & 0x1F) != 0) return withStart(p);
        return null;
    }

    /** Annex-B 里每个 NAL 身体的 [起, 止)，不含起始码和尾随的 0 */
    private static List<int[]> nals(byte[] b, int len) {
        List<int[]> out = new ArrayList<>();
        for (int i = startCode(b, 0, len); i >= 0; ) {
            // A body starts right after the 3-byte pattern. The extra zero of a following 4-byte
            // start code is trimmed off this body's tail.
            int st = i + 3, nx = startCode(b, st, len), en = nx < 0 ? len : nx;
            while (en > st && b[en - 1] == 0) en--;
            // Empty bodies, such as two adjacent start codes, are skipped.
            if (en > st) out.add(new int[]{st, en});
            i = nx;
        }
        return out;
    }

    private static int startCode(byte[] b, int from, int to) {
        for (int i = from; i + 2 < to; i++) if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) return i;
        return -1;
    }

    /** 去掉起始码，拿 NAL 身体；本来就没有起始码时原样返回 */
    private static byte[] body(byte[] b) {
        if (b == null || b.length == 0) return null;
        List<int[]> l = nals(b, b.length);
        // For example, 00 00 00 01 67 42 becomes 67 42. Input without any start code comes back
        // unchanged.
        return l.isEmpty() ? b : Arrays.copyOfRange(b, l.get(0)[0], l.get(0)[1]);
    }

    private static byte[] withStart(byte[] nal) { return concat(new byte[]{0, 0, 0, 1}, nal); }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** 从 SPS 算出显示宽高（已扣裁剪），解析不了返回 null */
    private static int[] spsSize(byte[] nal) {
        try {
            byte[] r = new byte[nal.length];
            int n = 0, z = 0;
            for (int i = 1; i < nal.length; i++) {          // 跳过 NAL 头，去掉防竞争字节 00 00 03
                int v = nal[i] & 0xFF;
                // Emulation prevention: a 03 after two zeros is dropped, and the zero run
                // restarts.
                if (z >= 2 && v == 3) { z = 0; continue; }
                r[n++] = (byte) v;
                z = v == 0 ? z + 1 : 0;
            }
            Bits b = new Bits(r, n);
            int profile = b.u(8);
            // Skips the constraint flags and level_idc, then seq_parameter_set_id.
            b.u(16);
            b.ue();
            int chroma = 1;
            // Only these high profiles carry chroma format, bit depths and scaling lists before
            // the common fields. Others keep the default chroma 1 (4:2:0).
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
                    || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139
                    || profile == 134 || profile == 135) {
                chroma = b.ue();
                // separate_colour_plane_flag is present only for 4:4:4.
                if (chroma == 3) b.u(1);
                b.ue();
                b.ue();
                b.u(1);
                // Scaling lists are parsed only to advance the reader: 8 lists, or 12 for 4:4:4,
                // of 16 or 64 delta-coded entries each.
                if (b.u(1) == 1) {
                    for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                        if (b.u(1) == 0) continue;
                        for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64); j++) {
                            if (next != 0) next = (last + b.se() + 256) % 256;
                            if (next != 0) last = next;
                        }
                    }
                }
            }
            // log2_max_frame_num, then pic_order_cnt_type, whose value decides which fields
            // follow.
            b.ue();
            int poc = b.ue();
            if (poc == 0) b.ue();
            else if (poc == 1) { b.u(1); b.se(); b.se(); for (int i = b.ue(); i > 0; i--) b.se(); }
            // max_num_ref_frames and gaps_in_frame_num_allowed_flag.
            b.ue();
            b.u(1);
            // Width and height come in macroblocks minus one. fmo is frame_mbs_only_flag; when it
            // is 0, each height unit covers two macroblock rows.
            int wm = b.ue() + 1, hm = b.ue() + 1, fmo = b.u(1);
            if (fmo == 0) b.u(1);
            b.u(1);
            int cl = 0, cr = 0, ct = 0, cb = 0;
            // Frame cropping offsets are in chroma units, scaled by cx and cy below.
            if (b.u(1) == 1) { cl = b.ue(); cr = b.ue(); ct = b.ue(); cb = b.ue(); }
            int cx = chroma == 0 || chroma == 3 ? 1 : 2, cy = (chroma == 1 ? 2 : 1) * (2 - fmo);
            // For 1080p with 4:2:0: wm=120, hm=68, fmo=1 and crop bottom 4 give w = 1920 and h =
            // 1088 − 2 × 4 = 1080.
            int w = wm * 16 - cx * (cl + cr), h = (2 - fmo) * hm * 16 - cy * (ct + cb);
            // Results outside 1..16384 are treated as a failed parse.
            return w > 0 && h > 0 && w <= 16384 && h <= 16384 ? new int[]{w, h} : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 大端位读取 + 指数哥伦布 */
    private static final class Bits {
        final byte[] b;
        final int n;
        int p;

        Bits(byte[] b, int n) { this.b = b; this.n = n; }

        /**
         * Reads k bits most significant first. Running past n bytes throws, and spsSize turns that
         * into null.
         */
        int u(int k) {
            int v = 0;
            for (int i = 0; i < k; i++, p++) {
                if (p >= n * 8) throw new IllegalStateException("SPS 截断");
                v = (v << 1) | ((b[p >> 3] >> (7 - (p & 7))) & 1);
            }
            return v;
        }

        int ue() {
            int z = 0;
            while (u(1) == 0) if (++z > 31) throw new IllegalStateException("SPS 损坏");
            // Exp-Golomb coding. For example, the bits 00111 give two zeros, then u(2) = 3, so the
            // value is 3 + 3 = 6. More than 31 zeros is rejected.
            return z == 0 ? 0 : (1 << z) - 1 + u(z);
        }

        /**
         * Maps unsigned codes to signed values: 1→1, 2→−1, 3→2, 4→−2.
         */
        int se() { int v = ue(); return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2); }
    }

    private static Context ctx() {
        Context c = sCtx;
        if (c != null) return c;
        // Without a stored context, the running CastService is used, or null if it cannot be
        // obtained.
        try { return CastService.get(); } catch (Throwable t) { return null; }
    }

    /**
     * Daemon threads, so receive, accept and decode threads never keep the process alive.
     */
    private static void spawn(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns null for malformed text or anything that is not a JSON object.
     */
    private static JSONObject json(byte[] p) {
        try { return new JSONObject(new String(p, java.nio.charset.StandardCharsets.UTF_8)); } catch (Throwable t) { return null; }
    }

    private static String b64(byte[] b) { return b == null ? "" : Base64.encodeToString(b, Base64.NO_WRAP); }

    private static byte[] unb64(String s) {
        // Empty or undecodable base64 gives null, which meta treats as "field absent".
        try { return s.length() == 0 ? null : Base64.decode(s, Base64.DEFAULT); } catch (Throwable t) { return null; }
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        // Arguments are taken as key/value pairs. A trailing odd key is ignored, and a pair that
        // put rejects is skipped.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            try { o.put((String) kv[i], kv[i + 1]); } catch (Throwable ignore) {}
        }
        return o;
    }

    private static String err(String msg) { return obj("ok", false, "message", msg).toString(); }

    private static String brief(Throwable t) {
        String m = t.getMessage();
        if (m == null || m.length() == 0) return t.getClass().getSimpleName();
        // Messages are cut to 120 characters. A missing message falls back to the exception's
        // simple class name.
        return m.length() > 120 ? m.substring(0, 120) : m;
    }
}
