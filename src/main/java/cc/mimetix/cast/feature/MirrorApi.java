/*
 * Routes requests whose route starts with the mirror prefix to one handler per action, and returns
 * each result as a JSON string, or null when the route does not match. Configuration, the session
 * table, the reverse-control queue and voice members all live in one private SharedPreferences
 * file. Decoding, recording, latency sampling and input forwarding are handed to MirrorRender,
 * MirrorAudio and MirrorWs. handle runs every action under one static lock, so read-modify-write
 * steps on the stored JSON arrays never interleave. After a successful start, finishStart runs
 * outside the lock to bring up the render screen and the WS signalling port. Most reads go through
 * liveSessions, which reconciles the stored table with what the render layer reports.
 */
package cc.mimetix.cast.feature;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import cc.mimetix.cast.K;
import cc.mimetix.cast.L;
import cc.mimetix.cast.MirrorActivity;
import cc.mimetix.cast.MirrorAudio;
import cc.mimetix.cast.MirrorRender;
import cc.mimetix.cast.MirrorWs;
import cc.mimetix.cast.Prefs;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机投屏(自定义 TCP 协议,不兼容 AirPlay/Miracast)·动作接口层。
 *
 * 前缀 /api/f/mirror/:status/start/stop/quality/layout/record/agent/audio/
 * mute/queue/pin/rotate/reverse/control/voice/stats/latency/capabilities/
 * selftest/sessions。不命中返回 null。
 */
public final class MirrorApi {

    /**
     * Static-only holder; there is nothing to instantiate.
     */
    private MirrorApi() {
    }

    /**
     * Every handled route must start with this prefix; the rest is the action name, e.g.
     * "/api/f/mirror/record/" yields "record" once trailing slashes are stripped.
     */
    private static final String PREFIX = "/api/f/mirror/";

    // —— 画质档位参数表:smooth/normal/hd/auto,auto 的参数在运行时估算 ——
    private static final String[] QUALITY_KEYS = {"smooth", "normal", "hd", "auto"};
    /**
     * The four tables run parallel to QUALITY_KEYS by index, so "hd" at index 2 means 1920x1080,
     * 60 fps, 8000 kbps. Index 3 ("auto") holds zeros that are never read, because presetParams
     * computes auto from autoParams instead.
     */
    private static final int[] QUALITY_W = {1280, 1920, 1920, 0};
    private static final int[] QUALITY_H = {720, 1080, 1080, 0};
    private static final int[] QUALITY_FPS = {24, 30, 60, 0};
    private static final int[] QUALITY_BR = {2000, 4000, 8000, 0};

    // —— 反向遥控常量 ——
    private static final int MAX_EVENTS = 200;       // 控制队列上限
    /**
     * Compared against lastMoveAt in reverse send. For example, a move arriving 40 ms after the
     * last queued move is answered with throttled=true and not queued.
     */
    private static final long MOVE_MIN_MS = 60L;     // move 节流 ≥60ms

    // —— sessions ghost 清理阈值 ——
    private static final long GHOST_MS = 20_000L;

    // —— voice 常量 ——
    private static final long VOICE_TTL = 90_000L;   // 成员心跳 TTL 90s
    /**
     * addVoiceMember refuses a new IP once the member list holds this many entries, but existing
     * members can still refresh their heartbeat.
     */
    private static final int MAX_VOICE = 8;

    /**
     * Name of the single preferences file holding all mirror state. The array-valued keys store
     * JSON text, which is read through arr and written through put.
     */
    private static final String SP = "kongcast_mirror";
    private static final String K_PORT = "mirror_port";
    private static final String K_WIDTH = "mirror_width";
    private static final String K_HEIGHT = "mirror_height";
    private static final String K_FPS = "mirror_fps";
    private static final String K_BITRATE = "mirror_bitrate";
    /**
     * Stored preset name. status and quality fall back to "normal" when it was never written.
     */
    private static final String K_QUALITY = "mirror_quality";
    // stats 落盘的上次实测平均帧率,供 auto 档估算
    private static final String K_ACTUAL_FPS = "mirror_actual_fps";
    /**
     * Set by start and cleared only when the session table becomes empty. status and sessions
     * report running only when this flag is set and at least one live session exists.
     */
    private static final String K_RUNNING = "mirror_running";
    private static final String K_RECORDING = "mirror_recording";
    /**
     * Absolute path of the current recording, written only when the render layer answered a record
     * start with a file name; cleared on record stop and on full stop.
     */
    private static final String K_RECORD_FILE = "mirror_record_file";
    private static final String K_LAYOUT = "mirror_layout";
    private static final String K_AUDIO = "mirror_audio";
    private static final String K_REVERSE = "mirror_reverse";
    /**
     * Reverse-control queue: a JSON array of touch frames, capped at MAX_EVENTS, that control
     * reads without consuming.
     */
    private static final String K_EVENTS = "mirror_events";
    /**
     * Last sequence number issued by nextSeq. control returns it as the next cursor.
     */
    private static final String K_SEQ = "mirror_seq";
    /**
     * Voice member list, a JSON array keyed by IP. Each entry carries join and last_beat
     * wall-clock times.
     */
    private static final String K_VOICE = "mirror_voice";
    private static final String K_VOICE_ON = "mirror_voice_on";
    /**
     * Stored session table: a JSON array of objects with id, ip, name, start_time, size, fps,
     * bitrate and status.
     */
    private static final String K_SESSIONS = "mirror_sessions";

    private static final String RECORD_NOTE = "录制的是收到的 H.264 流，不重编码";
    private static final String AUDIO_NOTE = "Android 10+ 需 AudioPlaybackCapture，低版本只能抓麦克风，会混入环境声";
    private static final String VOICE_NOTE = "音频传输走同一 TCP 通道，延迟取决于设备";
    /**
     * Reused by every latency reply, sometimes with an extra sentence appended, so it describes
     * only the local decode-to-display measurement.
     */
    private static final String LATENCY_NOTE = "type=local：测电视「收到视频帧 → 解码输出交给 Surface 上屏」的耗时，含电视本地解码与渲染排队；不含手机采集/编码耗时，也不含手机到电视的网络传输。";

    /** reverse move 节流窗口:上次 move 入队的墙钟ms */
    private static long lastMoveAt = 0L;

    /**
     * In-memory counter that newId appends after the timestamp, so two ids made in the same
     * millisecond still differ. It is only changed inside LOCK and is separate from the persisted
     * K_SEQ.
     */
    private static int SEQ = 0;

    /**
     * Held for the whole of dispatch. It serialises every preference read-modify-write together
     * with the static lastMoveAt and SEQ.
     */
    private static final Object LOCK = new Object();

    // start 在持 LOCK 时只记下本次新建的会话 id,handle() 在锁外读出后再拉起渲染页与 WS 信令口。
    private static final ThreadLocal<String> POST_START_SID = new ThreadLocal<>();

    /**
     * 主入口。各动作在 LOCK 内分派;start 成功后的收尾在锁外进行。
     */
    public static String handle(Context ctx, String method, String route, String query, String body) {
        // A null route or one outside the prefix returns null, the no-match result.
        if (route == null || !route.startsWith(PREFIX)) return null;
        String act = route.substring(PREFIX.length());
        while (act.endsWith("/")) act = act.substring(0, act.length() - 1);
        // The body is parsed once here. Anything that is not a JSON object becomes an empty
        // object, so handlers always receive a non-null body.
        JSONObject bj = bodyJson(body);
        String out;
        // finishStart runs after this block, not inside it, because openRender can sleep for about
        // two seconds while polling. Keeping that out of the lock stops other mirror calls from
        // waiting on it.
        synchronized (LOCK) {
            // On a successful start, dispatch leaves the new session id in POST_START_SID on this
            // thread for finishStart to pick up.
            out = dispatch(ctx, act, query, bj);
        }
        // 只有 start 设过 POST_START_SID 时收尾才真正生效
        if (act.equals("start")) out = finishStart(ctx, out);
        return out;
    }

    /**
     * Action names are matched exactly and case-sensitively. Any throwable from a handler is
     * logged and turned into an error reply whose message is cut to 120 characters by brief.
     */
    private static String dispatch(Context ctx, String act, String query, JSONObject b) {
        try {
            if (act.equals("status")) return status(ctx, query, b);
            if (act.equals("start")) return start(ctx, query, b);
            if (act.equals("stop")) return stop(ctx, query, b);
            if (act.equals("quality")) return quality(ctx, query, b);
            if (act.equals("layout")) return layout(ctx, query, b);
            if (act.equals("record")) return record(ctx, query, b);
            if (act.equals("agent")) return agent(ctx, query, b);
            if (act.equals("audio")) return audio(ctx, query, b);
            if (act.equals("mute")) return muteOne(query, b);
            // queue, pin and rotate pass straight through to MirrorRender. A null return from it
            // is reported as the render layer not being ready.
            if (act.equals("queue")) {
                JSONObject qi = MirrorRender.queueInfo();
                return qi == null ? err("渲染层未就绪，拿不到排队清单") : qi.toString();
            }
            if (act.equals("pin")) { String r = MirrorRender.pin(arg(query, b, "session")); return r == null ? err("渲染层未就绪") : r; }
            // rotate forwards the act argument and a seconds value that defaults to 10 when absent
            // or unparsable.
            if (act.equals("rotate")) { String r = MirrorRender.rotate(arg(query, b, "act"), intArg(query, b, "seconds", 10)); return r == null ? err("渲染层未就绪") : r; }
            if (act.equals("reverse")) return reverse(ctx, query, b);
            if (act.equals("control")) return control(ctx, query, b);
            if (act.equals("voice")) return voice(ctx, query, b);
            if (act.equals("stats")) return stats(ctx, query, b);
            if (act.equals("latency")) return latency(ctx, query, b);
            if (act.equals("capabilities")) return capabilities(ctx, query, b);
            if (act.equals("selftest")) {
                // 自测只允许读录制目录下的文件;空 path 用录制目录下的 stream.h264
                String p = arg(query, b, "path");
                File dir = recordDir(ctx);
                // recordDir returns null when external files storage is unavailable, so selftest
                // cannot run without it.
                if (dir == null) return err("录制目录不可用（外部存储未挂载）");
                String abs;
                // The default file is built from the directory path directly and skips the
                // canonical check below.
                if (p.length() == 0) {
                    abs = new File(dir, "stream.h264").getAbsolutePath();
                } else {
                    String root;
                    try {
                        abs = new File(p).getCanonicalPath();
                        root = dir.getCanonicalPath();
                    } catch (Throwable ep) {
                        return err("path 不合法：" + p);
                    }
                    // Both paths are canonicalised first, so "..", "." and symlinks are resolved
                    // before comparing. The separator appended to the root stops a sibling such as
                    // ".../mirror2/x" from passing as a prefix match of ".../mirror".
                    if (!abs.equals(root) && !abs.startsWith(root + File.separator))
                        return err("selftest 只允许读取录制目录下的文件");
                }
                // MirrorRender.selfTest receives the absolute path and produces the reply text
                // itself.
                return MirrorRender.selfTest(abs);
            }
            if (act.equals("sessions")) return sessions(ctx, query, b);
            // Reached only when no action name matched.
            return err("未知的镜像接口：" + act);
        } catch (Throwable t) {
            // The failure is logged and also returned to the caller as an error reply.
            logW(act + " 失败：" + brief(t));
            return err("镜像接口出错：" + brief(t));
        }
    }

