/*
 * The phone console on core.webPort (8099): one raw-socket HTTP server, one request per
 * connection, one worker thread per connection, bound on all interfaces so loopback callers reach
 * it too. It serves the console page, /api/status, activation and settings (both work while
 * unlicensed), /api/cast and the playback commands under /api/f/ctl, the DLNA MediaRenderer that
 * Ssdp advertises (/description.xml; AVTransport, RenderingControl on the media volume and
 * ConnectionManager control), /dd.xml for DIAL, uploads and
 * /media through UploadApi, and every /api/f/* feature handler through its own handle(...), which
 * gets the raw path, the raw query and the body as UTF-8; a null reply means "not mine".
 */
package cc.mimetix.cast;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import cc.mimetix.cast.feature.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机控制台（8099）：激活、设置、状态、投屏、DLNA 渲染器描述与控制、上传、各功能接口。
 */
public class WebServer {

    /**
     * Service type URN used three ways: as the SOAP namespace when calling the TV's own renderer,
     * in the device description's service list, and as the fallback service name when an incoming
     * SOAPAction header has no '#'.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";
    /** 非上传请求体上限 8MB。 */
    private static final int MAX_BODY = 8 * 1024 * 1024;

    /**
     * Static so that the static playFromAirPlay can launch the player without a WebServer
     * instance; it is null until the first constructor runs, and each new instance overwrites it.
     */
    private static volatile Context appCtx;

    private final Context ctx;
    private final Core core;
    /**
     * Cleared by stop() before the socket is closed, so a failing accept() in acceptLoop can tell
     * a deliberate shutdown (null) from a transient error (still set).
     */
    private volatile ServerSocket server;
    private volatile Thread acceptThread;
    /** 手机最近一次设的音量（0–100）；电视音量档仍是它换算的那一档时照原值回报。 */
    private volatile int volume;

    /**
     * Keeps the application context so connection threads never hold an Activity, and registers
     * the Playback fallback once per construction; the fallback reads Core.I rather than
     * this.core.
     */
    public WebServer(Context ctx, Core core) {
        this.ctx = ctx.getApplicationContext();
        this.core = core;
        appCtx = this.ctx;
        // 本机播放器放不了 → 转电视原生渲染器（播放器已提示「正在换电视原生解码」）
        Playback.setFallback(new Playback.Fallback() {
            // Runs the push on a fresh thread because pushNative makes up to two blocking HTTP
            // calls, each allowed 1.5 s to connect and 2 s to read; if the native renderer is
            // disabled or does not answer, soapCall's own log line is the only trace.
            @Override public void onUnplayable(final String uri, String reason) {
                new Thread(new Runnable() {
                    @Override public void run() {
                        Core c = Core.I;
                        if (nativeReady(c) && pushNative(c, uri)) L.i("Web", "已转原生渲染器：" + uri);
                    }
                }, "web-fallback").start();
            }
        });
    }

