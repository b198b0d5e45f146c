package cc.mimetix.cast;

import android.content.Context;
import android.util.Base64;

import cc.mimetix.cast.feature.MirrorApi;
import cc.mimetix.cast.feature.SecurityApi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * 浏览器镜像通道，监听 9011 端口。通过 WebSocket 收发镜像数据：
 * 服务端向订阅者推送文本帧（SPS/PPS/分辨率配置 JSON）和二进制帧（H.264 数据）；
 * 推流端发来的二进制帧交给 MirrorRender 注入，文本帧按订阅控制或元信息处理。
 */
public final class MirrorWs {

    /**
     * Bound on every local address by ensure.
     */
    public static final int PORT = 9011;
    /** 已完成 WebSocket 握手的连接数上限 */
    private static final int MAX_CONNS    = 32;
    /** 同时存活连接（接入但还在读 HTTP/WS 心跳）上限，防握手 flood */
    private static final int MAX_ACTIVE_CONNS = 64;
    /**
     * 6 MiB (6,291,456 bytes). It caps both one frame's declared length and the total of a
     * fragmented message; going over ends the connection.
     */
    private static final int MAX_MESSAGE  = 6 * 1024 * 1024;
    /**
     * readHead returns null once the head, including its final CRLFCRLF, grows past 8192 bytes.
     */
    private static final int HEAD_LIMIT   = 8192;
    private static final int WS_TIMEOUT     = 30000;    // WS 读超时：超过这毫秒没收到帧 → 发 ping；60s 没收到数据断开
    /**
     * How long sendFrame waits for the write lock before it treats the peer as stalled and closes
     * the socket.
     */
    private static final long WRITE_WAIT_MS = 2000;
    /**
     * Makes accept wake every second so acceptLoop can recheck running and server.
     */
    private static final int SO_TIMEOUT     = 1000;

    /**
     * Fixed string the WebSocket standard appends to the client key before hashing in the
     * handshake.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /**
     * Guards start and stop transitions of server and running; CONNS and the counters are
     * concurrent on their own.
     */
    private static final Object LOCK = new Object();
    /**
     * Copy-on-write, so pushers can iterate without locking while handle threads add and remove
     * connections.
     */
    private static final CopyOnWriteArrayList<Conn> CONNS = new CopyOnWriteArrayList<Conn>();
    private static volatile boolean running = false;
    private static volatile ServerSocket server = null;
    private static volatile Context sCtx = null;
    /**
     * Counts only connections that got the 101 answer (those with counted set); ACTIVE_CONNS
     * counts every accepted socket until its handle call ends.
     */
    private static final AtomicInteger CONN_COUNT = new AtomicInteger();
    private static final AtomicInteger ACTIVE_CONNS = new AtomicInteger();
    /** 当前在线订阅者数（订阅了任意 session 且仍在线） */
    private static final AtomicInteger SUBS = new AtomicInteger();

    /**
     * No instances; all state is static.
     */
    private MirrorWs() {}