    /** status:读落盘配置 + liveSessions(清 ghost),running = SP 位且有活会话 */
    private static String status(Context ctx, String query, JSONObject b) throws Exception {
        // Although this is a read, liveSessions can rewrite the stored table, update the running
        // flag and stop render-side sessions that never produced a frame.
        SharedPreferences sp = sp(ctx);
        JSONArray sessions = liveSessions(sp);
        // Both conditions are needed: the flag can still be set while every stored session has
        // been pruned as a ghost.
        boolean running = sp.getBoolean(K_RUNNING, false) && sessions.length() > 0;
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("running", running);
        o.put("sessions", sessions);
        o.put("port", sp.getInt(K_PORT, 0));
        o.put("width", sp.getInt(K_WIDTH, 0));
        o.put("height", sp.getInt(K_HEIGHT, 0));
        o.put("fps", sp.getInt(K_FPS, 0));
        o.put("bitrate", sp.getInt(K_BITRATE, 0));
        o.put("quality", sp.getString(K_QUALITY, "normal"));
        o.put("recording", sp.getBoolean(K_RECORDING, false));
        o.put("layout", sp.getString(K_LAYOUT, "single"));
        o.put("audio", sp.getBoolean(K_AUDIO, true));
        o.put("reverse", sp.getBoolean(K_REVERSE, false));
        o.put("voice_on", sp.getBoolean(K_VOICE_ON, false));
        o.put("max_streams", MAX_STREAMS);
        // When not running, the port and size fields are whatever start last persisted, or 0 if
        // start never ran.
        if (!running) o.put("note", "尚未启动镜像，以上端口与画质是上次落盘的配置，下次开播才生效");
        return o.toString();
    }