    /** 起监听；不阻塞、不抛。绑定失败只记日志，alive() 为 false，看门狗会重建。 */
    public synchronized void start() {
        // Being synchronized, two overlapping start() calls cannot both get past this check and
        // bind the port twice; a listener with a live accept thread is left untouched.
        if (alive()) return;
        try {
            ServerSocket ss = new ServerSocket();
            // Address reuse must be set before bind() to take effect; it lets a restarted listener
            // rebind the port while old connections from the previous socket are still closing.
            ss.setReuseAddress(true);
            // A port-only InetSocketAddress is the wildcard address, so every interface including
            // loopback is bound; 64 is the backlog of pending connections.
            ss.bind(new InetSocketAddress(core.webPort), 64);
            server = ss;
        } catch (Throwable e) {
            L.w("Web", "控制台端口 " + core.webPort + " 起不来：" + e);
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override public void run() { acceptLoop(); }
        }, "web-accept");
        // Daemon so that neither this thread nor the per-connection threads keep the process alive
        // on their own.
        t.setDaemon(true);
        acceptThread = t;
        t.start();
        L.i("Web", "控制台已启动 http://" + core.ip + ":" + core.webPort);
    }

    /**
     * Closing the socket makes the blocked accept() throw; acceptLoop then sees the null field and
     * exits. Connections already handed to worker threads are not interrupted and finish on their
     * own.
     */
    public synchronized void stop() {
        ServerSocket ss = server;
        server = null;
        try { if (ss != null) ss.close(); } catch (Throwable ignored) {}
    }

    /**
     * Both conditions are needed: an open socket whose accept thread has ended would otherwise
     * look healthy while no connection is ever served.
     */
    public boolean alive() {
        ServerSocket ss = server;
        Thread t = acceptThread;
        return ss != null && !ss.isClosed() && t != null && t.isAlive();
    }

    /**
     * Re-reads the volatile field on every pass, so a stop() takes effect at the next iteration;
     * the 300 ms pause after a failed accept keeps a persistent error from spinning the CPU.
     */
    private void acceptLoop() {
        while (true) {
            ServerSocket ss = server;
            if (ss == null || ss.isClosed()) break;
            try {
                // Each accepted socket gets its own daemon thread; there is no pool, so the number
                // of threads follows the number of open connections.
                final Socket s = ss.accept();
                Thread w = new Thread(new Runnable() {
                    @Override public void run() { serve(s); }
                }, "web-conn");
                w.setDaemon(true);
                w.start();
            } catch (Throwable e) {
                if (server == null) break;
                L.w("Web", "accept 失败：" + e);
                try { Thread.sleep(300); } catch (InterruptedException ie) { break; }
            }
        }
    }

    // ================================================================================
    // 单连接
    // ================================================================================

    private void serve(Socket sock) {
        try {
            // A client that stops sending for 30 s makes the next read throw; the catch at the end
            // of serve() then tries to answer 500.
            sock.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            // A missing or empty request line means the client connected and sent nothing useful,
            // so the socket is closed without any reply.
            String line = AirPlayReceiver.readLine(in);
            if (line == null || line.length() == 0) { sock.close(); return; }
            // Splits the request line on single spaces: "GET /api/status?x=1 HTTP/1.1" gives
            // method GET, path /api/status and query x=1. The path is not URL-decoded, so routing
            // compares it in its raw form.
            String[] sp = line.split(" ");
            String method = sp[0].toUpperCase(Locale.US);
            String path = sp.length > 1 ? sp[1] : "/";
            String query = "";
            int q = path.indexOf('?');
            if (q >= 0) { query = path.substring(q + 1); path = path.substring(0, q); }
            long len = 0;
            String range = null, soapAction = "";
            String h;
            // Reads headers up to the blank line; names are lowercased and only three are kept,
            // and a repeated header overwrites the earlier one. An unparseable Content-Length
            // leaves len at 0, so no body is read.
            while ((h = AirPlayReceiver.readLine(in)) != null && h.length() > 0) {
                int c = h.indexOf(':');
                if (c <= 0) continue;
                String k = h.substring(0, c).trim().toLowerCase(Locale.US);
                String v = h.substring(c + 1).trim();
                if (k.equals("content-length")) { try { len = Long.parseLong(v); } catch (Throwable ignored) {} }
                else if (k.equals("range")) range = v;
                else if (k.equals("soapaction")) soapAction = v.replace("\"", "");
            }
            // The peer address identifies the phone for PIN grants (/api/pin) and is passed along
            // to uploads.
            String peer = sock.getInetAddress() == null ? "" : sock.getInetAddress().getHostAddress();
            // 上传与 /media 由 UploadApi 自己写完整响应
            if (path.equals("/api/upload") && method.equals("POST")) {
                // UploadApi takes the length as an int, so anything past Integer.MAX_VALUE is
                // refused with 413 before a single body byte is read.
                if (len > Integer.MAX_VALUE) {
                    send(sock, 413, "application/json; charset=utf-8", err("文件太大"), null);
                    return;
                }
                // 第 6 个参数是返回的 /media 地址里的主机：填电视自己的地址
                UploadApi.receive(ctx, sock, in, (int) len, query,
                        sock.getLocalAddress().getHostAddress(), core.webPort, peer);
                // UploadApi writes its own response, so send() (which closes the socket) is not
                // used here and the socket must be closed explicitly.
                sock.close();
                return;
            }
            // /media/ is matched for any method and before the body is read; the Range header is
            // passed through so UploadApi can answer partial requests.
            if (path.startsWith("/media/")) {
                UploadApi.serve(ctx, sock, path, range);
                sock.close();
                return;
            }
            String body = "";
            // The read loop stops at end of stream, so a client that sends fewer bytes than it
            // declared still gets a body built from what arrived: with Content-Length 10, six
            // bytes and then a close, the body is those six bytes.
            if (len > 0) {
                // Checked before allocating the buffer, so an oversized declared length costs no
                // memory; the unread body is simply abandoned when send() closes the socket.
                if (len > MAX_BODY) { send(sock, 413, "application/json; charset=utf-8", err("请求体太大"), null); return; }
                byte[] buf = new byte[(int) len];
                int got = 0, r;
                while (got < buf.length && (r = in.read(buf, got, buf.length - got)) > 0) got += r;
                body = new String(buf, 0, got, "UTF-8");
            }
            // From here on every reply goes through send(), which closes the socket, so each
            // branch of route() must write exactly one response.
            route(sock, method, path, query, body, peer, soapAction);
        } catch (Throwable e) {
            L.w("Web", "连接处理异常：" + e);
            // If the failure happened after send() had already closed the socket, this write
            // throws as well and is swallowed.
            try { send(sock, 500, "application/json; charset=utf-8", err("服务器内部错误"), null); } catch (Throwable ignored) {}
        }
    }

    /**
     * Exact paths are tested before prefixes, and /api/f/ctl/ must come before the general /api/f/
     * prefix, or playback commands would be offered to the feature handlers instead. Only the
     * feature handlers look at the HTTP method.
     */
    private void route(Socket sock, String method, String path, String query, String body,
                       String peer, String soapAction) throws Exception {
        final String json = "application/json; charset=utf-8", xml = "text/xml; charset=utf-8";
        if (path.equals("/") || path.equals("/m") || path.equals("/index.html")) {
            send(sock, 200, "text/html; charset=utf-8", page(), null);
        } else if (path.equals("/api/status")) {
            send(sock, 200, json, status().toString(), null);
        } else if (path.equals("/api/activate")) {
            // Activation, settings and PIN are answered whether or not a license is active, so an
            // unlicensed device can still be configured and activated.
            send(sock, 200, json, activate(arg(query, body, "code")), null);
        } else if (path.equals("/api/settings")) {
            send(sock, 200, json, settings(query, body), null);
        } else if (path.equals("/api/pin")) {
            boolean ok = SecurityApi.givePin(ctx, peer, arg(query, body, "pin"));
            send(sock, 200, json, ok ? ok("PIN 正确，这台设备已放行") : err("PIN 不对"), null);
        } else if (path.equals("/api/cast")) {
            // Cast and the ctl commands return the fixed UNLICENSED reply without side effects
            // until License.isActive() is true.
            send(sock, 200, json, License.isActive() ? cast(arg(query, body, "url")) : UNLICENSED, null);
        } else if (path.startsWith("/api/f/ctl/")) {
            send(sock, 200, json, License.isActive()
                    ? ctl(path.substring("/api/f/ctl/".length()), arg(query, body, "arg")) : UNLICENSED, null);
        } else if (path.equals("/description.xml")) {
            send(sock, 200, xml, description(), null);
        } else if (path.equals("/dd.xml")) {
            // DIAL discovery reuses the MediaRenderer description and adds the Application-URL
            // header that points DIAL clients at /apps/ on this server.
            send(sock, 200, xml, description(), "Application-URL: " + base() + "/apps/\r\n");
        } else if (path.startsWith("/upnp/scpd/")) {
            send(sock, 200, xml, scpd(path.substring("/upnp/scpd/".length())), null);
        } else if (path.startsWith("/upnp/control/")) {
            send(sock, 200, xml, soap(soapAction, body), null);
        } else if (path.startsWith("/upnp/event/")) {
            // No subscription state is kept: every SUBSCRIBE-style request gets the same SID built
            // from core.udn and a 1800 s timeout, and no event notifications are sent by this
            // class.
            send(sock, 200, "text/plain", "", "SID: uuid:" + core.udn + "-ev\r\nTIMEOUT: Second-1800\r\n");
        } else if (path.startsWith("/api/f/")) {
            // A null result means no handler claimed the path, which becomes a 404; an exception
            // inside a handler comes back from feature() as an error JSON with status 200.
            String r = feature(method, path, query, body);
            if (r == null) send(sock, 404, json, err("没有这个接口：" + path), null);
            else send(sock, 200, json, r, null);
        } else {
            send(sock, 404, json, err("没有这个接口：" + path), null);
        }
    }

    /** 依次问各功能模块，第一个非 null 的回复胜出。 */
    private String feature(String m, String p, String q, String b) {
        // The order is fixed and the first non-null reply wins, so a handler earlier in the chain
        // shadows any later one that claims an overlapping path.
        try {
            String r = AppInstallApi.handle(ctx, m, p, q, b);
            if (r == null) r = AppListApi.handle(ctx, m, p, q, b);
            if (r == null) r = BatchApi.handle(ctx, m, p, q, b);
            if (r == null) r = BoardApi.handle(ctx, m, p, q, b);
            if (r == null) r = ClipboardApi.handle(ctx, m, p, q, b);
            if (r == null) r = DanmakuApi.handle(ctx, m, p, q, b);
            if (r == null) r = ExtApi.handle(ctx, m, p, q, b);
            if (r == null) r = FileRelayApi.handle(ctx, m, p, q, b);
            if (r == null) r = LaserPointerApi.handle(ctx, m, p, q, b);
            if (r == null) r = LauncherApi.handle(ctx, m, p, q, b);
            if (r == null) r = MediaApi.handle(ctx, m, p, q, b);
            if (r == null) r = MirrorApi.handle(ctx, m, p, q, b);
            if (r == null) r = OcrApi.handle(ctx, m, p, q, b);
            if (r == null) r = ProtocolApi.handle(ctx, m, p, q, b);
            if (r == null) r = SceneApi.handle(ctx, m, p, q, b);
            if (r == null) r = TvShotApi.handle(ctx, m, p, q, b);
            if (r == null) r = UpdateCheckApi.handle(ctx, m, p, q, b);
            if (r == null) r = WallpaperApi.handle(ctx, m, p, q, b);
            if (r == null) r = WebCastApi.handle(ctx, m, p, q, b);
            if (r == null) r = WebPageApi.handle(ctx, m, p, q, b);
            return r;
        } catch (Throwable t) {
            L.w("Web", "接口 " + p + " 异常：" + t);
            return err("处理失败：" + t.getMessage());
        }
    }

    // ================================================================================
    // 状态 / 激活 / 设置
    // ================================================================================

    private JSONObject status() throws Exception {
        // Built fresh on every request from Core counters, License, Prefs and Playback; nothing is
        // cached between calls.
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("ip", core.ip);
        JSONObject nat = new JSONObject();
        nat.put("airplay_port", core.airplayPort);
        nat.put("airplay_id", core.airplayDeviceId);
        nat.put("dmr_port", core.dmrPort);
        nat.put("dmr_name", core.dmrName);
        o.put("native", nat);
        o.put("name", core.name);
        o.put("version", K.VERSION);
        JSONObject lic = new JSONObject();
        lic.put("active", License.isActive());
        lic.put("state", License.stateText());
        lic.put("alert", License.alertText());
        lic.put("device_code", License.deviceCode(ctx));
        lic.put("message", Prefs.serverMessage());
        o.put("license", lic);
        o.put("enabled", Prefs.enabled());
        o.put("native_dmr", Prefs.nativeDmr());
        o.put("extra_subnets", Prefs.extraSubnets());
        o.put("log_level", Prefs.logLevel());
        o.put("require_pin", Prefs.requirePin());
        // The cached SSID is shown only while its stored subnet key equals the current subnet, so
        // after a move to another network the old name is reported as empty instead of wrong.
        String key = U.subnetPrefix(core.ip);
        o.put("ssid", key.equals(Prefs.cachedSsidKey()) ? Prefs.cachedSsid() : "");
        JSONArray svcs = new JSONArray();
        for (Core.Svc s : core.snapshotServices()) {
            JSONObject j = new JSONObject();
            j.put("type", s.type);
            j.put("instance", s.instance);
            j.put("port", s.port);
            j.put("native", s.nativeSvc);
            svcs.put(j);
        }
        o.put("services", svcs);
        JSONObject n = new JSONObject();
        n.put("ssdp_hits", core.ssdpHits);
        n.put("mdns_hits", core.mdnsHits);
        n.put("cross_subnet_peers", core.crossSubnetPeers);
        n.put("announce_rounds", core.announceRounds);
        n.put("last_peer", core.lastPeer);
        n.put("last_hit_at", core.lastHitAt);
        n.put("started_at", core.startedAt);
        o.put("counters", n);
        JSONObject pb = new JSONObject();
        pb.put("state", Playback.state());
        pb.put("uri", Playback.uri());
        pb.put("pos_ms", Playback.posMs());
        pb.put("dur_ms", Playback.durMs());
        pb.put("error", Playback.lastError());
        o.put("playback", pb);
        return o;
    }

    /** 卡密激活：联网校验（当前就是连接线程），通过则按新授权重启引擎。 */
    private String activate(String code) throws Exception {
        // License.verify is a network check running on this connection's thread, so the HTTP reply
        // waits for it; engines restart only on success and only if the service is running.
        License.Result r = License.verify(ctx, code);
        if (r.ok) {
            CastService svc = CastService.get();
            if (svc != null) svc.restartEngines("控制台激活");
        }
        JSONObject o = new JSONObject();
        o.put("ok", r.ok);
        o.put("message", r.message);
        o.put("offline", r.offline);
        o.put("state", License.stateText());
        return o.toString();
    }

    /** 只有控制台会改的设置；改了与引擎有关的就重启引擎。 */
    private String settings(String q, String b) {
        // Switches (enabled, native_dmr, log_level, require_pin) are applied only when their value
        // is non-empty, while text fields use has(), so "name=" clears the name but "enabled="
        // changes nothing. Only enabled, native_dmr, extra_subnets and name trigger an engine
        // restart.
        boolean restart = false;
        String v;
        if ((v = arg(q, b, "enabled")).length() > 0) { Prefs.setEnabled(truthy(v)); restart = true; }
        if ((v = arg(q, b, "native_dmr")).length() > 0) { Prefs.setNativeDmr(truthy(v)); restart = true; }
        if (has(q, b, "extra_subnets")) { Prefs.setExtraSubnets(arg(q, b, "extra_subnets")); restart = true; }
        if (has(q, b, "name")) {
            Prefs.setDeviceName(arg(q, b, "name"));
            // core.name is recomputed right away so the description XML and /api/status show the
            // new name even before the engines restart.
            core.name = U.deviceName(ctx);
            restart = true;
        }
        if ((v = arg(q, b, "log_level")).length() > 0) Prefs.setLogLevel(v);
        if ((v = arg(q, b, "require_pin")).length() > 0) Prefs.setRequirePin(truthy(v));
        if (has(q, b, "pin")) Prefs.setPin(arg(q, b, "pin"));
        if (restart) {
            CastService svc = CastService.get();
            if (svc != null) svc.restartEngines("控制台改设置");
        }
        return ok(restart ? "已保存，引擎重启中" : "已保存");
    }

    /**
     * Accepts "1", "true" and "on" (the last two in any case); everything else, including "yes",
     * "0" and "", is false. JSON booleans reach here as "true"/"false" through arg().
     */
    private static boolean truthy(String v) {
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on");
    }

    // ================================================================================
    // 投屏（castApi）与播放指令
    // ================================================================================

    /** 投屏与播放指令需要授权激活。 */
    private static final String UNLICENSED = err("未激活：请先输入卡密");

    /** /api/cast（授权之后）：先试电视原生 DLNA 渲染器，没有或没应答再落到本机播放器。 */
    String cast(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return err("地址要以 http:// 或 https:// 开头");
        Core c = Core.I;
        // castNative records where the media went, so that a later stop from ctl() also sends Stop
        // to the TV's renderer.
        if (nativeReady(c) && pushNative(c, url)) {
            c.castNative = true;
            return ok("已交给电视自带的渲染器播放");
        }
        if (c != null) c.castNative = false;
        startPlayer(ctx, url);
        return ok("已在本机播放器打开");
    }

    /** /api/f/ctl/&lt;action&gt;（授权之后）：交给本机播放器；停止时没有播放器就清状态。 */
    String ctl(String action, String arg) {
        // A missing or non-numeric argument becomes 0.
        int a = 0;
        try { if (arg.length() > 0) a = Integer.parseInt(arg); } catch (Throwable ignored) {}
        Core c = Core.I;
        // With native playback active, stop goes to both places: a SOAP Stop to the TV renderer
        // and the local stop command below.
        if (action.equals("stop") && c != null && c.castNative) {
            soapCall(c.dmrControl, AVT, "Stop", "");
            c.castNative = false;
        }
        boolean done = Playback.command(action, a);
        if (action.equals("stop")) {
            // Stop always reports success; when no local player took the command, reset() clears
            // the Playback state so /api/status no longer shows the old item.
            if (!done) Playback.reset();
            return ok("已停止");
        }
        return done ? ok("已执行：" + action) : err("本机播放器没有在播");
    }

    /**
     * Used from outside this class to open the local player; it depends on appCtx, so a WebServer
     * must have been constructed first.
     */
    public static void playFromAirPlay(String uri) {
        startPlayer(appCtx, uri);
    }

    /** 拉起本机播放器，地址放在 Intent data；API 34 起按后台拉起界面的方式发出。 */
    private static void startPlayer(Context ctx, String url) {
        // CLEAR_TOP with SINGLE_TOP reuses a PlayerActivity already on top and delivers the new
        // URL through onNewIntent instead of stacking a second player.
        Intent i = new Intent(ctx, PlayerActivity.class);
        i.setData(Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From API 34 a background start needs an explicit opt-in through ActivityOptions on a
        // PendingIntent; if that path throws, the plain startActivity below is tried.
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code
                // carry the newest data URI, so the latest URL is played; FLAG_IMMUTABLE is the
                // mutability flag newer platforms require.
                PendingIntent pi = PendingIntent.getActivity(ctx, 0x504c, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                ActivityOptions opts = ActivityOptions.makeBasic();
                opts.setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                pi.send(ctx, 0, null, null, null, null, opts.toBundle());
                return;
            } catch (Throwable t) {
                L.w("Web", "PendingIntent 拉起播放器失败，退回 startActivity：" + t);
            }
        }
        ctx.startActivity(i);
    }

    /**
     * Requires both the user setting and a known, non-empty control URL for the TV's renderer.
     */
    private static boolean nativeReady(Core c) {
        return c != null && Prefs.nativeDmr() && c.dmrControl != null && c.dmrControl.length() > 0;
    }

    /** 推给原生渲染器：SetAVTransportURI（带 DIDL 元数据）再 Play。 */
    private static boolean pushNative(Core c, String url) {
        // The DIDL is escaped twice on purpose: didl() escapes the title and URL inside the XML,
        // then the whole DIDL is escaped again to travel as text inside a SOAP argument, so "&" in
        // a URL ends up as "&amp;amp;" in the envelope.
        String meta = esc(didl(url, Playback.nameOf(url)));
        String set = "<InstanceID>0</InstanceID><CurrentURI>" + esc(url) + "</CurrentURI>"
                + "<CurrentURIMetaData>" + meta + "</CurrentURIMetaData>";
        // The && short-circuits, so Play is sent only after SetAVTransportURI got a 200; either
        // call failing makes the push count as failed and cast() falls back to the local player.
        return soapCall(c.dmrControl, AVT, "SetAVTransportURI", set)
                && soapCall(c.dmrControl, AVT, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
    }

    /** DIDL-Lite：图片标 imageItem.photo，音乐 audioItem.musicTrack，其余 videoItem。 */
    static String didl(String url, String title) {
        String ext = url.toLowerCase(Locale.US).replaceAll("[?#].*$", "");
        String cls, mime;
        if (ext.matches(".*\\.(jpe?g|png|gif|webp|bmp)$")) { cls = "object.item.imageItem.photo"; mime = "image/*"; }
        else if (ext.matches(".*\\.(mp3|m4a|aac|flac|wav|ogg)$")) { cls = "object.item.audioItem.musicTrack"; mime = "audio/*"; }
        else { cls = "object.item.videoItem"; mime = "video/*"; }
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>" + esc(title) + "</dc:title>"
                + "<upnp:class>" + cls + "</upnp:class><res protocolInfo=\"http-get:*:" + mime + ":*\">"
                + esc(url) + "</res></item></DIDL-Lite>";
    }

    /**
     * Success means exactly HTTP 200; a timeout, a refused connection or any other status gives
     * false, and the connection is released in finally either way.
     */
    private static boolean soapCall(String control, String svc, String action, String args) {
        HttpURLConnection c = null;
        try {
            String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                    + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                    + " xmlns:u=\"" + svc + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>";
            c = (HttpURLConnection) new URL(control).openConnection();
            // With these timeouts one call can take about 3.5 s, so a full pushNative can hold its
            // thread for roughly 7 s.
            c.setConnectTimeout(1500);
            c.setReadTimeout(2000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The quoted "service#action" header form matches what soap() on this server expects
            // after serve() strips the quotes.
            c.setRequestProperty("SOAPAction", "\"" + svc + "#" + action + "\"");
            OutputStream o = c.getOutputStream();
            o.write(env.getBytes("UTF-8"));
            o.close();
            return c.getResponseCode() == 200;
        } catch (Throwable t) {
            L.w("Web", "原生渲染器 " + action + " 无应答：" + t);
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ================================================================================
    // DLNA 渲染器：描述、SCPD、SOAP 控制
    // ================================================================================

    private String base() {
        return "http://" + core.ip + ":" + core.webPort;
    }

    private String description() {
        StringBuilder sb = new StringBuilder();
        // friendlyName, manufacturer and modelName are escaped because the name can be set by the
        // user; the UDN is inserted as is.
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">")
          .append("<specVersion><major>1</major><minor>0</minor></specVersion><device>")
          .append("<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>")
          .append("<friendlyName>").append(esc(core.name)).append("</friendlyName>")
          .append("<manufacturer>").append(esc(K.TAG)).append("</manufacturer>")
          .append("<modelName>").append(esc(core.model)).append("</modelName>")
          .append("<UDN>uuid:").append(core.udn).append("</UDN><serviceList>");
        // Each serviceId name builds the SCPD, control and event paths, which route() serves under
        // /upnp/scpd/, /upnp/control/ and /upnp/event/.
        for (String[] s : new String[][]{{AVT, "AVTransport"}, {RC, "RenderingControl"}, {CM, "ConnectionManager"}}) {
            sb.append("<service><serviceType>").append(s[0]).append("</serviceType><serviceId>urn:upnp-org:serviceId:")
              .append(s[1]).append("</serviceId><SCPDURL>/upnp/scpd/").append(s[1]).append(".xml</SCPDURL><controlURL>/upnp/control/")
              .append(s[1]).append("</controlURL><eventSubURL>/upnp/event/").append(s[1]).append("</eventSubURL></service>");
        }
        return sb.append("</serviceList></device></root>").toString();
    }

    /** 最简 SCPD：只列出本机答得上来的动作。 */
    private static String scpd(String file) {
        // Chosen by prefix of the requested file name: anything not starting with AVTransport or
        // RenderingControl, including an unknown name, gets the ConnectionManager action list.
        String[] acts = file.startsWith("AVTransport")
                ? new String[]{"SetAVTransportURI", "Play", "Pause", "Stop", "Seek", "GetTransportInfo", "GetPositionInfo"}
                : file.startsWith("RenderingControl") ? new String[]{"GetVolume", "SetVolume", "GetMute", "SetMute"}
                : new String[]{"GetProtocolInfo", "GetCurrentConnectionIDs", "GetCurrentConnectionInfo"};
        // Actions are listed by name only, with no arguments and an empty state table.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (String a : acts) sb.append("<action><name>").append(a).append("</name></action>");
        return sb.append("</actionList><serviceStateTable/></scpd>").toString();
    }

    /** 手机 DLNA 推送发来的控制动作。 */
    private String soap(String soapAction, String body) {
        // "urn:schemas-upnp-org:service:AVTransport:1#Play" splits into that service URN and
        // action "Play"; without a '#' the service defaults to AVT and the action is empty.
        int hash = soapAction.indexOf('#');
        String svc = hash > 0 ? soapAction.substring(0, hash) : AVT;
        String action = hash > 0 ? soapAction.substring(hash + 1) : "";
        String out = "";
        // Actions not listed below, and an empty action, still get a 200 reply with an empty
        // Response element.
        if (action.equals("SetAVTransportURI")) {
            // The URI arrives XML-escaped inside the envelope, so it is unescaped before going
            // through cast(), which may in turn forward it to the TV's native renderer; the
            // outcome is only logged and the SOAP reply stays empty.
            L.i("Web", "DLNA 推送：" + (License.isActive() ? cast(unesc(tag(body, "CurrentURI"))) : UNLICENSED));
        } else if (action.equals("Play")) {
            Playback.command("play", 0);
        } else if (action.equals("Pause")) {
            Playback.command("pause", 0);
        } else if (action.equals("Stop")) {
            // Same rule as ctl("stop"): if no local player took the command, the Playback state is
            // reset.
            if (!Playback.command("stop", 0)) Playback.reset();
        } else if (action.equals("Seek")) {
            // The Target time is converted to milliseconds: "00:01:30" becomes 90000.
            Playback.command("seek", (int) hms(tag(body, "Target")));
        } else if (action.equals("GetTransportInfo")) {
            out = "<CurrentTransportState>" + Playback.state() + "</CurrentTransportState>"
                    + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
        } else if (action.equals("GetPositionInfo")) {
            // Positions are formatted by hms(int): 3723000 ms becomes "01:02:03"; RelTime and
            // AbsTime report the same value.
            out = "<Track>1</Track><TrackDuration>" + hms(Playback.durMs()) + "</TrackDuration><TrackMetaData></TrackMetaData>"
                    + "<TrackURI>" + esc(Playback.uri()) + "</TrackURI><RelTime>" + hms(Playback.posMs())
                    + "</RelTime><AbsTime>" + hms(Playback.posMs()) + "</AbsTime><RelCount>0</RelCount><AbsCount>0</AbsCount>";
        } else if (action.equals("SetVolume")) {
            // Clamped to 0–100; an unparseable value keeps the previous volume, which is still
            // applied to the stream.
            try { volume = Math.max(0, Math.min(100, Integer.parseInt(tag(body, "DesiredVolume")))); } catch (Throwable ignored) {}
            audio().setStreamVolume(AudioManager.STREAM_MUSIC, step(volume), 0);
        } else if (action.equals("GetVolume")) {
            int cur = audio().getStreamVolume(AudioManager.STREAM_MUSIC), max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Reports the phone's own value while the stream is still on the step it mapped to,
            // avoiding rounding drift: with max 15, SetVolume 50 sets step round(7.5) = 8, and 8 ×
            // 100 / 15 would read back as 53. A volume changed on the TV itself is scaled from the
            // stream instead.
            out = "<CurrentVolume>" + (cur == step(volume) ? volume : max > 0 ? cur * 100 / max : cur) + "</CurrentVolume>";
        } else if (action.equals("SetMute")) {
            boolean m = truthy(tag(body, "DesiredMute"));
            // From API 23 mute is an adjustStreamVolume direction; older levels use setStreamMute.
            if (Build.VERSION.SDK_INT >= 23) audio().adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    m ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
            else audio().setStreamMute(AudioManager.STREAM_MUSIC, m);
        } else if (action.equals("GetMute")) {
            // Below API 23 there is no isStreamMute, so a volume of 0 is taken to mean muted.
            boolean m = Build.VERSION.SDK_INT >= 23 ? audio().isStreamMute(AudioManager.STREAM_MUSIC)
                    : audio().getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
            out = "<CurrentMute>" + (m ? 1 : 0) + "</CurrentMute>";
        } else if (action.equals("GetProtocolInfo")) {
            // Advertises wildcard http-get sinks for video, audio and images and no sources.
            out = "<Source></Source><Sink>http-get:*:video/*:*,http-get:*:audio/*:*,http-get:*:image/*:*</Sink>";
        } else if (action.equals("GetCurrentConnectionIDs")) {
            out = "<ConnectionIDs>0</ConnectionIDs>";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\""
                + svc + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>";
    }

    private AudioManager audio() {
        // Looked up on every call rather than kept in a field.
        return (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    /** DLNA 的 0–100 换成媒体音量档。 */
    private int step(int v) {
        // Maps 0–100 onto the stream's step count: v = 50 with max 15 gives 750 / 100f = 7.5,
        // rounded to 8.
        return Math.round(v * audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100f);
    }

    private static String tag(String xml, String name) {
        // Matches the first element with that local name, with any namespace prefix and
        // attributes, across line breaks; the content is taken lazily and trimmed, and a missing
        // element yields "".
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "[^>]*>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    /** "01:02:03.5" → 毫秒；解析不了为 0。 */
    private static long hms(String t) {
        // Each colon-separated part is folded in base 60: "01:02:03.5" gives (1 × 60 + 2) × 60 +
        // 3.5 = 3723.5 s = 3723500 ms; "90" alone gives 90000. An empty string or any non-numeric
        // part returns 0.
        double s = 0;
        for (String p : t.split(":")) {
            try { s = s * 60 + Double.parseDouble(p); } catch (Throwable e) { return 0; }
        }
        return (long) (s * 1000);
    }

    private static String hms(int ms) {
        // Negative input is clamped to zero and hours are not wrapped, so 100 hours prints as
        // "100:00:00".
        int s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String esc(String s) {
        // Ampersands are replaced first so the entities produced by the later replacements are not
        // escaped again; null becomes "".
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unesc(String s) {
        // "&amp;" is decoded last so that "&amp;lt;" turns into the literal text "&lt;" rather
        // than "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    // ================================================================================
    // 网络名缓存
    // ================================================================================

    /** 缓存当前 WiFi 名（去引号，忽略 unknown），键为当前网段，网段变了即作废。 */
    public static void cacheSsidNow(Context ctx) {
        // Returns without caching when the name is empty or the platform placeholder "<unknown
        // ssid>"; the stored key is the subnet prefix of the local IPv4 address, which status()
        // compares against the current subnet.
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
            String ssid = wi == null || wi.getSSID() == null ? "" : wi.getSSID().replace("\"", "").trim();
            if (ssid.length() == 0 || ssid.equals("<unknown ssid>")) return;
            Prefs.setCachedSsid(ssid, U.subnetPrefix(U.localIpv4()));
        } catch (Throwable t) {
            L.w("Web", "读取 WiFi 名称失败：" + t);
        }
    }

    // ================================================================================
    // 小工具
    // ================================================================================

    private static boolean has(String q, String b, String key) {
        // True when the key is present at all, even with an empty value. Prefixing "&" to the
        // query avoids partial matches: for "rename=x" the string "&rename=x" does not contain
        // "&name=".
        try {
            if (b.trim().startsWith("{") && new JSONObject(b).has(key)) return true;
        } catch (Throwable ignored) {}
        return ("&" + q).contains("&" + key + "=");
    }

    /** 先看 JSON 体，再看查询串。 */
    private static String arg(String q, String b, String key) {
        // JSON values go through String.valueOf, so a boolean becomes "true"/"false" and a JSON
        // null becomes "null". In the query string the first matching pair wins and only the value
        // is URL-decoded; a missing key yields "".
        try {
            if (b.trim().startsWith("{")) {
                JSONObject o = new JSONObject(b);
                if (o.has(key)) return String.valueOf(o.get(key)).trim();
            }
        } catch (Throwable ignored) {}
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(key)) {
                try { return URLDecoder.decode(kv.substring(eq + 1), "UTF-8").trim(); } catch (Throwable e) { return ""; }
            }
        }
        return "";
    }

    private static String ok(String msg) {
        // JSONObject.quote escapes the message, so any text can be placed in the reply.
        return "{\"ok\":true,\"message\":" + JSONObject.quote(msg) + "}";
    }

    private static String err(String msg) {
        return "{\"ok\":false,\"message\":" + JSONObject.quote(msg) + "}";
    }

    private static void send(Socket sock, int code, String type, String body, String extra) throws Exception {
        // Only 200 and 404 get their standard reason phrase; every other code is labelled "Error".
        // The socket is closed after writing, so each reply ends its connection.
        byte[] data = body.getBytes("UTF-8");
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Error") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + data.length + "\r\n"
                + "Access-Control-Allow-Origin: *\r\nConnection: close\r\n" + (extra == null ? "" : extra) + "\r\n";
        OutputStream out = sock.getOutputStream();
        out.write(head.getBytes("UTF-8"));
        out.write(data);
        out.flush();
        sock.close();
    }

    /** 控制台页面：状态、卡密激活、开关、上传、投链接。保存只发改过的文本框（PIN 从不回显，留空不动）。 */
    private static String page() {
        // save() sends text fields only when they differ from the values load() filled in (PIN is
        // never loaded, so it goes out only when typed), but the three checkboxes are always sent,
        // so every save from this page restarts the engines.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>投屏控制台</title><style>body{font-family:sans-serif;margin:16px;background:#F4F8FC;color:#1B2A3A}"
                + "section{background:#fff;border-radius:12px;padding:12px;margin:12px 0}input{padding:6px;margin:4px 0}"
                + "button{background:#3E9BE8;color:#fff;border:0;border-radius:8px;padding:8px 14px}#msg{color:#3E9BE8}</style></head><body>"
                + "<h2>投屏控制台</h2><p id=\"msg\"></p><section><h3>状态</h3><pre id=\"st\">读取中…</pre></section>"
                + "<section><h3>卡密激活</h3><input id=\"code\" placeholder=\"DEMOKEY-XXXX-XXXX-XXXX-XXXX\" size=\"32\">"
                + "<button onclick=\"post('/api/activate',{code:v('code')})\">激活</button></section>"
                + "<section><h3>设置</h3><label><input type=\"checkbox\" id=\"enabled\"> 投屏总开关</label><br>"
                + "<label><input type=\"checkbox\" id=\"native_dmr\"> 优先用电视自带渲染器</label><br>"
                + "设备名 <input id=\"name\"><br>额外网段/IP <input id=\"extra_subnets\"><br>"
                + "日志级别 <input id=\"log_level\" size=\"6\"><br><label><input type=\"checkbox\" id=\"require_pin\"> 镜像需要 PIN</label>"
                + " PIN <input id=\"pin\" size=\"8\"><br><button onclick=\"save()\">保存</button></section>"
                + "<section><h3>输入 PIN 放行本机</h3><input id=\"mypin\" size=\"8\"><button onclick=\"post('/api/pin',{pin:v('mypin')})\">提交</button></section>"
                + "<section><h3>传文件</h3><input type=\"file\" id=\"file\"><button onclick=\"up()\">上传</button></section>"
                + "<section><h3>投这个链接</h3><input id=\"url\" size=\"40\" placeholder=\"http://…\">"
                + "<button onclick=\"get('/api/cast?url='+encodeURIComponent(v('url')))\">投屏</button>"
                + " <button onclick=\"get('/api/f/ctl/stop')\">停止</button></section>"
                + "<script>function v(i){return document.getElementById(i).value}"
                + "function show(j){document.getElementById('msg').textContent=j.message||'';load()}"
                + "function post(u,o){fetch(u,{method:'POST',body:JSON.stringify(o)}).then(r=>r.json()).then(show)}"
                + "function get(u){fetch(u).then(r=>r.json()).then(show)}"
                + "var was={};function save(){var o={};['name','extra_subnets','log_level','pin'].forEach(k=>{if(v(k)!=(was[k]||''))o[k]=v(k)});"
                + "['enabled','native_dmr','require_pin'].forEach(k=>o[k]=document.getElementById(k).checked);post('/api/settings',o)}"
                + "function up(){var f=document.getElementById('file').files[0];if(!f)return;"
                + "fetch('/api/upload?name='+encodeURIComponent(f.name),{method:'POST',body:f}).then(r=>r.json()).then(show)}"
                + "function load(){fetch('/api/status').then(r=>r.json()).then(s=>{document.getElementById('st').textContent="
                + "s.name+'  '+s.ip+':8099\\n授权：'+s.license.state+' '+s.license.alert+'\\n设备编号：'+s.license.device_code"
                + "+'\\n播放：'+s.playback.state+' '+s.playback.uri;"
                + "['enabled','native_dmr','require_pin'].forEach(k=>document.getElementById(k).checked=s[k]);"
                + "['name','extra_subnets','log_level'].forEach(k=>document.getElementById(k).value=was[k]=s[k])})}load()</script></body></html>";
    }
}
