/*
 * Runs a small TCP server that answers AirPlay-style HTTP requests from a sender, one request per
 * connection, and turns each path into a reply, a playback action or a saved photo. start binds
 * the socket and starts an accept thread. Each accepted socket gets its own daemon thread running
 * handle, which does four things in order: it reads the request line, headers and body; it updates
 * the shared counters; it routes by exact path; and it writes one response with Content-Length
 * before closing. Playback control is handed to Playback and WebServer, and replies are hand-built
 * XML property lists. Static volatile fields hold both the server state and the last-request
 * observations that status() and the getters expose. The application context that start stores is
 * needed before photos can be saved or shown.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * AirPlay 接收端（接收别人发来的视频 / 照片）。
 *
 * <h3>处理的请求</h3>
 * <p>发送端连上 TCP 端口后发 HTTP 风格的请求，每个响应带 {@code Content-Length}，
 * 应答后关闭连接：
 * <ul>
 *   <li>{@code /server-info}：回 plist 形式的设备信息和功能位图</li>
 *   <li>{@code /info}：回几行 RAOP 风格文本</li>
 *   <li>{@code /play}：视频地址取自请求体里的 {@code Content-Location}</li>
 *   <li>{@code /playback-info}：plist 返回时长 / 当前位置 / 速率</li>
 *   <li>{@code /stop}：停止播放</li>
 *   <li>{@code /scrub}：GET 查询进度，其它方法按 {@code ?position=秒} 拖动</li>
 *   <li>{@code /rate}：{@code ?value=0} 暂停，其它值继续播放</li>
 *   <li>{@code /photo}：接收一张图片，存盘后显示</li>
 *   <li>{@code /reverse}、{@code /slideshow*}、{@code /setProperty} 等：简单应答</li>
 * </ul>
 *
 * <h3>不做的部分</h3>
 * <ul>
 *   <li><b>屏幕镜像</b>：不支持。</li>
 *   <li><b>FairPlay</b>：{@code /fp-setup} 需要苹果 MFi 授权，收到直接回 403，
 *       带 DRM 的内容收不下。</li>
 * </ul>
 *
 * <h3>健壮性</h3>
 * <p>监听失败只记日志，{@link #start} 回 false。每个连接跑在独立守护线程；
 * 请求体上限 12MB。
 */
public final class AirPlayReceiver {

    /** 默认 TCP 端口。 */
    public static final int DEFAULT_PORT = 7011;

    // ---------- 运行状态（供 UI / webapi 读） ----------
    private static volatile boolean running = false;
    /**
     * Holds the port that was actually bound once start succeeds, not the requested one; it keeps
     * its last value after stop.
     */
    private static volatile int port = DEFAULT_PORT;
    /**
     * stop sets this to null before closing it, so acceptLoop can see null and leave the loop.
     */
    private static volatile ServerSocket server = null;
    /**
     * Set only by start; savePhoto and showPhoto return early while it is null.
     */
    private static volatile Context appCtx = null;
    /**
     * Cleared by a successful start; written by bind failures and by accept errors.
     */
    private static volatile String lastError = "";
    /**
     * Stays 0 until the first successful start, and status() reports an uptime of 0 in that case.
     */
    private static volatile long startedAt = 0;

    // ---------- 最近一次动作观测（供 UI 显示"有没有人连进来、干了什么"） ----------
    private static volatile int hits = 0;
    /**
     * Method and path of the most recent parsed request, written by note().
     */
    private static volatile String lastAction = "";
    /**
     * Epoch milliseconds; it stays 0 until the first request, which status() reports as -1.
     */
    private static volatile long lastActionAt = 0;
    private static volatile String lastUri = "";      // 最近一次 play 的 URI
    private static volatile String lastPhoto = "";    // 最近一次收到照片的本地文件

    /**
     * Every member is static, so instances are never created.
     */
    private AirPlayReceiver() {}

    // ================================================================================
    // 公共 API
    // ================================================================================

    public static boolean running() { return running; }
    public static int port() { return port; }
    public static String lastError() { return lastError; }
    public static int hits() { return hits; }
    public static String lastAction() { return lastAction; }
    public static long lastActionAt() { return lastActionAt; }
    public static String lastUri() { return lastUri; }
    public static long startedAt() { return startedAt; }
    public static String lastPhoto() { return lastPhoto; }

