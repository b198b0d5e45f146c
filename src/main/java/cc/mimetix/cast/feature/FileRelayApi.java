/*
 * Relays a file that already sits in the TV's upload inbox to a mirroring phone, as an HTTP-style
 * JSON endpoint under /api/f/relay. A request picks an action from the trailing path segment or an
 * act parameter, then dispatches to push, state or capabilities. Push checks the name, finds the
 * file in UploadApi.inbox, builds a fetch command carrying a /media URL on the TV's own address,
 * and hands it to MirrorRender.sendInput on the type5 reverse-control channel. Every reply is a
 * JSON string, and every failure comes back as ok:false with a message rather than as a thrown
 * exception.
 */
package cc.mimetix.cast.feature;

import android.content.Context;

import cc.mimetix.cast.Core;
import cc.mimetix.cast.K;
import cc.mimetix.cast.L;
import cc.mimetix.cast.MirrorRender;
import cc.mimetix.cast.UploadApi;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件中转（电脑 → 电视 inbox → 通知手机下载）。
 * <p>
 * 为什么需要：电脑与手机之间通常没有直连通道（手机是推流端，不监听端口），
 * 但电脑到盒子 /api/upload 通、手机到盒子 /media 也通——以盒子为中转即可。
 * </p>
 * <p>
 * 做法：盒子已把文件收进 inbox 后，不另起下载端点，
 * 复用 type5 屏幕反控信道，向手机下发
 * {@code {"t":"fetch","url":"http://电视IP:8099/media/文件名","name":..}}，
 * 手机自行 GET /media/{name}。
 * </p>
 * <p>
 * 只转发已在 inbox 的文件名；不抓取外网 URL、不读电视上 inbox 以外的路径。
 * </p>
 */
public final class FileRelayApi {
    /**
     * Route root, 12 characters long; anything after it plus a slash is read as the action name.
     */
    private static final String PREFIX = "/api/f/relay";

    private FileRelayApi() {
    }

    /**
     * Returns null for paths outside this route, so the caller can hand the request to another
     * handler.
     */
    public static String handle(Context ctx, String method, String path, String qs, String body) {
        if (ctx == null || path == null) return null;
        if (!handles(path)) return null;
        return call(ctx, path, qs, body);
    }

    /**
     * Matches the bare prefix or prefix plus "/", so a path like /api/f/relayx is not taken.
     */
    public static boolean handles(String path) {
        if (path == null) return false;
        String clean = trimSlash(path);
        return clean.equals(PREFIX) || clean.startsWith(PREFIX + "/");
    }

    public static String call(Context ctx, String path, String qs, String body) {
        String act = "";
        String safePath = path == null ? PREFIX : path;
        try {
            String cleanPath = trimSlash(safePath);
            // For "/api/f/relay/push/", trimSlash gives "/api/f/relay/push" and substring(13)
            // yields "push".
            if (cleanPath.length() > PREFIX.length()) {
                act = cleanPath.substring(PREFIX.length() + 1);
            }
            JSONObject payload = bodyJson(body);
            String paramAct = arg(qs, payload, "act");
            // An act from the query string or JSON body overrides the path segment, and with
            // neither the action defaults to push.
            if (paramAct.length() > 0) act = paramAct;
            if (act.length() == 0) act = "push";

            if (act.equals("push")) return push(ctx, qs, payload);
            if (act.equals("state")) return state();
            if (act.equals("capabilities")) return capabilities();
            return err("未知操作 act=" + act + "，可用 push / state / capabilities");
        } catch (Throwable t) {
            L.w("Relay", act + " 失败：" + t);
            return err("转发接口出错：" + brief(t));
        }
    }