    /**
     * Stores the application context even when already running, so a later call can replace it.
     * Returns the same text whether the listener started now or earlier; a bind failure, such as
     * the port being taken, comes back as a message instead of an exception.
     */
    public static String ensure(Context ctx) {
        if (ctx != null) sCtx = ctx.getApplicationContext();
        try {
            synchronized (LOCK) {
                if (running) return "已在监听 " + PORT;
                ServerSocket ss = new ServerSocket();
                // Address reuse only takes effect if set before bind.
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(PORT));
                ss.setSoTimeout(SO_TIMEOUT);
                server = ss;
                running = true;
                Thread t = new Thread(new Runnable() {
                    @Override public void run() { acceptLoop(); }
                }, "mirror-ws-accept");
                t.setDaemon(true);
                t.start();
                L.w("MirrorWs", "浏览器镜像通道已监听 " + PORT);
                return "已在监听 " + PORT;
            }
        } catch (Throwable e) {
            L.w("MirrorWs", "启动失败：" + brief(e));
            return "启动失败：" + brief(e);
        }
    }

    /**
     * Closing the server makes a blocked accept throw, which ends acceptLoop. Counters drop to 0
     * here, so the finally blocks of still-running handle threads clamp any negative result back
     * to 0.
     */
    public static void shutdown() {
        synchronized (LOCK) {
            running = false;
            try { if (server != null) server.close(); } catch (Throwable ignored) {}
            server = null;
            for (Conn c : CONNS) {
                try { c.close(); } catch (Throwable ignored) {}
            }
            CONNS.clear();
            CONN_COUNT.set(0);
            ACTIVE_CONNS.set(0);
        }
    }

    /**
     * Hand-built JSON; "connections" is the upgraded WebSocket count, not every open socket.
     */
    public static String status() {
        return "{\"ok\":true,\"running\":" + running + ",\"port\":" + PORT + ",\"connections\":" + CONN_COUNT.get() + ",\"subscribers\":" + SUBS.get() + "}";
    }

    public static int subscriberCount() { return SUBS.get(); }

    /**
     * Only subscribers of the matching session get the frame. Each connection keeps just the
     * newest frame: if frames A, B and C arrive while one send is slow, A and B are overwritten
     * and only C goes out next.
     */
    public static void pushVideo(String sid, byte[] frame) {
        if (frame == null || frame.length == 0) return;
        // Cheap early exit that skips scanning CONNS when nobody watches.
        if (SUBS.get() == 0) return;
        for (Conn c : CONNS) {
            if (!c.subscriber) continue;
            if (!sid.equals(c.session)) continue;
            c.pendingVideo.set(frame);
            startSender(c);
        }
    }

    /**
     * 单条订阅连接独占一条发包线程，避免互相抢 IO。
     */
    private static void startSender(final Conn c) {
        // compareAndSet lets at most one caller create a sender for this connection while senderOn
        // is set; offline connections never get one.
        if (!c.online) return;
        if (!c.senderOn.compareAndSet(false, true)) return;
        try {
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    // A sender that a newer one replaced (unsub then sub while it slept) leaves.
                    while (c.senderOn.get() && c.online && c.sender == Thread.currentThread()) {
                        // Pending config is sent before any video, so a decoder gets SPS/PPS
                        // before frames that need them.
                        String cfg = c.pendingConfig.get();
                        if (cfg != null) {
                            // Cleared only if unchanged, so a newer push stays for the next round.
                            c.pendingConfig.compareAndSet(cfg, null);
                            try { c.sendFrame(0x1, cfg.getBytes("UTF-8")); }
                            catch (Throwable e) { c.online = false; c.close(); break; }
                            // Loops back so a config that arrived during the send is checked again
                            // before video.
                            continue;
                        }
                        byte[] f = c.pendingVideo.get();
                        if (f == null) {
                            // 没帧可发：小睡 4ms 再查
                            try { Thread.sleep(4); } catch (Throwable ignored) { break; }
                            continue;
                        }
                        // Cleared only if still the same array, so a frame stored between get and
                        // here waits for the next round.
                        c.pendingVideo.compareAndSet(f, null);
                        try { c.sendFrame(0x2, f); }
                        catch (Throwable e) { c.online = false; c.close(); break; }
                    }
                    // A replaced sender leaves without clearing, since the slots and senderOn now
                    // belong to the newer thread.
                    if (c.sender != Thread.currentThread()) return;
                    // Drops leftovers so a later startSender does not send stale data.
                    c.pendingVideo.set(null);
                    c.pendingConfig.set(null);
                    c.senderOn.set(false);
                }
            }, "mirror-ws-sub");
            // Set before start so the new thread's first loop check sees itself as the current
            // sender.
            c.sender = t;
            t.setDaemon(true);
            t.start();
        } catch (Throwable e) {
            // Releases the flag so a later push can try to start a sender again.
            c.senderOn.set(false);
            L.w("MirrorWs", "发包线程启动失败：" + brief(e));
        }
    }

    /**
     * Builds the JSON once and shares the same string across all matching subscribers; a null sps
     * or pps is sent as an empty string via toB64.
     */
    public static void pushConfig(String sid, byte[] sps, byte[] pps, int w, int h) {
        if (SUBS.get() == 0) return;
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true); out.put("act", "config");
            out.put("session", sid); out.put("width", w); out.put("height", h);
            out.put("sps", toB64(sps)); out.put("pps", toB64(pps)); out.put("codec", "H.264/AVC");
        } catch (Throwable ignored) {}
        String s = out.toString();
        for (Conn c : CONNS) {
            if (!c.subscriber) continue;
            if (!sid.equals(c.session)) continue;
            c.pendingConfig.set(s);
            startSender(c);
        }
    }

    /**
     * Null or an encoding failure both give "".
     */
    private static String toB64(byte[] b) {
        if (b == null) return "";
        try { return Base64.encodeToString(b, Base64.NO_WRAP); } catch (Throwable e) { return ""; }
    }

    // ---------- acceptLoop ----------

    private static void acceptLoop() {
        // Exits when running is cleared by shutdown or when the server socket is gone.
        while (running) {
            ServerSocket ss = server;
            if (ss == null || ss.isClosed()) break;
            Socket s;
            try {
                s = ss.accept();
                if (s == null) continue;
            } catch (SocketTimeoutException e) {
                continue;
            } catch (Throwable e) {
                // accept 异常时把 running 设 false，免得下次 ensure 误以为还在监听
                if (running) L.w("MirrorWs", "accept 异常：" + brief(e));
                // Clears running and server under LOCK so a later ensure can bind again.
                synchronized (LOCK) {
                    running = false;
                    try { if (server != null) server.close(); } catch (Throwable ignored) {}
                    server = null;
                }
                break;
            }
            // Early rejection when 32 upgraded connections exist; it turns away plain HTTP
            // requests too. handle does the binding count check.
            if (CONN_COUNT.get() >= MAX_CONNS) {
                try { s.close(); } catch (Throwable ignored) {}
                L.w("MirrorWs", "连接数已达上限 " + MAX_CONNS + "，拒绝新连接");
                continue;
            }
            // Increment first, then test, so two racing accepts cannot both take the last slot:
            // with 64 live sockets the next one counts to 65, exceeds 64 and is rolled back.
            if (ACTIVE_CONNS.incrementAndGet() > MAX_ACTIVE_CONNS) {
                ACTIVE_CONNS.decrementAndGet();
                try { s.close(); } catch (Throwable ignored) {}
                L.w("MirrorWs", "在处理的连接已达上限 " + MAX_ACTIVE_CONNS + "，拒绝新连接");
                continue;
            }
            try {
                // Disables Nagle so small frames and replies are not delayed.
                s.setTcpNoDelay(true);
                final Socket fSock = s;
                Thread t = new Thread(new Runnable() {
                    @Override public void run() { handle(fSock); }
                }, "mirror-ws-conn");
                t.setDaemon(true);
                t.start();
            } catch (Throwable e) {
                // handle never runs for this socket, so its slot is released here.
                ACTIVE_CONNS.decrementAndGet();
                try { s.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Runs on the per-socket thread. The finally block is the single place that releases counters,
     * subscription state and the socket, whichever path returns.
     */
    private static void handle(Socket sock) {
        Conn c = new Conn(sock);
        try {
            String head = c.readHead();
            // EOF or an oversized head ends quietly through finally.
            if (head == null) return;
            String line = firstLine(head);
            String path = pathOf(line);
            String query = queryOf(line);
            Map<String, String> hdrs = headers(head);

            // CORS preflight gets a 204 before the IP check.
            if (line.toUpperCase().startsWith("OPTIONS ")) { c.writePreflight(); return; }

            if (!allowPeer(sock)) {
                c.writeHttp(403, "application/json; charset=utf-8",
                        "{\"ok\":false,\"message\":\"这台设备已被电视的安全规则拦下\"}");
                return;
            }

            if (isWebSocket(hdrs)) {
                String wsKey = hdrs.get("sec-websocket-key");
                if (wsKey == null || wsKey.length() == 0) { c.writeHttp(400, "text/plain", "缺少 Sec-WebSocket-Key"); return; }
                // ★ 防 CSWSH：浏览器第三方网页可以随便 new WebSocket("ws://192.168.x.x:9011/")，握手时自动带 Cookie/Origin
                // 只放行来源 = 电视本机（localhost/127.0.0.1/::1）或与 Host 同域的来源；其它一律 403
                if (!allowOrigin(sock, hdrs)) {
                    L.w("MirrorWs", "拒绝来源不明的 WebSocket 握手：" + hdrs.get("origin"));
                    c.writeHttp(403, "application/json; charset=utf-8",
                            "{\"ok\":false,\"message\":\"这个网页来源不允许连镜像通道\"}");
                    return;
                }
                // The session comes from "session", else "sid"; it may stay empty and be set later
                // by a sub or metadata message.
                c.session = param(query, "session");
                if (c.session.length() == 0) c.session = param(query, "sid");
                // Reserve-then-check again: with 32 upgraded connections the next one counts to
                // 33, rolls back and gets 503 before any 101 is sent.
                if (CONN_COUNT.incrementAndGet() > MAX_CONNS) {
                    CONN_COUNT.decrementAndGet();
                    c.writeHttp(503, "application/json; charset=utf-8",
                            "{\"ok\":false,\"message\":\"镜像通道连接数已满，先关掉几个接收页再试\"}");
                    return;
                }
                // The 101 answer goes out only once the connection has a place.
                c.acceptKey(wsKey);
                // Marks that this connection holds a CONN_COUNT slot, so finally releases exactly
                // one.
                c.counted = true;
                CONNS.add(c);
                L.w("MirrorWs", "浏览器已接入，会话 " + (c.session.length() == 0 ? "(待协商)" : c.session));
                // Blocks until the peer closes, times out or the server stops; cleanup then runs
                // in finally.
                c.wsLoop();
            } else {
                // Only /api/ paths need a matching Origin; the info and 404 replies are given to
                // any origin.
                if (path.startsWith("/api/") && !allowOrigin(sock, hdrs)) {
                    L.w("MirrorWs", "拒绝来源不明的接口请求：" + hdrs.get("origin"));
                    c.writeHttp(403, "application/json; charset=utf-8",
                            "{\"ok\":false,\"message\":\"这个网页来源不允许调用镜像接口\"}");
                    return;
                }
                // Each short path maps to the same action under this prefix, called as a GET with
                // an empty body; a null result becomes a "not ready" reply.
                String apiPrefix = "/api/f/mirror";
                if (path.equals("/api/start")) {
                    String out = MirrorApi.handle(ctx(), "GET", apiPrefix + "/start", query, "");
                    c.writeHttp(200, "application/json; charset=utf-8", out != null ? out : "{\"ok\":false,\"message\":\"镜像模块未就绪\"}");
                } else if (path.equals("/api/status")) {
                    String out = MirrorApi.handle(ctx(), "GET", apiPrefix + "/status", query, "");
                    c.writeHttp(200, "application/json; charset=utf-8", out != null ? out : "{\"ok\":false,\"message\":\"镜像模块未就绪\"}");
                } else if (path.equals("/api/stop")) {
                    String out = MirrorApi.handle(ctx(), "GET", apiPrefix + "/stop", query, "");
                    c.writeHttp(200, "application/json; charset=utf-8", out != null ? out : "{\"ok\":false,\"message\":\"镜像模块未就绪\"}");
                } else if (path.equals("/api/sessions")) {
                    String out = null;
                    // Only this call is wrapped; an exception from the other three reaches the
                    // outer catch, which logs it and closes the socket without a reply.
                    try { out = MirrorApi.handle(ctx(), "GET", apiPrefix + "/sessions", query, ""); } catch (Throwable ignored) {}
                    c.writeHttp(200, "application/json; charset=utf-8", out != null ? out : "{\"ok\":false,\"message\":\"镜像模块未就绪\"}");
                } else if (path.equals("/") || path.equals("/ws")) {
                    c.writeHttp(200, "application/json; charset=utf-8",
                            "{\"ok\":true,\"service\":\"kongcast-mirror-ws\",\"port\":" + PORT + ",\"hint\":\"这是抓屏推流端口，普通浏览器打开只能看到这行字\"}");
                } else {
                    c.writeHttp(404, "text/plain; charset=utf-8", "没有这个路径：" + path);
                }
            }
        } catch (Throwable e) {
            L.w("MirrorWs", "连接处理异常：" + brief(e));
        } finally {
            // Clamped at 0 because shutdown may already have reset the counter.
            if (ACTIVE_CONNS.decrementAndGet() < 0) ACTIVE_CONNS.set(0);
            if (c.counted && CONN_COUNT.decrementAndGet() < 0) CONN_COUNT.set(0);
            // Releases this connection's subscriber count at most once, since the flag is cleared
            // with it.
            if (c.subscriber) { SUBS.decrementAndGet(); c.subscriber = false; }
            // Makes the sender loop stop at its next check.
            c.senderOn.set(false);
            c.online = false;
            CONNS.remove(c);
            c.close();
        }
    }

    private static Context ctx() { return sCtx; }

    private static boolean allowPeer(Socket s) {
        try {
            // Loopback peers are let through before any rule lookup; other addresses go to
            // SecurityApi.allowed.
            if (s.getInetAddress() != null && s.getInetAddress().isLoopbackAddress()) return true;
            String ip = s.getInetAddress() == null ? "" : s.getInetAddress().getHostAddress();
            if (ip.length() == 0) return true;
            return SecurityApi.allowed(sCtx, ip);
        } catch (Throwable ignored) { return true; }
    }

    /**
     * WebSocket 握手与 HTTP 接口来源校验（防跨站劫持）。规则：
     * - 没带 Origin（非浏览器客户端，比如 curl 测试）：放行（allowPeer 已经按 IP 挡过）
     * - Origin 主机是本机（localhost / 127.0.0.1 / ::1）：放行
     * - Origin 主机 == Host 头主机（同域页面）：放行
     * - 其它一律拒绝
     */
    private static boolean allowOrigin(Socket s, Map<String, String> hdrs) {
        try {
            String origin = hdrs.get("origin");
            if (origin == null || origin.trim().length() == 0) return true;
            String originHost = hostOfUrl(origin);
            // A present but unparsable Origin is refused.
            if (originHost.length() == 0) return false;
            if (originHost.equals("localhost") || originHost.equals("127.0.0.1") || originHost.equals("::1")) return true;
            String host = hostOnly(hdrs.get("host"));
            return host.length() > 0 && host.equals(originHost);
        } catch (Throwable ignored) { return false; }
    }

    /** 从 Origin 取主机名（去协议、路径、端口、方括号）。 */
    private static String hostOfUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        int i = u.indexOf("://");
        if (i >= 0) u = u.substring(i + 3);
        int slash = u.indexOf('/');
        if (slash >= 0) u = u.substring(0, slash);
        return hostOnly(u);
    }

    /** 从 host:port / [v6]:port 取纯主机名。 */
    private static String hostOnly(String hostPort) {
        // Examples: "[::1]:9011" gives "::1", "[::1" with no closing bracket gives "",
        // "tv.local:9011" gives "tv.local", and "tv.local" is kept as is.
        if (hostPort == null) return "";
        String u = hostPort.trim();
        if (u.length() == 0) return "";
        if (u.charAt(0) == '[') {                  // IPv6 字面量：[::1]:9011
            int end = u.indexOf(']');
            return end > 0 ? u.substring(1, end) : "";
        }
        int c = u.indexOf(':');
        return c >= 0 ? u.substring(0, c) : u;
    }

    /**
     * Case-insensitive substring test on Upgrade alone; the Connection header is not checked.
     */
    private static boolean isWebSocket(Map<String, String> h) {
        String up = h.get("upgrade");
        if (up == null) return false;
        return up.toLowerCase().indexOf("websocket") >= 0;
    }

    /**
     * trim also drops the CR left before the LF.
     */
    private static String firstLine(String s) {
        int nl = s.indexOf('\n');
        return (nl >= 0 ? s.substring(0, nl) : s).trim();
    }

    /**
     * Example: "GET /api/start?session=a HTTP/1.1" gives "/api/start"; a line with no space, or an
     * empty target, gives "/".
     */
    private static String pathOf(String requestLine) {
        int sp1 = requestLine.indexOf(' ');
        if (sp1 < 0) return "/";
        int sp2 = requestLine.indexOf(' ', sp1 + 1);
        String target = sp2 < 0 ? requestLine.substring(sp1 + 1) : requestLine.substring(sp1 + 1, sp2);
        int q = target.indexOf('?');
        if (q >= 0) target = target.substring(0, q);
        return target.length() == 0 ? "/" : target;
    }

    /**
     * Same target split as pathOf; the example line gives "session=a", and no '?' gives "".
     */
    private static String queryOf(String requestLine) {
        int sp1 = requestLine.indexOf(' ');
        if (sp1 < 0) return "";
        int sp2 = requestLine.indexOf(' ', sp1 + 1);
        String target = sp2 < 0 ? requestLine.substring(sp1 + 1) : requestLine.substring(sp1 + 1, sp2);
        int q = target.indexOf('?');
        return q < 0 ? "" : target.substring(q + 1);
    }

    /**
     * Skips the request line, lower-cases names and trims values; a later duplicate header
     * overwrites an earlier one, and lines with no name before ':' are ignored.
     */
    private static Map<String, String> headers(String head) {
        Map<String, String> out = new HashMap<String, String>();
        String[] lines = head.split("\n");
        for (int i = 1; i < lines.length; i++) {
            String l = lines[i].trim();
            if (l.length() == 0) continue;
            int col = l.indexOf(':');
            if (col <= 0) continue;
            out.put(l.substring(0, col).trim().toLowerCase(), l.substring(col + 1).trim());
        }
        return out;
    }

    /**
     * The first matching key wins. Keys are compared undecoded and case-sensitively; "a=b=c"
     * yields "b=c" for a, and a key with no '=' never matches.
     */
    private static String param(String query, String name) {
        if (query == null || query.length() == 0) return "";
        String[] parts = query.split("&");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0 && parts[i].substring(0, eq).equals(name))
                return decode(parts[i].substring(eq + 1));
        }
        return "";
    }

    /**
     * A value that fails to decode, such as a stray '%', is returned unchanged.
     */
    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Throwable e) { return s; }
    }

    /**
     * The message is cut to 120 chars; without one, the exception's class name is used.
     */
    private static String brief(Throwable t) {
        if (t == null) return "";
        String m = t.getMessage();
        if (m == null || m.length() == 0) return t.getClass().getSimpleName();
        return m.length() > 120 ? m.substring(0, 120) : m;
    }

    // ---------- Conn ----------

    private static final class Conn {
        final Socket sock;
        /**
         * Both streams stay null until readHead runs; close checks for that.
         */
        DataInputStream in;
        OutputStream out;
        /**
         * Volatile because push threads read it to match subscribers while the connection thread
         * may change it.
         */
        volatile String session = "";
        volatile boolean counted = false;
        volatile boolean subscriber = false;
        /**
         * Single-value mailboxes, not queues: a newer push replaces an unsent one.
         */
        final AtomicReference<byte[]> pendingVideo = new AtomicReference<byte[]>();
        final AtomicReference<String> pendingConfig = new AtomicReference<String>();
        volatile Thread sender;
        final AtomicBoolean senderOn = new AtomicBoolean(false);
        // ★ write 锁。ReentrantLock 支持 tryLock(timeout) 不会无限阻塞；sendFrame 在这里尝试拿锁
        final ReentrantLock writeLock = new ReentrantLock();
        /**
         * Cleared on write failure or teardown; the sender and wsLoop both stop on it.
         */
        volatile boolean online = true;
        volatile long lastSendMs = 0;
        /**
         * Time of the last frame's first byte; wsLoop uses it to decide when to give up on an idle
         * peer.
         */
        volatile long lastRecvMs = 0;
        // 分片 WS 消息的累积缓冲：平时 reset 复用，峰值过大时换新的小缓冲
        ByteArrayOutputStream frag = new ByteArrayOutputStream();
        /**
         * Opcode of the message being assembled, or -1 when none is open, so stray continuation
         * frames are ignored.
         */
        int fragOp = -1;
        /**
         * Largest buffered size since the buffer was created; checked when the next message
         * starts.
         */
        int fragPeak = 0;

        Conn(Socket sock) { this.sock = sock; }

        /**
         * May run more than once (sender failure, then handle's finally); errors are swallowed.
         */
        void close() {
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
            try { sock.close(); } catch (Throwable ignored) {}
        }

        /**
         * Sets up both streams and an 8-second read timeout for the head. state counts how much of
         * CRLFCRLF has been matched so far, and the loop ends at 4.
         */
        String readHead() throws IOException {
            in = new DataInputStream(new BufferedInputStream(sock.getInputStream(), 16 * 1024));
            out = sock.getOutputStream();
            sock.setSoTimeout(8000);
            ByteArrayOutputStream bo = new ByteArrayOutputStream(512);
            int state = 0;
            while (state < 4) {
                int b = in.read();
                if (b < 0) return null;
                bo.write(b);
                if (bo.size() > HEAD_LIMIT) return null;
                // Example: for "\r\r\n\r\n" the first CR gives 1, the second CR fails and restarts
                // at 1, then LF, CR, LF reach 4.
                if (state == 0 || state == 2 ? b == '\r' : (state == 1 || state == 3 ? b == '\n' : false)) { state++; continue; }
                state = b == '\r' ? 1 : 0;
            }
            // ISO-8859-1 maps each byte to one char, so no input byte can break decoding.
            return new String(bo.toByteArray(), "ISO-8859-1");
        }

        /**
         * Content-Length counts UTF-8 bytes, not chars: each Chinese char in a body counts as 3.
         * Connection: close fits handle closing the socket afterwards.
         */
        void writeHttp(int code, String contentType, String body) throws IOException {
            byte[] payload = body.getBytes("UTF-8");
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP/1.1 ").append(code).append(code == 200 ? " OK" : (code == 404 ? " Not Found" : (code == 403 ? " Forbidden" : " Bad Request"))).append("\r\n");
            sb.append("Content-Type: ").append(contentType).append("\r\n");
            sb.append("Content-Length: ").append(payload.length).append("\r\n");
            sb.append("Access-Control-Allow-Origin: *\r\n");
            sb.append("Access-Control-Allow-Headers: Content-Type\r\n");
            sb.append("Access-Control-Allow-Private-Network: true\r\n");
            sb.append("Cache-Control: no-store\r\n");
            sb.append("Connection: close\r\n\r\n");
            out.write(sb.toString().getBytes("UTF-8"));
            out.write(payload);
            out.flush();
        }

        /**
         * 204 with no body; browsers may cache the answer for 600 seconds.
         */
        void writePreflight() throws IOException {
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP/1.1 204 No Content\r\n");
            sb.append("Access-Control-Allow-Origin: *\r\n");
            sb.append("Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n");
            sb.append("Access-Control-Allow-Headers: Content-Type\r\n");
            sb.append("Access-Control-Allow-Private-Network: true\r\n");
            sb.append("Access-Control-Max-Age: 600\r\n");
            sb.append("Connection: close\r\n\r\n");
            out.write(sb.toString().getBytes("UTF-8"));
            out.flush();
        }

        /**
         * Sec-WebSocket-Accept is Base64 of SHA-1 over the trimmed key plus GUID, as the WebSocket
         * standard requires.
         */
        void acceptKey(String clientKey) throws Exception {
            String accept = clientKey.trim() + GUID;
            String digest = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(accept.getBytes("ISO-8859-1")), Base64.NO_WRAP);
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP/1.1 101 Switching Protocols\r\n");
            sb.append("Upgrade: websocket\r\n");
            sb.append("Connection: Upgrade\r\n");
            sb.append("Sec-WebSocket-Accept: ").append(digest).append("\r\n\r\n");
            out.write(sb.toString().getBytes("ISO-8859-1"));
            out.flush();
            // Switches from the 8 s head timeout to the 30 s idle timeout that drives pings in
            // wsLoop.
            sock.setSoTimeout(WS_TIMEOUT);
        }

        void wsLoop() throws IOException {
            lastRecvMs = System.currentTimeMillis();
            // shutdown clearing running or a failed send clearing online stops the loop at the
            // next frame or timeout.
            while (running && online) {
                int b0 = 0;
                try {
                    b0 = in.readUnsignedByte();
                    lastRecvMs = System.currentTimeMillis();
                } catch (SocketTimeoutException e) {
                    // ★ 空闲超时：发 ping 探活；连续 60s 没收到数据就断开
                    if (System.currentTimeMillis() - lastRecvMs >= 60000) return;
                    try { sendFrame(0x9, new byte[0]); } catch (Throwable ex) { return; }
                    continue;
                } catch (IOException e) { return; }
                boolean fin = (b0 & 0x80) != 0;
                int op = b0 & 0x0F;
                int b1 = in.readUnsignedByte();
                boolean masked = (b1 & 0x80) != 0;
                long len = b1 & 0x7F;
                // A 126 marker means a 2-byte length follows and 127 means an 8-byte one; a huge
                // 8-byte value reads as negative and is refused below.
                if (len == 126) len = in.readUnsignedShort();
                else if (len == 127) len = in.readLong();
                if (len < 0 || len > MAX_MESSAGE) return;
                byte[] mask = null;
                if (masked) { mask = new byte[4]; in.readFully(mask); }
                // The cast is exact because len is at most 6 MiB here.
                int l = (int) len;
                byte[] payload = new byte[l];
                if (l > 0) in.readFully(payload);
                // Client frames are XORed with the 4-byte mask in turn.
                if (masked) for (int i = 0; i < l; i++) payload[i] ^= mask[i % 4];

                // Echoes a close and ends the connection; a ping is answered with a pong carrying
                // the same payload.
                if (op == 0x8) { sendFrame(0x8, new byte[0]); return; }
                if (op == 0x9) { sendFrame(0xA, payload); continue; }
                if (op == 0xA) { continue; }

                // A new text or binary frame starts a fresh message and drops any unfinished
                // fragments. A buffer that once held over 512 KB is replaced by a 64 KB one rather
                // than kept.
                if (op == 0x1 || op == 0x2) {
                    // ★ 新消息开始：缓冲峰值超过 512 KB 时换新的 64 KB 缓冲，避免大缓冲一直占着
                    if (fragPeak > 512 * 1024) {
                        frag = new ByteArrayOutputStream(64 * 1024); fragPeak = 0;
                    } else {
                        frag.reset();
                    }
                    fragOp = op;
                    frag.write(payload, 0, l);
                } else {
                    // Other opcodes, and continuations with no open message, are skipped.
                    if (op != 0x0 || fragOp < 0) continue;
                    if ((long) frag.size() + l > MAX_MESSAGE) { L.w("MirrorWs", "分片消息超过上限，断开这条连接"); return; }
                    frag.write(payload, 0, l);
                }
                if (frag.size() > fragPeak) fragPeak = frag.size();
                // Waits for the frame with FIN set; the opcode of the first frame decides text or
                // binary.
                if (!fin) continue;
                byte[] full = frag.toByteArray();
                int effectiveOp = fragOp;
                fragOp = -1;
                frag.reset();
                if (effectiveOp == 0x1) onText(full); else onBinary(full);
            }
        }

        /**
         * Server frames always have FIN set and are never masked. Example: 300 bytes give header
         * 0x82, 126, 0x01, 0x2C; 70,000 bytes use 127 plus 8 length bytes.
         */
        void sendFrame(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream bo = new ByteArrayOutputStream(payload.length + 8);
            bo.write(0x80 | opcode);
            int len = payload.length;
            if (len < 126) bo.write(len);
            else if (len <= 0xFFFF) { bo.write(126); bo.write((len >>> 8) & 0xFF); bo.write(len & 0xFF); }
            else {
                bo.write(127);
                long l = len;
                for (int i = 7; i >= 0; i--) bo.write((int) (l >>> (i * 8) & 0xFF));
            }
            bo.write(payload, 0, payload.length);
            byte[] full = bo.toByteArray();
            // The frame is built before locking, so the lock covers only the write, and the sender
            // thread and ping/pong replies never interleave bytes.
            boolean locked = false;
            try { locked = writeLock.tryLock(WRITE_WAIT_MS, TimeUnit.MILLISECONDS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException("等写权被中断"); }
            // A peer that lets writes stall for 2 s is cut off; closing the socket also unblocks
            // the writer holding the lock.
            if (!locked) {
                online = false;
                try { sock.close(); } catch (Throwable ignored) {}
                throw new IOException("写超时：对端长时间不接收数据");
            }
            try {
                out.write(full);
                out.flush();
                lastSendMs = System.currentTimeMillis();
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Send errors are dropped; a broken socket shows up in the next read or send.
         */
        void sendText(String s) {
            try { sendFrame(0x1, s.getBytes("UTF-8")); } catch (Throwable ignored) {}
        }

        /**
         * Malformed JSON or any failure is swallowed, so one bad message never ends the
         * connection.
         */
        void onText(byte[] payload) {
            try {
                String text = new String(payload, "UTF-8");
                JSONObject msg = new JSONObject(text);
                String act = msg.optString("act", "");
                if ("sub".equals(act)) {
                    String want = msg.optString("session", "");
                    if (want.length() == 0) {
                        // With no session named, the first active one is used.
                        String[] active = MirrorRender.activeSessionIds();
                        want = active.length > 0 ? active[0] : "";
                    }
                    if (want.length() == 0 || !MirrorRender.hasSession(want)) {
                        sendText("{\"ok\":false,\"act\":\"sub\",\"message\":\"没有可订阅的会话；先在电视上开一路镜像\"}");
                        return;
                    }
                    session = want;
                    // Counted only on the change from non-subscriber, so re-subscribing or
                    // switching sessions keeps SUBS at one per connection. No sender starts here;
                    // the next push starts it.
                    if (!subscriber) SUBS.incrementAndGet();
                    subscriber = true;
                    String cfgStr = null;
                    try { cfgStr = MirrorRender.config(want); } catch (Throwable ignored) {}
                    if (cfgStr == null) cfgStr = "{\"ok\":false}";
                    JSONObject cfg = new JSONObject(cfgStr);
                    // have_csd mirrors the "ok" field of the render config, which falls back to
                    // false when no config is available.
                    sendText("{\"ok\":true,\"act\":\"sub\",\"session\":\"" + want + "\","
                            + "\"width\":" + cfg.optInt("width", 0)
                            + ",\"height\":" + cfg.optInt("height", 0)
                            + ",\"have_csd\":" + cfg.optBoolean("ok", false)
                            + ",\"codec\":\"H.264/AVC\","
                            + "\"sps\":\"" + cfg.optString("sps", "") + "\","
                            + "\"pps\":\"" + cfg.optString("pps", "") + "\"}");
                    return;
                }
                // senderOn is cleared so the sender exits; session is kept.
                if ("unsub".equals(act)) {
                    if (subscriber) SUBS.decrementAndGet();
                    subscriber = false;
                    senderOn.set(false);
                    sendText("{\"ok\":true,\"act\":\"unsub\"}");
                    return;
                }
                // Any other text is metadata; a "session" field in it also switches this
                // connection's session.
                String sid = msg.optString("session", "");
                if (sid.length() > 0) session = sid;
                if (session.length() == 0) return;
                // Subscribers' metadata is ignored; only pushing connections feed MirrorRender.
                if (subscriber) return;
                String res = MirrorRender.injectMeta(session, text);
                if (res != null && res.indexOf("\"ok\":false") >= 0) L.w("MirrorWs", "元信息未收下：" + res);
            } catch (Throwable ignored) {}
        }

        /**
         * Binary data needs a session, from the query or an earlier text message; empty payloads
         * are dropped.
         */
        void onBinary(byte[] payload) {
            if (payload.length == 0) return;
            if (session.length() == 0) { L.w("MirrorWs", "收到视频但没有会话，丢弃这一帧"); return; }
            String res = MirrorRender.injectVideo(session, payload);
            if (res != null && res.indexOf("\"ok\":false") >= 0) L.w("MirrorWs", "视频帧未收下：" + res);
        }
    }
}