    /**
     * 在指定端口启动监听。
     *
     * @return 是否真的在听（false 时 {@link #lastError()} 有原因）。
     */
    public static synchronized boolean start(Context ctx, int wantPort) {
        // A second call while running returns true without rebinding, even if wantPort differs
        // from the current port.
        if (running) return true;
        // The application context is kept rather than the caller's, because later calls to
        // startActivity and getCacheDir run long after the caller may be gone.
        appCtx = ctx.getApplicationContext();
        ServerSocket ss = null;
        int got;
        try {
            ss = new ServerSocket();
            // Address reuse lets a quick stop/start cycle bind a port that still has connections
            // in TIME_WAIT.
            ss.setReuseAddress(true);
            // The backlog of 32 caps pending connections; a wantPort of 0 lets the system pick a
            // free port, which is why the real port is read back.
            ss.bind(new InetSocketAddress(wantPort), 32);
            got = ss.getLocalPort();
        } catch (Throwable e) {
            lastError = "端口 " + wantPort + " 起不来：" + brief(e);
            L.w("AirPlay", lastError);
            // The socket may have been created but not bound, so it is closed here to free the
            // descriptor.
            try { if (ss != null) ss.close(); } catch (Throwable ignore) {}
            return false;
        }
        // State is published before the thread starts, so acceptLoop's while (running) sees true
        // on its first check.
        server = ss;
        port = got;
        running = true;
        startedAt = System.currentTimeMillis();
        lastError = "";
        Thread t = new Thread(new Runnable() {
            public void run() { acceptLoop(); }
        }, "airplay-accept");
        // A daemon thread does not keep the process alive on its own.
        t.setDaemon(true);
        t.start();
        L.i("AirPlay", "接收端已启动，端口 " + got + "（视频/照片推送；屏幕镜像需 MFi 授权，不做）");
        return true;
    }

    /** 停止监听。 */
    public static synchronized void stop() {
        // running is cleared before the socket is closed, so the exception that accept() then
        // throws is treated as a shutdown and ends the loop instead of being logged as an error.
        running = false;
        ServerSocket ss = server;
        server = null;
        if (ss != null) {
            try { ss.close(); } catch (Throwable ignore) {}
        }
        L.i("AirPlay", "接收端已停止");
    }