    /** 通过 type5 反控信道通知手机从电视下载 inbox 里的文件。 */
    private static String push(Context ctx, String qs, JSONObject payload) {
        String name = arg(qs, payload, "name");
        if (name.length() == 0) {
            return err("缺少 name 参数：要先 POST /api/upload?name=xxx 把文件传到电视，再用同一个名字调这里");
        }
        // Runs before the name is joined to the inbox directory, so the File below stays a direct
        // child of inbox.
        if (!plainName(name)) return err("文件名不合法（不能带目录、不能是 ..）：" + name);
        File inbox = UploadApi.inbox(ctx);
        File file = new File(inbox, name);
        if (!file.exists() || !file.isFile()) {
            return err("电视上找不到这个文件：" + name + "（可能已被清空，请重新拖一次）");
        }
        long size = file.length();
        // A zero length also covers files that length() cannot read, since it reports 0 for those.
        if (size <= 0L) return err("电视上的这个文件是空的：" + name);
        // A non-empty PC agent means type5 frames currently reach the computer, so no fetch is
        // sent; the stored file is left in place.
        String agent = MirrorRender.pcAgent();
        if (agent != null && agent.length() > 0) {
            return err("反控目标当前指向电脑（" + agent
                    + "），type5 通道发给的是电脑而不是手机；请在电视镜像页把反控目标切回手机后再拖一次。文件已经存在电视上：" + name);
        }
        String base = tvBase();
        if (base.length() == 0) return err("电视还没拿到自己的局域网 IP，无法生成下载地址；请稍后重试");
        String url = base + "/media/" + enc(name);
        String extension = ext(name);
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("t", "fetch");
            cmd.put("url", url);
            cmd.put("name", name);
            cmd.put("size", size);
            // The apk flag comes from the lowercased extension, so "App.APK" is flagged true.
            cmd.put("apk", "apk".equals(extension));
        } catch (Throwable t) {
            return err("构造转发指令失败：" + brief(t));
        }
        // An empty session is passed through as is; the log below calls that case the current
        // on-screen session.
        String session = arg(qs, payload, "session");
        int delivered = MirrorRender.sendInput(session, cmd.toString());
        // A count of zero or less means no connection took the frame, so the reply reports stored
        // true with delivered 0 and ok false.
        if (delivered <= 0) {
            return "{\"ok\":false,\"stored\":true,\"delivered\":0,\"name\":\"" + esc(name) + "\",\"size\":" + size
                    + ",\"message\":\""
                    + esc("文件已存到电视，但现在没有手机在镜像，通知发不出去；手机重新开始镜像后再拖一次即可（不用重传大文件的话也可以直接在电视上打开它）")
                    + "\"}";
        }
        L.i("Relay", "已通知手机取文件 " + name + "（" + size + " 字节，会话 "
                + (session.length() == 0 ? "当前上屏" : session) + "，投递 " + delivered + " 条连接）");
        String message = "已通知手机下载（" + (delivered > 1 ? delivered + " 台设备" : "1 台设备") + "）";
        return "{\"ok\":true,\"stored\":true,\"delivered\":" + delivered
                + ",\"name\":\"" + esc(name) + "\",\"size\":" + size + ",\"apk\":" + "apk".equals(extension)
                + ",\"url\":\"" + esc(url) + "\",\"message\":\"" + esc(message) + "\"}";
    }

    /**
     * Any JSON failure is swallowed and the partly filled object is still returned;
     * can_push_to_phone uses the same empty-agent test as push.
     */
    private static String state() {
        JSONObject out = new JSONObject();
        try {
            String agent = MirrorRender.pcAgent();
            out.put("ok", true);
            out.put("act", "state");
            out.put("pc_agent", agent == null ? "" : agent);
            out.put("reverse_target", MirrorRender.targetLabel());
            out.put("can_push_to_phone", agent == null || agent.length() == 0);
            out.put("tv_base", tvBase());
            out.put("note", "can_push_to_phone=false 表示反控目标被切到电脑代理，type5 帧到不了手机");
        } catch (Throwable ignored) {
        }
        return out.toString();
    }

    /**
     * Static self-description of the actions; it reads no state.
     */
    private static String capabilities() {
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true);
            out.put("act", "capabilities");
            out.put("actions", new JSONArray().put("push").put("state").put("capabilities"));
            out.put("push", "/api/f/relay/push?name=文件名[&session=会话号]：把 inbox 里的文件通知手机下载");
            out.put("path", "电脑 → 电视 /api/upload → 电视 inbox → type5 反控帧 → 手机 GET /media/…");
            out.put("why", "电脑与手机之间没有直连通道（手机是推流端，不监听端口），只能借电视中转");
            out.put("limits", "文件必须已在 inbox；扩展名仍受 UploadApi 白名单约束；手机装 APK 需用户确认");
        } catch (Throwable ignored) {
        }
        return out.toString();
    }

    // ---------- 小工具 ----------

    private static String tvBase() {
        try {
            Core core = Core.I;
            if (core == null) return "";
            String ip = core.ip == null ? "" : core.ip.trim();
            if (ip.length() == 0 || "0.0.0.0".equals(ip)) return "";
            int port = core.webPort > 0 ? core.webPort : K.WEB_PORT;
            return "http://" + ip + ":" + port;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Rejects names that are empty, longer than 200 characters, contain / or \ or "..", start with
     * a dot, or contain control characters below 0x20 or DEL.
     */
    private static boolean plainName(String name) {
        if (name == null || name.length() == 0 || name.length() > 200) return false;
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return false;
        if (name.indexOf("..") >= 0) return false;
        if (name.startsWith(".")) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f) return false;
        }
        return true;
    }

    private static String trimSlash(String path) {
        // Strips trailing slashes but keeps a lone "/", and null becomes "".
        String p = path == null ? "" : path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    /**
     * Returns "" when there is no dot or the dot is last, so "file." has no extension.
     */
    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String enc(String s) {
        try {
            // URLEncoder turns spaces into "+", so "my file.apk" becomes "my%20file.apk" to suit a
            // URL path.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Throwable ignored) {
            return s;
        }
    }

    /**
     * Only a body starting with "{" is parsed; anything else, or malformed JSON, yields an empty
     * object so optString lookups stay valid.
     */
    private static JSONObject bodyJson(String body) {
        if (body != null && body.trim().startsWith("{")) {
            try {
                return new JSONObject(body);
            } catch (Throwable ignored) {
            }
        }
        return new JSONObject();
    }

    /**
     * The query string wins over the body, and a blank query value falls through to the JSON
     * field.
     */
    private static String arg(String qs, JSONObject json, String key) {
        String v = qs(qs, key);
        if (v.length() > 0) return v;
        return json == null ? "" : json.optString(key, "");
    }

    private static String qs(String qs, String key) {
        if (qs == null || qs.length() == 0) return "";
        String[] parts = qs.split("&");
        for (int i = 0; i < parts.length; i++) {
            String kv = parts[i];
            int eq = kv.indexOf('=');
            // Keys match case-insensitively and eq>0 skips pairs like "=x"; for "Name=a%20b", key
            // "name" returns "a b".
            if (eq > 0 && kv.substring(0, eq).equalsIgnoreCase(key)) return dec(kv.substring(eq + 1));
        }
        return "";
    }

    private static String dec(String v) {
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (Throwable t) {
            return v;
        }
    }

    private static String err(String message) {
        return "{\"ok\":false,\"message\":\"" + esc(message) + "\"}";
    }

    private static String esc(String s) {
        // Escapes backslash before quote so added escapes are not doubled; newlines become spaces,
        // keeping the hand-built JSON on one line.
        return (s == null ? "" : s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
    }

    private static String brief(Throwable t) {
        String s = t == null || t.getMessage() == null ? "" : t.getMessage();
        // Messages are capped at 120 characters to keep error bodies short.
        if (s.length() > 120) s = s.substring(0, 120);
        return s.length() == 0 ? String.valueOf(t) : s;
    }
}