    /** start:校验参数 → 落盘配置 → 选定会话 id → 渲染层启动 → 登记会话 */
    private static String start(Context ctx, String query, JSONObject b) throws Exception {
        // Defaults apply when the argument is missing or unparsable. intArg truncates decimals, so
        // "1280.9" becomes 1280.
        int port = intArg(query, b, "port", 9010);
        int width = intArg(query, b, "width", 1280);
        int height = intArg(query, b, "height", 720);
        int fps = intArg(query, b, "fps", 30);
        int bitrate = intArg(query, b, "bitrate", 4000);
        String quality = arg(query, b, "quality");
        // An empty quality argument reuses the stored preset, so a restart keeps the last choice.
        if (quality.length() == 0)
            quality = sp(ctx).getString(K_QUALITY, "normal");

        // 尺寸上限取决于本机 H.264 解码器是否支持 4K
        boolean hw4k;
        // Decoder capability queries run only on API 21 or later, and any throwable there counts
        // as no 4K support.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                hw4k = Sdk21.supports4k();
            } catch (Throwable t) {
                hw4k = false;
            }
        } else {
            hw4k = false;
        }
        // Without a 4K decoder, both dimensions cap at 1920, which lets portrait 1080x1920
        // through. With one, the caps are 3840 wide and 2160 high. For example, 2560x1440 is
        // rejected when hw4k is false, because 2560 is above 1920.
        int maxW = hw4k ? 3840 : 1920;
        int maxH = hw4k ? 2160 : 1920;
        // Checks run in order and the first failure returns its error, so nothing below them is
        // persisted on bad input.
        if (port < 1024 || port > 65535) return err("端口要在 1024 到 65535 之间");
        if (port == K.WEB_PORT) return err("8099 已被 Web 服务占用，镜像请换一个独立端口");
        if (width < 320 || width > maxW) return err("宽度要在 320 到 " + maxW + " 之间" + (hw4k ? "（本机解码器支持 4K，上限 3840）" : "（本机解码器上限 1920）"));
        if (height < 320 || height > maxH) return err("高度要在 320 到 " + maxH + " 之间" + (hw4k ? "（本机解码器支持 4K，上限 2160）" : "（本机解码器上限 1920）"));
        if (fps < 1 || fps > 60) return err("帧率要在 1 到 60 之间");
        if (bitrate < 500 || bitrate > 20000) return err("码率要在 500 到 20000 kbps 之间");
        if (!validQuality(quality)) return err("画质档位只能是 smooth、normal、hd、auto");

        SharedPreferences sp = sp(ctx);
        // The port is compared with the stored one. A port change is refused only while the
        // running flag is set and a positive port is stored; restarting on the same port is
        // allowed.
        int curPort = sp.getInt(K_PORT, 0);
        // 镜像在跑时不允许换端口
        if (sp.getBoolean(K_RUNNING, false) && curPort > 0 && curPort != port)
            return err("镜像接收正在端口 " + curPort + " 上跑，换端口请先在电视上停掉镜像再重开");

        // The configuration is saved before a session id is chosen or the render layer is asked. A
        // later render failure therefore still leaves these values as the stored configuration.
        sp.edit().putInt(K_PORT, port).putInt(K_WIDTH, width).putInt(K_HEIGHT, height)
                .putInt(K_FPS, fps).putInt(K_BITRATE, bitrate).putString(K_QUALITY, quality).apply();

        // IP 由客户端自报,可空。同 IP 在 5 分钟内仍在跑的会话直接复用其 id。
        String ip = arg(query, b, "ip");
        // The session id is chosen in order: first reuse a running same-IP session started within
        // 5 minutes, then claim the one session that has no IP, and otherwise generate a new id.
        String sid = "";
        if (ip.length() > 0) {
            // Each liveSessions call queries the render layer once per stored entry and may
            // rewrite the table.
            JSONArray live = liveSessions(sp);
            for (int i = 0; i < live.length(); i++) {
                JSONObject se = live.optJSONObject(i);
                if (se == null) continue;
                // 300_000 ms is 5 minutes. An entry without start_time reads as 0, which makes its
                // age huge, so it is never reused.
                if (ip.equals(se.optString("ip", "")) && (System.currentTimeMillis() - se.optLong("start_time", 0) <= 300_000L) && ("running".equals(se.optString("status", "")))) {
                    sid = se.optString("id", "");
                    if (sid.length() > 0) break;
                }
            }
        }
        // This claiming step runs only for callers that report an IP, so a session adopted from
        // the render layer (stored with an empty IP) can be taken over by the phone that owns it.
        if (sid.length() == 0 && ip.length() > 0) {
            // 没有同 IP 的会话时:若恰好只有一路未报 IP 的会话,就认领那一路
            JSONArray live = liveSessions(sp);
            // Counts the entries that have no IP. For example, two such entries give a count of 2,
            // nothing is claimed, and a new id is generated.
            int noIp = 0;
            String noIpId = "";
            for (int i = 0; i < live.length(); i++) {
                JSONObject se = live.optJSONObject(i);
                if (se == null) continue;
                if (se.optString("ip", "").length() == 0) { noIp++; noIpId = se.optString("id", ""); }
            }
            if (noIp == 1 && noIpId.length() > 0) sid = noIpId;
        }
        // newId is reached when no IP was given or neither rule found an id.
        if (sid.length() == 0) sid = newId();
        // A null result means MirrorRender threw or answered with something that is not a JSON
        // object.
        JSONObject render = renderStart(sid, port);
        if (render == null) return err("渲染层未就绪，镜像没能启动");
        // A reply without an "ok" field counts as success, because optBoolean defaults to true;
        // only an explicit false is treated as refusal.
        if (!render.optBoolean("ok", true)) return err(renderReason(render, "渲染层拒绝了启动请求"));

        // 会话加入 sessions 列表(持久化),start_time 为墙钟ms
        JSONObject entry = new JSONObject();
        entry.put("id", sid);
        // Reads the same ip argument that drove the reuse search above.
        entry.put("ip", arg(query, b, "ip"));
        entry.put("name", arg(query, b, "name"));
        entry.put("start_time", System.currentTimeMillis());
        entry.put("width", width);
        entry.put("height", height);
        entry.put("fps", fps);
        entry.put("bitrate", bitrate);
        entry.put("status", "running");
        JSONArray arr = new JSONArray();
        // The table is rebuilt from a fresh liveSessions read, and the new entry is appended last.
        JSONArray old = liveSessions(sp);
        long nowStart = System.currentTimeMillis();
        for (int i = 0; i < old.length(); i++) {
            JSONObject se = old.optJSONObject(i);
            if (se == null) continue;
            // Drops the old copy of a reused id, because the fresh entry replaces it with a new
            // start_time.
            if (sid.equals(se.optString("id", ""))) continue;
            // 其他路保留;只去掉非运行态、超过 10 分钟的,以及与新会话同 IP 的旧条目
            if (!"running".equals(se.optString("status", ""))) continue;
            // 600_000 ms is 10 minutes. For example, a running entry started 11 minutes ago is
            // dropped here even if frames are still arriving.
            if (nowStart - se.optLong("start_time", 0) > 600_000L) continue;
            // Any other entry with the same IP is dropped, so one phone IP keeps at most one entry
            // after a start.
            if (ip.length() > 0 && ip.equals(se.optString("ip", ""))) continue;
            arr.put(se);
        }
        // Being last and newest, this entry is the one sessionArg falls back to when no session
        // has frames.
        arr.put(entry);
        put(sp, K_SESSIONS, arr);
        // The running flag is set only after the table has been written, which keeps the status
        // check of flag plus live session consistent.
        sp.edit().putBoolean(K_RUNNING, true).apply();

        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("session", sid);
        o.put("port", port);
        o.put("width", width);
        o.put("height", height);
        o.put("fps", fps);
        o.put("bitrate", bitrate);
        o.put("quality", quality);
        o.put("uhd_supported", hw4k);
        o.put("max_width", maxW);
        o.put("max_height", maxH);
        // four_k is true only when a 4K decoder exists and the requested width is at least 2560.
        o.put("four_k", hw4k && width >= 2560);
        o.put("render", render);
        o.put("message", "镜像已启动，走独立端口 " + port + "，不与 Web 服务的 8099 冲突；IP 由客户端自报，未报则为空");
        // 拉起渲染页与 WS 在锁外由 finishStart 完成,这里只记下 sid
        POST_START_SID.set(sid);
        // These fields are placeholders. finishStart overwrites them, and if its own work throws,
        // the reply keeps "pending".
        o.put("render_page", "pending");
        o.put("ws_port", MirrorWs.PORT);
        o.put("ws_url", "ws://电视IP:9011/?session=" + sid);
        o.put("ws_state", "pending");
        return o.toString();
    }

    /** handle() 在锁外调用:读出 POST_START_SID,拉起渲染页、确保 WS 信令口,并把结果填回 start 的返回。
     *  任何失败只记日志,原样返回已成功的 start 结果。 */
    private static String finishStart(Context ctx, String out) {
        // The value is read and then removed straight away, so a value left on a reused thread
        // cannot reach a later request.
        String sid = POST_START_SID.get();
        POST_START_SID.remove();
        // sid is null whenever start returned early with an error, and the error reply then passes
        // through untouched.
        if (out == null || sid == null) return out;
        try {
            JSONObject o = new JSONObject(out);
            o.put("render_page", openRender(ctx));
            // Whatever string MirrorWs.ensure returns is reported as ws_state.
            String wsState = MirrorWs.ensure(ctx);
            o.put("ws_port", MirrorWs.PORT);
            o.put("ws_url", "ws://电视IP:9011/?session=" + sid);
            o.put("ws_state", wsState);
            return o.toString();
        } catch (Throwable t) {
            logW("start 收尾失败（镜像本身已启动）：" + brief(t));
            return out;
        }
    }

    /** 把镜像渲染页切到前台,返回 already/open/blocked。 */
    private static String openRender(Context ctx) {
        try {
            // A throwable from isOnTop is ignored and the launch steps below still run.
            if (MirrorActivity.isOnTop()) return "already";
        } catch (Throwable ignored) {
        }
        // 电视首页在前台时镜像在首页内显示,不另起界面
        try {
            // When the TV home activity is in front, the mirror is shown inside it, so "open" is
            // returned without launching anything.
            if (MirrorActivity.isOnTop()) {
                logI("电视首页在前台，镜像在首页内就地显示，不再另起界面");
                return "open";
            }
        } catch (Throwable ignored) {
        }
        // Set only when the API 34 PendingIntent path ran without throwing; otherwise the plain
        // startActivity path below is used.
        boolean pendingOpened = false;
        // Android 14+ 走 PendingIntent 并允许后台启动界面;失败再退回 startActivity
        if (Build.VERSION.SDK_INT >= 34) {
            // On API 34 and later the launch goes through a PendingIntent sent with
            // ActivityOptions that allow a background activity start. The intent must be immutable
            // on current API levels, and FLAG_UPDATE_CURRENT replaces any earlier intent held
            // under the same request code.
            try {
                Intent i = new Intent();
                i.setClassName(ctx, "cc.mimetix.cast.MirrorActivity");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pi = PendingIntent.getActivity(ctx, 19794, i,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                ActivityOptions opts = ActivityOptions.makeBasic();
                opts.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                pi.send(ctx, 0, null, null, null, null, opts.toBundle());
                pendingOpened = true;
                logI("已用 PendingIntent（允许后台启动界面）拉起镜像页");
            } catch (Throwable t) {
                logW("PendingIntent 拉起镜像页失败，退回 startActivity：" + brief(t));
            }
        }
        // Also the only path below API 34. NEW_TASK is needed because ctx may not be an activity,
        // and SINGLE_TOP with CLEAR_TOP reuses an existing MirrorActivity instead of stacking a
        // new one.
        if (!pendingOpened) {
            try {
                Intent i = new Intent();
                i.setClassName(ctx, "cc.mimetix.cast.MirrorActivity");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ctx.startActivity(i);
            } catch (Throwable t) {
                String m = brief(t);
                // A launch exception whose message contains "already" is read as the screen
                // already being shown, not as a block.
                if (m.toLowerCase(Locale.US).indexOf("already") >= 0) return "already";
                logW("拉起镜像渲染页失败：" + m);
                return "blocked";
            }
        }
        // 轮询确认窗口真到前台,最多约 2 秒;系统可能把后台启动拦下
        for (int i = 0; i < 20; i++) {
            // Up to 20 checks at 100 ms intervals, about 2 seconds in all. Neither send nor
            // startActivity returning proves the activity reached the foreground, so only isOnTop
            // decides between "open" and "blocked".
            if (MirrorActivity.isOnTop()) return "open";
            try {
                Thread.sleep(100L);
            } catch (Throwable ignored) {
            }
        }
        logW("镜像界面没能切到前台（多半被系统的后台启动限制拦了），已如实回 blocked");
        // Returned after the polling window runs out.
        return "blocked";
    }

    /** stop:向渲染层下发停止,移除指定会话或全部 */
    private static String stop(Context ctx, String query, JSONObject b) throws Exception {
        // stop works on the raw stored table, not on liveSessions, so ghost entries are also sent
        // a stop and then removed.
        SharedPreferences sp = sp(ctx);
        String sid = arg(query, b, "session");
        // 定向停某路时只下发那一路,否则逐路下发
        JSONArray arr = arr(sp, K_SESSIONS);
        // With a session argument, the stop goes to the render layer even if that id is not in the
        // table.
        boolean renderOk;
        if (sid.length() > 0) {
            JSONObject r = renderStop(sid);
            // As with start, a missing "ok" field counts as success.
            renderOk = r != null && r.optBoolean("ok", true);
        } else {
            renderOk = true;
            // Without a session argument, every stored id is stopped, and one failure is enough to
            // report render_ready false.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject se = arr.optJSONObject(i);
                if (se == null) continue;
                JSONObject r = renderStop(se.optString("id", ""));
                if (r == null || !r.optBoolean("ok", true)) renderOk = false;
            }
        }

        // With an empty session argument every entry matches, so the whole table is removed.
        JSONArray keep = new JSONArray();
        int removed = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject se = arr.optJSONObject(i);
            if (se == null) continue;
            String id = se.optString("id", "");
            boolean match = sid.length() == 0 || sid.equals(id);
            if (match) removed++;
            else keep.put(se);
        }
        put(sp, K_SESSIONS, keep);
        // Running and recording are both cleared only when no session is left. A targeted stop of
        // one of several sessions leaves them set.
        if (keep.length() == 0)
            sp.edit().putBoolean(K_RUNNING, false).putBoolean(K_RECORDING, false).apply();

        JSONObject o = new JSONObject();
        o.put("ok", true);
        // The reply's running field reflects only whether sessions remain, not the stored flag.
        o.put("running", keep.length() > 0);
        o.put("sessions", keep);
        o.put("removed", removed);
        o.put("render_ready", renderOk);
        if (sid.length() > 0)
            o.put("message", removed > 0 ? "已停止会话 " + sid : "没有找到会话 " + sid + "，但已向渲染层下发停止指令");
        else
            o.put("message", "已停止全部镜像会话");
        // Local removal has already happened regardless of how the render layer answered.
        if (!renderOk)
            o.put("note", "渲染层未就绪或拒绝了停止指令，本地会话状态已清，远端可能仍在跑");
        return o.toString();
    }

    /** quality:get 回当前档位与各档参数;set 只落盘,下次开播生效 */
    private static String quality(Context ctx, String query, JSONObject b) throws Exception {
        // quality reads or saves a preset. The act defaults to "get", and saving never touches a
        // running stream.
        SharedPreferences sp = sp(ctx);
        String act0 = arg(query, b, "act");
        String act = act0.length() == 0 ? "get" : act0;
        String cur = sp.getString(K_QUALITY, "normal");

        // Only "set" changes anything; every other act value, even a misspelled one, falls through
        // to the get reply.
        if (act.equals("set")) {
            String preset = arg(query, b, "preset");
            if (preset.length() == 0) return err("请指定 preset：smooth、normal、hd 或 auto");
            if (!validQuality(preset)) return err("画质档位只能是 smooth、normal、hd、auto");
            sp.edit().putString(K_QUALITY, preset).apply();
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("preset", preset);
            o.put("effective", "next_start");
            // For "auto" the reported params are recomputed from the last stored measured fps, so
            // they can change between calls without any set.
            o.put("params", presetParams(sp, preset));
            o.put("message", "画质档位已存为 " + preset + "，下次开播生效；正在进行的会话参数不变");
            o.put("note", "本机只做接收与渲染，编码参数由手机端开播时读取，无法即时改当前流");
            return o.toString();
        }

        // get:当前档位参数 + 全部档位明细
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("preset", cur);
        // The stored preset's parameters are shown first, then all four presets below, with auto
        // estimated the same way as for the current one.
        o.put("current", presetParams(sp, cur));
        JSONArray all = new JSONArray();
        for (int i = 0; i < QUALITY_KEYS.length; i++) {
            JSONObject p = new JSONObject();
            p.put("key", QUALITY_KEYS[i]);
            p.put("params", presetParams(sp, QUALITY_KEYS[i]));
            all.put(p);
        }
        o.put("presets", all);
        o.put("auto_note", "auto 按 stats 里落盘的上次实测平均帧率估一档，不是实时自适应码率");
        o.put("effective", "next_start");
        o.put("message", "切换画质档位只影响下次开播，正在进行的会话参数不变");
        return o.toString();
    }

    /**
     * layout reads or saves the display mode (single, grid or pip). Saving stores the mode and,
     * when a session can be resolved, also pushes it to that session through the render layer.
     */
    private static String layout(Context ctx, String query, JSONObject b) throws Exception {
        SharedPreferences sp = sp(ctx);
        String act0 = arg(query, b, "act");
        String act = act0.length() == 0 ? "get" : act0;
        String cur = sp.getString(K_LAYOUT, "single");

        if (act.equals("set")) {
            String mode = arg(query, b, "mode");
            if (!mode.equals("single") && !mode.equals("grid") && !mode.equals("pip")) return err("布局只能是 single、grid 或 pip");
            // sessionArg may call the render layer once per stored session to find the busiest
            // one.
            String sid = sessionArg(query, b, sp);
            // The mode is saved before it is sent, so it is persisted even if the render layer
            // refuses it.
            sp.edit().putString(K_LAYOUT, mode).apply();
            // 有会话时下发渲染层 setLayout
            boolean renderOk = false;
            String renderNote = "";
            // With no stored session and no session argument, sid is empty and nothing is sent.
            if (sid.length() > 0) {
                JSONObject r = renderLayout(sid, mode);
                if (r == null) renderNote = "渲染层未就绪，布局只落了本地配置";
                else if (!r.optBoolean("ok", true)) renderNote = renderReason(r, "渲染层拒绝了布局切换");
                else renderOk = true;
            } else {
                renderNote = "当前没有会话，布局已落盘但未下发给渲染层，下次开播生效";
            }
            JSONObject o = new JSONObject();
            // ok is true whenever the mode was valid; whether the render layer accepted it is
            // reported separately in render_ready.
            o.put("ok", true);
            o.put("mode", mode);
            o.put("session", sid);
            o.put("render_ready", renderOk);
            o.put("max_streams", MAX_STREAMS);
            o.put("message", "布局已设为 " + mode);
            o.put("note", renderNote);
            o.put("grid_note", "grid 是真多路 Surface 合成，同屏 2 到 4 路；max_streams 上限 4，超过会被拒绝");
            return o.toString();
        }

        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("mode", cur);
        o.put("max_streams", MAX_STREAMS);
        JSONArray modes = new JSONArray();
        modes.put("single");
        modes.put("grid");
        modes.put("pip");
        o.put("modes", modes);
        o.put("grid_note", "grid 是真多路 Surface 合成，同屏 2 到 4 路；max_streams 上限 4，不是把单路拉成假四格");
        o.put("pip_note", "pip 画中画把一路缩小叠在主流上，主副路都由渲染层排布");
        return o.toString();
    }

    /** 电脑端反控代理地址的查看/设置/探测/清除。act 缺省时按有没有 url 自判。 */
    private static String agent(Context ctx, String query, JSONObject b) throws Exception {
        // agent views, sets, probes or clears the PC agent address.
        String url = arg(query, b, "url");
        String act = arg(query, b, "act");
        if (act.length() == 0) act = url.length() > 0 ? "set" : "status";
        // url=phone 与 act=clear 等价:清掉代理地址,回到手机反控
        boolean clear = act.equals("clear") || "phone".equals(url);
        // Clearing empties the address in both Prefs and MirrorRender, so reverse control targets
        // the phone again.
        if (clear) { Prefs.setPcAgent(""); MirrorRender.setPcAgent(""); return statusJson(); }
        // Any request carrying a url that is not "phone" takes this branch whatever its act. For
        // example, act=probe&url=x saves x before probing it.
        if (act.equals("set") || url.length() > 0) {
            if (url.length() == 0) return err("要给 url，例如 http://192.168.1.20:9410");
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
            // 与其他出站地址同一把守卫
            String bad = WebCastApi.outboundGuard(url);
            // WebCastApi.outboundGuard returns an empty string to accept and a reason to refuse. A
            // refused address is stored nowhere.
            if (bad.length() > 0) return err("反控地址不安全：" + bad);
            Prefs.setPcAgent(url);
            MirrorRender.setPcAgent(url);
            // 顺手探测一次,让调用方立刻看到通不通
            String pr = MirrorRender.probePcAgent(url);
            // Probes the new address once so the reply carries the probe result and the agent's
            // online state in the same response.
            JSONObject o = new JSONObject(statusJson());
            o.put("probe", pr);
            o.put("probe_ok", MirrorRender.pcAgentOk());
            return o.toString();
        }
        if (act.equals("probe")) {
            // Probes whatever address is stored, which may be empty.
            String pr = MirrorRender.probePcAgent(Prefs.pcAgent());
            JSONObject o = new JSONObject(statusJson());
            o.put("probe", pr);
            o.put("probe_ok", MirrorRender.pcAgentOk());
            return o.toString();
        }
        return statusJson();
    }

    /**
     * Shared by every agent branch. It reports target "pc" only when a non-empty address is
     * stored.
     */
    private static String statusJson() throws Exception {
        JSONObject o = new JSONObject();
        String u = Prefs.pcAgent();
        o.put("ok", true);
        o.put("target", u.length() == 0 ? "phone" : "pc");
        o.put("url", u);
        o.put("online", MirrorRender.pcAgentOk());
        o.put("message", MirrorRender.pcAgentMsg());
        // 给调用方一段人话,省得前端再单独写一份说明
        o.put("how", "电脑上先运行「星河-电脑遥控代理.exe」，它会打印电视上该填的地址；"
                + "然后调本接口 ?act=set&url=http://<电脑IP>:9410");
        o.put("why_need_agent", "浏览器不允许网页注入系统鼠标键盘，这是沙箱的硬边界。"
                + "所有能反控电脑的投屏软件，电脑上都有一个自己的接收端程序；本产品补的就是同一个角色");
        return o.toString();
    }

    /**
     * record starts, stops, reports or lists recordings. on, off and state are aliases, and the
     * default act is status.
     */
    private static String record(Context ctx, String query, JSONObject b) throws Exception {
        SharedPreferences sp = sp(ctx);
        String act0 = arg(query, b, "act");
        String act = act0.length() == 0 ? "status" : act0;
        // 开关式别名:on/off/state → start/stop/status
        if (act.equals("on")) act = "start";
        else if (act.equals("off")) act = "stop";
        else if (act.equals("state")) act = "status";
        // The session is resolved before the act is known, so even list and status can trigger the
        // per-session render lookups in sessionArg.
        String sid = sessionArg(query, b, sp);
        File dir = recordDir(ctx);
        // list reads the directory as it is and never creates it.
        if (act.equals("list")) {
            return recordList(dir);
        }
        if (act.equals("status")) {
            // 录制状态以渲染层回报为准
            JSONObject r = renderRecord(sid, "status");
            // Status comes from the render layer alone, not from the stored K_RECORDING flag. A
            // missing reply gives recording false with "h264" and zero sizes.
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("recording", r != null && r.optBoolean("recording", false));
            o.put("format", r != null ? r.optString("format", "h264") : "h264");
            o.put("file", r == null ? "" : r.optString("file", ""));
            o.put("mp4_file", r == null ? "" : r.optString("mp4_file", ""));
            o.put("raw_file", r == null ? "" : r.optString("raw_file", ""));
            o.put("bytes", r == null ? 0L : r.optLong("bytes", 0L));
            o.put("raw_bytes", r == null ? 0L : r.optLong("raw_bytes", 0L));
            o.put("written", r == null ? 0L : r.optLong("written", 0L));
            o.put("dir", dir == null ? "" : dir.getAbsolutePath());
            o.put("note", RECORD_NOTE);
            return o.toString();
        }
        // Only start and stop need the directory, and they create it if it is missing.
        if (dir == null) return err("外部存储不可用，拿不到录制目录");
        if (!dir.exists() && !dir.mkdirs()) return err("录制目录创建失败：" + dir.getAbsolutePath());

        if (act.equals("start")) {
            // 渲染层未就绪或没回文件名时,不把 recording 记为 true
            JSONObject r = renderRecord(sid, "start");
            // ready means the render layer answered and did not say ok false. The stored recording
            // flag also needs a returned file name.
            boolean ready = r != null && r.optBoolean("ok", true);
            String fn = r == null ? "" : r.optString("file", "");
            File out = (fn != null && fn.length() > 0) ? new File(fn) : null;
            // When the render layer answered without a file name, the stored flag is reset to
            // false with an empty path, so a stale flag from an earlier run is cleared.
            if (ready && out != null)
                sp.edit().putBoolean(K_RECORDING, true).putString(K_RECORD_FILE, out.getAbsolutePath()).apply();
            else
                sp.edit().putBoolean(K_RECORDING, false).putString(K_RECORD_FILE, "").apply();
            JSONObject o = new JSONObject();
            // ok follows ready even when no file name came back, so callers should read the
            // recording field for the real state.
            o.put("ok", ready);
            o.put("recording", ready && out != null);
            o.put("file", out == null ? "" : out.getName());
            o.put("path", out == null ? "" : out.getAbsolutePath());
            o.put("format", r != null ? r.optString("format", "h264") : "h264");
            o.put("bytes", r != null ? r.optLong("bytes", 0) : 0);
            o.put("mp4_file", r == null ? "" : r.optString("mp4_file", ""));
            o.put("raw_file", r == null ? "" : r.optString("raw_file", ""));
            o.put("session", sid);
            o.put("render_ready", ready);
            o.put("message", !ready
                    ? "渲染层未就绪，录制没有真正开始"
                    : (r != null && r.optString("message", "").length() > 0
                        ? r.optString("message")
                        : "已开始录制到 " + (out == null ? "" : out.getName())));
            o.put("note", "录制的是收到的 H.264 流，不重编码；封装是否成功以 state/off 返回的 format 为准");
            return o.toString();
        }
        if (act.equals("stop")) {
            // Stop always clears the stored flag and path, whatever the render layer replies.
            JSONObject r = renderRecord(sid, "stop");
            boolean ready = r != null && r.optBoolean("ok", true);
            sp.edit().putBoolean(K_RECORDING, false).putString(K_RECORD_FILE, "").apply();
            String fn = r == null ? "" : r.optString("file", "");
            JSONObject o = new JSONObject();
            // ok is always true here; render_ready says whether the render layer answered the
            // stop.
            o.put("ok", true);
            o.put("recording", false);
            o.put("render_ready", ready);
            o.put("format", r != null ? r.optString("format", "h264") : "h264");
            o.put("file", fn == null || fn.length() == 0 ? "" : new File(fn).getName());
            o.put("path", fn == null ? "" : fn);
            o.put("mp4_file", r == null ? "" : r.optString("mp4_file", ""));
            o.put("raw_file", r == null ? "" : r.optString("raw_file", ""));
            o.put("bytes", r == null ? 0L : r.optLong("bytes", 0L));
            if (r != null) {
                // written defaults to -1 so that a reply without that field can be told apart from
                // zero bytes written.
                o.put("written", r.optLong("written", -1L));
                o.put("raw_bytes", r.optLong("raw_bytes", 0L));
                o.put("last_error", r.optString("last_error", ""));
                o.put("auto_stopped", r.optBoolean("auto_stopped", false));
                o.put("stop_reason", r.optString("stop_reason", ""));
            }
            o.put("message", r != null && r.optString("message", "").length() > 0
                    ? r.optString("message")
                    : "已停止录制");
            o.put("note", "录制的是收到的 H.264 流，不重编码");
            return o.toString();
        }
        return err("record 的 act 只能是 on/off/state（等价 start/stop/status）或 start/stop/status/list");
    }

    /**
     * audio toggles or reports audio. act "get" (the default) and "set" push the stored enabled
     * flag to MirrorAudio; "state" also reads packet counters from the render layer.
     */
    private static String audio(Context ctx, String query, JSONObject b) throws Exception {
        SharedPreferences sp = sp(ctx);
        String act0 = arg(query, b, "act");
        String act = act0.length() == 0 ? "get" : act0;
        boolean en = sp.getBoolean(K_AUDIO, true);

        // Android 10 以下不能用 AudioPlaybackCapture,只能抓麦克风
        boolean canPlayback = Build.VERSION.SDK_INT >= 29;

        if (act.equals("set")) {
            // The current stored value is the default. Any other non-empty value counts as false,
            // so "enabled=0" or "enabled=no" turns audio off.
            en = boolArg(query, b, "enabled", en);
            sp.edit().putBoolean(K_AUDIO, en).apply();
        }
        // get and set both re-apply the stored flag to MirrorAudio, so a plain get also restores
        // the mixer to the saved state.
        if (!act.equals("state")) MirrorAudio.setEnabled(en);

        boolean received = false;
        boolean renderOk = false;
        if (act.equals("state")) {
            // 从渲染层读音频包统计
            JSONObject r = renderStatus(sessionArg(query, b, sp));
            // Audio counts as received if any of the four field spellings the render layer may
            // send is positive or true.
            if (r != null) {
                renderOk = true;
                received = r.optBoolean("audio_received", false)
                        || r.optInt("audio_packets", 0) > 0
                        || r.optLong("audioFrames", 0) > 0
                        || r.optLong("audio_frames", 0) > 0;
            }
        }

        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("enabled", en);
        o.put("act", act);
        o.put("audio_received", received);
        o.put("render_ready", renderOk);
        o.put("capture_api", canPlayback ? "AudioPlaybackCapture" : "microphone");
        o.put("capture_note", AUDIO_NOTE);
        // 混音器实况
        try { o.put("mixer", new JSONObject(MirrorAudio.status())); } catch (Throwable ignore) { o.put("mixer", new JSONObject()); }
        // The note explains that audio_received is false only because the render layer gave no
        // statistics.
        if (act.equals("state") && !renderOk)
            o.put("state_note", "渲染层未提供音频包统计，audio_received 回的是 false");
        return o.toString();
    }

    /** 路级静音:把某一路从混音里单独静音或恢复。
     *  参数:session(必填,哪一路) + mute(默认 true;传 false 即开麦)。 */
    private static String muteOne(String query, JSONObject b) throws Exception {
        // muteOne mutes or unmutes one session in the mix. The session id is not checked against
        // the stored table.
        String sid = arg(query, b, "session");
        if (sid.length() == 0) return err("要给 session 参数，指定闭哪一路");
        // mute defaults to true, and any value other than 1, true, on or yes means unmute, e.g.
        // "mute=0".
        boolean m = boolArg(query, b, "mute", true);
        MirrorAudio.mute(sid, m);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("session", sid);
        o.put("mute", m);
        o.put("message", m ? "这一路已闭麦，其它人还在听" : "这一路已开麦");
        return o.toString();
    }

    /**
     * reverse switches reverse control on or off and routes input. Touch frames ("send") are
     * queued in preferences for the phone to poll through control, while "key" and "multi" go
     * straight to MirrorRender.
     */
    private static String reverse(Context ctx, String query, JSONObject b) throws Exception {
        SharedPreferences sp = sp(ctx);
        String act0 = arg(query, b, "act");
        // A request without act enables reverse control.
        String act = act0.length() == 0 ? "enable" : act0;

        if (act.equals("enable")) { sp.edit().putBoolean(K_REVERSE, true).apply(); JSONObject o = new JSONObject(); o.put("ok", true); o.put("enabled", true); o.put("message", "反控已开启，手机端可轮询 control 拉取指令"); return o.toString(); }
        if (act.equals("disable")) { sp.edit().putBoolean(K_REVERSE, false).apply(); JSONObject o = new JSONObject(); o.put("ok", true); o.put("enabled", false); o.put("message", "反控已关闭"); return o.toString(); }
        // send:触控帧写入控制队列,由手机端轮询 control 拉走;
        // key/multi:经 MirrorRender 直接转发给手机。
        if (act.equals("send")) {
            // Only queued touch frames require the stored enable flag. key and multi are forwarded
            // whether or not it is set.
            if (!sp.getBoolean(K_REVERSE, false)) return err("反控未开启，请先调用 enable");
            // Missing coordinates default to -1, which fails the 0 to 1 range check, so x and y
            // are effectively required.
            double x = dblArg(query, b, "x", -1);
            double y = dblArg(query, b, "y", -1);
            String action = arg(query, b, "action");
            if (x < 0 || x > 1 || y < 0 || y > 1) return err("x、y 要归一化到 0 到 1 之间");
            if (!action.equals("down") && !action.equals("move") && !action.equals("up"))
                return err("action 只能是 down、move 或 up");
            String sid = sessionArg(query, b, sp);
            // The sequence number is taken before the throttle check, so a throttled move still
            // uses up a number and queued seq values can skip.
            int seq = nextSeq(sp);
            JSONObject frame = new JSONObject();
            frame.put("seq", seq);
            frame.put("session", sid);
            frame.put("x", x);
            frame.put("y", y);
            frame.put("action", action);
            frame.put("ts", System.currentTimeMillis());
            // move 节流:距上次 move 入队不足 60ms 则不入队
            if ("move".equals(action)) {
                // lastMoveAt is one static value shared by all sessions, so moves from two
                // sessions throttle each other.
                long now = System.currentTimeMillis();
                // For example, with lastMoveAt at 1000 a move at 1040 is throttled (40 < 60),
                // while a move at 1060 is queued and moves lastMoveAt to 1060.
                if (now - lastMoveAt < MOVE_MIN_MS) {
                    JSONObject drop = new JSONObject();
                    drop.put("ok", true);
                    drop.put("throttled", true);
                    drop.put("seq", seq);
                    drop.put("frame", frame);
                    drop.put("message", "拖动帧已节流：每 60ms 才落一次盘，位置由下一帧覆盖，手机端看到的是稍稀疏的轨迹");
                    return drop.toString();
                }
                lastMoveAt = now;
            }
            // The queue is read, changed and written back whole while LOCK is held.
            JSONArray arr = arr(sp, K_EVENTS);
            // move 帧落盘前剔掉队尾连续的 move,只留最新一笔
            if ("move".equals(action)) arr = dropTrailingMoves(arr);
            arr.put(frame);
            while (arr.length() > MAX_EVENTS) arr = removeAt(arr, 0); // 超上限丢最旧
            put(sp, K_EVENTS, arr);
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("seq", seq);
            o.put("frame", frame);
            o.put("message", "反控帧已写入控制队列，等待手机端轮询拉走");
            return o.toString();
        }
        if (act.equals("key")) {
            // k is the main name and key is accepted as an alias.
            String k = arg(query, b, "k");
            if (k.length() == 0) k = arg(query, b, "key");
            if (k.length() == 0) return err("缺少 k 参数（back/home/recents/volume_up/volume_down/notifications/quicksettings/lock）");
            String sid = sessionArg(query, b, sp);
            JSONObject kj = new JSONObject();
            kj.put("t", "key");
            kj.put("k", k);
            int sent;
            try {
                // sendInput returns how many sessions the key reached, and 0 becomes ok false with
                // a hint to start mirroring.
                sent = MirrorRender.sendInput(sid, kj.toString());
            } catch (Throwable th) {
                return err("转发失败：" + brief(th));
            }
            JSONObject o = new JSONObject();
            o.put("ok", sent > 0);
            o.put("key", k);
            o.put("sent", sent);
            o.put("message", sent > 0 ? "已转发给手机" : "没有可用的镜像会话，按键没有发出去（先开始投屏）");
            return o.toString();
        }
        // 多点触控:points 数组 [{id,x,y,action}],x/y 归一化 0-1,action 缺省取请求的 action
        if (act.equals("multi")) {
            // points may come as a real JSON array in the body, or as JSON text in the query or
            // body. Text that fails to parse leaves pts null, which produces the error below.
            JSONArray pts = b == null ? null : b.optJSONArray("points");
            // 也接受以字符串形式给出的 points JSON
            if (pts == null) {
                String ps = arg(query, b, "points");
                if (ps.length() > 0) {
                    try { pts = new JSONArray(ps); } catch (Throwable ignore) {}
                }
            }
            if (pts == null || pts.length() == 0) return err("multi 需要 points 数组");
            int n = pts.length();
            // Points beyond the first five are ignored, and the reply's points field reports the
            // capped count.
            if (n > 5) n = 5; // 最多 5 点
            String defAct = arg(query, b, "action");
            if (defAct.length() == 0) defAct = "down";
            int[] ids = new int[n];
            float[] xs = new float[n];
            float[] ys = new float[n];
            String[] acts = new String[n];
            for (int i = 0; i < n; i++) {
                JSONObject p = pts.optJSONObject(i);
                // A non-object element becomes a centred point with id i+1 and the default action,
                // so ids and actions always stay aligned by index.
                if (p == null) { ids[i] = i + 1; xs[i] = 0.5f; ys[i] = 0.5f; acts[i] = defAct; continue; }
                ids[i] = p.optInt("id", i + 1);
                // Unlike send, multi does not range-check x and y here; values pass to
                // sendMultiTouch as given, cast to float.
                xs[i] = (float) p.optDouble("x", 0.5);
                ys[i] = (float) p.optDouble("y", 0.5);
                String a = p.optString("action", "");
                acts[i] = a.length() > 0 ? a : defAct;
            }
            String sid = sessionArg(query, b, sp);
            int sent;
            try {
                // A throwable from the render layer is reported as a forwarding failure, not as
                // "no session".
                sent = MirrorRender.sendMultiTouch(sid, ids, xs, ys, acts);
            } catch (Throwable th) {
                return err("多点转发失败：" + brief(th));
            }
            JSONObject o = new JSONObject();
            o.put("ok", sent > 0);
            o.put("points", n);
            o.put("sent", sent);
            o.put("message", sent > 0 ? "多点触控已转发给手机"
                                       : "没有可用的镜像会话，多点动作没有发出去（先开始投屏）");
            return o.toString();
        }
        return err("reverse 的 act 只能是 enable、disable、send、key 或 multi");
    }

    /** 去掉队尾连续的 move 帧;遇到非 move 帧即停。 */
    private static JSONArray dropTrailingMoves(JSONArray arr) throws Exception {
        // dropTrailingMoves removes frames from the end while they are move frames. A null element
        // or any other action stops the loop, so frames before the last non-move are never
        // touched.
        while (arr.length() > 0) {
            int last = arr.length() - 1;
            JSONObject f = arr.optJSONObject(last);
            if (f == null || !"move".equals(f.optString("action", ""))) break;
            arr = removeAt(arr, last);
        }
        return arr;
    }

    /**
     * control returns queued frames newer than the caller's cursor without removing them. The
     * queue only shrinks through the MAX_EVENTS cap in send.
     */
    private static String control(Context ctx, String query, JSONObject b) throws Exception {
        SharedPreferences sp = sp(ctx);
        // A missing since gives 0, which returns every queued frame.
        long since = longArg(query, b, "since", 0);
        String sid = arg(query, b, "session");
        // 回 seq 大于 since 的事件
        JSONArray arr = arr(sp, K_EVENTS);
        JSONArray out = new JSONArray();
        // The cursor is read from K_SEQ, not from the returned frames. Numbers used by throttled
        // moves are therefore already skipped, and the cursor moves forward even when a session
        // filter hides frames.
        int latest = sp.getInt(K_SEQ, 0);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject f = arr.optJSONObject(i);
            if (f == null) continue;
            // For example, with since=5 and queued seqs 4 to 8, frames 6, 7 and 8 come back.
            if (f.optLong("seq", 0) <= since) continue;
            // 按 session 过滤(任一方为空则不过滤)
            String fsid = f.optString("session", "");
            // Frames are skipped only when both the request and the frame name a session and the
            // two differ.
            if (sid.length() > 0 && fsid.length() > 0 && !sid.equals(fsid)) continue;
            out.put(f);
        }
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("events", out);
        o.put("since", latest);
        o.put("count", out.length());
        o.put("note", "拉取即返回、不占用长连接；前端用返回的 since 作为下次游标，没有新事件时 events 为空数组");
        return o.toString();
    }

    /**
     * voice tracks voice members. start and stop reset the list; members and status prune expired
     * members first, and members also refreshes the caller.
     */
    private static String voice(Context ctx, String query, JSONObject b) throws Exception {
        SharedPreferences sp = sp(ctx);
        String act0 = arg(query, b, "act");
        String act = act0.length() == 0 ? "status" : act0;
        String ip = arg(query, b, "ip");
        String name = arg(query, b, "name");

        if (act.equals("start")) {
            // Starting empties the member list before the caller is added, so members from an
            // earlier voice session do not carry over.
            sp.edit().putBoolean(K_VOICE_ON, true).putString(K_VOICE, "").apply();
            // The error string from addVoiceMember is ignored here; the list was just emptied, so
            // the member limit cannot be hit.
            if (ip.length() > 0) addVoiceMember(sp, ip, name);
            return voiceState(sp, "语音会话已开启");
        }
        if (act.equals("stop")) {
            sp.edit().putBoolean(K_VOICE_ON, false).putString(K_VOICE, "").apply(); // 关会话同时清空成员表
            return voiceState(sp, "语音会话已关闭，成员表已清空");
        }

        // 先清掉心跳超时的成员
        pruneVoice(sp);
        // Members whose heartbeat expired were pruned just before this branch, so both members and
        // status report only current members.
        if (act.equals("members")) {
            // members:带 ip 时刷新(upsert)该成员
            if (ip.length() > 0) {
                // A non-empty return is the "list full" message, which becomes the error reply.
                String refusal = addVoiceMember(sp, ip, name);
                if (refusal.length() > 0) return err(refusal);
            }
            return voiceState(sp, "已刷新语音成员");
        }
        if (act.equals("status")) {
            return voiceState(sp, "");
        }
        return err("voice 的 act 只能是 start、stop、status 或 members");
    }

    /** stats:读渲染层实时统计 + 画面亮度探针 */
    private static String stats(Context ctx, String query, JSONObject b) throws Exception {
        // stats reads live counters from the render layer for the resolved session, stores the
        // measured fps for the auto preset, and adds a screen brightness probe.
        SharedPreferences sp = sp(ctx);
        JSONObject r = renderStatus(sessionArg(query, b, sp));
        boolean renderOk = r != null;
        // 渲染层未就绪则各字段回默认值,并在 note 里说明
        long frames = 0, lost = 0;
        // -1 means no sample for max and last latency, while avg is reported as 0 when there are
        // no samples, matching the latency_note text.
        double fps = 0, maxMs = -1, avgMs = 0, lastMs = -1, kbps = 0;
        long samples = 0;
        if (renderOk) {
            // Each counter has two accepted field names, and the second is used only when the
            // first is missing.
            frames = r.optLong("frames", r.optLong("frames_received", 0));
            lost = r.optLong("lost", r.optLong("packets_lost", 0));
            fps = r.optDouble("avg_fps", r.optDouble("fps", 0));
            avgMs = r.optDouble("local_lat_avg_ms", -1);
            // A missing or negative average is reported as 0.
            avgMs = avgMs >= 0 ? avgMs : 0;
            maxMs = r.optDouble("local_lat_max_ms", -1);
            lastMs = r.optDouble("local_lat_last_ms", -1);
            samples = r.optLong("local_lat_samples", 0);
            kbps = r.optDouble("bitrate_kbps", r.optDouble("bitrate", 0));
        }
        // 实测平均帧率落盘,供 auto 档估算
        if (fps > 0) sp.edit().putInt(K_ACTUAL_FPS, (int) fps).apply();

        // The fps stored just above is truncated to an int when saved, so 29.7 is stored as 29,
        // which autoParams maps to smooth.
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("render_ready", renderOk);
        o.put("frames_received", frames);
        o.put("packets_lost", lost);
        o.put("avg_fps", fps);
        o.put("avg_latency_ms", avgMs);
        o.put("max_latency_ms", maxMs);
        o.put("last_latency_ms", lastMs);
        o.put("latency_samples", samples);
        o.put("latency_type", "local");
        o.put("latency_unit", "ms");
        o.put("current_bitrate_kbps", kbps);
        // 解码器送入/输出计数等诊断字段
        if (renderOk) {
            // Decoder diagnostics are included only when the render layer answered.
            o.put("dec_fed", r.optInt("dec_fed", 0));
            o.put("dec_out", r.optInt("dec_out", 0));
            o.put("dec_mode", r.optString("dec_mode", ""));
            o.put("decoder", r.optString("decoder", ""));
            o.put("width", r.optInt("width", 0));
            o.put("height", r.optInt("height", 0));
        }
        // 画面亮度探针:镜像页与电视首页各有一份;优先取 15 秒内新鲜的,
        // 都不新鲜时取较新的一份并标 probe_stale。
        long now = System.currentTimeMillis();
        // A negative luma means that activity has no probe reading. Each probe also reports a dark
        // value and when it was taken.
        int mLuma = MirrorActivity.probeLuma();
        int mDark = MirrorActivity.probeDark();
        long mAt = MirrorActivity.probeAtMs();
        int tLuma = MirrorActivity.probeLuma();
        int tDark = MirrorActivity.probeDark();
        long tAt = MirrorActivity.probeAtMs();
        // A probe is fresh when it has a reading taken within the last 15 seconds.
        boolean tFresh = tLuma >= 0 && now - tAt <= 15_000L;
        int luma; int dark; String src; boolean stale = false;
        // A fresh mirror probe wins, then a fresh home probe, then whichever stale one is newer.
        // For example, with the mirror probe 20 s old and the home probe 30 s old, the mirror
        // value is used with probe_stale and probe_age_ms 20000.
        if (mLuma >= 0 && now - mAt <= 15_000L) { luma = mLuma; dark = mDark; src = "mirror"; }
        else if (tFresh) { luma = tLuma; dark = tDark; src = "tv-home"; }
        else if (mAt >= tAt && mLuma >= 0) { luma = mLuma; dark = mDark; src = "mirror"; stale = true; }
        else if (tLuma >= 0) { luma = tLuma; dark = tDark; src = "tv-home"; stale = true; }
        else { luma = -1; dark = -1; src = "none"; }
        o.put("probe_luma", luma);
        o.put("probe_dark", dark);
        o.put("probe_src", src);
        if (stale) {
            o.put("probe_stale", true);
            o.put("probe_age_ms", now - Math.max(mAt, tAt));
        }
        // A luma below 8 is reported as a black frame, and a negative value as not measured.
        o.put("probe_verdict", luma < 0 ? "未测到" : (luma < 8 ? "黑帧" : "画面已上屏"));
        // 渲染层回包里没有 session 字段表示电视上已没有这一路
        boolean hasLive = renderOk && r != null && r.has("session");
        o.put("note", !renderOk
                ? "渲染层未提供统计，各字段回 0，不代表真实值"
                : (hasLive ? "以上为渲染层上报的实时统计"
                    : "电视上已经没有这一路会话（可能已停止或电视端重启过），各字段为 0"));
        o.put("latency_note", "delay 三项为电视本地「收包→解码→上屏」的实测值（独立实现，非 GPL 代码），不含手机编码耗时与网络传输；须先调用 latency?act=start 才开始取样，未取样时 avg 为 0、max/last 为 -1");
        return o.toString();
    }

    /** latency:start/stop 向渲染层下发取样开关;state/report 读渲染层的本地延迟读数。 */
    private static String latency(Context ctx, String query, JSONObject b) throws Exception {
        // latency starts or stops local sampling in the render layer, or reads its readings. state
        // gives only status and sample count, while report adds avg, max and last.
        SharedPreferences sp = sp(ctx);
        String act0 = arg(query, b, "act");
        String act = act0.length() == 0 ? "state" : act0;
        String sid = sessionArg(query, b, sp);
        if (act.equals("start")) {
            boolean started = false;
            // A throwable counts as false, and both answer "no measurable session".
            try { started = MirrorRender.latencyStart(sid); } catch (Throwable t) { logW("latencyStart 未就绪：" + brief(t)); }
            if (!started) return err("没有可测量的镜像会话，请先开始镜像投屏");
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("act", act);
            o.put("type", "local");
            o.put("session", sid);
            o.put("measuring", true);
            o.put("unit", "ms");
            o.put("message", "已开始测量：从电视收到视频帧起，到解码输出交给 Surface 上屏为止");
            o.put("note", LATENCY_NOTE);
            return o.toString();
        }
        if (act.equals("stop")) {
            boolean stopped = false;
            try { stopped = MirrorRender.latencyStop(sid); } catch (Throwable t) { logW("latencyStop 未就绪：" + brief(t)); }
            if (!stopped) return err("没有可停止测量的镜像会话");
            // 停采后立即读一次,带回终值
            JSONObject fin = latencyRead(sid);
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("act", act);
            o.put("type", "local");
            o.put("session", sid);
            o.put("measuring", false);
            // The final readings are added only when the post-stop read succeeded with ok true;
            // otherwise the reply has just the stopped state.
            if (fin != null && fin.optBoolean("ok", false)) {
                long s = fin.optLong("local_samples", 0);
                long a = fin.optLong("local_avg_ms", -1);
                o.put("samples", s);
                // A missing or negative average is reported as 0, as in stats.
                o.put("avg_ms", a < 0 ? 0 : a);
                o.put("max_ms", fin.optLong("local_max_ms", -1));
                o.put("last_ms", fin.optLong("local_last_ms", -1));
            }
            o.put("unit", "ms");
            o.put("note", "取样已停止，读数保留可用 act=report 再读。" + LATENCY_NOTE);
            return o.toString();
        }
        // Unlike the other handlers, a read that fails here returns an error instead of default
        // values.
        if (act.equals("state") || act.equals("report")) {
            JSONObject r = latencyRead(sid);
            if (r != null && r.optBoolean("ok", false)) {
                JSONObject o = new JSONObject();
                o.put("ok", true);
                o.put("act", act);
                o.put("type", "local");
                o.put("session", sid);
                // state:只回取样状态 + 样本数;report:再带平均/最大/最后一次
                o.put("measuring", r.optBoolean("local_on", false));
                o.put("samples", r.optLong("local_samples", 0));
                // 渲染层提供 ts8 且有视频样本时,附带端到端视频延迟
                o.put("ts8_available", r.optBoolean("ts8", false));
                // End-to-end video latency is included only when the render layer reports ts8 and
                // has at least one video sample.
                if (r.optBoolean("ts8", false) && r.optLong("video_samples", 0) > 0) {
                    o.put("e2e_video_ms", r.optLong("video_ms", -1));
                }
                if (act.equals("report")) {
                    long a = r.optLong("local_avg_ms", -1);
                    o.put("avg_ms", a < 0 ? 0 : a);
                    o.put("max_ms", r.optLong("local_max_ms", -1));
                    o.put("last_ms", r.optLong("local_last_ms", -1));
                    o.put("unit", "ms");
                    o.put("note", LATENCY_NOTE
                            + (r.optLong("local_samples", 0) == 0 ? " 当前还没有解码输出样本，请先调用 act=start 并等几秒。" : ""));
                } else {
                    o.put("note", "state 只回取样状态与样本数；avg/max/最近一次请用 act=report 读取。" + LATENCY_NOTE);
                }
                return o.toString();
            }
            return err("没有可查询的镜像会话，或渲染层未提供延迟读数");
        }
        return err("latency 的 act 只能是 start、stop、state 或 report");
    }

    /** 读渲染层延迟读数,未就绪返 null */
    private static JSONObject latencyRead(String sid) {
        // Returns null both when MirrorRender throws and when its reply is not a JSON object.
        try { return parseObj(MirrorRender.latency(sid)); } catch (Throwable t) { logW("latency 渲染层未就绪：" + brief(t)); return null; }
    }

    /** capabilities:按系统版本与本机解码器声明能力 */
    private static String capabilities(Context ctx, String query, JSONObject b) throws Exception {
        // capabilities declares what this device can do, based on the SDK level and a query of the
        // installed H.264 decoders.
        int sdk = Build.VERSION.SDK_INT;
        boolean hw4k;
        if (sdk >= 21) {
            // Not wrapped in try here, because supports4k catches everything and returns false.
            hw4k = Sdk21.supports4k();
        } else {
            hw4k = false;
        }
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("sdk_int", sdk);
        o.put("protocol", "自定义 TCP 镜像，不兼容 AirPlay、Miracast");
        o.put("port_note", "镜像走独立端口，不与 Web 服务的 8099 复用");
        // Each capability is reported as a supported flag with a reason text built by cap.
        o.put("audio_playback_capture", cap(sdk >= 29,
                sdk >= 29 ? "Android 10+ 支持 AudioPlaybackCapture 抓系统内放音频"
                        : "系统低于 Android 10，只能抓麦克风，会混入环境声"));
        o.put("h264_hardware_encode", cap(sdk >= 18,
                sdk >= 18 ? "API 18+ 有 MediaCodec，可做 H.264 硬编"
                        : "系统低于 API 18，没有 MediaCodec 硬编"));
        o.put("multi_stream_decode", cap(sdk >= 21,
                "API 层只能粗判并发解码能力，实际路数由渲染层与芯片决定；协议 max_streams 上限 4"));
        o.put("decode_4k", cap(hw4k,
                sdk < 21 ? "系统低于 API 21，无法查询解码器能力"
                        : hw4k ? "查到支持 3840x2160 的 H.264 解码器"
                        : "未查到支持 4K 尺寸的 H.264 解码器"));
        o.put("screen_record", cap(sdk >= 18,
                sdk >= 18
                        ? "API 18+ 可把收到的 H.264 封装成 mp4；封装失败时退回 .h264 裸流，以 record?act=state 返回的 format 为准，单次超过 500MB 自动停止"
                        : "系统低于 API 18，没有 MediaMuxer，只能写 .h264 裸流兜底"));
        o.put("note", "以上按系统版本与本机解码器查询得出；抓屏、编码、解码渲染实际由两端 App 的 MediaProjection、MediaCodec 与 MirrorRender 完成，本类只做能力声明");
        return o.toString();
    }

    /** sessions:list 回 liveSessions(清 ghost);kick 按 session 或 ip 停掉并移除匹配的会话,
     *  渲染层未就绪或拒绝停止时本地仍移除,并在 note 中说明。 */
    private static String sessions(Context ctx, String query, JSONObject b) throws Exception {
        // sessions lists live sessions or kicks them. The table is reconciled first through
        // liveSessions, so kick only matches entries that survived ghost pruning.
        SharedPreferences sp = sp(ctx);
        String act0 = arg(query, b, "act");
        String act = act0.length() == 0 ? "list" : act0;
        JSONArray arr = liveSessions(sp);
        if (act.equals("list")) {
            JSONObject o = new JSONObject();
            o.put("ok", true);
            // As in status, running needs both the stored flag and at least one live entry.
            o.put("running", sp.getBoolean(K_RUNNING, false) && arr.length() > 0);
            o.put("count", arr.length());
            o.put("sessions", arr);
            o.put("note", "IP 由客户端自报，未报则为空；分辨率是开播时落盘的配置");
            return o.toString();
        }
        if (act.equals("kick")) {
            String sid = arg(query, b, "session");
            String ip = arg(query, b, "ip");
            // At least one selector is required, so kick cannot clear the whole table by accident.
            if (sid.length() == 0 && ip.length() == 0) return err("kick 需要带 session 或 ip");
            JSONArray keep = new JSONArray();
            JSONArray removed = new JSONArray();
            boolean renderOk = true;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject se = arr.optJSONObject(i);
                if (se == null) continue;
                // An entry matches by id or by IP, so one IP can remove several sessions in one
                // call.
                boolean match = (sid.length() > 0 && sid.equals(se.optString("id", "")))
                        || (ip.length() > 0 && ip.equals(se.optString("ip", "")));
                if (match) {
                    removed.put(se.optString("id", ""));
                    // A stop is sent for every match; any null or ok false reply only sets
                    // render_ready false, and the entry is removed anyway.
                    JSONObject r = renderStop(se.optString("id", ""));
                    if (r == null || !r.optBoolean("ok", true)) renderOk = false;
                } else {
                    keep.put(se);
                }
            }
            // The remaining list is written back, and running is cleared only when nothing is
            // left.
            put(sp, K_SESSIONS, keep);
            // 踢光最后一路才清 running 位
            if (keep.length() == 0) sp.edit().putBoolean(K_RUNNING, false).apply();
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("kicked", removed);
            o.put("remaining", keep);
            o.put("render_ready", renderOk);
            o.put("message", removed.length() > 0 ? "已踢出 " + removed.length() + " 路会话" : "没有匹配的会话可踢");
            if (!renderOk) o.put("note", "渲染层未就绪或拒绝停止，本地已移除会话，远端可能仍在跑");
            return o.toString();
        }
        return err("sessions 的 act 只能是 list 或 kick");
    }

    // 调用渲染层(MirrorRender),失败或回包不是 JSON 对象时返 null

    private static JSONObject renderStart(String sid, int port) {
        // The five render wrappers turn every throwable into null, so callers can tell "not ready"
        // (null) from an explicit refusal (a reply with ok false).
        try { return parseObj(MirrorRender.start(sid, port)); } catch (Throwable t) { logW("start 渲染层未就绪：" + brief(t)); return null; }
    }
    private static JSONObject renderStop(String sid) {
        try { return parseObj(MirrorRender.stop(sid)); } catch (Throwable t) { logW("stop 渲染层未就绪：" + brief(t)); return null; }
    }
    private static JSONObject renderStatus(String sid) {
        try { return parseObj(MirrorRender.status(sid)); } catch (Throwable t) { logW("status 渲染层未就绪：" + brief(t)); return null; }
    }
    private static JSONObject renderLayout(String sid, String mode) {
        try { return parseObj(MirrorRender.setLayout(sid, mode)); } catch (Throwable t) { logW("setLayout 渲染层未就绪：" + brief(t)); return null; }
    }
    /** 录制控制(start/stop/status) */
    private static JSONObject renderRecord(String sid, String act) {
        try { return parseObj(MirrorRender.record(sid, act)); } catch (Throwable t) { logW("record 渲染层未就绪：" + brief(t)); return null; }
    }

    /**
     * Only text that starts with "{" after trimming is parsed; null, blank, array or plain-text
     * replies all become null.
     */
    private static JSONObject parseObj(String s) {
        if (s == null || s.trim().length() == 0) return null;
        if (!s.trim().startsWith("{")) return null;
        try { return new JSONObject(s); } catch (Throwable ignore) { return null; }
    }

    /**
     * Prefers the render layer's own message and uses the caller's fallback text when it is
     * missing or empty.
     */
    private static String renderReason(JSONObject r, String def) {
        if (r == null) return def;
        String m = r.optString("message", "");
        return m.length() > 0 ? m : def;
    }

    /**
     * Logging never throws back into the handlers; any failure inside L is swallowed.
     */
    private static void logW(String msg) { try { L.w("Mirror", msg); } catch (Throwable ignore) {} }
    private static void logI(String msg) { try { L.i("Mirror", msg); } catch (Throwable ignore) {} }

    // 工具

    /** 档位参数;未知档位按第一档处理 */
    private static JSONObject presetParams(SharedPreferences sp, String preset) throws Exception {
        // Any name other than the four presets falls back to index 0, so "ultra" gives 1280x720,
        // 24 fps, 2000 kbps.
        int w, h, fps, br;
        if (preset.equals("auto")) {
            int[] p = autoParams(sp);
            w = p[0]; h = p[1]; fps = p[2]; br = p[3];
        } else {
            int idx = 0;
            // No break is needed because the keys are unique; the last match wins.
            for (int i = 0; i < QUALITY_KEYS.length; i++) if (QUALITY_KEYS[i].equals(preset)) idx = i;
            w = QUALITY_W[idx]; h = QUALITY_H[idx]; fps = QUALITY_FPS[idx]; br = QUALITY_BR[idx];
        }
        JSONObject p = new JSONObject();
        p.put("width", w);
        p.put("height", h);
        p.put("fps", fps);
        p.put("bitrate_kbps", br);
        p.put("resolution", w + "x" + h);
        return p;
    }

    /**
     * auto 按 stats 落盘的上次实测平均帧率估一档:
     * <30→smooth、30-49→normal、≥50→hd。未实测过(0)按 smooth。
     */
    private static int[] autoParams(SharedPreferences sp) {
        // With nothing stored, actual is 0 and the smooth values apply. For example, 29 maps to
        // smooth, 30 to 49 to normal, and 50 or more to hd, each matching the fixed presets.
        int actual = sp.getInt(K_ACTUAL_FPS, 0);
        if (actual < 30) return new int[]{1280, 720, 24, 2000};
        if (actual < 50) return new int[]{1920, 1080, 30, 4000};
        return new int[]{1920, 1080, 60, 8000};
    }

    /**
     * Exact, case-sensitive match, so "HD" is rejected.
     */
    private static boolean validQuality(String q) {
        for (int i = 0; i < QUALITY_KEYS.length; i++) if (QUALITY_KEYS[i].equals(q)) return true;
        return false;
    }

    /** 未指定 session 时的缺省会话:优先渲染层帧数最多且 >0 的一路,
      * 否则取 start_time 最新的一路。 */
    private static String sessionArg(String query, JSONObject b, SharedPreferences sp) {
        // An explicit session argument is used as given, even if unknown; only an empty one
        // triggers the search below.
        String sid = arg(query, b, "session");
        if (sid.length() > 0) return sid;
        JSONArray arr = arr(sp, K_SESSIONS);
        if (arr.length() == 0) return "";
        // Each stored entry costs one renderStatus call. Frames count only when the reply has a
        // session field, and an entry without an id is skipped.
        String bestSid = "", latestSid = ""; long bestFrames = -1, bestAt = -1;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id", "");
            if (id.length() == 0) continue;
            long at = o.optLong("start_time", 0);
            if (at > bestAt) { bestAt = at; latestSid = id; }
            JSONObject r = renderStatus(id);
            // For example, A (started at 100, 50 frames) and B (started at 200, 0 frames) give A;
            // if both have 0 frames, the newest, B, is used.
            long frames = (r != null && r.has("session")) ? r.optLong("frames", 0) : 0;
            if (frames > bestFrames) { bestFrames = frames; bestSid = id; }
        }
        // Returns an empty string when no entry has an id, because bestSid then stays empty too.
        return bestFrames > 0 ? bestSid : (latestSid.length() > 0 ? latestSid : bestSid);
    }

    /** 同屏最多路数 */
    private static final int MAX_STREAMS = 4;

    /** ghost 判定:条目为空或无 id 即 ghost;渲染层查不到状态时不判;
     *  已有帧的不判;否则登记超过 GHOST_MS 判为 ghost。 */
    private static boolean isGhost(JSONObject s) {
        // A null entry or one without an id is always a ghost and is dropped.
        if (s == null) return true;
        String id = s.optString("id", "");
        if (id.length() == 0) return true;
        long age = System.currentTimeMillis() - s.optLong("start_time", 0);
        JSONObject r = renderStatus(id);
        // When the render layer cannot be queried, entries are kept, so an unavailable render
        // layer never empties the table.
        if (r == null) return false;
        // A session with frames is never a ghost, whatever its age. For example, with zero frames
        // it becomes one 20 s after start_time, so one registered 25 s ago is dropped and one
        // registered 10 s ago is kept.
        if (r.has("session")) {
            if (r.optLong("frames", 0) > 0) return false;
            return age > GHOST_MS;
        }
        // Also reached when the render layer answers but does not know the session.
        return age > GHOST_MS;
    }

    /** 读落盘会话表:剔除 ghost(渲染层仍登记但无帧的顺带停掉),
     *  并补入渲染层有而表里没有的活会话;有变动时回写并更新 running 位。 */
    private static JSONArray liveSessions(SharedPreferences sp) {
        // Each entry costs one renderStatus call inside isGhost, and a ghost costs a second one
        // below.
        JSONArray arr = arr(sp, K_SESSIONS);
        JSONArray keep = new JSONArray();
        HashSet<String> keptIds = new HashSet<>();
        boolean changed = false;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            String id = s == null ? "" : s.optString("id", "");
            // Only ghosts that the render layer still holds with zero frames are stopped there;
            // the rest are just dropped from the table.
            if (isGhost(s)) {
                try {
                    if (id.length() > 0) {
                        JSONObject r = renderStatus(id);
                        // The status is re-queried, not reused from isGhost, so the stop decision
                        // rests on a fresh reply.
                        if (r != null && r.has("session")
                                && r.optLong("frames", 0) == 0) {
                            MirrorRender.stop(id);
                            logW("清掉空会话（登记了但一帧画面都没收到）：" + id);
                        }
                    }
                } catch (Throwable ignore) {}
                // Every ghost marks the table as changed, which forces a write-back.
                changed = true;
                continue;
            }
            keep.put(s);
            keptIds.add(id);
        }
        // 渲染层上未经 start 登记的活会话补进表里
        try {
            // Render sessions missing from the table, for example connections that never went
            // through start, are added so that status, kick and sessionArg can see them.
            String[] active = MirrorRender.activeSessionIds();
            if (active != null) {
                long nowMs = System.currentTimeMillis();
                for (String rid : active) {
                    if (rid == null || rid.length() == 0 || keptIds.contains(rid)) continue;
                    JSONObject e = new JSONObject();
                    e.put("id", rid);
                    e.put("ip", "");
                    e.put("name", "手机");
                    // An adopted entry uses the current time as start_time and the stored
                    // configuration as its size, fps and bitrate. Its empty ip lets a later start
                    // from that phone claim it.
                    e.put("start_time", nowMs);
                    e.put("width", sp.getInt(K_WIDTH, 0));
                    e.put("height", sp.getInt(K_HEIGHT, 0));
                    e.put("fps", sp.getInt(K_FPS, 0));
                    e.put("bitrate", sp.getInt(K_BITRATE, 0));
                    e.put("status", "running");
                    keep.put(e);
                    keptIds.add(rid);
                    changed = true;
                }
            }
        } catch (Throwable ignore) {}
        // The table and running flag are written only on change, so a plain read with nothing
        // pruned or adopted writes nothing.
        if (changed) {
            put(sp, K_SESSIONS, keep);
            sp.edit().putBoolean(K_RUNNING, keep.length() > 0).apply();
        }
        return keep;
    }

    /**
     * nextSeq is persisted so cursors survive a restart. apply updates the in-memory preferences
     * at once, so the next call under LOCK sees the new value.
     */
    private static int nextSeq(SharedPreferences sp) {
        int seq = sp.getInt(K_SEQ, 0) + 1;
        sp.edit().putInt(K_SEQ, seq).apply();
        return seq;
    }

    /** 录制目录:getExternalFilesDir(null)/mirror,不可用时返 null */
    private static File recordDir(Context ctx) {
        File base;
        try {
            // A throwable from getExternalFilesDir is treated the same as a null result.
            base = ctx.getExternalFilesDir(null);
        } catch (Throwable t) {
            return null;
        }
        // Only builds the path; record creates the directory when needed.
        return base == null ? null : new File(base, "mirror");
    }

    /** 列出录制目录下的文件 */
    private static String recordList(File dir) throws Exception {
        // recordList lists the files in the recording directory. A missing or unreadable directory
        // gives an empty files array.
        JSONObject o = new JSONObject();
        o.put("ok", true);
        JSONArray files = new JSONArray();
        if (dir != null && dir.exists()) {
            File[] list = null;
            try { list = dir.listFiles(); } catch (Throwable ignore) {}
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    File f = list[i];
                    // Subdirectories and other non-file entries are skipped.
                    if (f == null || !f.isFile()) continue;
                    JSONObject fo = new JSONObject();
                    fo.put("name", f.getName());
                    fo.put("size", f.length());
                    fo.put("time", f.lastModified());
                    fo.put("time_text", fmt(f.lastModified()));
                    files.put(fo);
                }
            }
        }
        o.put("files", files);
        o.put("dir", dir == null ? "" : dir.getAbsolutePath());
        o.put("note", RECORD_NOTE);
        return o.toString();
    }

    /**
     * 按 IP upsert 语音成员并刷新 last_beat;成员满时拒绝新成员。
     * 成功返空串,否则返错误文案。
     */
    private static String addVoiceMember(SharedPreferences sp, String ip, String name) throws Exception {
        // addVoiceMember adds or refreshes a member keyed by IP. An empty IP is refused because
        // members are matched only by IP.
        if (ip.length() == 0)
            return "缺少 IP，无法按 IP 认人，请在请求里带上 ip";
        long now = System.currentTimeMillis();
        JSONArray m = arr(sp, K_VOICE);
        for (int i = 0; i < m.length(); i++) {
            JSONObject o = m.optJSONObject(i);
            // An existing member gets a fresh last_beat and keeps its name unless a new non-empty
            // one is given; the size limit is not checked on refresh.
            if (o != null && ip.equals(o.optString("ip", ""))) {
                o.put("last_beat", now);
                if (name.length() > 0) o.put("name", name);
                put(sp, K_VOICE, m);
                return "";
            }
        }
        // New members are refused once the list holds MAX_VOICE entries, counting expired ones not
        // yet pruned.
        if (m.length() >= MAX_VOICE)
            return "语音成员已满（上限 8 人），请等有人退出再加入";
        JSONObject o = new JSONObject();
        o.put("ip", ip);
        // A member added without a name shows its IP as its name.
        o.put("name", name.length() > 0 ? name : ip);
        o.put("join", now);
        o.put("last_beat", now);
        m.put(o);
        put(sp, K_VOICE, m);
        return "";
    }

    /**
     * pruneVoice drops members whose last heartbeat is older than VOICE_TTL, along with malformed
     * entries, and writes only when something was removed.
     */
    private static void pruneVoice(SharedPreferences sp) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray m = arr(sp, K_VOICE);
        JSONArray keep = new JSONArray();
        boolean changed = false;
        for (int i = 0; i < m.length(); i++) {
            JSONObject o = m.optJSONObject(i);
            if (o == null) { changed = true; continue; }
            long last = o.optLong("last_beat", 0);
            // A missing last_beat reads as 0 and is always pruned. For example, a beat 100 s ago
            // is pruned, and one 80 s ago is kept.
            if (now - last > VOICE_TTL) { changed = true; continue; }
            keep.put(o);
        }
        if (changed) put(sp, K_VOICE, keep);
    }

    /**
     * voiceState reports the list as stored without pruning it; pruning happens only on the
     * members and status paths in voice.
     */
    private static String voiceState(SharedPreferences sp, String msg) throws Exception {
        JSONArray m = arr(sp, K_VOICE);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("on", sp.getBoolean(K_VOICE_ON, false));
        o.put("member_count", m.length());
        o.put("max_members", MAX_VOICE);
        o.put("heartbeat_ttl_ms", VOICE_TTL);
        o.put("members", m);
        o.put("transport_note", VOICE_NOTE);
        o.put("note", "本类只维护会话状态与成员表，不传输音频数据；音频由渲染层在同一 TCP 通道里带");
        if (msg.length() > 0) o.put("message", msg);
        return o.toString();
    }

    /**
     * Builds the {supported, reason} pair used by every capability entry.
     */
    private static JSONObject cap(boolean supported, String note) throws Exception {
        JSONObject o = new JSONObject();
        o.put("supported", supported);
        o.put("reason", note);
        return o;
    }

    /**
     * Always the same private file, so all handlers share one state store.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /**
     * A missing or malformed value reads as an empty array, and the next put replaces it.
     */
    private static JSONArray arr(SharedPreferences sp, String key) {
        String s = sp.getString(key, "");
        if (s.length() == 0) return new JSONArray();
        try {
            return new JSONArray(s);
        } catch (Throwable t) {
            return new JSONArray();
        }
    }

    /**
     * Written asynchronously with apply, while later reads in the same process see the new value
     * at once.
     */
    private static void put(SharedPreferences sp, String key, JSONArray arr) {
        sp.edit().putString(key, arr.toString()).apply();
    }

    /**
     * Used for the request body only. Non-object bodies and parse failures both give an empty
     * object.
     */
    private static JSONObject bodyJson(String body) {
        if (body == null || !body.trim().startsWith("{")) return new JSONObject();
        try {
            return new JSONObject(body);
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    /**
     * A non-empty query value wins over the body. The query key match ignores case, while the body
     * key must match exactly.
     */
    private static String arg(String query, JSONObject b, String key) {
        String s = qs(query, key);
        if (s.length() > 0) return s;
        return b == null ? "" : b.optString(key, "");
    }

    /**
     * A query value is parsed as a double and truncated, so "30.5" gives 30. An unparsable query
     * value falls through to the body, then to def.
     */
    private static int intArg(String query, JSONObject b, String key, int def) {
        String s = qs(query, key);
        if (s.length() > 0) {
            try {
                // Parsing as a double first lets "1280.0" and "4e3" work; the cast then drops the
                // fraction.
                return (int) Double.parseDouble(s.trim());
            } catch (Throwable ignore) {
            }
        }
        if (b != null && b.has(key)) {
            try {
                // When getInt fails, the body value's string form is parsed again as a double
                // before def is used.
                return b.getInt(key);
            } catch (Throwable t) {
                try {
                    return (int) Double.parseDouble(b.optString(key, "").trim());
                } catch (Throwable ignore) {
                }
            }
        }
        return def;
    }

    /**
     * Same lookup order as intArg, widened to long for cursors such as since.
     */
    private static long longArg(String query, JSONObject b, String key, long def) {
        String s = qs(query, key);
        if (s.length() > 0) {
            try {
                return (long) Double.parseDouble(s.trim());
            } catch (Throwable ignore) {
            }
        }
        if (b != null && b.has(key)) {
            try {
                return b.getLong(key);
            } catch (Throwable t) {
                try {
                    return (long) Double.parseDouble(b.optString(key, "").trim());
                } catch (Throwable ignore) {
                }
            }
        }
        return def;
    }

    /**
     * Same lookup order again without truncation; def is used when nothing parses.
     */
    private static double dblArg(String query, JSONObject b, String key, double def) {
        String s = qs(query, key);
        if (s.length() > 0) {
            try {
                return Double.parseDouble(s.trim());
            } catch (Throwable ignore) {
            }
        }
        if (b != null && b.has(key)) {
            try {
                return b.getDouble(key);
            } catch (Throwable t) {
                try {
                    return Double.parseDouble(b.optString(key, "").trim());
                } catch (Throwable ignore) {
                }
            }
        }
        return def;
    }

    /**
     * An empty value gives def; otherwise only 1, true, on or yes (case-insensitive) count as
     * true.
     */
    private static boolean boolArg(String query, JSONObject b, String key, boolean def) {
        String s = arg(query, b, key);
        if (s.length() == 0) return def;
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    /**
     * The id is "m", the current time in base 36 and the in-memory counter. For example, the third
     * id in a process reads m<time36>-3.
     */
    private static String newId() {
        SEQ += 1;
        return "m" + Long.toString(System.currentTimeMillis(), 36) + "-" + SEQ;
    }

    /** 查本机是否有能解 3840x2160 的 H.264 解码器(API 21+)。 */
    private static final class Sdk21 {
        /**
         * Scans all regular codecs for a non-encoder that handles video/avc and reports 3840x2160
         * as a supported size. Any throwable gives false.
         */
        static boolean supports4k() {
            try {
                MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
                for (int i = 0; i < infos.length; i++) {
                    // Encoders are skipped because only decoding is checked.
                    if (infos[i].isEncoder()) continue;
                    String[] types = infos[i].getSupportedTypes();
                    for (int j = 0; j < types.length; j++) {
                        if (!"video/avc".equalsIgnoreCase(types[j])) continue;
                        MediaCodecInfo.CodecCapabilities caps = infos[i].getCapabilitiesForType(types[j]);
                        if (caps == null) continue;
                        MediaCodecInfo.VideoCapabilities vc = caps.getVideoCapabilities();
                        // The first decoder that supports the size ends the scan with true.
                        if (vc != null && vc.isSizeSupported(3840, 2160)) return true;
                    }
                }
                return false;
            } catch (Throwable ignore) {
                return false;
            }
        }
    }

    /**
     * Scans the "&"-separated pairs for the first key equal to name, ignoring case. Pairs without
     * "=" or with an empty key are skipped, and only the value is URL-decoded.
     */
    private static String qs(String query, String name) {
        if (query == null || query.length() == 0) return "";
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            // An index of 0 means an empty key, and -1 means there is no "="; both are skipped.
            if (eq <= 0) continue;
            if (part.substring(0, eq).equalsIgnoreCase(name))
                return dec(part.substring(eq + 1));
        }
        return "";
    }

    /**
     * URL-decodes as UTF-8, so "+" becomes a space. A malformed escape returns the raw text.
     */
    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Throwable t) {
            return s;
        }
    }

    /**
     * The error JSON is built by hand, so the message goes through esc to keep the quotes valid.
     */
    private static String err(String msg) {
        return "{\"ok\":false,\"message\":\"" + esc(msg) + "\"}";
    }

    /**
     * Escapes backslash first, then double quote, newline and carriage return; a null input gives
     * an empty string.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The message is cut to 120 characters, and an empty message falls back to the throwable's
     * toString.
     */
    private static String brief(Throwable t) {
        String m = t == null || t.getMessage() == null ? "" : t.getMessage();
        if (m.length() > 120) m = m.substring(0, 120);
        return m.length() == 0 ? String.valueOf(t) : m;
    }

    /**
     * Formats as month-day and time in the default time zone; a time of 0 or less gives an empty
     * string.
     */
    private static String fmt(long ms) {
        if (ms <= 0) return "";
        return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    /**
     * removeAt builds a new array without the given index, because the code only works with
     * copies.
     */
    private static JSONArray removeAt(JSONArray arr, int index) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            if (i == index) continue;
            Object value = arr.opt(i);
            // Null slots become JSONObject.NULL so that every remaining element keeps its relative
            // position.
            out.put(value == null ? JSONObject.NULL : value);
        }
        return out;
    }
}