    /**
     * Blocks in accept() and hands each connection to a new daemon thread; the socket is re-read
     * every turn so a stop, which sets it to null, ends the loop.
     */
    private static void acceptLoop() {
        while (running) {
            ServerSocket ss = server;
            if (ss == null) break;
            try {
                final Socket sock = ss.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() { handle(sock); }
                }, "airplay-conn");
                t.setDaemon(true);
                t.start();
            } catch (Throwable e) {
                // If accept threw because stop closed the socket, running is already false and the
                // loop exits quietly.
                if (!running) break;
                lastError = "accept 失败：" + brief(e);
                L.w("AirPlay", lastError);
                // The pause keeps a socket that keeps failing from spinning the loop at full
                // speed.
                sleepQuiet(300);
            }
        }
    }

    // ================================================================================
    // 单连接处理
    // ================================================================================

    private static void handle(Socket sock) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // A sender that goes silent for 12 seconds makes a read time out; readLine turns that
            // into null, and a body read throws to the outer catch, which closes the socket.
            sock.setSoTimeout(12_000);
            in = new BufferedInputStream(sock.getInputStream());
            out = sock.getOutputStream();

            // 1) 请求行：METHOD SP path SP HTTP/x.y
            String line = readLine(in);
            // A connection that closes at once or sends a blank first line gets no reply at all.
            if (line == null || line.length() == 0) { sock.close(); return; }
            // The line is split on single spaces; for example "POST /scrub?position=3 HTTP/1.1"
            // gives method POST, path /scrub and query position=3.
            String[] sp = line.split(" ");
            String method = sp.length > 0 ? sp[0] : "GET";
            String path = sp.length > 1 ? sp[1] : "/";
            String query = "";
            int q = path.indexOf('?');
            if (q >= 0) { query = path.substring(q + 1); path = path.substring(0, q); }

            // 2) 头
            int contentLength = 0;
            String contentType = "";
            while (true) {
                String h = readLine(in);
                // A null here means end of stream, a read error or a timeout, and the headers read
                // so far are kept.
                if (h == null) break;
                if (h.length() == 0) break; // 头结束
                int colon = h.indexOf(':');
                // A line with no colon, or with one in the first position, has no header name and
                // is skipped.
                if (colon <= 0) continue;
                // Header names are lowercased so that Content-Length matches whatever case the
                // sender uses.
                String key = h.substring(0, colon).trim().toLowerCase(Locale.US);
                String value = h.substring(colon + 1).trim();
                if (key.equals("content-length")) {
                    // A value that does not parse leaves the length at 0, so no body is read.
                    try { contentLength = Integer.parseInt(value); } catch (Throwable ignore) {}
                } else if (key.equals("content-type")) {
                    contentType = value;
                }
            }

            // 3) 体（上限 12MB）
            byte[] body = new byte[0];
            // A zero or negative Content-Length skips the body read entirely.
            if (contentLength > 0) {
                int max = 12 * 1024 * 1024;
                // For example, a Content-Length of 20,000,000 reads only 12,582,912 bytes; the
                // rest stays unread on the socket, which is closed after the reply.
                int want = Math.min(contentLength, max);
                byte[] buf = new byte[want];
                int got = 0;
                while (got < want) {
                    int r = in.read(buf, got, want - got);
                    // End of stream stops the read early; the trimmed copy that follows makes
                    // body.length equal the bytes actually received.
                    if (r <= 0) break;
                    got += r;
                }
                if (got < want) {
                    byte[] trimmed = new byte[got];
                    System.arraycopy(buf, 0, trimmed, 0, got);
                    body = trimmed;
                } else {
                    body = buf;
                }
            }

            // ++ on a volatile field is not atomic, so the increment takes the class lock, the
            // same monitor that start and stop use.
            synchronized (AirPlayReceiver.class) { hits++; }
            note(method + " " + path);
            // 4) 路由
            if (path.equals("/server-info")) {
                sendXml(out, 200, serverInfo());
            } else if (path.equals("/info")) {
                sendText(out, 200, "text/plain", raopInfo());
            } else if (path.equals("/play")) {
                // A null or empty result falls through to the 400 reply below.
                String uri = pickContentLocation(body);
                if (uri != null && uri.length() != 0) {
                    lastUri = uri;
                    L.i("AirPlay", "收到视频推送：" + uri);
                    boolean ok = playNow(uri);
                    // The reply is 500 only when handing off to the player threw.
                    sendXml(out, ok ? 200 : 500, ok ? emptyDict() : errorDict("播放失败"));
                } else {
                    L.w("AirPlay", "/play 里没解析出 Content-Location（" + body.length + " 字节，" + contentType + "）");
                    sendText(out, 400, "text/plain", "no content-location");
                }
            } else if (path.equals("/playback-info")) {
                sendXml(out, 200, playbackInfo());
            } else if (path.equals("/stop")) {
                L.i("AirPlay", "发送端要求停止");
                playCommand("stop");
                sendXml(out, 200, emptyDict());
            } else if (path.equals("/scrub")) {
                // GET reports progress; POST or any other method is treated as a seek request.
                if (method.equals("GET")) {
                    sendXml(out, 200, scrubInfo());
                } else {
                    // position is in seconds and may carry a fraction, e.g. 12.5 gives 12500.
                    int ms;
                    // A missing position yields an empty string, parseFloat throws, and the seek
                    // goes to 0.
                    try { ms = (int) (Float.parseFloat(strParam(query, "position")) * 1000); } catch (Throwable e) { ms = 0; }
                    // A negative position, such as -2, is clamped so the seek never goes before
                    // the start.
                    if (ms < 0) ms = 0;
                    L.i("AirPlay", "拖动到 " + ms + "ms");
                    seekTo(ms);
                    sendXml(out, 200, emptyDict());
                }
            } else if (path.equals("/rate")) {
                String value = strParam(query, "value");
                boolean play; // 发送端发 value=0.000000 暂停，按数值比；没给或读不出按播放
                try { play = Float.parseFloat(value) != 0f; } catch (Throwable e) { play = true; }
                L.i("AirPlay", "发送端 " + (play ? "继续播放" : "暂停"));
                playCommand(play ? "play" : "pause");
                sendXml(out, 200, emptyDict());
            } else if (path.equals("/photo")) {
                // An empty body or a missing context makes savePhoto return null, which gets a 500
                // reply.
                String saved = savePhoto(body);
                if (saved == null) {
                    sendXml(out, 500, errorDict("照片保存失败"));
                } else {
                    // lastPhoto changes only after the file is written.
                    lastPhoto = saved;
                    L.i("AirPlay", "收到照片 " + body.length + " 字节 → " + saved);
                    showPhoto(saved);
                    sendXml(out, 200, emptyDict());
                }
            } else if (path.equals("/fp-setup")) {
                L.w("AirPlay", "对方要 FairPlay 密钥（" + path + "）：屏幕镜像/DRM 内容需要苹果 MFi 授权，本机没有");
                // The /fp-setup path is refused with 403 and a plain-text body.
                sendText(out, 403, "text/plain", "fairplay not licensed");
            } else if (path.equals("/setProperty") || path.equals("/setProperty/")) {
                sendXml(out, 200, emptyDict());
            } else if (path.equals("/getProperty")) {
                sendXml(out, 200, emptyDict());
            } else if (path.equals("/slideshow-features")) {
                sendXml(out, 200, slideshowFeatures());
            } else if (path.equals("/slideshow") || path.equals("/slideshow/start")
                    || path.equals("/slideshow/stop") || path.equals("/slideshow/next")) {
                sendXml(out, 200, emptyDict());
            } else if (path.equals("/stream.xml") || path.equals("/stream")) {
                sendText(out, 200, "text/xml", "<stream><audio><sample-rate>44100</sample-rate></audio></stream>");
            } else if (path.equals("/reverse")) {
                sendXml(out, 200, emptyDict());
            } else if (path.equals("/")) {
                sendText(out, 200, "text/html; charset=utf-8",
                        "<html><body>星投 AirPlay 接收端 端口 " + port + "</body></html>");
            } else {
                sendXml(out, 200, emptyDict());
            }
            // sendText has already flushed; this flush is wrapped so that a failure cannot skip
            // the close.
            try { out.flush(); } catch (Throwable ignore) {}
            sock.close();
        } catch (Throwable e) {
            // Any failure in parsing or routing ends here, and the socket is closed without a
            // reply.
            L.w("AirPlay", "连接处理异常：" + brief(e));
            try { sock.close(); } catch (Throwable ignore) {}
        }
    }

    /**
     * The two fields are written separately without a lock, so a reader can briefly see the new
     * action with the old time.
     */
    private static void note(String action) {
        lastAction = action;
        lastActionAt = System.currentTimeMillis();
    }

    // ================================================================================
    // 动作（委托给已有模块）
    // ================================================================================

    /**
     * POST /play：把地址直接交给播放器播放，不弹确认。
     */
    private static boolean playNow(String uri) {
        // Returning true only means the handoff did not throw; whether playback actually starts is
        // up to WebServer.
        try {
            // 新视频来了，先把投来的照片界面收掉。
            PhotoActivity.dismissIfShowing();
            // The URI is passed on unchanged, just as it came out of the request body.
            WebServer.playFromAirPlay(uri);
            return true;
        } catch (Throwable e) {
            L.w("AirPlay", "交给播放器失败：" + brief(e));
            return false;
        }
    }

    /** 视频控制：stop/pause/play 先走 command()；stop 没被处理时退回 reset()。 */
    private static void playCommand(String cmd) {
        try {
            // Only stop has a fallback: if command reports that it was not handled, reset() is
            // called. A false result for play or pause is ignored.
            if (!Playback.command(cmd, 0) && cmd.equals("stop")) Playback.reset();
        } catch (Throwable e) { L.w("AirPlay", "播放指令失败：" + brief(e)); }
    }

    /** scrub 跳转，参数为毫秒。 */
    private static void seekTo(int ms) {
        // The seek is sent as command "seek" with the millisecond value as its argument.
        try { Playback.command("seek", ms); } catch (Throwable e) { L.w("AirPlay", "seek 失败：" + brief(e)); }
    }

    // ================================================================================
    // 照片界面（复用 PhotoActivity）
    // ================================================================================

    private static void showPhoto(String path) {
        Context ctx = appCtx;
        // Without the context that start stores, no photo screen can be opened.
        if (ctx == null) return;
        try {
            Intent it = new Intent(ctx, PhotoActivity.class);
            it.putExtra("path", path);
            it.putExtra("src", "airplay");
            // NEW_TASK is required when starting an activity from a non-activity context;
            // SINGLE_TOP reuses a PhotoActivity already on top instead of stacking another.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ctx.startActivity(it);
        } catch (Throwable e) {
            L.w("AirPlay", "照片界面起不来：" + brief(e));
        }
    }

    /**
     * Writes the body bytes as they are to the cache directory and returns the absolute path, or
     * null on empty input, a missing context or any I/O error.
     */
    private static String savePhoto(byte[] data) {
        Context ctx = appCtx;
        if (ctx == null || data == null || data.length == 0) return null;
        try {
            File dir = new File(ctx.getCacheDir(), "airplay");
            // If the directory cannot be created, the result is null, which leads to the 500
            // reply.
            if (!dir.exists() && !dir.mkdirs()) return null;
            // The name comes from the current time in milliseconds and always ends in .jpg,
            // whatever bytes were sent.
            File f = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(f);
            // The finally block closes the stream even when the write throws; the exception then
            // reaches the catch and gives null.
            try { fos.write(data); fos.flush(); } finally { fos.close(); }
            return f.getAbsolutePath();
        } catch (Throwable e) {
            L.w("AirPlay", "存照片失败：" + brief(e));
            return null;
        }
    }

    // ================================================================================
    // plist 拼装（xml 版，手工拼字符串）
    // ================================================================================

    private static String plistHead() {
        // The prolog ends right after the plist open tag, so callers append a dict or array and
        // then the closing plist tag.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
                + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">";
    }

    /** 空 dict 应答——没有实质内容的动作也回完整 plist。 */
    private static String emptyDict() {
        // Actions with no real payload still reply with a full plist.
        return plistHead() + "<dict/></plist>";
    }

    private static String errorDict(String msg) {
        // The message is escaped so that a '<' or '&' cannot break the XML.
        return plistHead() + "<dict><key>error</key><string>" + esc(msg) + "</string></dict></plist>";
    }

    /**
     * /server-info：发送端探测设备能力。
     */
    private static String serverInfo() {
        // The device id comes from Core when it exists; if Core is absent a fixed literal is used,
        // which is not empty, so macFallback is not reached in that case.
        String mac;
        Core core = Core.I;
        if (core == null) {
            mac = "AA:BB:CC:DD:EE:FF";
        } else {
            mac = core.airplayDeviceId;
        }
        // Covers a Core whose airplayDeviceId is null or empty; the id is then derived from the
        // device by deviceId(appCtx).
        if (mac == null || mac.length() == 0) mac = macFallback();
        // A fixed model string is used when Core is absent or its configured model is empty.
        String model = core != null && core.airplayModel.length() != 0 ? core.airplayModel : "AppleTV3,2";
        StringBuilder sb = new StringBuilder(512);
        sb.append(plistHead()).append("<dict>");
        // The same string is reported under both deviceid and macAddress.
        sb.append("<key>deviceid</key><string>").append(esc(mac)).append("</string>");
        // The bitmap is written as a decimal integer element.
        sb.append("<key>features</key><integer>").append(FEATURES).append("</integer>");
        sb.append("<key>macAddress</key><string>").append(esc(mac)).append("</string>");
        sb.append("<key>model</key><string>").append(esc(model)).append("</string>");
        sb.append("<key>protovers</key><string>1.0</string>");
        sb.append("<key>srcvers</key><string>220.68</string>");
        sb.append("<key>flags</key><integer>4</integer>");
        sb.append("<key>vv</key><integer>2</integer>");
        sb.append("</dict></plist>");
        return sb.toString();
    }

    /** 没配置设备标识时，用 {@link #deviceId} 生成的 MAC 格式标识。 */
    private static String macFallback() {
        // appCtx may still be null here, in which case deviceId skips ANDROID_ID.
        return deviceId(appCtx);
    }

    /**
     * 同一台机器稳定的 6 字节设备标识（MAC 格式）：前三字节固定 AA:BB:CC，
     * 后三字节取 ANDROID_ID（取不到用 Build.SERIAL）的 MD5 前三字节。
     */
    public static String deviceId(Context ctx) {
        try {
            String seed = null;
            if (ctx != null) {
                // "android_id" is the key behind Settings.Secure.ANDROID_ID.
                seed = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
            }
            // An empty or missing ANDROID_ID falls back to Build.SERIAL, and a null serial falls
            // back to a fixed seed, so the digest always has input.
            if (seed == null || seed.length() == 0) seed = Build.SERIAL;
            if (seed == null) seed = "kongcast";
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(seed.getBytes("UTF-8"));
            // Masking makes each byte an int from 0 to 255; for example, digest bytes 0x0F, 0xA2,
            // 0x7C give "AA:BB:CC:0F:A2:7C". Without the mask a negative byte would print as eight
            // hex digits.
            return String.format(Locale.US, "AA:BB:CC:%02X:%02X:%02X",
                    d[0] & 0xff, d[1] & 0xff, d[2] & 0xff);
        } catch (Throwable e) {
            // Any failure in hashing or encoding returns this fixed string.
            return "AA:BB:CC:000000";
        }
    }

    /** /server-info 里上报的功能位图。 */
    private static final long FEATURES = 1518338039L;

    /** /playback-info 用的 plist（duration / position / rate / readyToPlay 这些核心键）。 */
    private static String playbackInfo() {
        // readyToPlay reflects Playback.active(), while rate comes from the state string alone.
        boolean ready = Playback.active();
        int posMs = Playback.posMs();
        int durMs = Playback.durMs();
        // rate：1.0 播放中 / 0.0 暂停。
        float rate = "PLAYING".equals(Playback.state()) ? 1.0f : 0.0f;
        StringBuilder sb = new StringBuilder(512);
        sb.append(plistHead()).append("<dict>");
        // The time is converted from milliseconds to seconds; for example durMs 95500 gives 95.5,
        // and zero or negative gives 0.0.
        sb.append("<key>duration</key><real>").append(durMs <= 0 ? 0.0 : durMs / 1000.0).append("</real>");
        sb.append("<key>position</key><real>").append(posMs <= 0 ? 0.0 : posMs / 1000.0).append("</real>");
        sb.append("<key>rate</key><real>").append(rate).append("</real>");
        // This produces an empty element, either <true/> or <false/>.
        sb.append("<key>readyToPlay</key><").append(ready ? "true/" : "false/").append(">");
        // The three buffer flags are fixed and do not depend on the player.
        sb.append("<key>playbackBufferEmpty</key><false/>");
        sb.append("<key>playbackBufferFull</key><true/>");
        sb.append("<key>playbackLikelyToKeepUp</key><true/>");
        // loadedTimeRanges：报整段时长都已缓冲。
        sb.append("<key>loadedTimeRanges</key><array><dict>")
                .append("<key>start</key><real>0</real>")
                .append("<key>duration</key><real>").append(durMs <= 0 ? 0.0 : durMs / 1000.0).append("</real>")
                .append("</dict></array>");
        sb.append("</dict></plist>");
        return sb.toString();
    }

    /** /scrub GET 用的进度 plist：只要 duration + position（秒）。 */
    private static String scrubInfo() {
        // Uses the same millisecond-to-second rule as playbackInfo, with zero or negative values
        // reported as 0.0.
        int posMs = Playback.posMs();
        int durMs = Playback.durMs();
        return plistHead() + "<dict>"
                + "<key>position</key><real>" + (posMs <= 0 ? 0.0 : posMs / 1000.0) + "</real>"
                + "<key>duration</key><real>" + (durMs <= 0 ? 0.0 : durMs / 1000.0) + "</real>"
                + "</dict></plist>";
    }

    /** /slideshow-features：幻灯片相关能力。 */
    private static String slideshowFeatures() {
        // The top-level element is an array holding one dict, not a bare dict.
        return plistHead()
                + "<array><dict>"
                + "<key>key</key><string>UUID</string><key>type</key><string>string</string>"
                + "</dict></array></plist>";
    }

    /** /info：老式探测（RAOP 风格文本），给几行基本字段。 */
    private static String raopInfo() {
        // The reply is fixed text, one key=value pair per line, sent as text/plain.
        return "txtvers=1\n"
                + "ch=2\n"
                + "cn=0,1\n"
                + "sr=44100\n"
                + "ss=16\n"
                + "pw=false\n"
                + "vn=65537\n";
    }

    // ================================================================================
    // 解析 Content-Location
    // ================================================================================

    /**
     * 从 POST /play 的体里把 Content-Location 拿出来。
     *
     * <p>体是 XML plist 时，结构是：
     * <pre>{@code <key>Content-Location</key>\n<string>http://host/path.m3u8</string>}</pre>
     * 解析靠纯字符串扫描。没找到这个结构就兜底：在体里找 {@code http}/{@code https}
     * 起手的第一个连续可见字符串。
     */
    static String pickContentLocation(byte[] body) {
        // A missing or empty body gives null, and /play answers 400.
        if (body == null || body.length == 0) return null;
        // Decoding as UTF-8 leaves ASCII tags intact even if the body holds other bytes.
        String s = new String(body, Charset.forName("UTF-8"));
        // 结构化：先找 key 再紧随的 string。
        int k = s.indexOf("<key>Content-Location</key>");
        if (k >= 0) {
            int open = s.indexOf("<string>", k);
            if (open > 0) {
                int close = s.indexOf("</string>", open);
                // If the closing tag is missing, this returns nothing and the byte scans below
                // take over.
                if (close > open) return s.substring(open + "<string>".length(), close).trim();
            }
        }
        // 兜底：先在 Content-Location 之后找 http(s)://
        int keyAt = indexOfAscii(body, "Content-Location");
        if (keyAt >= 0) {
            // Only a URL that starts within 600 bytes after the key is accepted here.
            String url = firstUrlAfter(body, keyAt + "Content-Location".length(), 600);
            if (url != null) return url;
            // key 后面的片段里没有 url——走全文兜底。
            String allUrl = firstUrlAfter(body, 0, body.length);
            if (allUrl != null) return allUrl;
        }
        // When the key is not present at all, the whole body is searched for the first URL.
        return firstUrlAfter(body, 0, body.length);
    }

    /**
     * A plain byte-by-byte search; it returns -1 when the pattern is longer than the buffer,
     * because the loop then never runs.
     */
    private static int indexOfAscii(byte[] buf, String pat) {
        byte[] p = pat.getBytes(Charset.forName("US-ASCII"));
        outer:
        for (int i = 0; i <= buf.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (buf[i + j] != p[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String firstUrlAfter(byte[] buf, int from, int window) {
        // The window limits only where a URL may start; the URL itself may run past end, because
        // the copy loop goes to buf.length.
        int end = Math.min(buf.length, from + window);
        // Stopping seven bytes before end keeps the reads at i+1 through i+5 inside the buffer, so
        // a URL starting in the last seven bytes of the window is not found.
        for (int i = from; i < end - 7; i++) {
            // "http" 或 "https"
            if (buf[i] == 'h' && buf[i+1] == 't' && buf[i+2] == 't' && buf[i+3] == 'p'
                    && (buf[i+4] == ':' || (buf[i+4] == 's' && buf[i+5] == ':'))) {
                int j = i;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // URL 区段：ASCII 可见字符直到遇到分隔
                while (j < buf.length) {
                    int c = buf[j] & 0xFF;
                    if (c < 0x21 || c > 0x7E) break;   // 遇到空白、控制符或非 ASCII 字节断开
                    bos.write(c);
                    j++;
                }
                String url = new String(bos.toByteArray(), Charset.forName("UTF-8"));
                if (url.length() > 8) return url;
            }
        }
        return null;
    }

    // ================================================================================
    // socket / HTTP 工具
    // ================================================================================

    static String readLine(InputStream in) {
        // Reads one byte at a time up to LF and drops every CR. A line that grows past 8192 bytes
        // is cut at 8193, and the rest is returned by the next call as a separate line.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int b;
            while (true) {
                b = in.read();
                if (b < 0) break;
                if (b == '\n') break;
                if (b != '\r') bos.write(b);
                if (bos.size() > 8192) break;
            }
            // null only means end of stream with nothing read; a blank line gives "", which handle
            // treats as the end of the headers.
            if (b < 0 && bos.size() == 0) return null;
            return new String(bos.toByteArray(), Charset.forName("UTF-8"));
        } catch (Throwable e) {
            // Read errors, including a socket timeout, are reported as null rather than thrown.
            return null;
        }
    }

    /** RFC 1123 格式的 Date 头。 */
    private static String httpDate() {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe, and
        // several connection threads call this at once.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    private static void sendXml(OutputStream out, int code, String body) {
        // Every plist reply goes out with this content type.
        sendText(out, code, "text/x-apple-plist+xml", body);
    }

    private static void sendText(OutputStream out, int code, String contentType, String body) {
        try {
            // Content-Length counts UTF-8 bytes, not characters, so the Chinese text in the root
            // page is counted correctly.
            byte[] b = body == null ? new byte[0] : body.getBytes(Charset.forName("UTF-8"));
            StringBuilder sb = new StringBuilder(256);
            // The reason phrase is "OK" for 200 and "ERR" for every other code.
            sb.append("HTTP/1.1 ").append(code).append(' ').append(code == 200 ? "OK" : "ERR").append("\r\n");
            sb.append("Date: ").append(httpDate()).append("\r\n");
            sb.append("Server: AirTunes/220.68\r\n");
            sb.append("Content-Type: ").append(contentType).append("\r\n");
            sb.append("Content-Length: ").append(b.length).append("\r\n");
            // Connection: close matches handle's one-request-per-connection model.
            sb.append("Connection: close\r\n\r\n");
            // Headers are pure ASCII, so encoding them as US-ASCII keeps every byte unchanged.
            out.write(sb.toString().getBytes(Charset.forName("US-ASCII")));
            out.write(b);
            out.flush();
        } catch (Throwable ignore) {}
    }

    private static String esc(String s) {
        if (s == null) return "";
        // '&' is replaced first so that the '&' in the "&lt;" and "&gt;" inserted later is not
        // escaped a second time; quotes are left as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int intParam(String q, String key, int def) {
        // The value is truncated toward zero, so "12.9" gives 12; an empty or non-numeric value
        // gives def.
        String v = strParam(q, key);
        if (v.length() == 0) return def;
        try { return (int) Float.parseFloat(v); } catch (Throwable ignore) { return def; }
    }

    private static String strParam(String q, String key) {
        if (q == null || q.length() == 0) return "";
        // The first part whose name matches exactly wins; a part with no '=' or with '=' first is
        // skipped. For example, "value=0.000000&x=1" with key "value" gives "0.000000".
        String[] parts = q.split("&");
        for (String p : parts) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).equals(key)) {
                String v = p.substring(eq + 1);
                // Uri.decode percent-decodes the value, so %20 becomes a space.
                try { return Uri.decode(v); } catch (Throwable e) { return v; }
            }
        }
        return "";
    }

    private static void sleepQuiet(long ms) {
        // An interruption only ends the pause early; the interrupt flag is not restored.
        try { Thread.sleep(ms); } catch (Throwable ignore) {}
    }

    private static String brief(Throwable e) {
        String m = e.getMessage();
        // For example, a timeout gives "SocketTimeoutException(Read timed out)", and a null
        // message adds nothing.
        return e.getClass().getSimpleName() + (m == null ? "" : "(" + m + ")");
    }

    // ================================================================================
    // 面板上用的观测
    // ================================================================================

    /** 面板/日志用的状态快照——能用 + 连进来过没 + 最近到底干了什么。 */
    public static JSONObject status() {
        JSONObject o = new JSONObject();
        try {
            o.put("running", running);
            o.put("port", port);
            o.put("hits", hits);                     // 有没有发送端连进来（0 = 没连上过）
            o.put("last_action", lastAction);        // 最近一次请求的方法和路径
            // -1 means no request has been seen yet; otherwise the value is milliseconds since the
            // last one.
            o.put("last_action_ms_ago", lastActionAt == 0 ? -1 : System.currentTimeMillis() - lastActionAt);
            o.put("last_uri", lastUri);
            o.put("last_photo", lastPhoto);
            // The value is whole seconds since start, rounded down.
            o.put("uptime_s", startedAt == 0 ? 0 : (System.currentTimeMillis() - startedAt) / 1000);
            o.put("last_error", lastError);
            // 能干的、干不了的。
            o.put("can", "视频推送、照片推送、播放/暂停/拖动/停止");
            o.put("cannot", "屏幕镜像与 DRM 内容（FairPlay 需苹果 MFi 授权，应用层无法替代）");
        } catch (Throwable ignore) {}
        return o;
    }
}
